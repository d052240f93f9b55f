/*
 * Background job that opens the PDF at an input URI with Pdfium, reads its page count, closes the
 * document and returns the count together with the URI string. Returning the URI lets observers
 * tell which file the count belongs to. A document that cannot be opened fails with no output
 * data.
 */
package com.elvotia.app.task.pdf;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.github.barteksc.pdfviewer.source.UriSource;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.IOException;

public class PdfSpyWorker extends Worker {

    public static final String P_IN_URI = "in-uri";
    public static final String P_OUT_URI = "out-uri";
    public static final String P_OUT_PAGE_COUNT = "out-page-count";

    private final PdfiumCore core;

    public PdfSpyWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);

        core = new PdfiumCore(context);
    }

    @NonNull
    @Override
    public Result doWork() {

        final Uri uri = Uri.parse(getInputData().getString(P_IN_URI));
        final UriSource source = new UriSource(uri);

        PdfDocument doc;
        try {
            doc = source.createDocument(getApplicationContext(), core, null);
        } catch (IOException e) {
            return Result.failure();
        }

        // The count is taken before the document is closed, and a zero count still ends in success
        // here.
        int numPage = core.getPageCount(doc);

        core.closeDocument(doc);

        return Result.success(
                new Data
                        .Builder()
                        .putInt(P_OUT_PAGE_COUNT, numPage)
                        .putString(P_OUT_URI, uri.toString())
                        .build());
    }
}
