// Stand-in for Fotoapparat (camera library, not served): flash modes.
package io.fotoapparat.parameter;

/**
 * There is no AutoRedEye mode here, unlike the real Flash.
 */
public abstract class Flash {
    private Flash() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    public static final class Off extends Flash {
        public static final Off INSTANCE = new Off();

        private Off() {
        }
    }

    public static final class On extends Flash {
        public static final On INSTANCE = new On();

        private On() {
        }
    }

    public static final class Auto extends Flash {
        public static final Auto INSTANCE = new Auto();

        private Auto() {
        }
    }

    public static final class Torch extends Flash {
        public static final Torch INSTANCE = new Torch();

        private Torch() {
        }
    }
}
