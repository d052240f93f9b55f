// Stand-in for Fotoapparat (camera library, not served): hears camera errors (on the main looper).
package io.fotoapparat.error;

import io.fotoapparat.exception.camera.CameraException;

public interface CameraErrorListener {
    void onError(CameraException e);
}
