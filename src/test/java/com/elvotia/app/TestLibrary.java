/*
 * Test helpers that build a library through the app's persistence service, reset the shared
 * storage state between Robolectric tests, give pages their original and result images, lay out
 * the page grid and wait on background work. freshStorage belongs at the start of each test,
 * before any document is made. Every waiting helper here works by polling with a deadline, and
 * await also runs the main looper's queue on each round.
 */
package com.elvotia.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;

import androidx.recyclerview.widget.RecyclerView;

import com.elvotia.app.activity.DocumentActivity;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.patch.PatchTask;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Builds a library through the app's own persistence calls, as the camera and gallery do. */
public final class TestLibrary {

    private TestLibrary() {
    }

    /** Robolectric gives every test new folders, while the storage singleton would keep the last test's database and FileProvider its folders. */
    public static void freshStorage() throws Exception {
        // The start-up patches run on a background thread and clean the image folder: let them end first.
        long deadline = System.currentTimeMillis() + 10_000;
        // Waits at most 10 seconds and then carries on without failing, so a patch that never ends
        // costs time but does not stop the test.
        while (!PatchTask.sharedInstance().allDone() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // Both fields are private statics, hence the reflection; if either is renamed,
        // getDeclaredField throws NoSuchFieldException and every test using this fails in setup.
        Field field = PSStorage.class.getDeclaredField("defaultStorage");
        field.setAccessible(true);
        field.set(null, null);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Persists the document, then adds pageCount captured pages whose green falls by 40 per page:
     * pages 0 to 3 get 240, 200, 160 and 120, and only indices up to 6 keep green within 0..255.
     */
    public static PSDocument document(String title, PSDocument folder, int pageCount) throws Exception {
        PSDocument document = PSPersistenceService.sharedInstance().persistNewDocument(title, folder);
        for (int i = 0; i < pageCount; i++) {
            addPage(document, Color.rgb(240, 240 - 40 * i, 220));
        }
        return document;
    }

    /** A captured page: the original image is written, then the page is confirmed (thumbnail and row). */
    public static PSPage addPage(PSDocument document, int colour) throws Exception {
        // Order matters: the page gets its paths first, the original image must exist at
        // absoluteOriginalImagePath next, and only then is the page confirmed.
        PSPage page = PSPersistenceService.sharedInstance().prepareToPersistPage(document);
        // A single-colour 300×400 bitmap, saved as JPEG at quality 90, is enough to give each page
        // a distinct original image.
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        // try-with-resources closes the stream, so the whole JPEG is on disk before
        // confirmedToPersistPage reads it.
        try (FileOutputStream out = new FileOutputStream(page.absoluteOriginalImagePath())) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PSPersistenceService.sharedInstance().confirmedToPersistPage(page);
        return page;
    }

    /** As the processing screen completes a page: the result image and thumbnail are written and the row is marked done. */
    public static void process(PSPage page) throws Exception {
        // A plain white 300×400 bitmap is the result, so any text a test needs on a page has to be
        // written over this file afterwards.
        Bitmap result = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        result.eraseColor(Color.WHITE);
        PSPersistenceService.sharedInstance().persistFinalImage(result, page);
    }

    /** The document screen's page grid, laid out so its cells are bound. */
    public static RecyclerView grid(DocumentActivity activity) {
        // Measuring and laying out at a fixed 1080×4000 px makes the RecyclerView create and bind
        // its cells now; with no scrolling and a tall area, getChildAt(i) is cell i for a small
        // document.
        RecyclerView grid = activity.findViewById(R.id.my_recycler_view);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);
        return grid;
    }

    /** Rx tasks and WorkManager workers run on their own threads and answer on the main looper. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 30 s; each round runs the main looper's queue so answers
        // posted there can make the condition true, and fail throws AssertionError, which ends the
        // loop.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not reached");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs anything posted alongside the answer, so the caller sees the screen
        // after the update.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
