// Stand-in for the libharu Android wrapper's com.draekko.libharu.PdfImage (native, not served).
// Loads a JPEG (embedded as is, DCT) or, with usePng, a PNG (lossless) image file into the
// document through PDFBox and draws it on the document's current page (the one added last).
// Only what ExportUtil calls.
package com.draekko.libharu;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class PdfImage {

    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private final PdfDocument document;
    private final PDImageXObject image;

    /**
     * @param path   image file
     * @param usePng true for a PNG file, false for a JPEG file
     * @throws RuntimeException (wrapping the IOException) if the file cannot be read
     */
    public PdfImage(PdfDocument document, String path, boolean usePng) {
        this.document = document;
        try {
            if (usePng) {
                BufferedImage bi = ImageIO.read(new File(path));
                if (bi == null) {
                    throw new IOException("Not a readable image: " + path);
                }
                image = LosslessFactory.createFromImage(document.getPDDocument(), bi);
            } else {
                try (InputStream in = new FileInputStream(path)) {
                    image = JPEGFactory.createFromStream(document.getPDDocument(), in);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("PdfImage: cannot load " + path, e);
        }
    }

    /**
     * Draws the image on the current page with its lower-left corner at (x, y) in points
     * (origin bottom-left), scaled to width x height.
     */
    public void drawImage(float x, float y, float width, float height) {
        PdfPage current = document.getCurrentPage();
        if (current == null) {
            throw new IllegalStateException("PdfImage.drawImage: the document has no page");
        }
        PDPage page = current.getPDPage();
        try (PDPageContentStream cs = new PDPageContentStream(document.getPDDocument(), page,
                PDPageContentStream.AppendMode.APPEND, document.compressContent(), true)) {
            cs.drawImage(image, x, y, width, height);
        } catch (IOException e) {
            throw new RuntimeException("PdfImage: cannot draw image", e);
        }
    }
}
