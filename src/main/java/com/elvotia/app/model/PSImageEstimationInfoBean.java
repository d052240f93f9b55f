/*
 * Holds the estimated black point, white point and image type for one image, with toString for
 * logging.
 */
package com.elvotia.app.model;

import com.elvotia.app.PSGlobal;

/**
 * Result of PSEstimateImageTask: the grey levels at 2% from the dark and the bright end of a
 * sampled copy of the image (blackPoint, whitePoint, 0..255), and whether the image looks like a
 * document or a photo. Read by the filter screen, batch processing and the PDF crop worker, which
 * pass the two points to PSLightenFilterOperation.
 */
public class PSImageEstimationInfoBean {

    /**
     * The defaults cover the full 0..255 range; imageType stays null until it is set.
     */
    public float blackPoint = 0;
    public float whitePoint = 255;
    public PSGlobal.PSImageType imageType;

    public PSImageEstimationInfoBean() {
    }

    @Override
    public String toString() {
        return "PSImageEstimationInfoBean{blackPoint=" + blackPoint + ", whitePoint=" + whitePoint
                + ", imageType=" + imageType + "}";
    }
}
