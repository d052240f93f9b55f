// Stand-in for AndroidPdfViewer's com.github.barteksc.pdfviewer.source.UriSource (it sits on
// pdfium's Android-only natives): opens the PDF a Uri names (file: or content:, through the
// ContentResolver) and hands it to the PdfiumCore stand-in, which reads it with PDFBox.
package com.github.barteksc.pdfviewer.source;

import android.content.Context;
import android.net.Uri;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class UriSource {

    private final Uri uri;

    public UriSource(Uri uri) {
        this.uri = uri;
    }

    /** Reads the whole PDF and opens it; throws IOException if it is missing or not a PDF. */
    public PdfDocument createDocument(Context context, PdfiumCore core, String password) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException("Cannot open " + uri);
        }
        // This stub reads the whole PDF into memory; AndroidPdfViewer's UriSource instead hands
        // pdfium a file descriptor from openFileDescriptor.
        byte[] data;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            data = out.toByteArray();
        } finally {
            in.close();
        }
        return core.newDocument(data, password);
    }
}
