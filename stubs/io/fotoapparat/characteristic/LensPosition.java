// Stand-in for Fotoapparat (camera library, not served): which camera lens.
package io.fotoapparat.characteristic;

/**
 * There is no External lens here, unlike the real LensPosition.
 */
public abstract class LensPosition {
    private LensPosition() {
    }

    public static final class Back extends LensPosition {
        public static final Back INSTANCE = new Back();

        private Back() {
        }
    }

    public static final class Front extends LensPosition {
        public static final Front INSTANCE = new Front();

        private Front() {
        }
    }
}
