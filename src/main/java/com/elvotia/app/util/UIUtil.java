/*
 * Greys out views and menu items as they are disabled, and applies a page's user rotation to a
 * bitmap.
 */
package com.elvotia.app.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;

import com.elvotia.app.model.PSPage;

public class UIUtil {

    /**
     * A disabled view is drawn at half opacity so the state can be seen, not only set.
     */
    public static void setEnabled(View v, boolean enable){

        if(enable){
            v.setAlpha(1.0f);
        }else{
            v.setAlpha(0.5f);
        }
        v.setEnabled(enable);

    }

    /**
     * Icon alpha runs from 0 to 255, so 127 is about half. Items without an icon only change their
     * enabled state.
     */
    public static void setMenuItemEnabled(MenuItem item, boolean enable){

        if(enable) {
            item.setEnabled(true);
            Drawable itemIcon = item.getIcon();
            if(itemIcon != null){
                itemIcon.setAlpha(255);
            }
        } else {
            item.setEnabled(false);
            Drawable itemIcon = item.getIcon();
            if(itemIcon != null){
                itemIcon.setAlpha(127);
            }
        }

    }

    /**
     * Only exact right angles rotate; 0 or any other value returns the same bitmap. The input
     * bitmap is not recycled when a rotated copy is returned.
     */
    public static Bitmap createFinalImageWithPage(PSPage page, Bitmap bmp){

        float rotateDg = page.documentProcessInfo.userRotateDegree;

        if(page.documentProcessInfo.userRotateDegree == 90.0f || page.documentProcessInfo.userRotateDegree == 180f || page.documentProcessInfo.userRotateDegree == 270f){
            //右旋转, 需要重新绘制
            Matrix matrix = new Matrix();
            matrix.postRotate(rotateDg);

            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
                    bmp.getHeight(), matrix, true);
        }

        return bmp;
    }

}
