// Stand-in for Fotoapparat (camera library, not served): the preview area, a plain dark box.
package io.fotoapparat.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CameraView extends FrameLayout {
    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only a dark fill: Fotoapparat's CameraView holds the live preview surface.
        setBackgroundColor(Color.rgb(0x20, 0x20, 0x20));
    }
}
