// Stand-in for Google Play services Vision's com.google.android.gms.vision.text.TextBlock: a
// block (paragraph / column) of recognised lines, top to bottom, as Tesseract grouped them (see
// TextRecognizer). Only what the app calls: getComponents(), which the app casts to List<Line>.
package com.google.android.gms.vision.text;

import java.util.Collections;
import java.util.List;

public class TextBlock {

    private final List<Line> lines;

    TextBlock(List<Line> lines) {
        this.lines = Collections.unmodifiableList(lines);
    }

    /** The block's lines in reading order. */
    public List<Line> getComponents() {
        return lines;
    }
}
