// Stand-in for Fotoapparat (camera library, not served): zoom support (fixed, or variable with ratios
// in percent where getMaxZoom() is the index of the last ratio).
package io.fotoapparat.parameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Zoom {
    private Zoom() {
    }

    public static final class FixedZoom extends Zoom {
        public static final FixedZoom INSTANCE = new FixedZoom();

        private FixedZoom() {
        }
    }

    public static final class VariableZoom extends Zoom {
        private final int maxZoom;
        private final List<Integer> zoomRatios;

        public VariableZoom(int maxZoom, List<Integer> zoomRatios) {
            this.maxZoom = maxZoom;
            this.zoomRatios = Collections.unmodifiableList(new ArrayList<>(zoomRatios));
        }

        public int getMaxZoom() {
            return maxZoom;
        }

        public List<Integer> getZoomRatios() {
            return zoomRatios;
        }
    }
}
