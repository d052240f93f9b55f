/*
 * Resets a drawable's state set to empty.
 */
package com.elvotia.app.util;

import android.graphics.drawable.Drawable;

public class DrawableUtils {

    /**
     * One shared empty array, so setState receives no pressed, focused or activated flags.
     */
    private static final int[] EMPTY_STATE = new int[]{};

    /**
     * Static use only.
     */
    private DrawableUtils() {
    }

    /**
     * Resets the drawable to the empty state (no pressed / activated highlight). Recycled grid cells
     * use it on their foreground. A null drawable is ignored.
     */
    public static void clearState(Drawable drawable) {
        if (drawable != null) {
            drawable.setState(EMPTY_STATE);
        }
    }
}
