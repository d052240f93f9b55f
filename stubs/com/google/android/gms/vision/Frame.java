// Stand-in for Google Play services Vision's com.google.android.gms.vision.Frame (Play services
// are not available off-device). Holds the bitmap handed to TextRecognizer.detect. Only what the
// app calls: new Frame.Builder().setBitmap(bitmap).build().
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {

    private Bitmap bitmap;

    private Frame() {
    }

    /** The frame's image, or null. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder() {
        }

        public Builder setBitmap(Bitmap image) {
            frame.bitmap = image;
            return this;
        }

        public Frame build() {
            if (frame.bitmap == null) {
                throw new IllegalStateException("Missing image data.  Call setBitmap to specify the image");
            }
            return frame;
        }
    }
}
