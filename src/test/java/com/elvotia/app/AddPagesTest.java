/*
 * Robolectric end-to-end tests of adding pages to a document: the in-app camera, the system camera
 * through a FileProvider, the gallery picker backed by a fake MediaStore provider, and importing
 * JPEG, PDF and non-image files. Each test starts from fresh storage and fresh WorkManager and
 * FileProvider statics. It drives real activities by clicks and hand-delivered activity results,
 * waits for background processing with await, then checks the stored pages and their image files.
 * Test images are solid-colour JPEGs and colourAt snaps pixels to the test colours, so checks
 * survive JPEG artefacts; PDF pages carry text set lower on each page, so their order can be read
 * from the first dark row.
 */
package com.elvotia.app;

import static com.elvotia.app.TestLibrary.await;
import static com.elvotia.app.TestLibrary.grid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotia.app.activity.DocumentActivity;
import com.elvotia.app.activity.ImageProcessingActivity;
import com.elvotia.app.activity.MainActivity;
import com.elvotia.app.activity.MigrateStorageActivity;
import com.elvotia.app.activity.camera.CameraActivity;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.imagepicker.ui.PickerActivity;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.FileUtil;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AddPagesTest {

    /**
     * 24-bit RGB values. ORing them gives mixed colours, and colourAt returns the same encoding.
     */
    private static final int RED = 0xFF0000, BLUE = 0x0000FF, GREEN = 0x00FF00;

    /**
     * The current test application's cache directory, where all generated files go.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        TestLibrary.freshStorage();
        freshHost();
        // Granted up front, so the camera and gallery flows run without permission prompts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        dir = RuntimeEnvironment.getApplication().getCacheDir();
    }

    @After
    public void tearDown() throws Exception {
        // The camera photo override must not carry over into the next test.
        System.clearProperty("fotoapparat.photo");
        freshHost();
    }

    /** WorkManager and FileProvider keep their set-up in statics: each test's application gets its own. */
    private static void freshHost() throws Exception {
        for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            Field field = androidx.work.impl.WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // FileProvider caches path settings per authority; clearing the cache makes the next
        // getUriForFile read them for this test's application.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** A real JPEG: left half one colour, right half another. */
    private File photo(String name, int left, int right) throws Exception {
        // 400x300 with a sharp split at x = 200, so sampling at 25% and 75% of the width lands
        // well inside each half.
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                image.setRGB(x, y, x < 200 ? left : right);
            }
        }
        File file = new File(dir, name);
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** The colour of a picture file at a fraction of its size, to one of the test colours. */
    private static int colourAt(File file, float fx, float fy) throws Exception {
        BufferedImage image = ImageIO.read(file);
        int rgb = image.getRGB((int) (image.getWidth() * fx), (int) (image.getHeight() * fy));
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // Each channel is thresholded at 128, so a JPEG-blurred red such as (250, 4, 3) still
        // reads as RED, and white gives RED | GREEN | BLUE.
        return (r > 128 ? RED : 0) | (g > 128 ? GREEN : 0) | (b > 128 ? BLUE : 0);
    }

    /** A PDF whose page i has "Page i+1" in large type, lower on each page. */
    private File pdf(String name, PDRectangle... sizes) throws Exception {
        File file = new File(dir, name);
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < sizes.length; i++) {
                PDPage page = new PDPage(sizes[i]);
                document.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                    text.beginText();
                    text.setFont(PDType1Font.HELVETICA_BOLD, 40);
                    // The baseline drops 60 pt per page (height - 60 on page 1, height - 120 on
                    // page 2), so the first dark row grows from page to page.
                    text.newLineAtOffset(20, sizes[i].getHeight() - 60 - 60 * i);
                    text.showText("Page " + (i + 1));
                    text.endText();
                }
            }
            document.save(file);
        }
        return file;
    }

    private static PSDocument onlyDocument() {
        // Takes the first document listed for a blank PSDocument as the directory; each test
        // creates exactly one document.
        return PSStorage.defaultStorage().dbService().selectAllDocumentInDirectory(new PSDocument()).get(0);
    }

    private static List<PSPage> pages(PSDocument document) {
        // Only pages with normal status are listed, so trashed pages are ignored.
        return PSStorage.defaultStorage().dbService().selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal);
    }

    private static File[] pageFolders() {
        // Page folders are named as two digit runs joined by an underscore; other entries in the
        // document folder are ignored.
        return FileUtil.pathForDocumentFolder().listFiles(file -> file.isDirectory() && file.getName().matches("\\d+_\\d+"));
    }

    private static boolean allProcessed(PSDocument document, int count) {
        List<PSPage> pages = pages(document);
        // Requires both the expected page count and no page still waiting for processing, so a
        // test waits for both insertion and processing.
        return pages.size() == count && PSStorage.defaultStorage().dbService()
                .selectAllIncompleteProcessPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal).isEmpty();
    }

    /** The library's new-document button (or menu item) as the user presses it, then the document screen it opens. */
    private static DocumentActivity newDocument(int button) {
        return newDocument(Robolectric.buildActivity(MainActivity.class).setup().get(), button);
    }

    private static DocumentActivity newDocument(MainActivity main, int button) {
        // The import entry is a menu item, not a view, so it is clicked through the shadow.
        if (button == R.id.nav_import) {
            shadowOf(main).clickMenuItem(R.id.nav_import);
        } else {
            main.findViewById(button).performClick();
        }
        // The DocumentActivity is built from the intent the main screen fired, as the system would
        // start it.
        DocumentActivity activity = Robolectric.buildActivity(DocumentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Idles the main looper so work posted by the new screen runs before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static MaterialDialog dialog() {
        // Cast because the app's dialogs are MaterialDialogs.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Batch dialog: crop off, so the pages are processed in place. */
    private static void batchWithoutCrop() {
        ((CheckBox) dialog().getCustomView().findViewById(R.id.chkCrop)).setChecked(false);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layOut(View view) {
        // A fixed 1080x1920 layout gives a RecyclerView a size, so it creates child views the test
        // can click.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private static PSPage processed(Intent processing) {
        // Fails unless the started screen is ImageProcessingActivity and it received exactly one
        // page.
        assertEquals(ImageProcessingActivity.class.getName(), processing.getComponent().getClassName());
        ArrayList<PSPage> pageList = processing.getParcelableArrayListExtra("pageList");
        assertEquals(1, pageList.size());
        return pageList.get(0);
    }

    /** The in-app camera the document screen started, once it has started its camera (100 ms after onStart). */
    private static CameraActivity openCamera(DocumentActivity activity) {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Idling 200 ms covers the 100 ms delay before the camera starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return camera;
    }

    /** Hands a finished screen's result back to the document screen that started it. */
    private static void returnResult(DocumentActivity activity, Activity child) {
        // Delivers the child's own request intent, result code and data, as the system does when a
        // child finishes.
        shadowOf(activity).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The import chooser the document screen opened answers with the given file. */
    private static void answerChooser(DocumentActivity activity, Uri file) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The import goes through a chooser, and its answer is fed back with the file as its data.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
    }

    /** The gallery picker the document screen started, with its albums listed and laid out. */
    private static PickerActivity openPicker(DocumentActivity activity, int albumCount) throws Exception {
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView albums = picker.findViewById(R.id.albums_list);
        // Albums load asynchronously, so the count is awaited before layout.
        await(() -> albums.getAdapter().getItemCount() == albumCount);
        layOut(albums);
        return picker;
    }

    /** Taps the picker's images in the given order, then Done; the result goes back to the document screen. */
    private static void pickImages(DocumentActivity activity, PickerActivity picker, int... positions) {
        RecyclerView images = picker.findViewById(R.id.images_list);
        layOut(images);
        for (int position : positions) {
            // Positions are child indexes, valid only after the layout above.
            images.getChildAt(position).performClick();
        }
        layOut(images);
        for (int i = 0; i < positions.length; i++) {
            // Each tapped image shows its pick order, 1 for the first tap, which confirms the
            // order is kept.
            assertEquals(String.valueOf(i + 1), ((TextView) images.getChildAt(positions[i]).findViewById(R.id.image_order)).getText().toString());
        }
        // The toolbar is reached by view position, as the first child of the content root's first
        // child.
        Toolbar toolbar = (Toolbar) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Triggers the first menu item, the Done action.
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        returnResult(activity, picker);
    }

    @Test
    public void fromTheLauncherANewDocumentGetsTwoShotsTwoGalleryImagesAJpegAndAThreePagePdf() throws Exception {
        // The camera's shot is desk.jpg, red on the left and blue on the right, which the colour
        // checks below rely on.
        System.setProperty("fotoapparat.photo", photo("desk.jpg", RED, BLUE).getPath());
        File red = photo("red.jpg", RED, RED), blueRed = photo("bluered.jpg", BLUE, RED);
        Gallery.ROWS.clear();
        // Columns are id, path, bucket id, bucket name and modify time. Rows are listed newest
        // first, because the provider returns them as stored.
        Gallery.ROWS.add(new Object[]{2L, red.getPath(), 10L, "Camera", 2000L});
        Gallery.ROWS.add(new Object[]{1L, blueRed.getPath(), 10L, "Camera", 1000L});
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);

        MigrateStorageActivity launcher = Robolectric.buildActivity(MigrateStorageActivity.class).setup().get();
        // The app is entered through MigrateStorageActivity, as from the launcher, and the main
        // screen it hands over to opens the new document.
        DocumentActivity activity = newDocument(Robolectric.buildActivity(MainActivity.class, StartTest.awaitNextActivity(launcher)).setup().get(), R.id.btn_camera);

        // In-app camera, multi mode: two shots, Done, then the batch dialog.
        CameraActivity camera = openCamera(activity);
        // Switches to multi-capture, so each capture adds to the counter instead of finishing the
        // camera.
        camera.findViewById(R.id.captureModeSwitch).performClick();
        TextView counter = camera.findViewById(R.id.captureCounter);
        for (String count : new String[]{"1", "2"}) {
            camera.findViewById(R.id.capture).performClick();
            await(() -> count.equals(counter.getText().toString()));
        }
        camera.findViewById(R.id.captureDone).performClick();
        returnResult(activity, camera);
        batchWithoutCrop();
        PSDocument document = onlyDocument();
        // The two camera shots are pages 1 and 2.
        await(() -> allProcessed(document, 2));

        // Two gallery images through the batch dialog.
        activity.findViewById(R.id.btn_gallery).performClick();
        PickerActivity picker = openPicker(activity, 2);
        ((RecyclerView) picker.findViewById(R.id.albums_list)).getChildAt(0).performClick();
        pickImages(activity, picker, 0, 1);
        batchWithoutCrop();
        // The two gallery images make pages 3 and 4.
        await(() -> allProcessed(document, 4));

        // One JPEG, copied in byte for byte; leaving the processing screen processes it with the defaults.
        File jpeg = photo("scan.jpg", BLUE, BLUE);
        shadowOf(activity).clickMenuItem(R.id.nav_import);
        answerChooser(activity, Uri.fromFile(jpeg));
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent processing = shadowOf(activity).getNextStartedActivity();
        PSPage imported = processed(processing);
        assertArrayEquals(Files.readAllBytes(jpeg.toPath()), Files.readAllBytes(imported.absoluteOriginalImagePath().toPath()));
        // The processing screen returns as cancelled, yet the page is still processed with the
        // defaults, as the fifth page shows.
        shadowOf(activity).receiveResult(processing, Activity.RESULT_CANCELED, null);
        await(() -> allProcessed(document, 5));

        // A three-page PDF with text on each page.
        shadowOf(activity).clickMenuItem(R.id.nav_import);
        answerChooser(activity, pdfUri(pdf("letter.pdf", PDRectangle.A4, PDRectangle.A4, PDRectangle.A4)));
        // Waits for both the stored pages and the grid to show all eight.
        await(() -> allProcessed(document, 8) && grid(activity).getChildCount() == 8);

        List<PSPage> pages = pages(document);
        // Expected left and right colours for pages 1 to 5: two shots of desk.jpg, then red.jpg,
        // bluered.jpg and scan.jpg.
        int[][] colours = {{RED, BLUE}, {RED, BLUE}, {RED, RED}, {BLUE, RED}, {BLUE, BLUE}};
        for (int i = 0; i < colours.length; i++) {
            assertEquals("page " + (i + 1), colours[i][0], colourAt(pages.get(i).absoluteResultImagePath(), 0.25f, 0.5f));
            assertEquals("page " + (i + 1), colours[i][1], colourAt(pages.get(i).absoluteResultImagePath(), 0.75f, 0.5f));
        }
        int lastTop = -1;
        // PDF pages 6 to 8 are each 1240 px wide, with text lower on each page, so their order
        // matches the PDF.
        for (int i = 5; i < 8; i++) {
            BufferedImage image = ImageIO.read(pages.get(i).absoluteResultImagePath());
            assertEquals(1240, image.getWidth());
            int top = firstDarkRow(image);
            assertTrue("text of page " + (i + 1), top > lastTop);
            lastTop = top;
        }
        // Each page has its own folder, and no empty one is left behind.
        assertEquals(8, pageFolders().length);
    }

    @Test
    public void aSingleShotAtTheChosenSizeWithTorchAndZoomGoesStraightToProcessing() throws Exception {
        DocumentActivity activity = newDocument(R.id.btn_camera);
        CameraActivity camera = openCamera(activity);
        camera.findViewById(R.id.btnSetting).performClick();
        RecyclerView sizes = dialog().getRecyclerView();
        layOut(sizes);
        // The second size entry is 1920 X 1080, and picking it stores the width in the settings.
        assertEquals("1920 X 1080", ((TextView) sizes.getChildAt(1).findViewById(R.id.md_title)).getText().toString());
        sizes.getChildAt(1).performClick();
        assertEquals(1920, PSSettings.sharedInstance().selectCustomCameraPictureResWidth);

        ImageButton torch = camera.findViewById(R.id.btnTorch);
        torch.performClick();
        // The torch button's icon switches to flash-on.
        assertEquals(R.drawable.baseline_flash_on_24, shadowOf(torch.getDrawable()).getCreatedFromResId());
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("Fotoapparat");
        // The camera library logs its parameters under this tag; the latest entry must show torch
        // mode.
        assertTrue(log.get(log.size() - 1).msg.contains("flash=Torch"));
        SeekBar zoom = camera.findViewById(R.id.zoomSeekBar);
        // Pressing and releasing at the right end moves the zoom close to its maximum.
        touch(zoom, MotionEvent.ACTION_DOWN, zoom.getWidth() - 1);
        touch(zoom, MotionEvent.ACTION_UP, zoom.getWidth() - 1);
        assertTrue(zoom.getProgress() > 90);

        camera.findViewById(R.id.capture).performClick();
        // In single mode one capture finishes the camera, with no batch dialog.
        await(camera::isFinishing);
        returnResult(activity, camera);
        PSPage page = processed(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, pages(onlyDocument()).size());
        BufferedImage shot = ImageIO.read(page.absoluteOriginalImagePath());
        // The shot is saved at the chosen 1920x1080.
        assertEquals(1920, shot.getWidth());
        assertEquals(1080, shot.getHeight());
        // The plain generated frame is a light page on a dark background: zoomed in, its corner is the page.
        assertEquals(RED | GREEN | BLUE, colourAt(page.absoluteOriginalImagePath(), 0.05f, 0.05f));
    }

    private static void touch(View view, int action, float x) {
        // A vertically centred touch at x, recycled after dispatch because obtain takes events
        // from a pool.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void theSystemCameraWritesIntoThePageThroughTheFileProvider() throws Exception {
        PSSettings.sharedInstance().useInAppCamera = false;
        DocumentActivity activity = newDocument(R.id.btn_camera);
        assertEquals(null, shadowOf(activity).getNextStartedActivity()); // no camera app: nothing starts, no page folder is left
        assertEquals(0, pageFolders().length);

        ComponentName cameraApp = new ComponentName("org.example.camera", "org.example.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers a camera app, so ACTION_IMAGE_CAPTURE now resolves and a second press starts
        // it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cameraApp);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cameraApp, capture);
        activity.findViewById(R.id.btn_camera).performClick();
        Intent shot = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());

        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a content Uri, so the camera app writes through the FileProvider, not to a
        // file path.
        assertEquals("content", output.getScheme());
        // Plays the camera app, writing a green/red JPEG to the given Uri.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(photo("shot.jpg", GREEN, RED).toPath()));
        }
        shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, null);
        PSPage page = processed(shadowOf(activity).getNextStartedActivity());
        // The one stored page is the same page that was sent to processing.
        assertEquals(page.pageID, pages(onlyDocument()).get(0).pageID);
        assertEquals(GREEN, colourAt(page.absoluteOriginalImagePath(), 0.25f, 0.5f));
    }

    /** The device's images as MediaStore lists them: id, file path, album, modify time. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so tests can fill it before the provider instance exists; each test that uses it
         * clears it first.
         */
        static final List<Object[]> ROWS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The order of the values in each ROWS entry.
            List<String> columns = List.of(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED);
            // Returns only the requested projection columns, matched by name; selection, args and
            // sortOrder are ignored.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : ROWS) { // already newest first
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row[columns.indexOf(projection[i])];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri reports JPEG.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void galleryImagesArePickedInTheirTappedOrderAndBatchProcessed() throws Exception {
        File red = photo("red.jpg", RED, RED), green = photo("green.jpg", GREEN, GREEN), blue = photo("blue.jpg", BLUE, BLUE);
        Gallery.ROWS.clear();
        Gallery.ROWS.add(new Object[]{3L, blue.getPath(), 20L, "Download", 3000L});
        Gallery.ROWS.add(new Object[]{2L, green.getPath(), 10L, "Camera", 2000L});
        Gallery.ROWS.add(new Object[]{1L, red.getPath(), 10L, "Camera", 1000L});
        // A row whose file does not exist; Camera's count of 2 shows the picker leaves it out.
        Gallery.ROWS.add(new Object[]{4L, "/gone/missing.jpg", 10L, "Camera", 500L});
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);

        DocumentActivity activity = newDocument(R.id.btn_gallery);
        // Three albums: all photos, Camera and Download.
        PickerActivity picker = openPicker(activity, 3);
        RecyclerView albums = picker.findViewById(R.id.albums_list);
        assertEquals("Camera", ((TextView) albums.getChildAt(1).findViewById(R.id.album_name)).getText().toString());
        assertEquals("2", ((TextView) albums.getChildAt(1).findViewById(R.id.album_count)).getText().toString());
        albums.getChildAt(0).performClick(); // all photos: blue, green, red
        // Taps red (index 2), then blue (index 0): the pages follow the tap order, not the gallery
        // order.
        pickImages(activity, picker, 2, 0);
        batchWithoutCrop();
        PSDocument document = onlyDocument();
        await(() -> allProcessed(document, 2));
        assertEquals(2, grid(activity).getChildCount());
        List<PSPage> pages = pages(document);
        // The stored originals are the picked files themselves, in tap order.
        assertEquals(red, pages.get(0).absoluteOriginalImagePath());
        assertEquals(blue, pages.get(1).absoluteOriginalImagePath());
        assertEquals(RED, colourAt(pages.get(0).absoluteResultImagePath(), 0.5f, 0.5f));
        assertEquals(BLUE, colourAt(pages.get(1).absoluteResultImagePath(), 0.5f, 0.5f));
    }

    @Test
    public void importingAFileThatIsNoImageIsRefused() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no bitmap from bytes that are no image
        File notes = new File(dir, "notes.txt");
        Files.writeString(notes.toPath(), "shopping list");
        DocumentActivity activity = newDocument(R.id.nav_import);
        answerChooser(activity, Uri.fromFile(notes));
        // The refusal is a toast. The document stays empty and no processing screen opens.
        await(() -> "Unsupported file type".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pages(onlyDocument()).isEmpty());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    private static Uri pdfUri(File pdf) {
        // Robolectric's MimeTypeMap starts with no mappings, so pdf is registered for the app to
        // recognise the type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        // A content Uri through the app's FileProvider authority, as a document picker would
        // return.
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.elvotia.app.provider", pdf);
    }

    private static DocumentActivity importPdf(File pdf) {
        DocumentActivity activity = newDocument(R.id.nav_import);
        answerChooser(activity, pdfUri(pdf));
        return activity;
    }

    @Test
    public void aPdfBecomesOnePagePerPdfPageScaledToWidth1240() throws Exception {
        // A4 is 1322 px wide at the test screen's 160 dpi, so it is scaled down; the small page is kept.
        DocumentActivity activity = importPdf(pdf("letter.pdf", PDRectangle.A4, PDRectangle.A4, new PDRectangle(300, 200)));
        PSDocument document = onlyDocument();
        await(() -> allProcessed(document, 3) && grid(activity).getChildCount() == 3);
        // A4 renders at 1322 px and is scaled to 1240 x 1754. The 300x200 pt page renders at
        // 666x444 and keeps that size, since it is narrower than 1240.
        int[][] sizes = {{1240, 1754}, {1240, 1754}, {666, 444}};
        int lastTop = -1;
        for (int i = 0; i < 3; i++) {
            BufferedImage image = ImageIO.read(pages(document).get(i).absoluteResultImagePath());
            assertEquals(sizes[i][0], image.getWidth());
            assertEquals(sizes[i][1], image.getHeight());
            int top = firstDarkRow(image);
            assertTrue("text of page " + (i + 1), top > lastTop);
            lastTop = top;
        }
    }

    private static int firstDarkRow(BufferedImage image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // A blue channel below 80 marks dark text, while a white page reads 255.
                if ((image.getRGB(x, y) & 0xFF) < 80) {
                    return y;
                }
            }
        }
        // -1 when the page has no dark pixel.
        return -1;
    }

    @Test
    public void aPdfOfMoreThan500PagesIsRefused() throws Exception {
        // 501 pages, one past the limit.
        PDRectangle[] sizes = new PDRectangle[501];
        java.util.Arrays.fill(sizes, PDRectangle.A6);
        importPdf(pdf("huge.pdf", sizes));
        await(() -> "PDF Import is limited to 500 pages.".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing is added when the PDF is refused.
        assertTrue(pages(onlyDocument()).isEmpty());
    }
}
