// Stand-in for Fotoapparat (camera library, not served): focus modes.
package io.fotoapparat.parameter;

/**
 * Only three modes are defined here; the real FocusMode also has Infinity, Macro, Edof and
 * ContinuousFocusVideo.
 */
public abstract class FocusMode {
    private FocusMode() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    public static final class Fixed extends FocusMode {
        public static final Fixed INSTANCE = new Fixed();

        private Fixed() {
        }
    }

    public static final class Auto extends FocusMode {
        public static final Auto INSTANCE = new Auto();

        private Auto() {
        }
    }

    public static final class ContinuousFocusPicture extends FocusMode {
        public static final ContinuousFocusPicture INSTANCE = new ContinuousFocusPicture();

        private ContinuousFocusPicture() {
        }
    }
}
