// Stand-in for Fotoapparat (camera library, not served): what the (pretend) camera supports.
package io.fotoapparat.capability;

import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.parameter.Zoom;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Only four capabilities are held here; the real class also has others, such as preview sizes and
 * exposure range.
 */
public class Capabilities {
    private final Zoom zoom;
    private final Set<Flash> flashModes;
    private final Set<FocusMode> focusModes;
    private final Set<Resolution> pictureResolutions;

    public Capabilities(Zoom zoom, Set<Flash> flashModes, Set<FocusMode> focusModes, Set<Resolution> pictureResolutions) {
        this.zoom = zoom;
        this.flashModes = Collections.unmodifiableSet(new LinkedHashSet<>(flashModes));
        this.focusModes = Collections.unmodifiableSet(new LinkedHashSet<>(focusModes));
        this.pictureResolutions = Collections.unmodifiableSet(new LinkedHashSet<>(pictureResolutions));
    }

    public Zoom getZoom() {
        return zoom;
    }

    public Set<Flash> getFlashModes() {
        return flashModes;
    }

    public Set<FocusMode> getFocusModes() {
        return focusModes;
    }

    public Set<Resolution> getPictureResolutions() {
        return pictureResolutions;
    }
}
