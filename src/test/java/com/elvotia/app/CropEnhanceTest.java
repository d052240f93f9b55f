/*
 * Tests capture, crop, filter and save with a synthetic photo whose geometry is known exactly.
 * sheet() draws a turned sheet with rows of ink on a textured table, and corners() computes where
 * that sheet's corners land, so detected borders can be checked against exact numbers. setUp
 * writes the photo, publishes its path in the "fotoapparat.photo" system property and sets the
 * camera resolution to the photo's size; tearDown clears the property. captured, crop, filter and
 * filtered walk the screens from the library camera button to the filter step. look and paper
 * measure colour, greyness and paper brightness so filter results can be compared.
 */
package com.elvotia.app;

import static com.elvotia.app.TestLibrary.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotia.app.activity.CropFragment;
import com.elvotia.app.activity.DocumentActivity;
import com.elvotia.app.activity.FilterFragment;
import com.elvotia.app.activity.ImageProcessingActivity;
import com.elvotia.app.activity.MainActivity;
import com.elvotia.app.activity.camera.CameraActivity;
import com.elvotia.app.backend.AutoProcessDocumentController;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSImageEstimationInfoBean;
import com.elvotia.app.model.PSLine;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.PSPoint;
import com.elvotia.app.model.PSRect;
import com.elvotia.app.task.PSDetectPageBorderTask;
import com.elvotia.app.task.PSEstimateImageTask;
import com.elvotia.app.util.ImageViewUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CropEnhanceTest {

    /** The photo: a 600 x 780 white sheet with blue-black text, turned 7 degrees, on a dark table. */
    private static final int W = 1280, H = 960, SHEET_W = 600, SHEET_H = 780;
    /**
     * Degrees. Image y grows downward, so a positive angle turns the sheet clockwise on screen.
     */
    private static final double ANGLE = 7;

    @Before
    public void setUp() throws Exception {
        TestLibrary.freshStorage();
        // The camera permission is granted ahead of time so CameraActivity starts without asking
        // for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The camera resolution matches the 1280 x 960 photo, so original pixels and the corner
        // math line up.
        PSSettings.sharedInstance().selectCustomCameraPictureResWidth = W;
        PSSettings.sharedInstance().selectCustomCameraPictureResHeight = H;
        // The photo is written at scale 1, the same size as the camera resolution set above.
        System.setProperty("fotoapparat.photo", sheetPhoto(1).getPath());
    }

    @After
    public void tearDown() {
        // Cleared so the property does not leak into other test classes running in the same JVM.
        System.clearProperty("fotoapparat.photo");
    }

    /** The sheet's corners TL, TR, BL, BR in a photo scaled by {@code scale}, turned by {@code angle} degrees. */
    private static float[] corners(double scale, double angle) {
        double a = Math.toRadians(angle), cos = Math.cos(a), sin = Math.sin(a);
        // The sheet's corners relative to its own centre, in TL, TR, BL, BR order.
        double[][] page = {{-SHEET_W / 2.0, -SHEET_H / 2.0}, {SHEET_W / 2.0, -SHEET_H / 2.0}, {-SHEET_W / 2.0, SHEET_H / 2.0}, {SHEET_W / 2.0, SHEET_H / 2.0}};
        float[] out = new float[8];
        for (int i = 0; i < 4; i++) {
            // Each corner is rotated about the centre, shifted to the photo centre (640, 480) and
            // then scaled. Example at 7 degrees and scale 1: cos ≈ 0.9925 and sin ≈ 0.1219, so TL
            // x = 640 − 300·0.9925 + 390·0.1219 ≈ 389.8 and y = 480 − 300·0.1219 − 390·0.9925 ≈
            // 56.3.
            out[2 * i] = (float) (scale * (W / 2.0 + page[i][0] * cos - page[i][1] * sin));
            out[2 * i + 1] = (float) (scale * (H / 2.0 + page[i][0] * sin + page[i][1] * cos));
        }
        return out;
    }

    /** The photo drawn pixel by pixel: table, sheet, and rows of ink words on the sheet. */
    private static Bitmap sheet(double scale, double angle) {
        int w = (int) (W * scale), h = (int) (H * scale);
        double a = Math.toRadians(angle), cos = Math.cos(a), sin = Math.sin(a);
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Each photo pixel is mapped back into sheet coordinates (u, v) by the inverse
                // rotation. This is the same transform corners() applies forward, so the drawn
                // sheet and the computed corners agree.
                double dx = x / scale - W / 2.0, dy = y / scale - H / 2.0;
                double u = dx * cos + dy * sin + SHEET_W / 2.0, v = -dx * sin + dy * cos + SHEET_H / 2.0;
                int colour;
                if (u < 0 || v < 0 || u >= SHEET_W || v >= SHEET_H) {
                    // The table alternates red 70 and 78 in 24-pixel squares, giving it a slight
                    // texture instead of a flat colour.
                    colour = Color.rgb(70 + ((x / 24 + y / 24) % 2) * 8, 55, 45);
                } else if (u > 60 && u < SHEET_W - 60 && v > 80 && v < SHEET_H - 80 && (v - 80) % 40 < 12 && (int) u / 50 % 4 != 3) {
                    colour = Color.rgb(30, 40, 120);
                } else {
                    // Paper is a warm off-white averaging about 220, below pure white, so the
                    // filters have something to brighten.
                    colour = Color.rgb(225, 222, 215);
                }
                pixels[y * w + x] = colour;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static File sheetPhoto(double scale) throws Exception {
        // The name includes the scale's decimal text, for example "sheet1.0.jpg", so photos of
        // different scales do not overwrite each other.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sheet" + scale + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 95 softens the edges slightly, which is one reason the corner and
            // size checks allow a few pixels of tolerance.
            sheet(scale, ANGLE).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** A page of a new document whose original image is the photo, confirmed as the camera does. */
    private static PSPage sheetPage(PSDocument document) throws Exception {
        PSPage page = PSPersistenceService.sharedInstance().prepareToPersistPage(document);
        // The original image is put in place between prepare and confirm, so the page is complete
        // when it is confirmed.
        Files.copy(sheetPhoto(1).toPath(), page.absoluteOriginalImagePath().toPath());
        PSPersistenceService.sharedInstance().confirmedToPersistPage(page);
        return page;
    }

    private static List<PSPage> pages(int documentID) {
        return PSStorage.defaultStorage().dbService().selectAllPageInDocument(documentID, PSGlobal.PSItemStatus.kStatusNormal);
    }

    private static boolean allProcessed(int documentID, int count) {
        // Requires the exact page count as well as no incomplete pages, so a wait does not end
        // while pages are still being added.
        return pages(documentID).size() == count && PSStorage.defaultStorage().dbService()
                .selectAllIncompleteProcessPageInDocument(documentID, PSGlobal.PSItemStatus.kStatusNormal).isEmpty();
    }

    private static void assertCorners(float[] expected, PSRect rect, float tolerance) {
        // Matches the TL, TR, BL, BR order of corners(): x at index 2i and y at 2i+1. The failure
        // message gives the point that was actually found.
        PSPoint[] found = {rect.topLeft, rect.topRight, rect.bottomLeft, rect.bottomRight};
        for (int i = 0; i < 4; i++) {
            String where = "corner " + i + " at " + found[i].x + "," + found[i].y;
            assertEquals(where, expected[2 * i], found[i].x, tolerance);
            assertEquals(where, expected[2 * i + 1], found[i].y, tolerance);
        }
    }

    /** The library's camera button, then shots in single or multi mode; returns what the document screen starts next. */
    private static Intent captured(DocumentActivity[] documentScreen, boolean multi, int shots) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_camera).performClick();
        // The document screen is built from the intent MainActivity started, so it receives the
        // extras the camera button set.
        DocumentActivity activity = Robolectric.buildActivity(DocumentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The array works as an out parameter: tests later deliver results such as a cancel or the
        // batch result to this document screen.
        documentScreen[0] = activity;
        // Idling lets the document screen start the camera, whose intent is read next.
        shadowOf(Looper.getMainLooper()).idle();
        Intent cameraIntent = shadowOf(activity).getNextStartedActivity();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
        // Advances 200 ms of looper time so the camera's delayed start-up work runs before any
        // capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        if (multi) {
            camera.findViewById(R.id.captureModeSwitch).performClick();
        }
        for (int i = 1; i <= shots; i++) {
            camera.findViewById(R.id.capture).performClick();
            String count = String.valueOf(i);
            // In single mode the camera may finish right after the shot instead of updating the
            // counter, so either condition ends the wait.
            await(() -> camera.isFinishing() || count.equals(((TextView) camera.findViewById(R.id.captureCounter)).getText().toString()));
        }
        if (multi) {
            camera.findViewById(R.id.captureDone).performClick();
        }
        // Hands the camera's result back to the document screen, as the framework would for
        // startActivityForResult.
        shadowOf(activity).receiveResult(cameraIntent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        return shadowOf(activity).getNextStartedActivity();
    }

    private static CropFragment crop(ImageProcessingActivity activity) {
        // Returns null while that fragment is not attached, which is why callers check for null
        // inside their waits.
        return (CropFragment) activity.getSupportFragmentManager().findFragmentByTag("cropFragment");
    }

    private static FilterFragment filter(ImageProcessingActivity activity) {
        return (FilterFragment) activity.getSupportFragmentManager().findFragmentByTag("filterFragment");
    }

    /** Clicks a filter button and waits for the new image the filter screen shows. */
    private static Bitmap filtered(ImageProcessingActivity activity, int button) throws Exception {
        Bitmap before = filter(activity).resultImage;
        activity.findViewById(button).performClick();
        // Compares object identity with the previous image, so the old bitmap does not count and
        // the wait ends only when a new one replaces it.
        await(() -> filter(activity).resultImage != null && filter(activity).resultImage != before);
        return filter(activity).resultImage;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at view coordinates with no meta state; down, move and up
        // together make a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Mean of each channel over the sheet's middle, and the share of grey pixels there. */
    private static double[] look(Bitmap bitmap) {
        double r = 0, g = 0, b = 0, grey = 0, n = 0;
        // Samples every third pixel in the middle three quarters of each side, keeping the edges
        // and any leftover border out of the averages.
        for (int y = bitmap.getHeight() / 8; y < bitmap.getHeight() * 7 / 8; y += 3) {
            for (int x = bitmap.getWidth() / 8; x < bitmap.getWidth() * 7 / 8; x += 3) {
                int c = bitmap.getPixel(x, y);
                r += Color.red(c);
                g += Color.green(c);
                b += Color.blue(c);
                // A pixel counts as grey when red and blue differ by at most 2. The blue ink (30,
                // 40, 120) never passes, so a high share means colour has been removed.
                grey += Math.abs(Color.red(c) - Color.blue(c)) <= 2 ? 1 : 0;
                n++;
            }
        }
        return new double[]{r / n, g / n, b / n, grey / n};
    }

    /** The brightest tenth of a bitmap's grey values, as the paper around the text. */
    private static int paper(Bitmap bitmap) {
        int[] histogram = new int[256];
        int n = 0;
        for (int y = bitmap.getHeight() / 8; y < bitmap.getHeight() * 7 / 8; y += 3) {
            for (int x = bitmap.getWidth() / 8; x < bitmap.getWidth() * 7 / 8; x += 3) {
                int c = bitmap.getPixel(x, y);
                // Grey is the integer mean of the three channels, always within 0..255.
                histogram[(Color.red(c) + Color.green(c) + Color.blue(c)) / 3]++;
                n++;
            }
        }
        int level = 255;
        // Walks down from 255, adding up counts until at least half of the samples are covered.
        // Because the loop steps down after each addition, the result is one below the level where
        // that happens. If every sample is 240, it returns 239.
        for (int seen = 0; seen < n / 2; level--) {
            seen += histogram[level];
        }
        return level;
    }

    @Test
    public void aCapturedSheetIsDetectedAdjustedCroppedFilteredAndSaved() throws Exception {
        DocumentActivity[] documentScreen = new DocumentActivity[1];
        Intent processing = captured(documentScreen, false, 1);
        ImageProcessingActivity activity = Robolectric.buildActivity(ImageProcessingActivity.class, processing).setup().get();
        // The page sent to the processing screen; its detection files are read from disk below.
        PSPage page = processing.<PSPage>getParcelableArrayListExtra("pageList").get(0);

        // The border found on the 640-px copy, stored in original pixels, TL TR BL BR.
        await(() -> page.absoluteDetectBorderInfoPath().exists() && crop(activity).page.documentProcessInfo != null);
        page.readDetectPageBorderInfo();
        // A tolerance of 6 original pixels covers JPEG softening and detection on the scaled-down
        // copy.
        assertCorners(corners(1, ANGLE), page.documentProcessInfo.autoDetectRect, 6);
        // Right after detection the detected area is shown, so only switching to the whole image
        // is offered.
        assertTrue(activity.findViewById(R.id.btn_fullscreen).isEnabled());
        assertFalse(activity.findViewById(R.id.btn_fullscreen_exit).isEnabled());

        // Drag the top-left corner 10 view pixels right and down.
        CropFragment.PageAdjustView view = crop(activity).pageAdjustView;
        float scale = 800f / W; // the crop view shows the original at 800 px
        PSPoint topLeft = page.documentProcessInfo.autoDetectRect.topLeft;
        // Converts the corner from the 800-px bitmap into view coordinates. With the corner at
        // about (389.8, 56.3), the bitmap point is about (243, 35).
        float[] at = ImageViewUtil.getViewCoordinate(view, (int) (topLeft.x * scale), (int) (topLeft.y * scale));
        float[] moved = {at[0] + 10, at[1] + 10};
        touch(view, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(view, MotionEvent.ACTION_MOVE, moved[0], moved[1]);
        touch(view, MotionEvent.ACTION_UP, moved[0], moved[1]);
        // Maps the drop point back into the 800-px bitmap; dividing by scale below gives original
        // pixels, for comparison with the stored corner.
        float[] movedOriginal = ImageViewUtil.getBitmapCoordinate(view, (int) moved[0], (int) moved[1]);
        activity.findViewById(R.id.btn_crop_check).performClick();
        await(() -> filter(activity) != null && filter(activity).resultImage != null);
        PSPoint dragged = filter(activity).page.documentProcessInfo.userSelectRect.topLeft;
        assertEquals(movedOriginal[0] / scale, dragged.x, 3);
        assertEquals(movedOriginal[1] / scale, dragged.y, 3);
        // Passes only if the 10-view-pixel drag moved the corner by more than 10 original pixels.
        assertTrue(dragged.x > topLeft.x + 10);

        // Back to crop; whole image, then the detected area again (its corners come back); rotate left.
        activity.findViewById(R.id.btn_filter_back_to_crop).performClick();
        // Waits until the crop fragment is back and has settled on the detected area, with the
        // full-image button enabled again.
        await(() -> crop(activity) != null && crop(activity).pageAdjustView != null && activity.findViewById(R.id.btn_fullscreen).isEnabled());
        activity.findViewById(R.id.btn_fullscreen).performClick();
        // While the whole image is selected, only the way back to the detected area is offered.
        assertTrue(activity.findViewById(R.id.btn_fullscreen_exit).isEnabled());
        activity.findViewById(R.id.btn_fullscreen_exit).performClick();
        activity.findViewById(R.id.btn_rotate_left).performClick();
        activity.findViewById(R.id.btn_crop_check).performClick();
        await(() -> filter(activity) != null && filter(activity).resultImage != null);
        PSPage editing = filter(activity).page;
        // A left turn is stored as 270 degrees.
        assertEquals(270f, editing.documentProcessInfo.userRotateDegree, 0);
        assertFalse(editing.documentProcessInfo.fixToFitImage);
        // The selection equals the detected corners again, so the earlier drag was dropped when
        // the detected area was restored.
        assertCorners(corners(1, ANGLE), editing.documentProcessInfo.userSelectRect, 6);

        // The flattened sheet, first through the filter chosen for a document: Document, in colour.
        Bitmap document = filter(activity).resultImage;
        // The flattened sheet is about 600 x 780, the unturned sheet size; the 270-degree turn is
        // not yet applied to this preview.
        assertEquals(SHEET_W, document.getWidth(), 10);
        assertEquals(SHEET_H, document.getHeight(), 10);
        assertEquals(PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1, editing.documentProcessInfo.enhanceType);
        Bitmap original = filtered(activity, R.id.btn_filter_original);
        Bitmap lighten = filtered(activity, R.id.btn_filter_lighten);
        Bitmap board = filtered(activity, R.id.btn_filter_board);
        // The colour-mode button switches to greyscale, which the colour type confirms.
        Bitmap bw = filtered(activity, R.id.btn_filter_color_mode);
        assertEquals(PSGlobal.PSColorType.kPSColorTypeGrayScale, filter(activity).getColorType());
        // Document is chosen last, so its settings are what the save below uses.
        document = filtered(activity, R.id.btn_filter_docs);

        // Each array holds the mean red, green and blue at indices 0–2 and the grey share at index
        // 3.
        double[] o = look(original), l = look(lighten), d = look(document), b = look(board), g = look(bw);
        // The paper averages about (225+222+215)/3 = 220, so an unfiltered result should stay
        // under 235.
        assertTrue("original keeps the paper's tint", paper(original) < 235);
        assertTrue("lighten brightens", paper(lighten) > paper(original) + 10);
        // Paper at 250 or more together with a mean red below 250 shows the paper was whitened
        // while the ink stayed dark.
        assertTrue("document whitens the paper", paper(document) >= 250 && d[0] < 250);
        // Board is compared by the sum of the channel means, which must be at least 10 below
        // Document's.
        assertTrue("board darkens the ink", b[0] + b[1] + b[2] < d[0] + d[1] + d[2] - 10);
        // In the colour filters blue must exceed red by more than 5, so the ink keeps its blue.
        assertTrue("the ink stays blue in colour", o[2] > o[0] + 5 && l[2] > l[0] + 5);
        // B&W must be over 99% grey, while the original must be clearly not grey.
        assertTrue("B&W is grey", g[3] > 0.99 && o[3] < 0.9);

        // Save: result and thumbnail written, the page processed, turned as chosen.
        activity.findViewById(R.id.btn_filter_check).performClick();
        // The save runs asynchronously; the screen finishes once the files are written.
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        PSPage saved = shadowOf(activity).getResultIntent().getParcelableExtra("page");
        assertEquals(page.pageID, saved.pageID);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.absoluteResultImagePath().getPath(), bounds);
        // Width and height are swapped relative to the preview (about 780 x 600), because the
        // 270-degree turn is applied on save.
        assertEquals(SHEET_H, bounds.outWidth, 10);
        assertEquals(SHEET_W, bounds.outHeight, 10);
        assertTrue(saved.absoluteThumbnailImagePath().length() > 0);
        // No incomplete pages remain, so the page is marked processed in the database.
        assertTrue(PSStorage.defaultStorage().dbService().selectAllIncompleteProcessPageInDocument(saved.documentID, PSGlobal.PSItemStatus.kStatusNormal).isEmpty());
    }

    @Test
    public void backIsIgnoredUntilDetectionReportsThenDropsTheNewCaptureAndReopensTheCamera() throws Exception {
        DocumentActivity[] documentScreen = new DocumentActivity[1];
        Intent processing = captured(documentScreen, false, 1);
        PSPage page = processing.<PSPage>getParcelableArrayListExtra("pageList").get(0);
        // Not laid out yet, so detection has not even started.
        ActivityController<ImageProcessingActivity> controller = Robolectric.buildActivity(ImageProcessingActivity.class, processing).create().start().resume();
        ImageProcessingActivity activity = controller.get();
        activity.onBackPressed();
        // Back pressed before detection has reported is ignored: the screen stays open.
        assertFalse(activity.isFinishing());

        // Making the activity visible lays it out, which lets detection start.
        controller.visible();

        await(() -> {
            // Back is pressed on every poll; the wait ends at the first press accepted once
            // detection has reported.
            activity.onBackPressed();
            return activity.isFinishing();
        });
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // The just-captured page is gone from the database, so a cancel drops the new capture.
        assertTrue(pages(page.documentID).isEmpty());
        // Delivers the cancel to the document screen, which responds by starting the camera again.
        shadowOf(documentScreen[0]).receiveResult(processing, Activity.RESULT_CANCELED, shadowOf(activity).getResultIntent());
        assertEquals(CameraActivity.class.getName(), shadowOf(documentScreen[0]).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void turningTheScreenInTheFilterStepKeepsItsImagesForTheNextFilterAndTheSave() throws Exception {
        DocumentActivity[] documentScreen = new DocumentActivity[1];
        ActivityController<ImageProcessingActivity> controller = Robolectric.buildActivity(ImageProcessingActivity.class, captured(documentScreen, false, 1)).setup();
        // Detection must have reported before the crop can be confirmed and the flow moved to the
        // filter step.
        await(() -> crop(controller.get()).page.documentProcessInfo != null);
        controller.get().findViewById(R.id.btn_crop_check).performClick();
        await(() -> filter(controller.get()) != null && filter(controller.get()).resultImage != null);

        // Recreating simulates a configuration change such as a rotation; the new activity
        // instance must rebuild the filter step from saved state.
        controller.recreate();
        ImageProcessingActivity activity = controller.get();
        await(() -> filter(activity) != null && filter(activity).resultImage != null);
        // The filter image survives recreation at the flattened width of about 600.
        assertEquals(SHEET_W, filter(activity).resultImage.getWidth(), 10);
        Bitmap bw = filtered(activity, R.id.btn_filter_color_mode);
        // The height is about 780 because no turn was chosen, so the sheet stays upright.
        assertEquals(SHEET_H, bw.getHeight(), 10);
        assertTrue(look(bw)[3] > 0.99);
        activity.findViewById(R.id.btn_filter_check).performClick();
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void anOriginalThatCannotBeReadIsReportedAndNotLaidOut() throws Exception {
        // A document with no pages, then one sheet page added through prepare and confirm.
        PSPage page = sheetPage(TestLibrary.document("Broken", null, 0));
        // Deleting the original leaves the page pointing at a file that cannot be read.
        assertTrue(page.absoluteOriginalImagePath().delete());
        Intent processing = new Intent(RuntimeEnvironment.getApplication(), ImageProcessingActivity.class)
                .putParcelableArrayListExtra("pageList", new ArrayList<>(List.of(page)));
        ImageProcessingActivity activity = Robolectric.buildActivity(ImageProcessingActivity.class, processing).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The read failure is reported in a dialog, while the screen stays open instead of
        // finishing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aBatchIsCroppedPageByPageThenProcessedWithTheDialogsFilter() throws Exception {
        DocumentActivity[] documentScreen = new DocumentActivity[1];
        // Four shots in multi mode, after which the document screen asks how to process the batch.
        captured(documentScreen, true, 4);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Cropping is offered checked by default.
        assertTrue(((CheckBox) dialog.getCustomView().findViewById(R.id.chkCrop)).isChecked());
        ((Spinner) dialog.getCustomView().findViewById(R.id.spinFilter)).setSelection(2); // Document
        ((Spinner) dialog.getCustomView().findViewById(R.id.spinColorMode)).setSelection(1); // B&W
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent processing = shadowOf(documentScreen[0]).getNextStartedActivity();
        ImageProcessingActivity activity = Robolectric.buildActivity(ImageProcessingActivity.class, processing).setup().get();
        // The document id is taken from the first page; every page of the batch belongs to this
        // document.
        int documentID = crop(activity).page.documentID;

        await(() -> crop(activity).page.absoluteDetectBorderInfoPath().exists());
        activity.findViewById(R.id.btn_crop_check).performClick(); // on to page 2
        // The second page's detection must be stored before it is discarded, so the discard acts
        // on a fully loaded page.
        await(() -> crop(activity).page.absoluteDetectBorderInfoPath().exists());
        PSPage second = crop(activity).page;
        // Discarding asks for confirmation in a dialog, which is confirmed on the next line.
        shadowOf(activity).clickMenuItem(R.id.nav_discard);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the discard the crop step has moved to a different page.
        assertFalse(second.equals(crop(activity).page));
        // Process all finishes the screen at once with RESULT_OK; the pages are processed
        // afterwards, outside this screen.
        shadowOf(activity).clickMenuItem(R.id.nav_process_all);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        shadowOf(documentScreen[0]).receiveResult(processing, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        // Four captured minus one discarded leaves three pages, all of which must finish
        // processing.
        await(() -> allProcessed(documentID, 3));
        for (PSPage page : pages(documentID)) {
            // The discarded page must not be among the processed pages.
            assertFalse(page.pageID == second.pageID);
            Bitmap result = BitmapFactory.decodeFile(page.absoluteResultImagePath().getPath());
            assertEquals(SHEET_W, result.getWidth(), 10);
            assertEquals(SHEET_H, result.getHeight(), 10);
            // Every page is cropped to the sheet and processed with the dialog's Document filter
            // in B&W: nearly all grey, with paper at 245 or brighter.
            assertTrue(look(result)[3] > 0.99);
            assertTrue(paper(result) >= 245);
        }
    }

    @Test
    public void autoProcessingDetectsCropsEnhancesSavesAndBroadcastsThePage() throws Exception {
        PSPage page = sheetPage(TestLibrary.document("Auto", null, 0));
        PSPage[] done = new PSPage[1];
        // The receiver stores the page from the completion broadcast; the array lets the anonymous
        // class hand it back to the test.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done[0] = intent.getParcelableExtra("page");
            }
        }, new IntentFilter(AutoProcessDocumentController.AUTO_PROCESS_DOCUMENT_MANAGER_PROCESS_PAGE_COMPLETED));

        // Queues the page for automatic processing, which runs detection, crop, enhancement and
        // saving without any screen.
        AutoProcessDocumentController.sharedInstance().addPageToProcess(page);
        await(() -> done[0] != null);
        assertEquals(page.pageID, done[0].pageID);
        assertTrue(allProcessed(page.documentID, 1));
        Bitmap result = BitmapFactory.decodeFile(page.absoluteResultImagePath().getPath());
        assertEquals(SHEET_W, result.getWidth(), 10);
        assertEquals(SHEET_H, result.getHeight(), 10);
        // Paper at 250 or more shows that enhancement was applied, not just the crop.
        assertTrue(paper(result) >= 250);
    }

    @Test
    public void detectionGivesCornersInOrderAndSidesInOriginalPixels() throws Exception {
        // Twice the size and turned the other way: found on the 640-px copy, reported at full size.
        PSPage page = sheetPage(TestLibrary.document("Rules", null, 0));
        // Detection runs on the bitmap passed in (2560 x 1920, turned −12 degrees) rather than the
        // page's stored original.
        PSDetectPageBorderTask.syncGo(page, sheet(2, -12));
        float[] expected = corners(2, -12);
        assertCorners(expected, page.documentProcessInfo.autoDetectRect, 10);
        // The recorded width is the full 2560 of the bitmap that was passed in, not the size of
        // the scaled-down copy used for detection.
        assertEquals(W * 2, page.documentProcessInfo.width, 0);
        PSLine top = page.documentProcessInfo.topLines.get(0), left = page.documentProcessInfo.leftLines.get(0);
        // The top line runs from the TL corner (p1) to the TR corner (p2), so its x values match
        // expected[0] and expected[2].
        assertEquals(expected[0], top.p1.x, 10);
        assertEquals(expected[2], top.p2.x, 10);
        // The left line ends at the BL corner, whose y is expected[5].
        assertEquals(expected[5], left.p2.y, 10);
        // stored as process.info and read back
        page.documentProcessInfo = null;
        page.readDetectPageBorderInfo();
        // After reading back from disk, the top line's end still matches the TR corner's y at
        // expected[3].
        assertEquals(expected[3], page.documentProcessInfo.topLines.get(0).p2.y, 10);

        // No page in sight: the whole image.
        Bitmap table = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        // A uniform table colour with no sheet edges for detection to find.
        table.eraseColor(Color.rgb(70, 55, 45));
        PSDetectPageBorderTask.syncGo(page, table);
        // A tolerance of 0: with nothing found, the rectangle is exactly the full 800 x 600 image.
        assertCorners(new float[]{0, 0, 800, 0, 0, 600, 800, 600}, page.documentProcessInfo.autoDetectRect, 0);
    }

    @Test
    public void estimateTellsADocumentFromAPhoto() throws Exception {
        // At angle 0 the sheet spans x 340–940 and y 90–870. The 400 x 500 crop from (400, 200)
        // therefore holds only paper and ink, with no table.
        Bitmap paper = Bitmap.createBitmap(sheet(1, 0), 400, 200, 400, 500);
        PSImageEstimationInfoBean document = PSEstimateImageTask.syncGo(paper);
        assertEquals(PSGlobal.PSImageType.PSImageTypeDocumentImage, document.imageType);
        assertEquals((30 + 40 + 120) / 3 + 1, document.blackPoint, 3); // past the darkest 2%: the ink
        assertEquals((225 + 222 + 215) / 3 - 1, document.whitePoint, 3); // below the brightest 2%: the paper

        // A quarter-scale 320 x 240 photo that includes the table and the turned sheet should be
        // classed as a photo.
        PSImageEstimationInfoBean photo = PSEstimateImageTask.syncGo(sheet(0.25, ANGLE));
        assertEquals(PSGlobal.PSImageType.PSImageTypePhotoImage, photo.imageType);
    }
}
