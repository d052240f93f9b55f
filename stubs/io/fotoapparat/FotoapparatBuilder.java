// Stand-in for Fotoapparat (camera library, not served): collects the camera set-up.
package io.fotoapparat;

import android.content.Context;

import io.fotoapparat.characteristic.LensPosition;
import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.log.Logger;
import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.view.CameraView;
import io.fotoapparat.view.FocusView;
import kotlin.jvm.functions.Function1;

public final class FotoapparatBuilder {
    final Context context;
    /**
     * The CameraView, FocusView and scale type are only stored; no preview or focus marks are
     * drawn into them, unlike the real library.
     */
    CameraView cameraView;
    FocusView focusView;
    ScaleType scaleType = ScaleType.CenterCrop;
    Function1<Iterable<LensPosition>, LensPosition> lensPosition;
    Function1<Iterable<FocusMode>, FocusMode> focusMode;
    Function1<Iterable<Flash>, Flash> flash;
    Function1<Iterable<Resolution>, Resolution> photoResolution;
    Logger logger = message -> { };
    CameraErrorListener cameraErrorListener;

    FotoapparatBuilder(Context context) {
        this.context = context;
    }

    public FotoapparatBuilder into(CameraView view) {
        this.cameraView = view;
        return this;
    }

    public FotoapparatBuilder focusView(FocusView view) {
        this.focusView = view;
        return this;
    }

    public FotoapparatBuilder previewScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    public FotoapparatBuilder lensPosition(Function1<Iterable<LensPosition>, LensPosition> selector) {
        this.lensPosition = selector;
        return this;
    }

    public FotoapparatBuilder focusMode(Function1<Iterable<FocusMode>, FocusMode> selector) {
        this.focusMode = selector;
        return this;
    }

    public FotoapparatBuilder flash(Function1<Iterable<Flash>, Flash> selector) {
        this.flash = selector;
        return this;
    }

    public FotoapparatBuilder photoResolution(Function1<Iterable<Resolution>, Resolution> selector) {
        this.photoResolution = selector;
        return this;
    }

    public FotoapparatBuilder logger(Logger logger) {
        this.logger = logger;
        return this;
    }

    public FotoapparatBuilder cameraErrorCallback(CameraErrorListener listener) {
        this.cameraErrorListener = listener;
        return this;
    }

    public Fotoapparat build() {
        if (cameraView == null) {
            throw new IllegalStateException("CameraView is mandatory.");
        }
        return new Fotoapparat(this);
    }
}
