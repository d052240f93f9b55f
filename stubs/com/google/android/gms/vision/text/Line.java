// Stand-in for Google Play services Vision's com.google.android.gms.vision.text.Line: one
// recognised line of text (from Tesseract, see TextRecognizer) with its bounding box in the
// frame's pixel coordinates. Only what the app calls.
package com.google.android.gms.vision.text;

import android.graphics.Rect;

public class Line {

    private final String value;
    private final Rect boundingBox;

    Line(String value, Rect boundingBox) {
        this.value = value;
        this.boundingBox = boundingBox;
    }

    /** The recognised text of the line (no line break). */
    public String getValue() {
        return value;
    }

    /** Axis-aligned box of the line, in frame pixels. */
    public Rect getBoundingBox() {
        return new Rect(boundingBox);
    }
}
