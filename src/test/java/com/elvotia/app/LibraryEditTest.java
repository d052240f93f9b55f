/*
 * Tests library editing from MainActivity: selection, trash, merge, move, copy, rename, and
 * handing selections to the share screen, plus DocumentPickerActivity and the background tasks
 * called directly. UI tests enter through launch(), which passes the migration launcher first.
 * select enters selection mode and taps rows. Pickers are built from the intent MainActivity
 * started and driven by row taps, and returnPick feeds their result back. Task tests use run(),
 * which waits for a listener to store a value and fails on a PSException. The fixture is folder
 * Receipts holding Taxi, plus Contract, Letter and Memo at the root with 3, 2 and 1 pages.
 */
package com.elvotia.app;

import static com.elvotia.app.TestLibrary.await;
import static com.elvotia.app.LibraryTest.item;
import static com.elvotia.app.LibraryTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotia.app.activity.DocumentPickerActivity;
import com.elvotia.app.activity.MainActivity;
import com.elvotia.app.activity.MigrateStorageActivity;
import com.elvotia.app.activity.ShareActivity;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.bean.PSShareDocumentBean;
import com.elvotia.app.task.io.PSCopyDocumentTask;
import com.elvotia.app.task.io.PSMergeDocumentTask;
import com.elvotia.app.task.io.PSTrashDocumentTask;
import com.elvotia.app.util.PSException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LibraryEditTest {

    private PSDocument folder, taxi, contract, letter, memo;

    @Before
    public void library() throws Exception {
        // A fresh store per test, so the counts of root items and pages below start from this
        // fixture only.
        TestLibrary.freshStorage();
        folder = PSPersistenceService.sharedInstance().persistNewFolder("Receipts", null);
        taxi = TestLibrary.document("Taxi", folder, 1);
        contract = TestLibrary.document("Contract", null, 3);
        letter = TestLibrary.document("Letter", null, 2);
        memo = TestLibrary.document("Memo", null, 1);
    }

    private static DBService db() {
        return PSStorage.defaultStorage().dbService();
    }

    private static List<PSPage> pages(PSDocument document, PSGlobal.PSItemStatus status) {
        // Normal and trashed pages are queried separately; trashing or merging moves pages between
        // these two views.
        return db().selectAllPageInDocument(document.documentID, status);
    }

    /**
     * Page ids in the order the query returns them. The merge tests compare this order against the
     * expected concatenation.
     */
    private static List<Integer> ids(PSDocument document) {
        List<Integer> ids = new ArrayList<>();
        for (PSPage page : pages(document, PSGlobal.PSItemStatus.kStatusNormal)) {
            ids.add(page.pageID);
        }
        return ids;
    }

    /** The way a user arrives: the launcher migrates, then opens the library. */
    private static MainActivity launch() throws Exception {
        // The launcher runs the storage migration step and then starts MainActivity.
        // awaitNextActivity waits for that intent, and MainActivity is built from it as Android
        // would.
        MigrateStorageActivity launcher = Robolectric.buildActivity(MigrateStorageActivity.class).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, StartTest.awaitNextActivity(launcher)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static void select(MainActivity main, String... titles) {
        // nav_select enters selection mode, after which each row tap toggles that item.
        shadowOf(main).clickMenuItem(R.id.nav_select);
        for (String title : titles) {
            item(main, title).performClick();
        }
    }

    private static void popup(MainActivity main, int itemId) {
        main.content.btnMore.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is called directly with the menu item, skipping any popup
        // list layout.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The rows of a list, laid out so that their views (and click listeners) exist. */
    private static List<View> rows(RecyclerView list) {
        // A 4000-pixel height, so every row of the fixture gets a view and a click listener.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static List<String> pickerTitles(DocumentPickerActivity picker) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(picker.findViewById(R.id.my_recycler_view))) {
            titles.add(((TextView) row.findViewById(R.id.textViewTitle)).getText().toString());
        }
        return titles;
    }

    private static void tapPickerRow(DocumentPickerActivity picker, String title) {
        int index = pickerTitles(picker).indexOf(title);
        // Fails with a readable message instead of an index error when the title is not listed.
        assertTrue(title + " not listed", index >= 0);
        rows(picker.findViewById(R.id.my_recycler_view)).get(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the picker MainActivity asked for and hands its answer back. */
    private static DocumentPickerActivity openPicker(MainActivity main, DocumentPickerActivity.DocumentPickerActivityMode mode) {
        // Peek keeps the intent queued, so returnPick can consume it and pair the picker's result
        // with the request MainActivity made.
        Intent intent = shadowOf(main).peekNextStartedActivity();
        assertEquals(DocumentPickerActivity.class.getName(), intent.getComponent().getClassName());
        // The picker's mode travels as the serializable extra "pick_mode".
        assertEquals(mode, intent.getSerializableExtra("pick_mode"));
        DocumentPickerActivity picker = Robolectric.buildActivity(DocumentPickerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    private static void returnPick(MainActivity main, DocumentPickerActivity picker) {
        assertTrue(picker.isFinishing());
        // Delivers the picker's result code and intent to MainActivity, which starts the merge or
        // move.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void longPressSelectsAndTrashingRemovesAFolderWithItsDocuments() throws Exception {
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.nav_select);
        assertEquals(View.VISIBLE, main.content.toolbarBottomEdit.getVisibility());
        // Back leaves selection mode and restores the normal bottom toolbar.
        main.onBackPressed();
        assertEquals(View.VISIBLE, main.content.toolbarBottom.getVisibility());
        assertEquals(View.GONE, main.content.toolbarBottomEdit.getVisibility());

        // A long press enters selection mode with Receipts already selected; tapping Memo makes
        // two.
        item(main, "Receipts").performLongClick();
        item(main, "Memo").performClick();
        assertEquals("2 " + main.getString(R.string.SELECTED), main.getSupportActionBar().getTitle().toString());
        assertTrue(((CheckBox) item(main, "Memo").findViewById(R.id.checkbox)).isChecked());
        assertFalse(((CheckBox) item(main, "Letter").findViewById(R.id.checkbox)).isChecked());
        // Merging is disabled as soon as a folder is part of the selection.
        assertFalse("a folder cannot be merged", main.content.btnMerge.isEnabled());

        shadowOf(Looper.getMainLooper()).idle(); // the action bar menu is rebuilt for the selection
        // The first switch selects all four root items; the second clears the selection, which
        // also disables delete.
        shadowOf(main).clickMenuItem(R.id.action_switch_select);
        assertEquals("4 " + main.getString(R.string.SELECTED), main.getSupportActionBar().getTitle().toString());
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.action_switch_select);
        assertEquals("0 " + main.getString(R.string.SELECTED), main.getSupportActionBar().getTitle().toString());
        assertFalse(main.content.btnDelete.isEnabled());

        item(main, "Receipts").performClick();
        item(main, "Memo").performClick();
        main.content.btnDelete.performClick();
        // Deleting asks for confirmation; the positive button starts the trash in the background.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        await(() -> titles(main).size() == 2);
        assertTrue(titles(main).containsAll(List.of("Contract", "Letter")));
        assertEquals(View.GONE, main.content.toolbarBottomEdit.getVisibility());
        // The folder is marked as trash, and so is the page of Taxi inside it. Memo's page is
        // trashed and Letter is untouched.
        assertEquals(PSGlobal.PSItemStatus.kStatusTrash, db().selectPSDocument(folder.documentID).status);
        assertEquals(1, pages(taxi, PSGlobal.PSItemStatus.kStatusTrash).size());
        assertEquals(1, pages(memo, PSGlobal.PSItemStatus.kStatusTrash).size());
        assertEquals(2, pages(letter, PSGlobal.PSItemStatus.kStatusNormal).size());
    }

    @Test
    public void mergingAppendsTheSelectedDocumentsToTheOnePickedInThePicker() throws Exception {
        // Expected order: the target's own pages, then the selected documents in selection order,
        // Memo before Letter.
        List<Integer> expected = new ArrayList<>(ids(contract));
        expected.addAll(ids(memo));
        expected.addAll(ids(letter));
        MainActivity main = launch();
        select(main, "Memo", "Letter");
        main.content.btnMerge.performClick();

        DocumentPickerActivity picker = openPicker(main, DocumentPickerActivity.DocumentPickerActivityMode.PSDocumentPickerControllerModeDocument);
        tapPickerRow(picker, "Contract");
        returnPick(main, picker);

        await(() -> titles(main).size() == 2);
        assertEquals(expected, ids(contract));
        List<Integer> indexes = new ArrayList<>();
        for (PSPage page : pages(contract, PSGlobal.PSItemStatus.kStatusNormal)) {
            indexes.add(page.pageIndex);
        }
        // After merging, the six pages are renumbered 1 to 6 in that order.
        assertEquals(List.of(1, 2, 3, 4, 5, 6), indexes);
        // Memo and Letter leave the library; only the folder and the target remain.
        assertEquals(List.of("Receipts", "Contract"), titles(main));
        assertEquals("6 " + main.getString(R.string.NAL_PAGES), ((TextView) item(main, "Contract").findViewById(R.id.textViewPageCount)).getText().toString());
    }

    @Test
    public void theMergeTargetMayBeOneOfTheSelectedDocuments() throws Exception {
        // When the target is in the selection, it keeps its pages first and only Memo's are
        // appended after them.
        List<Integer> expected = new ArrayList<>(ids(letter));
        expected.addAll(ids(memo));
        MainActivity main = launch();
        select(main, "Memo", "Letter");
        main.content.btnMerge.performClick();

        DocumentPickerActivity picker = openPicker(main, DocumentPickerActivity.DocumentPickerActivityMode.PSDocumentPickerControllerModeDocument);
        assertTrue(pickerTitles(picker).containsAll(List.of("Contract", "Letter", "Memo")));
        tapPickerRow(picker, "Letter");
        returnPick(main, picker);

        await(() -> !titles(main).contains("Memo"));
        assertEquals(expected, ids(letter));
    }

    @Test
    public void movingGoesIntoTheFolderChosenInThePickerAndBackToTheRoot() throws Exception {
        MainActivity main = launch();
        select(main, "Contract");
        main.content.btnMoveItem.performClick();
        DocumentPickerActivity picker = openPicker(main, DocumentPickerActivity.DocumentPickerActivityMode.PSDocumentPickerControllerModeFolder);
        // In folder mode the picker lists only folders, so Receipts is the one row.
        assertEquals(List.of("Receipts"), pickerTitles(picker));
        // OK is disabled at the root because the selected Contract is already there.
        assertFalse("the items are already at the root", picker.findViewById(R.id.btn_pick_ok).isEnabled());
        tapPickerRow(picker, "Receipts");
        // Tapping Receipts opens it; it has no subfolders, so the list is empty but OK becomes
        // enabled.
        assertEquals(List.of(), pickerTitles(picker));
        picker.findViewById(R.id.btn_pick_ok).performClick();
        returnPick(main, picker);

        await(() -> db().selectPSDocument(contract.documentID).directoryId == folder.documentID);
        // The root now holds Receipts, Letter and Memo.
        assertEquals(3, titles(main).size());
        assertFalse(titles(main).contains("Contract"));
        // Tapping a folder in the library opens it, so titles now lists its contents.
        item(main, "Receipts").performClick();
        assertTrue(titles(main).containsAll(List.of("Taxi", "Contract")));

        select(main, "Taxi");
        main.content.btnMoveItem.performClick();
        picker = openPicker(main, DocumentPickerActivity.DocumentPickerActivityMode.PSDocumentPickerControllerModeFolder);
        picker.findViewById(R.id.btn_pick_ok).performClick();
        // Confirming at the root returns no selected_document, and MainActivity takes that as a
        // move to the root, directoryId 0.
        assertNull(shadowOf(picker).getResultIntent().getParcelableExtra("selected_document"));
        returnPick(main, picker);
        await(() -> db().selectPSDocument(taxi.documentID).directoryId == 0);
        // Only Contract is left inside Receipts once Taxi has moved out.
        assertEquals(List.of("Contract"), titles(main));
    }

    @Test
    public void copyFromTheMorePopupAddsASecondDocumentWithItsOwnPages() throws Exception {
        MainActivity main = launch();
        select(main, "Letter");
        popup(main, R.id.nav_copy);
        await(() -> titles(main).size() == 5);
        // The copy keeps the title, so Letter appears twice.
        assertEquals(2, titles(main).stream().filter("Letter"::equals).count());
        // With a blank PSDocument as the directory, the query returns the five root items:
        // Receipts, Contract, Memo and both Letters.
        assertEquals(5, db().selectAllDocumentInDirectory(new PSDocument()).size());
    }

    @Test
    public void printIsOfferedForASelectionOfOneDocumentOnly() throws Exception {
        MainActivity main = launch();
        select(main, "Letter");
        main.content.btnMore.performClick();
        Menu more = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // Print is enabled only for a single document. Adding Memo disables it, and a folder with
        // one document disables it too, while save to storage stays enabled for several.
        assertTrue(more.findItem(R.id.nav_print).isEnabled());
        item(main, "Memo").performClick();
        assertFalse(more.findItem(R.id.nav_print).isEnabled());
        assertTrue(more.findItem(R.id.nav_save_to_storage).isEnabled());
        item(main, "Memo").performClick();
        item(main, "Receipts").performClick();
        assertFalse(more.findItem(R.id.nav_print).isEnabled());
    }

    @Test
    public void renameFromTheMorePopupRefusesAnEmptyName() throws Exception {
        MainActivity main = launch();
        select(main, "Memo");
        popup(main, R.id.nav_rename);
        // A name of only spaces is refused, and the title stays unchanged.
        dialog().getInputEditText().setText("   ");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Memo", db().selectPSDocument(memo.documentID).documentTitle);

        popup(main, R.id.nav_rename);
        dialog().getInputEditText().setText("Minutes");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Minutes", db().selectPSDocument(memo.documentID).documentTitle);
        assertTrue(titles(main).contains("Minutes"));
        // A successful rename also ends selection mode.
        assertEquals(View.GONE, main.content.toolbarBottomEdit.getVisibility());
    }

    @Test
    public void shareAndEmailHandTheSelectedDocumentsWithTheirProcessedPagesToTheShareScreen() throws Exception {
        // Only Contract's three pages and Letter's second page get a final image; the share beans
        // are expected to carry only such processed pages.
        Bitmap result = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        for (PSPage page : pages(contract, PSGlobal.PSItemStatus.kStatusNormal)) {
            PSPersistenceService.sharedInstance().persistFinalImage(result, page);
        }
        PSPage processed = pages(letter, PSGlobal.PSItemStatus.kStatusNormal).get(1);
        PSPersistenceService.sharedInstance().persistFinalImage(result, processed);

        MainActivity main = launch();
        // Selects two documents and a folder. The folder yields no bean, Letter's bean holds its
        // one processed page and Contract's holds all three.
        select(main, "Letter", "Receipts", "Contract");
        main.content.btnShare.performClick();
        assertEquals(ShareActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The share request is read from ShareActivity's static shareObject, which each entry
        // point overwrites with its own share type.
        assertEquals(PSGlobal.PSShareType.kPSShareTypeIntent, ShareActivity.shareObject.shareType);
        List<PSShareDocumentBean> beans = ShareActivity.shareObject.shareDocumentBeanList;
        assertEquals(2, beans.size());
        assertEquals(letter.documentID, beans.get(0).document.documentID);
        assertEquals(List.of(processed.pageID), List.of(beans.get(0).pageList.get(0).pageID));
        assertEquals(1, beans.get(0).pageList.size());
        assertEquals(contract.documentID, beans.get(1).document.documentID);
        assertEquals(3, beans.get(1).pageList.size());

        // The selection is still active, so the email and storage entries reuse it and only the
        // share type changes.
        popup(main, R.id.nav_send_email);
        assertEquals(ShareActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(PSGlobal.PSShareType.kPSShareTypeEmailToMySelf, ShareActivity.shareObject.shareType);
        assertEquals(2, ShareActivity.shareObject.allDocumentCount());

        popup(main, R.id.nav_save_to_storage);
        assertEquals(ShareActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(PSGlobal.PSShareType.kPSShareTypeSaveToDisk, ShareActivity.shareObject.shareType);
    }

    @Test
    public void pickerSearchesTheWholeLibraryAndMakesNewFolders() {
        // The picker is built directly with Contract as the source document, without going through
        // MainActivity.
        Intent intent = new Intent().putExtra("pick_mode", DocumentPickerActivity.DocumentPickerActivityMode.PSDocumentPickerControllerModeFolder)
                .putParcelableArrayListExtra("source_documents", new ArrayList<>(List.of(contract)));
        DocumentPickerActivity picker = Robolectric.buildActivity(DocumentPickerActivity.class, intent).setup().get();
        // Accepting the new folder dialog unchanged creates a folder named NEW_FOLDER and opens
        // it. The title shows it, and OK is enabled because Contract is not in it.
        shadowOf(picker).clickMenuItem(R.id.nav_new_folder);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String name = picker.getString(R.string.NEW_FOLDER);
        assertEquals(name, picker.getSupportActionBar().getTitle().toString());
        assertTrue(picker.findViewById(R.id.btn_pick_ok).isEnabled());
        // Back returns to the root, which now lists Receipts and the new folder.
        picker.onBackPressed();
        assertEquals(2, pickerTitles(picker).size());
        assertTrue(pickerTitles(picker).containsAll(List.of("Receipts", name)));

        // The same intent in document mode. Searching "tax" finds Taxi inside Receipts, so the
        // search covers the whole library, not just the current level.
        intent.putExtra("pick_mode", DocumentPickerActivity.DocumentPickerActivityMode.PSDocumentPickerControllerModeDocument);
        picker = Robolectric.buildActivity(DocumentPickerActivity.class, intent).setup().get();
        SearchView search = (SearchView) ((androidx.appcompat.widget.Toolbar) picker.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setIconified(false);
        search.setQuery("tax", false);
        assertEquals(List.of("Taxi"), pickerTitles(picker));
        tapPickerRow(picker, "Taxi");
        // In document mode a tap on a row ends the pick with RESULT_OK and the document in
        // "selected_document".
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(taxi.documentID, ((PSDocument) shadowOf(picker).getResultIntent().getParcelableExtra("selected_document")).documentID);
    }

    /**
     * Runs a task whose listener must store a non-null value, then waits until it does. A
     * PSException fails the test with its message. Any other value is cast unchecked to T, so a
     * wrong T only shows as a ClassCastException at the caller.
     */
    private static <T> T run(java.util.function.Consumer<AtomicReference<Object>> task) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        task.accept(result);
        await(() -> result.get() != null);
        if (result.get() instanceof PSException) {
            fail(((PSException) result.get()).getMessage());
        }
        @SuppressWarnings("unchecked") T value = (T) result.get();
        return value;
    }

    @Test
    public void trashingAFolderTrashesEverythingBelowIt() throws Exception {
        // A nested folder inside Receipts, holding Fuel with two pages, to check that trashing
        // reaches more than one level down.
        PSDocument inner = PSPersistenceService.sharedInstance().persistNewFolder("2024", folder);
        PSDocument fuel = TestLibrary.document("Fuel", inner, 2);
        run(r -> new PSTrashDocumentTask(List.of(folder), new PSTrashDocumentTask.PSTrashDocumentTaskListenner() {
            public void onSucceed() { r.set("ok"); }
            public void onFailed(PSException ex) { r.set(ex); }
        }).go());
        for (PSDocument trashedFolder : List.of(folder, inner)) {
            assertEquals(PSGlobal.PSItemStatus.kStatusTrash, db().selectPSDocument(trashedFolder.documentID).status);
        }
        for (PSDocument document : List.of(taxi, fuel)) {
            assertTrue(pages(document, PSGlobal.PSItemStatus.kStatusNormal).isEmpty());
            assertFalse(pages(document, PSGlobal.PSItemStatus.kStatusTrash).isEmpty());
        }
        // Contract at the root keeps its three normal pages.
        assertEquals(3, pages(contract, PSGlobal.PSItemStatus.kStatusNormal).size());
    }

    @Test
    public void mergeKeepsTheOrderSkipsTrashedPagesAndReindexes() throws Exception {
        List<PSPage> contractPages = pages(contract, PSGlobal.PSItemStatus.kStatusNormal);
        // Contract's second page and Letter's first are trashed before merging. The expected list
        // is built afterwards, so ids() already leaves them out.
        PSPersistenceService.sharedInstance().trashPageList(List.of(contractPages.get(1)), new Date());
        PSPage trashedLetterPage = pages(letter, PSGlobal.PSItemStatus.kStatusNormal).get(0);
        PSPersistenceService.sharedInstance().trashPageList(List.of(trashedLetterPage), new Date());
        List<Integer> expected = new ArrayList<>(ids(contract));
        expected.addAll(ids(letter));
        expected.addAll(ids(memo));

        // Contract is both in the source list and the target; its own pages stay first.
        run(r -> new PSMergeDocumentTask(List.of(contract, letter, memo), contract, new PSMergeDocumentTask.PSMergeDocumentTaskListenner() {
            public void onSucceed() { r.set("ok"); }
            public void onFailed(PSException e) { r.set(e); }
        }).go());
        assertEquals(expected, ids(contract));
        List<Integer> indexes = new ArrayList<>();
        for (PSPage page : pages(contract, PSGlobal.PSItemStatus.kStatusNormal)) {
            indexes.add(page.pageIndex);
        }
        // Two Contract pages, one Letter page and one Memo page give four, renumbered 1 to 4.
        assertEquals(List.of(1, 2, 3, 4), indexes);
        // The trashed Letter page is not moved and still belongs to Letter.
        assertEquals(letter.documentID, db().selectPageByID(trashedLetterPage.pageID).documentID);
        assertTrue(ids(memo).isEmpty());
        // Memo's record stays in the database although all its pages moved away.
        assertTrue(db().selectPSDocument(memo.documentID) != null);
    }

    @Test
    public void aCopyGetsNewIdsInTheAppRangeAndItsOwnPageFolders() throws Exception {
        // Copies come back in source order, the folder copy first.
        List<PSDocument> copies = run(r -> new PSCopyDocumentTask(List.of(folder, contract), new PSCopyDocumentTask.PSCopyDocumentTaskListenner() {
            public void onSucceed(List<PSDocument> result) { r.set(result); }
            public void onFailed(PSException e) { r.set(e); }
        }).go());
        PSDocument folderCopy = copies.get(0);
        // Copying a folder also copies the documents inside it.
        List<PSDocument> children = db().selectAllDocumentInDirectory(folderCopy);
        assertEquals(1, children.size());
        assertEquals("Taxi", children.get(0).documentTitle);
        PSDocument contractCopy = copies.get(1);
        assertEquals("Contract", db().selectPSDocument(contractCopy.documentID).documentTitle);
        // The copy sits at the root like its source.
        assertEquals(0, contractCopy.directoryId);

        List<PSPage> sourcePages = pages(contract, PSGlobal.PSItemStatus.kStatusNormal);
        List<PSPage> copiedPages = pages(contractCopy, PSGlobal.PSItemStatus.kStatusNormal);
        assertEquals(3, copiedPages.size());
        for (PSDocument document : List.of(folderCopy, children.get(0), contractCopy)) {
            // Every copied folder and document gets an id from 1,000,000,000 up to but not
            // including 2,000,000,000.
            assertTrue(document.documentID >= 1_000_000_000 && document.documentID < 2_000_000_000);
        }
        for (int i = 0; i < 3; i++) {
            PSPage copy = copiedPages.get(i);
            assertTrue(copy.pageID >= 1_000_000_000 && copy.pageID < 2_000_000_000);
            assertNotEquals(sourcePages.get(i).pageID, copy.pageID);
            // Each copied page gets its own storage folder, with the thumbnail file copied into
            // it.
            assertNotEquals(sourcePages.get(i).storagePath, copy.storagePath);
            assertTrue(new File(copy.absoluteStoragePath(), "thumbnail.jpg").exists());
            // The original file name and the page order carry over, with indexes 1 to 3.
            assertEquals(sourcePages.get(i).originalFileName, copy.originalFileName);
            assertEquals(i + 1, copy.pageIndex);
        }
        // The source page folders remain after copying.
        assertTrue(sourcePages.get(0).absoluteStoragePath().exists());
    }
}
