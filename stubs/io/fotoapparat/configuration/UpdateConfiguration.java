// Stand-in for Fotoapparat (camera library, not served): a change of flash, focus mode or picture
// size (null = keep the current selector).
package io.fotoapparat.configuration;

import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.Resolution;
import kotlin.jvm.functions.Function1;

public final class UpdateConfiguration {
    private final Function1<Iterable<Flash>, Flash> flashMode;
    private final Function1<Iterable<FocusMode>, FocusMode> focusMode;
    private final Function1<Iterable<Resolution>, Resolution> pictureResolution;

    private UpdateConfiguration(Builder b) {
        this.flashMode = b.flashMode;
        this.focusMode = b.focusMode;
        this.pictureResolution = b.pictureResolution;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Function1<Iterable<Flash>, Flash> getFlashMode() {
        return flashMode;
    }

    public Function1<Iterable<FocusMode>, FocusMode> getFocusMode() {
        return focusMode;
    }

    public Function1<Iterable<Resolution>, Resolution> getPictureResolution() {
        return pictureResolution;
    }

    /**
     * Only flash, focus mode and picture size can be changed here; the real builder also takes
     * settings such as JPEG quality, exposure, frame processor and preview size.
     */
    public static final class Builder {
        private Function1<Iterable<Flash>, Flash> flashMode;
        private Function1<Iterable<FocusMode>, FocusMode> focusMode;
        private Function1<Iterable<Resolution>, Resolution> pictureResolution;

        private Builder() {
        }

        public Builder flash(Function1<Iterable<Flash>, Flash> selector) {
            this.flashMode = selector;
            return this;
        }

        public Builder focusMode(Function1<Iterable<FocusMode>, FocusMode> selector) {
            this.focusMode = selector;
            return this;
        }

        public Builder photoResolution(Function1<Iterable<Resolution>, Resolution> selector) {
            this.pictureResolution = selector;
            return this;
        }

        public UpdateConfiguration build() {
            return new UpdateConfiguration(this);
        }
    }
}
