// Stand-in for the libharu Android wrapper's com.draekko.libharu.PdfPage (native, not served).
// A page of a PdfDocument, backed by a PDFBox PDPage. Sizes are in PDF points (1/72 inch) and the
// origin is bottom-left, as in libharu. Only what ExportUtil calls.
package com.draekko.libharu;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class PdfPage {

    /**
     * Paper sizes in points, stored as (short side, long side). PORTRAIT makes the short side the
     * width, LANDSCAPE the long side.
     */
    public enum PageSize {
        A4(595.276f, 841.89f),
        A3(841.89f, 1190.551f),
        A5(419.528f, 595.276f),
        B4(708.661f, 1000.63f),          // ISO B4, 250 x 353 mm
        B5(498.898f, 708.661f),          // ISO B5, 176 x 250 mm
        LETTER(612f, 792f),              // 8.5 x 11 in
        LEGAL(612f, 1008f),              // 8.5 x 14 in
        LEDGER(792f, 1224f),             // 11 x 17 in
        EXECUTIVE(522f, 756f),           // 7.25 x 10.5 in
        TABLIOD(792f, 1224f),            // tabloid, 11 x 17 in
        ANSI_C(1224f, 1584f),            // 17 x 22 in
        ANSI_D(1584f, 2448f),            // 22 x 34 in
        ANSI_E(2448f, 3168f),            // 34 x 44 in
        BUSINESS_CARD(144f, 252f);       // 2 x 3.5 in

        final float shortSide;
        final float longSide;

        PageSize(float shortSide, float longSide) {
            this.shortSide = shortSide;
            this.longSide = longSide;
        }
    }

    public enum PageDirection {
        PORTRAIT, LANDSCAPE
    }

    private final PdfDocument document;
    private final PDPage page;

    PdfPage(PdfDocument document, PDPage page) {
        this.document = document;
        this.page = page;
    }

    public void setSize(PageSize size, PageDirection direction) {
        float w = size.shortSide;
        float h = size.longSide;
        if (direction == PageDirection.LANDSCAPE) {
            w = size.longSide;
            h = size.shortSide;
        }
        PDRectangle box = new PDRectangle(w, h);
        page.setMediaBox(box);
        // This stub also sets the crop box to the same size; libharu's setSize changes only the
        // media box.
        page.setCropBox(box);
    }

    /** Page width in points. */
    public float getWidth() {
        return page.getMediaBox().getWidth();
    }

    /** Page height in points. */
    public float getHeight() {
        return page.getMediaBox().getHeight();
    }

    PDPage getPDPage() {
        return page;
    }

    PdfDocument getDocument() {
        return document;
    }
}
