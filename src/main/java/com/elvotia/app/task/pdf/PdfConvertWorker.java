/*
 * Background job that renders one page of a PDF, given by URI and page index, into a bitmap no
 * wider than a fixed limit. It hands that bitmap to the persistence service as the final image of
 * a stored page looked up by ID. The document is opened with Pdfium through a URI source and the
 * page index is checked against its page count before rendering. Every return after the document
 * is opened closes it first, and success reports the page index back to observers.
 */
package com.elvotia.app.task.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.github.barteksc.pdfviewer.source.UriSource;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.FileUtil;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PdfConvertWorker extends Worker {

    /**
     * Width cap in pixels for the rendered bitmap; pages at or below it are rendered at their own
     * size.
     */
    private static final int MAX_PAGE_WIDTH = 1240;
    /**
     * Keys of the work Data: the caller supplies the URI, page index and stored page ID, and the
     * result carries the page index.
     */
    public static final String P_IN_URI = "in-uri";
    public static final String P_IN_PAGE = "in-page";
    public static final String P_IN_PAGE_ID = "in-page-id";
    public static final String P_OUT_PAGE = "out-page";

    private final PdfiumCore core;

    public PdfConvertWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);

        core = new PdfiumCore(context);
    }

    @NonNull
    @Override
    public Result doWork() {

        final Data data = getInputData();
        final Uri uri = Uri.parse(data.getString(P_IN_URI));
        // A missing page index reads as -1, which the range check below rejects.
        final int pageNum = data.getInt(P_IN_PAGE, -1);
        final int psPageId = data.getInt(P_IN_PAGE_ID, -1);

        final PSPage psPage = PSStorage.defaultStorage().dbService().selectPageByID(psPageId);

        UriSource source = new UriSource(uri);

        PdfDocument doc;
        try {
            doc = source.createDocument(getApplicationContext(), core, null);
        } catch (IOException e) {
            return Result.failure();
        }

        // An empty document fails, and the range check that follows also requires 0 <= pageNum <
        // numPage.
        int numPage = core.getPageCount(doc);
        if (numPage <= 0) {
            core.closeDocument(doc);
            return Result.failure();
        }

        if (pageNum < 0 || pageNum >= numPage) {
            core.closeDocument(doc);
            return Result.failure();
        }

        core.openPage(doc, pageNum);
        int origWidth = core.getPageWidth(doc, pageNum);
        int origHeight = core.getPageHeight(doc, pageNum);

        // Scale wide pages down to the maximum width, keeping the aspect ratio
        if (origWidth > MAX_PAGE_WIDTH && origHeight > 0) {
            // E.g. 2480 x 4960 gives ratio 0.5, so the bitmap becomes 1240 x 2480.
            final float ratio = (float) origWidth / origHeight;
            origWidth = MAX_PAGE_WIDTH;
            origHeight = (int)(origWidth / ratio);
        }

        final Bitmap bitmap = Bitmap.createBitmap(origWidth, origHeight, Bitmap.Config.ARGB_8888);
        // The whole page is drawn into the full bitmap size, so a scaled page comes out smaller
        // rather than cropped.
        core.renderPageBitmap(doc, bitmap, pageNum, 0, 0, origWidth, origHeight);


        try {
            PSPersistenceService.sharedInstance().persistFinalImage(bitmap, psPage);
        } catch (Exception e) {
            core.closeDocument(doc);
            return Result.failure();
        }

        core.closeDocument(doc);

        return Result.success(
                new Data
                        .Builder()
                        .putInt(P_OUT_PAGE, pageNum)
                        .build());
    }

    private File saveImage(Bitmap bitmap, String fileName) throws IOException {

        final ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bitmapStream);

        File folder = FileUtil.pathForPdfConvertFolder();
        File file = new File(folder, fileName);

        FileOutputStream fos = new FileOutputStream(file);
        fos.write(bitmapStream.toByteArray());
        fos.flush();
        fos.close();

        return file;
    }
}
