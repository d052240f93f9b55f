/*
 * Robolectric tests for the document screen and for the page tasks behind it. library builds two
 * processed documents, Album with four pages and Archive with one, and backdates both modify dates
 * to OLD so any later stamp can be detected. The helpers open a DocumentActivity, drive it with
 * touch events, menu clicks and MaterialDialog buttons, and read results back from the database
 * and from the bound grid cells. Background work is waited on with TestLibrary.await. The main
 * looper is idled after each UI step, so posted work and item animations finish before the
 * assertions run.
 */
package com.elvotia.app;

import static com.elvotia.app.TestLibrary.await;
import static com.elvotia.app.TestLibrary.grid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotia.app.activity.DocumentActivity;
import com.elvotia.app.activity.DocumentPickerActivity;
import com.elvotia.app.activity.PdfSettingsActivity;
import com.elvotia.app.activity.ViewPagerActivity;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.task.io.PSCopyPageTask;
import com.elvotia.app.task.io.PSMovePageTask;
import com.elvotia.app.task.io.PSTrashPagesTask;
import com.elvotia.app.util.FormatUtil;
import com.elvotia.app.util.PSException;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DocumentTest {

    /**
     * One second after the epoch. Any stamp made during a test is later, so "> OLD" proves a date
     * was touched and equality with OLD proves it was not.
     */
    private static final Date OLD = new Date(1000);

    private PSDocument album;
    private PSDocument archive;
    /**
     * Album's page ids in stored order, captured before any test changes them. They are the
     * reference for the reorder, move and copy assertions.
     */
    private List<Integer> ids;

    @Before
    public void library() throws Exception {
        TestLibrary.freshStorage();
        album = TestLibrary.document("Album", null, 4);
        archive = TestLibrary.document("Archive", null, 1);
        // Each page is processed so it has a result image and a file size. The modify date is set
        // to OLD only after processing, so no later setup step overwrites it.
        for (PSDocument document : List.of(album, archive)) {
            for (PSPage page : pages(document)) {
                TestLibrary.process(page);
            }
            db().updatePSDocumentDateModify(document.documentID, OLD);
        }
        ids = ids(album);
    }

    static DBService db() {
        return PSStorage.defaultStorage().dbService();
    }

    static List<PSPage> pages(PSDocument document) {
        // Only pages with normal status are listed, so trashed pages drop out of ids, indexes and
        // the counts the tests await.
        return db().selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal);
    }

    private static List<Integer> ids(PSDocument document) {
        List<Integer> ids = new ArrayList<>();
        for (PSPage page : pages(document)) {
            ids.add(page.pageID);
        }
        return ids;
    }

    private static List<Integer> indexes(PSDocument document) {
        List<Integer> indexes = new ArrayList<>();
        for (PSPage page : pages(document)) {
            indexes.add(page.pageIndex);
        }
        return indexes;
    }

    static DocumentActivity open(PSDocument document) {
        // The document is reread from the database, so the activity gets the current fields, such
        // as a scroll offset stored just before opening.
        Intent intent = new Intent().putExtra("document", db().selectPSDocument(document.documentID));
        DocumentActivity activity = Robolectric.buildActivity(DocumentActivity.class, intent).setup().get();
        // setup runs the lifecycle. The idle then runs messages posted during creation, so the
        // grid is bound before the caller inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The page ids in grid order, as the cells are bound. */
    private static List<Integer> gridIds(DocumentActivity activity) {
        // Item ids are read from the view holders, so the comparison with page ids holds only
        // while the adapter reports page ids as item ids. The child order is the on-screen order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // item animations end
        RecyclerView grid = grid(activity);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            ids.add((int) grid.getChildViewHolder(grid.getChildAt(i)).getItemId());
        }
        return ids;
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    /** A finger tap on a cell, through the grid's touch listeners. */
    static void tap(DocumentActivity activity, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // item animations end
        View cell = grid(activity).getChildAt(position);
        // The tap lands at the centre of the cell, measured in the grid's coordinates, which the
        // cell's left and top use.
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        RecyclerView grid = grid(activity);
        // A down and an up at the same point 50 ms apart count as a tap and not a long press, so
        // the grid's listeners handle it as a click.
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void select(DocumentActivity activity, int... positions) {
        // The menu item switches on selection mode before the taps. With no positions given, only
        // the menu item is clicked.
        shadowOf(activity).clickMenuItem(R.id.nav_select);
        for (int position : positions) {
            tap(activity, position);
        }
    }

    static MaterialDialog dialog() {
        // The screen builds its dialogs with MaterialDialog, so the latest dialog is cast to reach
        // its list selection, input field and action buttons.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(int index) {
        MaterialDialog dialog = dialog();
        // The meaning of each index comes from the screen's list. In the copy tests, 0 makes a new
        // document, 1 opens the picker and 2 targets the open document.
        dialog.setSelectedIndex(index);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<PSDocument> rootDocuments() {
        // A blank PSDocument is passed as the directory, and the tests treat the result as the
        // top-level documents, Album and Archive, plus any created ones.
        return db().selectAllDocumentInDirectory(new PSDocument());
    }

    private static long modified(PSDocument document) {
        return db().selectPSDocument(document.documentID).dateModify.getTime();
    }

    @Test
    public void opensWithTheGridOfPagesAndKeepsTheScrollOffset() throws Exception {
        // The fifth page is added without processing, and the checks below expect the warning icon
        // on exactly that cell.
        TestLibrary.addPage(album, Color.GRAY);
        // The offset of 60 is stored before opening, so the activity must restore it. The back
        // press must then write the same value back.
        db().updatePSDocumentLastScrollY(album.documentID, 60);
        DocumentActivity activity = open(album);
        RecyclerView grid = grid(activity);
        assertEquals(5, grid.getChildCount());
        assertEquals("Album", activity.getSupportActionBar().getTitle().toString());
        PSPage first = pages(album).get(0);
        View cell = grid.getChildAt(0);
        assertEquals("01", text(cell, R.id.textViewPageIndex));
        assertEquals(FormatUtil.formatDate(first.dateCreate) + ", " + FormatUtil.formatPageSize((int) first.resultFileSize), text(cell, R.id.textViewDesc));
        assertTrue(first.resultFileSize > 0);
        assertEquals(View.GONE, cell.findViewById(R.id.iconWarning).getVisibility());
        assertEquals(View.GONE, cell.findViewById(R.id.top_view).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(4).findViewById(R.id.iconWarning).getVisibility());
        assertEquals("05", text(grid.getChildAt(4), R.id.textViewPageIndex));

        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        // Layout at 1080 by 100 gives the grid a real size, which the restored offset needs before
        // it can be applied and saved again.
        grid.layout(0, 0, 1080, 100); // shorter than the two rows, so the saved offset can be applied
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Back press stores the grid's current offset and finishes, so reading 60 shows the
        // restored offset was kept.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(60, db().selectPSDocument(album.documentID).documentScrollY);
    }

    @Test
    public void draggingAPageStoresTheNewOrder() {
        DocumentActivity activity = open(album);
        // The drag adapter's move is called directly rather than simulating a drag gesture, taking
        // the first page to position 2.
        DraggableItemAdapter<?> inner = WrapperAdapterUtils.findWrappedAdapter(grid(activity).getAdapter(), DraggableItemAdapter.class);
        inner.onMoveItem(0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        // Moving position 0 to 2 in [a, b, c, d] gives [b, c, a, d]. Indexes are renumbered 1 to
        // 4, and the document's date is stamped.
        List<Integer> expected = List.of(ids.get(1), ids.get(2), ids.get(0), ids.get(3));
        assertEquals(expected, ids(album));
        assertEquals(List.of(1, 2, 3, 4), indexes(album));
        assertEquals(expected, gridIds(activity));
        assertTrue(modified(album) > OLD.getTime());
    }

    @Test
    public void trashingPagesReindexesAndClosesWhenNoneIsLeft() throws Exception {
        DocumentActivity activity = open(album);
        select(activity, 1);
        // The title switches to the count of selected pages followed by the localized SELECTED
        // string.
        assertEquals("1 " + activity.getString(R.string.SELECTED), activity.getSupportActionBar().getTitle().toString());
        activity.findViewById(R.id.btn_delete).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Deletion runs off the main thread, so await polls until three normal pages remain. The
        // removed page stays in the trash status.
        await(() -> pages(album).size() == 3);
        assertEquals(List.of(ids.get(0), ids.get(2), ids.get(3)), gridIds(activity));
        assertEquals(1, db().selectAllPageInDocument(album.documentID, PSGlobal.PSItemStatus.kStatusTrash).size());

        // The second round enters selection mode again and uses the switch-select item, which the
        // result shows selects every remaining page. The activity then finishes itself once the
        // document is empty.
        select(activity);
        shadowOf(activity).clickMenuItem(R.id.action_switch_select);
        activity.findViewById(R.id.btn_delete).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        await(activity::isFinishing);
        assertTrue(pages(album).isEmpty());
    }

    @Test
    public void copyingAPageToANewDocumentLeavesTheSourceAlone() throws Exception {
        DocumentActivity activity = open(album);
        select(activity, 3);
        activity.findViewById(R.id.btn_copy).performClick();
        // Choice 0 copies the fourth page into a new top-level document, which is awaited by the
        // count of root documents.
        choose(0);
        await(() -> rootDocuments().size() == 3);
        List<PSDocument> documents = rootDocuments();
        // removeAll relies on PSDocument equals to drop the two known documents, leaving only the
        // created one.
        documents.removeAll(List.of(album, archive));
        PSDocument created = documents.get(0);
        await(() -> pages(created).size() == 1);
        assertEquals(ids, ids(album));
        assertEquals(ids, gridIds(activity));
        assertEquals(pages(album).get(3).originalFileName, pages(created).get(0).originalFileName);
        // The copy keeps the original file name but gets a page id of its own, while the album and
        // its grid stay unchanged.
        assertNotEquals((int) ids.get(3), pages(created).get(0).pageID);
    }

    @Test
    public void copyingToTheCurrentDocumentAddsThePagesAtTheEnd() throws Exception {
        DocumentActivity activity = open(album);
        select(activity, 0);
        activity.findViewById(R.id.btn_copy).performClick();
        // Choice 2 targets the open document, so the copied page is appended and the indexes run 1
        // to 5.
        choose(2);
        await(() -> pages(album).size() == 5);
        assertEquals(5, gridIds(activity).size());
        assertEquals(List.of(1, 2, 3, 4, 5), indexes(album));
    }

    @Test
    public void movingAPageToAnExistingDocumentUsesThePicker() throws Exception {
        DocumentActivity activity = open(album);
        select(activity, 0);
        activity.findViewById(R.id.btn_move_page).performClick();
        // Choice 1 starts DocumentPickerActivity. Its result is delivered by hand, with Archive as
        // the selected_document extra.
        choose(1);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocumentPickerActivity.class.getName(), pick.getComponent().getClassName());

        Intent picked = new Intent().putExtra("selected_document", db().selectPSDocument(archive.documentID));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
        await(() -> pages(archive).size() == 2);
        // The moved page is appended after Archive's own page and leaves both the album rows and
        // the grid.
        assertEquals(ids.get(0), ids(archive).get(1));
        assertEquals(ids.subList(1, 4), ids(album));
        assertEquals(ids.subList(1, 4), gridIds(activity));
    }

    @Test
    public void renamingRefusesAnEmptyTitle() {
        DocumentActivity activity = open(album);
        activity.findViewById(R.id.toolbar).performClick();
        MaterialDialog dialog = dialog();
        // A title of only spaces must leave the stored title alone. Rename is reached both by
        // clicking the toolbar and by the menu item.
        dialog.getInputEditText().setText("  ");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Album", db().selectPSDocument(album.documentID).documentTitle);

        shadowOf(activity).clickMenuItem(R.id.nav_rename);
        dialog = dialog();
        dialog.getInputEditText().setText("Holiday");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Holiday", db().selectPSDocument(album.documentID).documentTitle);
        assertEquals("Holiday", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void pdfSettingsAreSavedIntoTheDocumentAndKeptByALaterRename() {
        DocumentActivity activity = open(album);
        shadowOf(activity).clickMenuItem(R.id.nav_pdf_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfSettingsActivity.class.getName(), intent.getComponent().getClassName());

        // The settings screen is built from the intent the document screen started, and the second
        // entry is chosen in each spinner. Back press sets RESULT_OK, and that result intent is
        // fed back to the document screen.
        PdfSettingsActivity settings = Robolectric.buildActivity(PdfSettingsActivity.class, intent).setup().get();
        Spinner paper = settings.findViewById(R.id.spinnerPageSize);
        assertTrue(paper.getCount() > 1);
        paper.setSelection(1);
        ((Spinner) settings.findViewById(R.id.spinnerPageOrientation)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.spinnerImageScale)).setSelection(1);
        settings.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());

        // A rename after the PDF settings checks that writing the title does not reset the paper
        // size, orientation or content mode.
        shadowOf(activity).clickMenuItem(R.id.nav_rename);
        dialog().getInputEditText().setText("Holiday");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();

        PSDocument saved = db().selectPSDocument(album.documentID);
        // The second spinner entry maps to the second row of selectShowPaperSize, so that row's
        // paper size id must be saved.
        assertEquals(db().selectShowPaperSize().get(1).paperSize.paperSizeID, saved.paperSizeID);
        assertEquals(PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationLandscape, saved.pageOrientation);
        assertEquals(PSGlobal.PSDocumentPageContentMode.kPSDocumentPageContentModeScaleToFill, saved.pageContentMode);
        assertEquals("Holiday", saved.documentTitle);
    }

    @Test
    public void tappingAProcessedPageOpensTheViewer() {
        DocumentActivity activity = open(album);
        // The viewer gets page_index 2 for the third cell. This is a zero-based position, whereas
        // the pages' own pageIndex starts at 1.
        tap(activity, 2);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewPagerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(2, viewer.getIntExtra("page_index", -1));
        assertEquals(album.documentID, ((PSDocument) viewer.getParcelableExtra("document")).documentID);
    }

    @Test
    public void pageTasksReindexBothDocumentsAndStampTheirDates() throws Exception {
        // The page list is captured once before both tasks, so album.get(0) still names the first
        // page after the trash task has run.
        List<PSPage> album = pages(this.album);
        // A one-element array lets the anonymous listener set a flag that the lambda given to
        // await can read.
        boolean[] done = new boolean[1];
        new PSTrashPagesTask(List.of(album.get(1)), new PSTrashPagesTask.PSTrashPagesTaskListener() {
            @Override
            public void onSucceed() {
                done[0] = true;
            }

            @Override
            public void onFailed(PSException ex) {
                fail(ex.getMessage());
            }
        }).go();
        await(() -> done[0]);
        assertEquals(List.of(1, 2, 3), indexes(this.album));
        assertTrue(modified(this.album) > OLD.getTime());

        // Album's date is reset so that the move must stamp it again for the later comparison.
        db().updatePSDocumentDateModify(this.album.documentID, OLD);
        done[0] = false;
        new PSMovePageTask(List.of(album.get(0)), archive, new PSMovePageTask.PSMovePageTaskListenner() {
            @Override
            public void onSucceed() {
                done[0] = true;
            }

            @Override
            public void onFailed(PSException e) {
                fail(e.getMessage());
            }
        }).go();
        await(() -> done[0]);
        // Both sides are renumbered: the album drops to 1 and 2, and the moved page takes index 2
        // in Archive.
        assertEquals(List.of(1, 2), indexes(this.album));
        assertEquals(List.of(1, 2), indexes(archive));
        assertEquals(album.get(0).pageID, (int) ids(archive).get(1));
        // Equal times show the move stamps the source and the target with one date value.
        assertEquals(modified(this.album), modified(archive));
        assertTrue(modified(archive) > OLD.getTime());
    }

    @Test
    public void aCopiedPageGetsANewIdAndKeepsTheOriginalImage() throws Exception {
        PSPage source = pages(album).get(0);
        boolean[] done = new boolean[1];
        new PSCopyPageTask(List.of(source), archive, new PSCopyPageTask.PSCopyPageTaskListenner() {
            @Override
            public void onSucceed() {
                done[0] = true;
            }

            @Override
            public void onFailed(PSException e) {
                fail(e.getMessage());
            }
        }).go();
        await(() -> done[0]);
        PSPage copy = pages(archive).get(1);
        assertNotEquals(source.pageID, copy.pageID);
        assertEquals(2, copy.pageIndex);
        assertEquals(source.originalFileName, copy.originalFileName);
        assertTrue(copy.isOriginalImageExist());
        // The copy has its own storage path while both result images exist, so the files are
        // duplicated rather than shared.
        assertNotEquals(source.storagePath, copy.storagePath);
        assertTrue(copy.absoluteResultImagePath().exists());
        assertTrue(source.absoluteResultImagePath().exists());
        assertTrue(modified(archive) > OLD.getTime());
        // Only the target's date moves; a copy leaves the source document's modify date at OLD.
        assertEquals(OLD.getTime(), modified(album));
    }
}
