/*
 * Converts between dp and pixels using the display's densityDpi over the 160 dpi baseline.
 */
package com.elvotia.app.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class PSUnitUtil {

    /**
     * Static use only.
     */
    private PSUnitUtil() {
    }

    /**
     * dp to device pixels: px = dp * densityDpi / 160.
     */
    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: 16 dp on a 480 dpi screen is 16 * 3 = 48 px.
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Device pixels to dp, the inverse of convertDpToPixel.
     */
    public static float convertPixelsToDp(float px, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Divides by the same float ratio, so 48 px at 480 dpi gives 16 dp. The float cast keeps a
        // ratio like 240/160 = 1.5 from being cut to 1.
        return px / ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
}
