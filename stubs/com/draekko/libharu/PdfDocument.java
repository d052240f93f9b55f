// Stand-in for the libharu Android wrapper's com.draekko.libharu.PdfDocument (native, not served).
// Hands the work on to Apache PDFBox 2.0: a PDDocument collects the pages; images are drawn on
// the page added last, as libharu does. Only what ExportUtil calls, plus destructAll().
package com.draekko.libharu;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

import java.io.File;
import java.io.IOException;

public class PdfDocument {

    /** libharu's compression modes. PDFBox compresses page content (Flate) in any case. */
    public enum CompressionMode {
        COMP_NONE, COMP_TEXT, COMP_IMAGE, COMP_METADATA, COMP_ALL
    }

    private PDDocument document;
    private PdfPage currentPage;
    private CompressionMode compressionMode = CompressionMode.COMP_NONE;

    public PdfDocument() {
        document = new PDDocument();
    }

    public void setCompressionMode(CompressionMode mode) {
        compressionMode = mode;
    }

    /** Appends a new page (A4 portrait until setSize is called) and makes it the current page. */
    public PdfPage addPage() {
        ensureOpen();
        PDPage page = new PDPage();
        document.addPage(page);
        currentPage = new PdfPage(this, page);
        currentPage.setSize(PdfPage.PageSize.A4, PdfPage.PageDirection.PORTRAIT);
        return currentPage;
    }

    /**
     * Writes the PDF to the given path. The app never calls destructAll(), so the document is
     * closed (its memory freed) once it has been written; it cannot be used afterwards.
     */
    public void saveToFile(String path) throws IOException {
        ensureOpen();
        try {
            document.save(new File(path));
        } finally {
            destructAll();
        }
    }

    /** Frees the document. Safe to call more than once. */
    public void destructAll() {
        if (document != null) {
            try {
                document.close();
            } catch (IOException ignored) {
                // nothing to do
            }
            document = null;
            currentPage = null;
        }
    }

    PDDocument getPDDocument() {
        ensureOpen();
        return document;
    }

    PdfPage getCurrentPage() {
        return currentPage;
    }

    boolean compressContent() {
        // Any mode but COMP_NONE turns on Flate for the content streams PdfImage appends, so
        // libharu's separate text, image and metadata modes all act the same here.
        return compressionMode != CompressionMode.COMP_NONE;
    }

    private void ensureOpen() {
        if (document == null) {
            throw new IllegalStateException("PdfDocument already saved or destroyed");
        }
    }
}
