// Stand-in for Fotoapparat (camera library, not served): the tap-to-focus overlay; shows nothing.
package io.fotoapparat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FocusView extends FrameLayout {
    public FocusView(Context context) {
        this(context, null);
    }

    public FocusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FocusView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Handles no taps, unlike Fotoapparat's tap-to-focus overlay.
        super(context, attrs, defStyleAttr);
    }
}
