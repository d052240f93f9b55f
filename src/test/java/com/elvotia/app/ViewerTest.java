/*
 * Robolectric tests of the page viewer opened from a document's grid: swiping, renaming, notes,
 * OCR into the text sheet, copy, text and page sharing, plus the line layout OCR produces and its
 * error without language data. Each test starts from the library built in library(), opens the
 * document screen, taps a cell and builds ViewPagerActivity from the intent that tap started.
 * DocumentTest supplies db, dialog, pages, open and tap, and ExportTest drives the share screen
 * and the chosen app. Results are checked both on screen and in the rows read back from the
 * database.
 */
package com.elvotia.app;

import static com.elvotia.app.DocumentTest.db;
import static com.elvotia.app.DocumentTest.dialog;
import static com.elvotia.app.DocumentTest.pages;
import static com.elvotia.app.TestLibrary.await;
import static com.elvotia.app.TestLibrary.grid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.elvotia.app.activity.DocumentActivity;
import com.elvotia.app.activity.ShareActivity;
import com.elvotia.app.activity.ViewPagerActivity;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.task.ocr.OCRTask;
import com.elvotia.app.util.PSException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    /**
     * Rebuilt before every test; pages is only the list read at the end of library(), so checks
     * after an edit read pages(receipts) again.
     */
    private PSDocument receipts;
    private List<PSPage> pages;

    /** "Receipts": four pages, the second one not processed; titles on the processed ones. */
    @Before
    public void library() throws Exception {
        // Must come first so the documents go into this test's storage and not the last test's.
        TestLibrary.freshStorage();
        receipts = TestLibrary.document("Receipts", null, 4);
        String[] titles = {"Cover", null, "Day 1", "Day 2"};
        // Indices 0, 2 and 3 are processed and titled; index 1 keeps no title and no result image.
        for (int i = 0; i < 4; i++) {
            PSPage page = pages(receipts).get(i);
            if (titles[i] != null) {
                TestLibrary.process(page);
                // Read again after process so the title is set on the page as persistFinalImage
                // left it before updatePSPage writes it back.
                page = pages(receipts).get(i);
                page.title = titles[i];
                db().updatePSPage(page, false);
            }
        }
        pages = pages(receipts);
    }

    /**
     * Printed text drawn with AWT (Robolectric's canvas draws no text), stored as the page's result
     * image: column c at x 60 + 840 c, its line l at baseline tops[l] + shift c.
     */
    private static void printOn(PSPage page, String[][] columns, int[] tops, int shift) throws Exception {
        // A 1600×1000 white canvas with 40 px black text; with shift 18, the second column's first
        // line starts at x 900 on baseline 218.
        BufferedImage image = new BufferedImage(1600, 1000, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 1600, 1000);
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 40));
        // Every column indexes the same tops, so tops needs an entry for each line of the longest
        // column.
        for (int c = 0; c < columns.length; c++) {
            for (int l = 0; l < columns[c].length; l++) {
                g.drawString(columns[c][l], 60 + 840 * c, tops[l] + shift * c);
            }
        }
        g.dispose();
        // Replaces the white result written by process, so OCR reads this printed text.
        ImageIO.write(image, "png", page.absoluteResultImagePath());
    }

    /** The viewer as the document screen starts it when a grid cell is tapped. */
    private ViewPagerActivity viewer(int cell) {
        DocumentActivity document = DocumentTest.open(receipts);
        // Robolectric records the intent the tap starts instead of opening it; the viewer is built
        // from that intent, so it gets what the document screen sends.
        DocumentTest.tap(document, cell);
        Intent intent = shadowOf(document).getNextStartedActivity();
        ViewPagerActivity viewer = Robolectric.buildActivity(ViewPagerActivity.class, intent).setup().get();
        // Runs the work posted during setup before a test looks at the viewer.
        shadowOf(Looper.getMainLooper()).idle();
        return viewer;
    }

    private static String title(ViewPagerActivity viewer) {
        return viewer.getSupportActionBar().getTitle().toString();
    }

    private static EditText sheet(ViewPagerActivity viewer) {
        return viewer.findViewById(R.id.editText);
    }

    /** A finger fling across the pager; direction -1 goes to the next page. */
    private static void swipe(ViewPagerActivity viewer, int direction) {
        ViewPager pager = viewer.findViewById(R.id.pager);
        // The pager is given a size so touch coordinates map onto it: 1080×1500 px.
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1080, 1500);
        long t = SystemClock.uptimeMillis();
        // A next-page swipe starts at x 900 and moves left, a previous-page swipe starts at 180
        // and moves right; ten 70 px moves 10 ms apart end with the finger lifted 700 px from its
        // start after 110 ms, e.g. 900 to 200.
        float from = direction < 0 ? 900 : 180;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 700, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + direction * 70 * i, 700, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, from + direction * 700, 700, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs OCRTask on one page directly, without the viewer, and returns the text stored on that
     * page's row.
     */
    private static String runOcr(PSPage page) throws Exception {
        // One-slot arrays let the anonymous listener, which can only capture effectively final
        // locals, hand back its outcome.
        PSException[] failed = new PSException[1];
        boolean[] done = new boolean[1];
        new OCRTask(List.of(page), new OCRTask.OCRTaskListenner() {
            @Override
            public void onSucceed() {
                done[0] = true;
            }

            @Override
            public void onFailed(PSException ex) {
                failed[0] = ex;
                done[0] = true;
            }
        }).go();
        // await runs the main looper until one of the callbacks has set done, failing after 30 s.
        await(() -> done[0]);
        // A reported failure becomes a test failure before any text is read.
        assertNull(failed[0]);
        // The text comes from the database row, not from the object passed in; the lookup counts
        // pageIndex from 1.
        return db().selectAllPageInDocument(page.documentID, PSGlobal.PSItemStatus.kStatusNormal).get(page.pageIndex - 1).ocr;
    }

    @Test
    public void swipingGoesThroughTheProcessedPagesFromTheTappedOne() {
        // Cell 2 is the third page, "Day 1", so the viewer opens there.
        ViewPagerActivity viewer = viewer(2);
        assertEquals("Day 1", title(viewer));
        swipe(viewer, -1);
        assertEquals("Day 2", title(viewer));
        // Two swipes back from "Day 2" pass "Day 1" and reach "Cover".
        swipe(viewer, 1);
        swipe(viewer, 1);
        assertEquals("Cover", title(viewer)); // the unprocessed page is not in the pager
    }

    @Test
    public void aRenamedPageKeepsItsTitleInTheDocument() {
        ViewPagerActivity viewer = viewer(2);
        viewer.findViewById(R.id.btn_title).performClick();
        dialog().getInputEditText().setText("Taxi");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Taxi", title(viewer));
        // The viewer is closed first, so the grid and the new viewer both read the renamed row
        // from storage.
        viewer.finish();

        // The grid cell shows the page title in R.id.title.
        assertEquals("Taxi", ((TextView) grid(DocumentTest.open(receipts)).getChildAt(2).findViewById(R.id.title)).getText().toString());
        assertEquals("Taxi", title(viewer(2)));
    }

    @Test
    public void aNoteIsKeptAndShownOnThePageAfterReopening() {
        ViewPagerActivity viewer = viewer(3);
        viewer.findViewById(R.id.btn_note).performClick();
        // R.id.editText is the same sheet that shows OCR text in the tests below.
        sheet(viewer).setText("Paid in cash");
        viewer.findViewById(R.id.btn_done).performClick();
        viewer.finish();

        PSPage page = pages(receipts).get(3);
        assertEquals("Paid in cash", page.note);
        // A positive dateNote shows that saving the note also stamped the page.
        assertTrue(page.dateNote.getTime() > 0);
        // The cell's iconNOTE becomes visible once the page has a note.
        assertEquals(View.VISIBLE, grid(DocumentTest.open(receipts)).getChildAt(3).findViewById(R.id.iconNOTE).getVisibility());
        viewer = viewer(3);
        viewer.findViewById(R.id.btn_note).performClick();
        assertEquals("Paid in cash", sheet(viewer).getText().toString());
    }

    @Test
    public void ocrReadsThePrintedLinesIntoThePageAndTheSheet() throws Exception {
        // One column of two lines, on baselines 200 and 260, printed on index 3, "Day 2".
        printOn(pages.get(3), new String[][]{{"Invoice 2024", "Total due 42"}}, new int[]{200, 260}, 0);
        ViewPagerActivity viewer = viewer(3);
        viewer.findViewById(R.id.btn_ocr).performClick();
        // OCR answers asynchronously, so the test waits until text appears in the sheet.
        await(() -> sheet(viewer).length() > 0);

        // Every recognised line ends in a newline, the last one too.
        assertEquals("Invoice 2024\nTotal due 42\n", sheet(viewer).getText().toString());
        PSPage page = pages(receipts).get(3);
        assertEquals("Invoice 2024\nTotal due 42\n", page.ocr);
        assertTrue(page.dateOCR.getTime() > 0);
        viewer.finish();
        View cell = grid(DocumentTest.open(receipts)).getChildAt(3);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.iconOCR).getVisibility());
        // An OCR result alone leaves the note icon hidden.
        assertEquals(View.GONE, cell.findViewById(R.id.iconNOTE).getVisibility());
    }

    @Test
    public void copyPutsThePageTextOnTheClipboard() {
        PSPage page = pages.get(2);
        page.ocr = "Invoice 42\nPaid";
        // The text is stored on the row before the viewer opens.
        db().updatePSPage(page, false);
        ViewPagerActivity viewer = viewer(2);
        viewer.findViewById(R.id.btn_ocr).performClick(); // text already read: shown, not read again
        viewer.findViewById(R.id.btn_copy_text).performClick();
        ClipboardManager clipboard = (ClipboardManager) viewer.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first clip item holds the page text as stored, newlines included.
        assertEquals("Invoice 42\nPaid", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void shareTextOffersTheTextThroughTheShareScreen() throws Exception {
        // "Files" is registered with ACTION_SEND; chooseApp picks it by that name below.
        ExportTest.app(ExportTest.FILES, "Files", Intent.ACTION_SEND);
        PSPage page = pages.get(2);
        page.ocr = "Invoice 42";
        db().updatePSPage(page, false);
        ViewPagerActivity viewer = viewer(2);
        viewer.findViewById(R.id.btn_ocr).performClick();
        // The sheet is edited before sharing; both the shared text and the stored ocr must carry
        // the edit.
        sheet(viewer).setText("Invoice 42, paid");
        viewer.findViewById(R.id.btn_share_text).performClick();

        Intent[] started = new Intent[1];
        // started is an out-parameter: its first slot is handed to chooseApp below.
        ShareActivity share = ExportTest.shareScreen(viewer, started);
        // shareObject is a static of ShareActivity, so the share content is read straight from it.
        assertEquals(PSGlobal.PSShareFileType.kPSShareTypeTEXT, ShareActivity.shareObject.shareFileType);
        assertEquals("text", ((Spinner) share.findViewById(R.id.spinFileType)).getSelectedItem());
        ExportTest.chooseApp(viewer, started[0], share, "Files");
        Intent app = ExportTest.startedApp(viewer);
        assertEquals(Intent.ACTION_SEND, app.getAction());
        assertEquals("Invoice 42, paid", app.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Invoice 42, paid", pages(receipts).get(2).ocr); // the edit is kept
    }

    @Test
    public void shareSendsTheCurrentPageOnly() throws Exception {
        // "Files" takes both send actions; the test checks only how many pages go out and their
        // type.
        ExportTest.app(ExportTest.FILES, "Files", Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE);
        ViewPagerActivity viewer = viewer(3);
        viewer.findViewById(R.id.btn_share).performClick();

        Intent[] started = new Intent[1];
        ShareActivity share = ExportTest.shareScreen(viewer, started);
        // Opened on cell 3, the share holds exactly one page, and it is that page.
        assertEquals(1, ShareActivity.shareObject.allPageCount());
        assertEquals(pages.get(3).pageID, ShareActivity.shareObject.shareDocumentBeanList.get(0).pageList.get(0).pageID);
        ExportTest.chooseApp(viewer, started[0], share, "Files");
        Intent app = ExportTest.startedApp(viewer);
        // The single page goes out as a PDF.
        assertEquals("application/pdf", app.getType());
    }

    // ----- the rules OCR rests on -----

    /** Tesseract hands the shifted right column back as separate blocks / lines; OCRTask puts each line beside its row. */
    @Test
    public void ocrReadsTwoColumnsRowByRowAndSetsFarRowsApart() throws Exception {
        // The right column sits 18 px lower, so its lines share no baseline with the left ones,
        // and "Total" at 700 lies far below the row at 380.
        printOn(pages.get(3), new String[][]{{"Apples", "Pears", "Plums", "Grapes", "Total"}, {"Bread", "Milk", "Butter", "Cheese"}},
                new int[]{200, 260, 320, 380, 700}, 18);
        // Each left line is joined by a space to the right line of its row, and the gap from 380
        // to 700 adds a blank line before "Total".
        assertEquals("Apples Bread\nPears Milk\nPlums Butter\nGrapes Cheese\n\nTotal\n", runOcr(pages.get(3)));
    }

    @Test
    public void ocrWithoutTheLanguageDataReportsTheError() throws Exception {
        File empty = Files.createTempDirectory("tessdata").toFile();
        // Points tesseract.datapath at a new empty temporary folder, so there is no language data
        // to load.
        System.setProperty("tesseract.datapath", empty.getPath());
        try {
            ViewPagerActivity viewer = viewer(2);
            viewer.findViewById(R.id.btn_ocr).performClick();
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("Text recognizer could not be set up on your device.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // The error leaves the viewer open and the page not marked as read.
            assertFalse(viewer.isFinishing());
            assertFalse(pages(receipts).get(2).isOcrDone());
        } finally {
            // The property is process-wide, so it is cleared in finally, where a failing assertion
            // cannot skip it, keeping the empty folder from later tests.
            System.clearProperty("tesseract.datapath");
        }
    }
}
