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
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotia.app.activity.DocumentActivity;
import com.elvotia.app.activity.ImageProcessingActivity;
import com.elvotia.app.activity.MainActivity;
import com.elvotia.app.activity.camera.CameraActivity;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.imagepicker.ui.PickerActivity;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;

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

    private static final int RED = 0xFF0000, BLUE = 0x0000FF, GREEN = 0x00FF00;

    private File dir;

    @Before
    public void setUp() throws Exception {
        TestLibrary.freshStorage();
        freshHost();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        dir = RuntimeEnvironment.getApplication().getCacheDir();
    }

    @After
    public void tearDown() throws Exception {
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
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** A real JPEG: left half one colour, right half another. */
    private File photo(String name, int left, int right) throws Exception {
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
        return PSStorage.defaultStorage().dbService().selectAllDocumentInDirectory(new PSDocument()).get(0);
    }

    private static List<PSPage> pages(PSDocument document) {
        return PSStorage.defaultStorage().dbService().selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal);
    }

    private static boolean allProcessed(PSDocument document, int count) {
        List<PSPage> pages = pages(document);
        return pages.size() == count && PSStorage.defaultStorage().dbService()
                .selectAllIncompleteProcessPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal).isEmpty();
    }

    /** The library's new-document button (or menu item) as the user presses it, then the document screen it opens. */
    private static DocumentActivity newDocument(int button) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (button == R.id.nav_import) {
            shadowOf(main).clickMenuItem(R.id.nav_import);
        } else {
            main.findViewById(button).performClick();
        }
        DocumentActivity activity = Robolectric.buildActivity(DocumentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Batch dialog: crop off, so the pages are processed in place. */
    private static void batchWithoutCrop() {
        ((CheckBox) dialog().getCustomView().findViewById(R.id.chkCrop)).setChecked(false);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private static PSPage processed(Intent processing) {
        assertEquals(ImageProcessingActivity.class.getName(), processing.getComponent().getClassName());
        ArrayList<PSPage> pageList = processing.getParcelableArrayListExtra("pageList");
        assertEquals(1, pageList.size());
        return pageList.get(0);
    }

    @Test
    public void inAppCameraTakesTwoShotsInMultiModeAtTheChosenSizeAndBatchProcessesThem() throws Exception {
        System.setProperty("fotoapparat.photo", photo("desk.jpg", RED, BLUE).getPath());
        DocumentActivity activity = newDocument(R.id.btn_camera);
        Intent cameraIntent = shadowOf(activity).getNextStartedActivity();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the camera starts 100 ms after onStart

        assertEquals(View.VISIBLE, camera.findViewById(R.id.btnTorch).getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.zoomSeekBar).getVisibility());
        camera.findViewById(R.id.btnSetting).performClick();
        RecyclerView sizes = dialog().getRecyclerView();
        layOut(sizes);
        assertEquals("1920 X 1080", ((TextView) sizes.getChildAt(1).findViewById(R.id.md_title)).getText().toString());
        sizes.getChildAt(1).performClick();
        assertEquals(1920, PSSettings.sharedInstance().selectCustomCameraPictureResWidth);

        camera.findViewById(R.id.captureModeSwitch).performClick();
        TextView counter = camera.findViewById(R.id.captureCounter);
        camera.findViewById(R.id.capture).performClick();
        await(() -> "1".equals(counter.getText().toString()));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.captureDone).getVisibility());
        camera.findViewById(R.id.capture).performClick();
        await(() -> "2".equals(counter.getText().toString()));
        camera.findViewById(R.id.captureDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());

        shadowOf(activity).receiveResult(cameraIntent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        batchWithoutCrop();
        PSDocument document = onlyDocument();
        await(() -> allProcessed(document, 2));
        assertEquals(2, grid(activity).getChildCount());
        for (PSPage page : pages(document)) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(page.absoluteOriginalImagePath().getPath(), bounds);
            assertEquals(1920, bounds.outWidth);
            assertEquals(1080, bounds.outHeight);
            assertEquals(RED, colourAt(page.absoluteOriginalImagePath(), 0.25f, 0.5f));
            assertEquals(BLUE, colourAt(page.absoluteResultImagePath(), 0.75f, 0.5f));
        }
    }

    @Test
    public void aSingleShotGoesStraightToProcessing() throws Exception {
        DocumentActivity activity = newDocument(R.id.btn_camera);
        Intent cameraIntent = shadowOf(activity).getNextStartedActivity();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        camera.findViewById(R.id.capture).performClick();
        await(camera::isFinishing);

        shadowOf(activity).receiveResult(cameraIntent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        PSPage page = processed(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, pages(onlyDocument()).size());
        assertTrue(page.absoluteOriginalImagePath().length() > 0); // the plain generated frame
    }

    @Test
    public void theSystemCameraWritesIntoThePageThroughTheFileProvider() throws Exception {
        PSSettings.sharedInstance().useInAppCamera = false;
        ComponentName cameraApp = new ComponentName("org.example.camera", "org.example.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cameraApp);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cameraApp, capture);
        DocumentActivity activity = newDocument(R.id.btn_camera);
        Intent shot = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());

        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(photo("shot.jpg", GREEN, RED).toPath()));
        }
        shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, null);
        PSPage page = processed(shadowOf(activity).getNextStartedActivity());
        assertEquals(page.pageID, pages(onlyDocument()).get(0).pageID);
        assertEquals(GREEN, colourAt(page.absoluteOriginalImagePath(), 0.25f, 0.5f));
    }

    /** The device's images as MediaStore lists them: id, file path, album, modify time. */
    public static class Gallery extends ContentProvider {
        static final List<Object[]> ROWS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<String> columns = List.of(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED);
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
        Gallery.ROWS.add(new Object[]{4L, "/gone/missing.jpg", 10L, "Camera", 500L});
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);

        DocumentActivity activity = newDocument(R.id.btn_gallery);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, pick).setup().get();
        RecyclerView albums = picker.findViewById(R.id.albums_list);
        await(() -> albums.getAdapter().getItemCount() == 3);
        layOut(albums);
        assertEquals("Camera", ((TextView) albums.getChildAt(1).findViewById(R.id.album_name)).getText().toString());
        assertEquals("2", ((TextView) albums.getChildAt(1).findViewById(R.id.album_count)).getText().toString());
        albums.getChildAt(0).performClick(); // all photos: blue, green, red

        RecyclerView images = picker.findViewById(R.id.images_list);
        layOut(images);
        images.getChildAt(2).performClick();
        images.getChildAt(0).performClick();
        layOut(images);
        assertEquals("2", ((TextView) images.getChildAt(0).findViewById(R.id.image_order)).getText().toString());
        assertEquals("1", ((TextView) images.getChildAt(2).findViewById(R.id.image_order)).getText().toString());
        Toolbar toolbar = (Toolbar) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        batchWithoutCrop();
        PSDocument document = onlyDocument();
        await(() -> allProcessed(document, 2));
        assertEquals(2, grid(activity).getChildCount());
        List<PSPage> pages = pages(document);
        assertEquals(red, pages.get(0).absoluteOriginalImagePath());
        assertEquals(blue, pages.get(1).absoluteOriginalImagePath());
        assertEquals(RED, colourAt(pages.get(0).absoluteResultImagePath(), 0.5f, 0.5f));
        assertEquals(BLUE, colourAt(pages.get(1).absoluteResultImagePath(), 0.5f, 0.5f));
    }

    @Test
    public void anImportedImageIsCopiedIntoANewPage() throws Exception {
        File source = photo("scan.jpg", BLUE, GREEN);
        DocumentActivity activity = newDocument(R.id.nav_import);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        PSPage page = processed(shadowOf(activity).getNextStartedActivity());
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(page.absoluteOriginalImagePath().toPath()));
        assertEquals(1, pages(onlyDocument()).size());
    }

    @Test
    public void importingAFileThatIsNoImageIsRefused() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no bitmap from bytes that are no image
        File notes = new File(dir, "notes.txt");
        Files.writeString(notes.toPath(), "shopping list");
        DocumentActivity activity = newDocument(R.id.nav_import);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        await(() -> "Unsupported file type".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pages(onlyDocument()).isEmpty());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    private DocumentActivity importPdf(File pdf) {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        DocumentActivity activity = newDocument(R.id.nav_import);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Uri uri = FileProvider.getUriForFile(activity, "com.elvotia.app.provider", pdf);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        return activity;
    }

    @Test
    public void aPdfBecomesOnePagePerPdfPageScaledToWidth1240() throws Exception {
        // A4 is 1322 px wide at the test screen's 160 dpi, so it is scaled down; the small page is kept.
        DocumentActivity activity = importPdf(pdf("letter.pdf", PDRectangle.A4, PDRectangle.A4, new PDRectangle(300, 200)));
        PSDocument document = onlyDocument();
        await(() -> allProcessed(document, 3) && grid(activity).getChildCount() == 3);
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
                if ((image.getRGB(x, y) & 0xFF) < 80) {
                    return y;
                }
            }
        }
        return -1;
    }

    @Test
    public void aPdfOfMoreThan500PagesIsRefused() throws Exception {
        PDRectangle[] sizes = new PDRectangle[501];
        java.util.Arrays.fill(sizes, PDRectangle.A6);
        importPdf(pdf("huge.pdf", sizes));
        await(() -> "PDF Import is limited to 500 pages.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pages(onlyDocument()).isEmpty());
    }
}
