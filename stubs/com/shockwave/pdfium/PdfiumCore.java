// Stand-in for pdfium-android's com.shockwave.pdfium.PdfiumCore (Android-only natives). Hands the
// work on to Apache PDFBox 2.0: documents are loaded with PDDocument.load, pages are rendered
// with PDFRenderer into a java.awt BufferedImage (headless) whose ARGB pixels are copied into the
// android.graphics.Bitmap. Page sizes are in pixels at the display's density, like pdfium
// (points * densityDpi / 72). Only what the app (and the UriSource stand-in) calls.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.RenderDestination;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;

public class PdfiumCore {

    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private final int mCurrentDpi;

    public PdfiumCore(Context ctx) {
        int dpi = 0;
        try {
            dpi = ctx.getResources().getDisplayMetrics().densityDpi;
        } catch (RuntimeException ignored) {
            // no resources: fall back below
        }
        // Without usable display resources this stub falls back to 160 dpi, unlike the real
        // PdfiumCore, which reads densityDpi directly and fails when it cannot.
        mCurrentDpi = dpi > 0 ? dpi : 160;
    }

    /** Opens a PDF held in memory (an encrypted one needs its password, else IOException). */
    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        PDDocument doc = password == null ? PDDocument.load(data) : PDDocument.load(data, password);
        return new PdfDocument(doc);
    }

    public int getPageCount(PdfDocument doc) {
        synchronized (doc) {
            return doc.document == null ? 0 : doc.document.getNumberOfPages();
        }
    }

    /** Marks the page open (size queries need it, as in pdfium). Returns a non-zero handle. */
    public long openPage(PdfDocument doc, int pageIndex) {
        synchronized (doc) {
            checkPage(doc, pageIndex);
            doc.openedPages.add(pageIndex);
            // The handle is just the page index plus one, not a native page pointer, so nothing
            // here needs closing per page.
            return pageIndex + 1L;
        }
    }

    /** Page width in pixels at the display density (rotation applied); 0 if the page is not open. */
    public int getPageWidth(PdfDocument doc, int index) {
        synchronized (doc) {
            if (doc.document == null || !doc.openedPages.contains(index)) {
                return 0;
            }
            return (int) (pageWidthPoints(doc, index) * mCurrentDpi / 72f);
        }
    }

    /** Page height in pixels at the display density (rotation applied); 0 if the page is not open. */
    public int getPageHeight(PdfDocument doc, int index) {
        synchronized (doc) {
            if (doc.document == null || !doc.openedPages.contains(index)) {
                return 0;
            }
            return (int) (pageHeightPoints(doc, index) * mCurrentDpi / 72f);
        }
    }

    /**
     * Renders the page, stretched to drawSizeX x drawSizeY pixels on a white background, into
     * bitmap at (startX, startY); parts outside the bitmap are clipped.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int drawSizeX, int drawSizeY) {
        if (drawSizeX <= 0 || drawSizeY <= 0) {
            return;
        }
        BufferedImage image;
        synchronized (doc) {
            checkPage(doc, pageIndex);
            float wPt = pageWidthPoints(doc, pageIndex);
            float hPt = pageHeightPoints(doc, pageIndex);
            image = new BufferedImage(drawSizeX, drawSizeY, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            try {
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, drawSizeX, drawSizeY);
                g.setBackground(Color.WHITE); // PDFBox clears the page with the background colour
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                doc.renderer.renderPageToGraphics(pageIndex, g, drawSizeX / wPt, drawSizeY / hPt,
                        RenderDestination.VIEW);
            } catch (IOException e) {
                throw new RuntimeException("Cannot render page " + pageIndex, e);
            } finally {
                g.dispose();
            }
        }
        // Clip to the bitmap.
        int x0 = Math.max(0, startX);
        int y0 = Math.max(0, startY);
        int x1 = Math.min(bitmap.getWidth(), startX + drawSizeX);
        int y1 = Math.min(bitmap.getHeight(), startY + drawSizeY);
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        int w = x1 - x0;
        int h = y1 - y0;
        int[] argb = image.getRGB(x0 - startX, y0 - startY, w, h, null, 0, w);
        bitmap.setPixels(argb, 0, w, x0, y0, w, h);
    }

    public void closeDocument(PdfDocument doc) {
        synchronized (doc) {
            if (doc.document != null) {
                try {
                    doc.document.close();
                } catch (IOException ignored) {
                    // nothing to do
                }
                doc.document = null;
                doc.renderer = null;
                doc.openedPages.clear();
            }
        }
    }

    private static void checkPage(PdfDocument doc, int pageIndex) {
        if (doc.document == null) {
            throw new IllegalStateException("Document is closed");
        }
        if (pageIndex < 0 || pageIndex >= doc.document.getNumberOfPages()) {
            throw new IndexOutOfBoundsException("Page " + pageIndex + " of "
                    + doc.document.getNumberOfPages());
        }
    }

    private static boolean sideways(PDPage page) {
        int rot = ((page.getRotation() % 360) + 360) % 360;
        return rot == 90 || rot == 270;
    }

    private static float pageWidthPoints(PdfDocument doc, int index) {
        PDPage page = doc.document.getPage(index);
        PDRectangle box = page.getCropBox();
        return sideways(page) ? box.getHeight() : box.getWidth();
    }

    private static float pageHeightPoints(PdfDocument doc, int index) {
        PDPage page = doc.document.getPage(index);
        PDRectangle box = page.getCropBox();
        return sideways(page) ? box.getWidth() : box.getHeight();
    }
}
