/*
 * Drives each export flow end to end under Robolectric. A test opens the fixture document in
 * DocumentActivity and presses a share, email, storage, gallery or print control. It then builds
 * the ShareActivity that screen started, picks an app or confirms, and feeds the result back
 * through returnTo. Finally it waits in startedApp or on a toast and inspects the output through
 * the content resolver, PDFBox or BitmapFactory. The @Before method builds a fresh library and
 * registers two fake receiving apps in the shadow package manager; these are what the share screen
 * lists. The last two tests check the naming and compression rules directly on FileUtil and
 * ExportUtil.
 */
package com.elvotia.app;

import static com.elvotia.app.TestLibrary.await;
import static com.elvotia.app.DocumentTest.db;
import static com.elvotia.app.DocumentTest.dialog;
import static com.elvotia.app.DocumentTest.open;
import static com.elvotia.app.DocumentTest.pages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.view.menu.ShowableListMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.elvotia.app.activity.DocumentActivity;
import com.elvotia.app.activity.ShareActivity;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.bean.PSShareDocumentBean;
import com.elvotia.app.util.ExportUtil;
import com.elvotia.app.util.FileUtil;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    /**
     * The fake file app. It only answers SEND and SEND_MULTIPLE for any type, so it appears in
     * ordinary share lists but not in the email list, which the email test expects to hold only
     * apps taking mailto.
     */
    static final ComponentName FILES = new ComponentName("org.example.files", "org.example.files.Upload");
    /**
     * The fake mail app. Beyond the share actions it also gets a SENDTO filter with the mailto
     * scheme in library(), which makes it the one app left in the email flow.
     */
    private static final ComponentName MAIL = new ComponentName("org.example.mail", "org.example.mail.Compose");

    /**
     * Re-read from the database after the paper settings are written, so tests open the stored
     * state.
     */
    private PSDocument report;
    /**
     * Read last, after every update, so byte comparisons use the same processed result images the
     * export reads.
     */
    private List<PSPage> pages;

    /** "Report": three processed pages, OCR text on the second, Letter landscape in its PDF settings; a file app and a mail app. */
    @Before
    public void library() throws Exception {
        // Must come first so that ids, files and settings from an earlier test do not leak into
        // the counts and names asserted here.
        TestLibrary.freshStorage();
        report = TestLibrary.document("Report", null, 3);
        // Processing gives every page a result image, which the PDF, JPG, gallery and print
        // exports read and which tests compare byte for byte via absoluteResultImagePath.
        for (PSPage page : pages(report)) {
            TestLibrary.process(page);
        }
        PSPage second = pages(report).get(1);
        // Only the second page carries OCR text, so the txt export is expected to be exactly this
        // string and nothing from the other two pages.
        second.ocr = "Invoice 42\nPaid";
        db().updatePSPage(second, false);
        // The document is fetched again before its paper size and orientation change, so the
        // update starts from the stored row. The PDF test then expects 792 by 612 point pages from
        // these settings.
        report = db().selectPSDocument(report.documentID);
        report.paperSizeID = 35;
        report.pageOrientation = PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationLandscape;
        db().updatePSDocument(report);
        pages = pages(report);

        app(FILES, "Files", Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE);
        app(MAIL, "Mail", Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE);
        // A separate filter for MAIL alone: SENDTO with the mailto scheme and the default
        // category. Removing it would leave the email screen with no app to tap.
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(MAIL, mailto);
    }

    static void app(ComponentName component, String label, String... actions) throws Exception {
        ActivityInfo info = new ActivityInfo();
        info.packageName = component.getPackageName();
        info.name = component.getClassName();
        info.nonLocalizedLabel = label;
        // The activity is added before its filter is attached to the same component.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    // ----- driving the share screen -----

    /** The ShareActivity the document screen has just started, created as Android would. */
    static ShareActivity shareScreen(Activity activity, Intent[] started) {
        // getNextStartedActivity consumes the intent. It is kept in started[0], an out-parameter,
        // so returnTo can later hand the share result back against that same request.
        started[0] = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), started[0].getComponent().getClassName());
        // setup runs the full create, start and resume sequence. The idle then lets work the
        // screen posted to the main looper finish before its views are read.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, started[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return share;
    }

    private static RecyclerView appList(ShareActivity share) {
        RecyclerView list = share.findViewById(R.id.my_recycler_view);
        // A RecyclerView creates no child rows until measured and laid out; at a fixed 1080 by
        // 1500 pixels the two fake apps both get a row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1500);
        return list;
    }

    private static List<String> appLabels(ShareActivity share) {
        RecyclerView list = appList(share);
        List<String> labels = new ArrayList<>();
        // Child order is screen order, which the tests compare against, for example Mail before
        // Files once Mail is a recent app.
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewAppTitle)).getText().toString());
        }
        return labels;
    }

    private static void select(ShareActivity share, int spinner, int position) {
        ((Spinner) share.findViewById(spinner)).setSelection(position);
        // The idle lets the spinner's selection listener run, so the chosen type or size is
        // applied before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger tap on the app's row; the result goes back to the document screen. */
    static void chooseApp(Activity activity, Intent started, ShareActivity share, String label) {
        RecyclerView list = appList(share);
        // If the label is missing, indexOf gives -1, getChildAt returns null and the next line
        // throws.
        View row = list.getChildAt(appLabels(share).indexOf(label));
        // The row's centre in list coordinates, so the touch lands inside the row and not on a
        // gap.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart reach the list's own touch handling as a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling first lets the click handler set its result and finish the share screen, which
        // returnTo asserts.
        shadowOf(Looper.getMainLooper()).idle();
        returnTo(activity, started, share);
    }

    private static void returnTo(Activity activity, Intent started, ShareActivity share) {
        // isFinishing proves the share screen closed itself. receiveResult then delivers its code
        // and intent to the document screen as if Android returned them.
        assertTrue(share.isFinishing());
        shadowOf(activity).receiveResult(started, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
    }

    /** The intent the document screen starts once the files are generated. */
    static Intent startedApp(Activity activity) throws Exception {
        // File generation finishes asynchronously, so this polls with peek, which leaves the
        // intent queued; get then consumes it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** An entry of the "more" popup, clicked in the popup's list. */
    private static void popup(DocumentActivity activity, int itemId) throws Exception {
        activity.findViewById(R.id.btn_more1).performClick();
        // The popup built by btn_more1 is only reachable through the private field menuHelper1, so
        // it is read by reflection. Its list view is then walked to click by item id.
        Field field = DocumentActivity.class.getDeclaredField("menuHelper1");
        field.setAccessible(true);
        Object menu = ((MenuPopupHelper) field.get(activity)).getPopup();
        ListView list = ((ShowableListMenu) menu).getListView();
        // Every entry whose id matches is clicked; an id that is absent clicks nothing, and the
        // test fails later on what it expected to happen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(Uri uri) throws Exception {
        // Reads through the app's content resolver, the same way a receiving app would open the
        // provider URI in the intent.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    /** The matrix of the image drawn on the page: width, 0, 0, height, x, y (points, origin bottom-left). */
    private static float[] imagePlacement(PDPage page) throws Exception {
        // Parses the page content stream. In a PDF stream the operands come before their operator,
        // so the six tokens before the first "cm" are the matrix. Only the first cm counts, and a
        // page without one fails the test.
        PDFStreamParser parser = new PDFStreamParser(page);
        parser.parse();
        List<Object> tokens = parser.getTokens();
        for (int i = 0; i < tokens.size(); i++) {
            if (tokens.get(i) instanceof Operator && ((Operator) tokens.get(i)).getName().equals("cm")) {
                float[] m = new float[6];
                for (int j = 0; j < 6; j++) {
                    m[j] = ((COSNumber) tokens.get(i - 6 + j)).floatValue();
                }
                return m;
            }
        }
        throw new AssertionError("no image drawn");
    }

    private static PDImageXObject image(PDPage page) throws Exception {
        // Takes the first XObject name, so the page is assumed to carry a single image.
        COSName name = page.getResources().getXObjectNames().iterator().next();
        return (PDImageXObject) page.getResources().getXObject(name);
    }

    // ----- the flows -----

    @Test
    public void sharingAsPdfStartsTheChosenAppWithTheDocumentOnItsPaperSize() throws Exception {
        DocumentActivity activity = open(report);
        activity.findViewById(R.id.btn_share1).performClick();
        Intent[] started = new Intent[1];
        ShareActivity share = shareScreen(activity, started);
        // Opening with btn_share1 gives the plain share title.
        assertEquals(PSGlobal.PSLocalizedString(R.string.SHARE), share.getSupportActionBar().getTitle().toString());
        assertEquals(List.of("Files", "Mail"), appLabels(share));
        Spinner size = share.findViewById(R.id.spinFileSize);
        // Four file sizes; position 1 is the medium size, whose label adds an estimate after "
        // (~".
        assertEquals(4, size.getCount());
        assertTrue(size.getItemAtPosition(1).toString().startsWith(PSGlobal.PSLocalizedString(R.string.MEDIUM) + " (~"));
        EditText name = share.findViewById(R.id.txtFilename);
        assertEquals("Report", name.getText().toString());
        name.setText(""); // an empty name falls back to the title
        chooseApp(activity, started[0], share, "Files");

        Intent app = startedApp(activity);
        // The intent goes to the exact component tapped, not to a chooser.
        assertEquals(FILES, app.getComponent());
        assertEquals(Intent.ACTION_SEND, app.getAction());
        assertEquals("application/pdf", app.getType());
        Uri uri = app.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.elvotia.app.provider", uri.getAuthority());
        // The file name comes from the document title, because the name field was cleared before
        // the tap.
        assertTrue(uri.getPath().endsWith("/Report.pdf"));
        // Without the read grant the receiving app could not open the provider URI.
        assertTrue((app.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (PDDocument pdf = PDDocument.load(read(uri))) {
            assertEquals(3, pdf.getNumberOfPages());
            // Worked numbers: the 300 by 400 image is scaled by 612 / 400 = 1.53, so it is 459
            // wide. Then (792 − 459) / 2 = 166.5 centres it, with y at 0.
            for (PDPage page : pdf.getPages()) {
                assertEquals(792, page.getMediaBox().getWidth(), 0.01); // Letter, landscape
                assertEquals(612, page.getMediaBox().getHeight(), 0.01);
                // a 300 x 400 page fitted to the height and centred across
                assertArrayEquals(new float[]{459, 0, 0, 612, 166.5f, 0}, imagePlacement(page), 0.01f);
            }
        }
    }

    @Test
    public void sharingSelectedPagesAsJpgWritesThemAtTheChosenSizeAndListsTheRecentAppFirst() throws Exception {
        // Clears the recent list so the initial order is Files then Mail, and Mail moving to the
        // front later comes from this share alone.
        PSSettings.sharedInstance().recentShareApps.clear();
        DocumentActivity activity = open(report);
        // Selects the first and third pages. Their files are named Report_1 and Report_3, so the
        // suffix follows the page position in the document.
        DocumentTest.select(activity, 0, 2);
        activity.findViewById(R.id.btn_share2).performClick();
        Intent[] started = new Intent[1];
        ShareActivity share = shareScreen(activity, started);
        // Position 1 of the type spinner is .jpg, going by the order .pdf .jpg .txt text.
        select(share, R.id.spinFileType, 1);
        select(share, R.id.spinFileSize, 2); // small
        chooseApp(activity, started[0], share, "Mail");

        Intent app = startedApp(activity);
        assertEquals(MAIL, app.getComponent());
        // Two files make a SEND_MULTIPLE with an array list of stream URIs instead of a single
        // EXTRA_STREAM.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, app.getAction());
        assertEquals("image/jpeg", app.getType());
        ArrayList<Uri> uris = app.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertTrue(uris.get(0).getPath().endsWith("/Report_1.jpg"));
        assertTrue(uris.get(1).getPath().endsWith("/Report_3.jpg"));
        byte[] small = read(uris.get(0));
        // The small size writes new bytes rather than copying the result image.
        assertFalse(Arrays.equals(bytes(pages.get(0).absoluteResultImagePath()), small)); // re-encoded
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(small, 0, small.length, bounds);
        // Only the bounds are decoded. The width stays the processed page's 300 pixels, so here
        // the size choice changes the encoding, not the pixel size.
        assertEquals(300, bounds.outWidth);
        // The size chosen in the spinner is kept as the default for the next share.
        assertEquals(PSGlobal.PSShareFileSize.kPSShareFileSizeSmall, PSSettings.sharedInstance().defaultShareFileSize);

        activity.findViewById(R.id.btn_share2).performClick();
        share = shareScreen(activity, started);
        // On the second share Mail is listed first. The history icon marks it as recent; Files has
        // none.
        assertEquals(List.of("Mail", "Files"), appLabels(share));
        assertEquals(View.VISIBLE, appList(share).getChildAt(0).findViewById(R.id.imageHistory).getVisibility());
        assertEquals(View.GONE, appList(share).getChildAt(1).findViewById(R.id.imageHistory).getVisibility());
    }

    @Test
    public void sharingAsTxtSendsTheOcrText() throws Exception {
        DocumentActivity activity = open(report);
        activity.findViewById(R.id.btn_share1).performClick();
        Intent[] started = new Intent[1];
        ShareActivity share = shareScreen(activity, started);
        assertEquals(4, ((Spinner) share.findViewById(R.id.spinFileType)).getCount()); // .pdf .jpg .txt text
        // Position 2 is .txt; the file size label stays visible for it.
        select(share, R.id.spinFileType, 2);
        assertEquals(View.VISIBLE, share.findViewById(R.id.textFileSize).getVisibility());
        chooseApp(activity, started[0], share, "Files");

        Intent app = startedApp(activity);
        assertEquals("text/plain", app.getType());
        Uri uri = app.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.getPath().endsWith("/Report.txt"));
        // The whole file is the second page's OCR text; the two pages without OCR add nothing.
        assertEquals("Invoice 42\nPaid", new String(read(uri), "UTF-8"));
    }

    @Test
    public void emailToMyselfFillsTheAddressesAndSubjectFromTheSettings() throws Exception {
        PSSettings settings = PSSettings.sharedInstance();
        // The semicolon splits this into two EXTRA_EMAIL entries. The empty Bcc below leads to no
        // EXTRA_BCC at all, as asserted later.
        settings.emailTo = "me@example.org;desk@example.org";
        settings.emailCc = "cc@example.org";
        settings.emailBcc = "";
        settings.emailSubject = "Scans";
        DocumentActivity activity = open(report);
        shadowOf(activity).clickMenuItem(R.id.nav_send_email);
        Intent[] started = new Intent[1];
        ShareActivity share = shareScreen(activity, started);
        // Entering through nav_send_email sets the screen title to SEND_EMAIL rather than SHARE.
        assertEquals(PSGlobal.PSLocalizedString(R.string.SEND_EMAIL), share.getSupportActionBar().getTitle().toString());
        assertEquals(List.of("Mail"), appLabels(share)); // only apps taking mailto:
        chooseApp(activity, started[0], share, "Mail");

        Intent app = startedApp(activity);
        assertEquals(MAIL, app.getComponent());
        assertEquals(Intent.ACTION_SEND, app.getAction());
        // The email intent uses the message/rfc822 type while still carrying the PDF as
        // EXTRA_STREAM.
        assertEquals("message/rfc822", app.getType());
        assertArrayEquals(new String[]{"me@example.org", "desk@example.org"}, app.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[]{"cc@example.org"}, app.getStringArrayExtra(Intent.EXTRA_CC));
        assertNull(app.getStringArrayExtra(Intent.EXTRA_BCC));
        assertEquals("Scans", app.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri uri = app.getParcelableExtra(Intent.EXTRA_STREAM);
        try (PDDocument pdf = PDDocument.load(read(uri))) {
            assertEquals(3, pdf.getNumberOfPages());
        }
    }

    @Test
    public void savingToStorageWritesIntoTheSaveFolderAndHonoursOverwrite() throws Exception {
        DocumentActivity activity = open(report);
        File folder = PSStorage.getSaveToStorageDirectory();
        // Three rounds. The first writes Minutes.pdf; the second, without overwrite, finds it and
        // writes Minutes_1.pdf. The third, with overwrite, replaces Minutes.pdf, so two files
        // remain.
        for (boolean overwrite : new boolean[]{false, false, true}) {
            popup(activity, R.id.nav_save_to_storage1);
            Intent[] started = new Intent[1];
            ShareActivity share = shareScreen(activity, started);
            assertEquals(PSGlobal.PSLocalizedString(R.string.SAVE_TO_STORAGE), share.getSupportActionBar().getTitle().toString());
            // Saving to storage lists no apps; the confirm button ends the screen instead.
            assertTrue(appLabels(share).isEmpty());
            assertEquals(3, ((Spinner) share.findViewById(R.id.spinFileType)).getCount()); // no "text" for storage
            assertEquals(folder.getAbsolutePath(), ((TextView) share.findViewById(R.id.txtStorageFolder)).getText().toString());
            ((EditText) share.findViewById(R.id.txtFilename)).setText("Minutes");
            ((CheckBox) share.findViewById(R.id.chkOverwrite)).setChecked(overwrite);
            // Confirming finishes the share screen the same way an app tap does, so the same
            // returnTo path applies.
            share.findViewById(R.id.buttonConfirmSaveToStorage).performClick();
            returnTo(activity, started[0], share);
            // The save runs asynchronously and reports with a toast. The reset lets the next round
            // wait for its own toast instead of matching this one.
            await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Saved to folder"));
            ShadowToast.reset();
        }
        assertEquals(List.of("Minutes.pdf", "Minutes_1.pdf"), sorted(folder.list()));
        try (PDDocument pdf = PDDocument.load(new File(folder, "Minutes.pdf"))) {
            assertEquals(3, pdf.getNumberOfPages());
        }
        // The last checkbox state, true, is kept in the settings.
        assertTrue(PSSettings.sharedInstance().overwriteExistingFile);
    }

    /**
     * File.list gives no defined order, so names are sorted naturally before comparing.
     */
    private static List<String> sorted(String[] names) {
        List<String> list = new ArrayList<>(Arrays.asList(names));
        list.sort(null);
        return list;
    }

    @Test
    public void savingToTheGalleryWritesActualSizeJpgsAndHasThemScanned() throws Exception {
        DocumentActivity activity = open(report);
        popup(activity, R.id.nav_save_gallery1);
        // Saving to the gallery asks for confirmation in a dialog first.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        await(() -> PSGlobal.PSLocalizedString(R.string.PAGES_SAVE_TO_GALLERY).equals(ShadowToast.getTextOfLatestToast()));

        File folder = PSStorage.getSaveToGalleryDirectory();
        assertEquals(List.of("Report_1.jpg", "Report_2.jpg", "Report_3.jpg"), sorted(folder.list()));
        for (int i = 0; i < 3; i++) {
            // Byte-identical to the result images: gallery copies are written at actual size
            // without re-encoding.
            assertArrayEquals(bytes(pages.get(i).absoluteResultImagePath()), bytes(new File(folder, "Report_" + (i + 1) + ".jpg")));
        }
        Set<String> scanned = ShadowMediaScannerConnection.getSavedPaths(); // the media store adds what is scanned
        for (String name : folder.list()) {
            assertTrue(scanned.contains(new File(folder, name).getAbsolutePath()));
        }
        // The first broadcast asks the media scanner to scan the gallery folder itself, alongside
        // the per-file scans checked above.
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcast.getAction());
        assertEquals(Uri.fromFile(folder), broadcast.getData());
    }

    /** Records the job the app hands to the print framework. */
    @Implements(PrintManager.class)
    public static class ShadowPrintManager {
        static String jobName;
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobName = printJobName;
            adapter = documentAdapter;
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowPrintManager.class)
    public void printingHandsAnActualSizePdfToThePrintFramework() throws Exception {
        // Clears the adapter a previous run may have left, so the null check after the offline
        // attempt means something.
        ShadowPrintManager.adapter = null;
        DocumentActivity activity = open(report);
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // With no active network the print entry only shows the no-internet toast and never
        // reaches the print framework.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        popup(activity, R.id.nav_print1);
        assertEquals(PSGlobal.PSLocalizedString(R.string.NO_INTERNET_CONNECTION), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowPrintManager.adapter);

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        popup(activity, R.id.nav_print1);
        // Printing prepares its file off the main thread, so the test waits until print() has been
        // called.
        await(() -> ShadowPrintManager.adapter != null);
        // The job name is the app name, a space, then the localized DOCUMENT string.
        assertEquals(activity.getString(R.string.app_name) + " " + PSGlobal.PSLocalizedString(R.string.DOCUMENT), ShadowPrintManager.jobName);

        PrintDocumentAdapter adapter = ShadowPrintManager.adapter;
        PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        // Lays out with default attributes and no extras. info[0] is read right after, so
        // onLayoutFinished must be called before onLayout returns, with the document title as the
        // name.
        adapter.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo documentInfo, boolean changed) {
                info[0] = documentInfo;
            }
        }, null);
        assertEquals("Report", info[0].getName());
        CharSequence[] outcome = new CharSequence[1];
        File printed = write(adapter, outcome);
        assertEquals("finished", outcome[0]);
        try (PDDocument pdf = PDDocument.load(printed)) {
            assertEquals(3, pdf.getNumberOfPages());
            PDImageXObject image = image(pdf.getPage(0));
            // The embedded image keeps the page's full 300-pixel width.
            assertEquals(300, image.getWidth());
            try (InputStream raw = image.getCOSObject().createRawInputStream()) {
                assertArrayEquals(bytes(pages.get(0).absoluteResultImagePath()), raw.readAllBytes()); // embedded as is
            }
        }

        // the share folder has been swept away before the framework asked for the file
        for (File folder : FileUtil.pathForRootShareFolder().listFiles()) {
            // Deletes every subfolder of the share root, where the generated PDF lives, while the
            // adapter is still held.
            FileUtil.deleteFolder(folder);
        }
        // Writing again after the sweep must report onWriteFailed. Its text starts with "failed:
        // ", so outcome is set but not "finished".
        write(adapter, outcome);
        assertNotNull(outcome[0]);
        assertFalse("finished".contentEquals(outcome[0]));
    }

    private static File write(PrintDocumentAdapter adapter, CharSequence[] outcome) throws Exception {
        // A temporary file serves as the print destination, opened read-write because PDFBox loads
        // it again afterwards.
        File out = File.createTempFile("print", ".pdf");
        // Reset so that a write which calls neither callback leaves null instead of a stale
        // result.
        outcome[0] = null;
        try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE)) {
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override
                public void onWriteFinished(PageRange[] pages) {
                    outcome[0] = "finished";
                }

                @Override
                public void onWriteFailed(CharSequence error) {
                    outcome[0] = "failed: " + error;
                }
            });
        }
        // Idles so callbacks the adapter posted to the main looper have run before the outcome is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return out;
    }

    // ----- the rules the flows rest on -----

    @Test
    public void outputNamesAreUniqueIgnoringCaseAndBlankTitlesBecomeDocument() {
        List<PSShareDocumentBean> beans = new ArrayList<>();
        // The suffix counts equal titles, ignoring case, in list order. "Doc" keeps its name,
        // "doc" becomes doc_2 and the second "Doc" becomes Doc_3. A blank title turns into
        // "Document", and the slash in "a/b" is removed from the name.
        for (String title : new String[]{"Doc", "doc", "Doc", " ", "a/b"}) {
            PSShareDocumentBean bean = new PSShareDocumentBean();
            bean.document = new PSDocument();
            bean.document.documentTitle = title;
            beans.add(bean);
        }
        FileUtil.createUniqueDocumentOutputFileNameWithOutExtention(beans);
        List<String> names = new ArrayList<>();
        for (PSShareDocumentBean bean : beans) {
            names.add(bean.outputFileNameWithOutExtention);
        }
        assertEquals("Doc", names.get(0));
        assertEquals("doc_2", names.get(1));
        assertEquals("Doc_3", names.get(2));
        assertEquals("Document", names.get(3));
        assertFalse(names.get(4).contains("/"));
    }

    @Test
    public void smallerSizesCompressPagesSavedAtFullQualityLess() {
        // Indexed by the size enum's ordinal, four values in declaration order. The first size
        // returns the page's own quality unchanged. At quality 100 the others give 80, 60 and 40;
        // at 90 they give 60, 40 and 20, 20 lower in each case.
        int[] full = new int[4];
        int[] other = new int[4];
        for (PSGlobal.PSShareFileSize size : PSGlobal.PSShareFileSize.values()) {
            full[size.ordinal()] = ExportUtil.getImageCompressionLevel(size, 100);
            other[size.ordinal()] = ExportUtil.getImageCompressionLevel(size, 90);
        }
        assertArrayEquals(new int[]{100, 80, 60, 40}, full);
        assertArrayEquals(new int[]{100, 60, 40, 20}, other);
    }
}
