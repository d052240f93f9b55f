// Stand-in for pdfium-android's com.shockwave.pdfium.PdfDocument (Android-only natives): an open
// PDF, here a PDFBox PDDocument plus the set of pages opened with PdfiumCore.openPage. Created by
// PdfiumCore.newDocument; the app only passes it back to PdfiumCore.
package com.shockwave.pdfium;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.util.HashSet;
import java.util.Set;

public class PdfDocument {

    PDDocument document;
    PDFRenderer renderer;
    /**
     * Only page indexes are kept here, where pdfium keeps a native pointer for each opened page.
     */
    final Set<Integer> openedPages = new HashSet<>();

    PdfDocument(PDDocument document) {
        this.document = document;
        this.renderer = new PDFRenderer(document);
    }
}
