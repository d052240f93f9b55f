/*
 * Checks the main library screen from start to end: listing, folder navigation, folder creation,
 * the camera and share entry points, search, and sort and view settings. Each test starts from a
 * fixed library built in setup, then starts MainActivity through Robolectric. Tests read the
 * screen back through titles and item, which lay out the RecyclerView by hand so its child views
 * exist. Navigation is checked through the intents MainActivity starts, not through a second
 * activity.
 */
package com.elvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotia.app.activity.DocumentActivity;
import com.elvotia.app.activity.MainActivity;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Parent of Taxi; it is the only folder, so only it can be opened as a folder in these tests.
     */
    private PSDocument folder;
    /**
     * Kept so tests can compare its documentID with the parcelled copy an intent carries.
     */
    private PSDocument letter;

    @Before
    public void library() throws Exception {
        // Storage is reset before each test, so counts like the three root rows below hold in
        // every test.
        TestLibrary.freshStorage();
        folder = PSPersistenceService.sharedInstance().persistNewFolder("Receipts", null);
        TestLibrary.document("Taxi", folder, 1);
        TestLibrary.document("Contract", null, 3);
        letter = TestLibrary.document("Letter", null, 1);
        // A document with zero pages; the listing test expects it to be left out of the list.
        TestLibrary.document("Empty", null, 0);
    }

    private static MainActivity start(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs what the activity posted to the main looper during setup, so the first listing is
        // in place before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static List<String> titles(MainActivity main) {
        RecyclerView list = main.content.myRecyclerView;
        // Robolectric does no layout by itself, so a RecyclerView has no children until measured
        // and laid out. The 4000-pixel height is large enough for every row in these tests; with
        // more rows, the ones off screen would be missing from the result.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child order follows adapter order from the top, so an index in this list also picks
            // the matching child view.
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewTitle)).getText().toString());
        }
        return titles;
    }

    static View item(MainActivity main, String title) {
        int index = titles(main).indexOf(title);
        assertTrue(title + " not listed", index >= 0);
        // Works only because titles has just laid out the list, so the index from titles points at
        // the same child.
        return main.content.myRecyclerView.getChildAt(index);
    }

    @Test
    public void listsFoldersAndDocumentsWithPagesAndOpensThem() {
        MainActivity main = start(null);
        List<String> titles = titles(main);
        // Three rows at the root: the folder and the two documents with pages; Taxi is inside the
        // folder and Empty has no pages.
        assertEquals(3, titles.size());
        assertTrue(titles.containsAll(List.of("Receipts", "Contract", "Letter")));
        assertEquals(View.GONE, main.content.guideTextView.getVisibility());
        TextView count = item(main, "Contract").findViewById(R.id.textViewPageCount);
        // The count label is the page number, a space, then the NAL_PAGES string.
        assertEquals("3 " + main.getString(R.string.NAL_PAGES), count.getText().toString());

        item(main, "Receipts").performClick();
        assertEquals(List.of("Taxi"), titles(main));
        // Back from inside a folder returns to the root listing instead of closing the activity.
        main.onBackPressed();
        assertEquals(3, titles(main).size());

        item(main, "Letter").performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), opened.getComponent().getClassName());
        // Compared by documentID because the extra is a parcelled copy, not the same object.
        assertEquals(letter.documentID, ((PSDocument) opened.getParcelableExtra("document")).documentID);
    }

    @Test
    public void newFolderIsCreatedInTheCurrentFolder() {
        MainActivity main = start(null);
        item(main, "Receipts").performClick();
        // The menu action runs while Receipts is open, so the new folder must land inside it.
        shadowOf(main).clickMenuItem(R.id.nav_new_folder);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("Fuel");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(titles(main).contains("Fuel"));
        main.onBackPressed();
        // Fuel is a child of Receipts, so it is gone once the list is back at the root.
        assertFalse(titles(main).contains("Fuel"));
    }

    @Test
    public void aBlankFolderNameFallsBackToTheFirstFreeDefaultName() {
        MainActivity main = start(null);
        // Two blank names in a row: the first takes the plain NEW_FOLDER string, and the second,
        // finding it taken, gets " 2" added. Whitespace-only input counts as blank.
        for (int i = 0; i < 2; i++) {
            shadowOf(main).clickMenuItem(R.id.nav_new_folder);
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            dialog.getInputEditText().setText("  ");
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        String name = main.getString(R.string.NEW_FOLDER);
        assertTrue(titles(main).containsAll(List.of(name, name + " 2")));
        // A blank name is never kept as an empty title.
        assertFalse(titles(main).contains(""));
    }

    @Test
    public void cameraButtonCreatesADocumentAndOpensItWithTheCamera() {
        MainActivity main = start(null);
        main.content.btnCamera.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        // The picker_mode extra tells DocumentActivity to open the camera at once.
        assertEquals(DocumentActivity.PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromCamera, opened.getSerializableExtra("picker_mode"));
        PSDocument created = opened.getParcelableExtra("document");
        // The document is stored before DocumentActivity is started, so it can be found by ID.
        assertNotNull(PSStorage.defaultStorage().dbService().selectPSDocument(created.documentID));
    }

    @Test
    public void imagesSharedFromAnotherAppOpenANewDocument() {
        Uri image = Uri.parse("content://media/external/images/media/7");
        // A share intent passed in at launch starts the new-document path without any click.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, image);
        MainActivity main = start(send);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(DocumentActivity.PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromOtherApps, opened.getSerializableExtra("picker_mode"));
        // The shared URI is passed on unchanged as a one-item image_uris list.
        assertEquals(List.of(image), opened.getParcelableArrayListExtra("image_uris"));
    }

    @Test
    public void searchFindsAPageNoteAndOpensTheHitWithTheKeyword() {
        // Index 0 is Letter's only page, since the document was built with one page.
        PSPage page = PSStorage.defaultStorage().dbService().selectAllPageInDocument(letter.documentID, PSGlobal.PSItemStatus.kStatusNormal).get(0);
        page.note = "parking fee 42";
        PSStorage.defaultStorage().dbService().updatePSPage(page, true);

        MainActivity main = start(null);
        // Called directly, as the search view would call it; the query matches inside a page note,
        // not a title.
        main.onQueryTextChange("fee 42");
        assertEquals(List.of("Letter"), titles(main));
        item(main, "Letter").performClick();
        // The query goes with the opened document as search_string.
        assertEquals("fee 42", shadowOf(main).getNextStartedActivity().getStringExtra("search_string"));
    }

    @Test
    public void searchListsADocumentOnceWhenTwoOfItsPagesShareTheFirstIndex() throws Exception {
        PSPage first = PSStorage.defaultStorage().dbService().selectAllPageInDocument(letter.documentID, PSGlobal.PSItemStatus.kStatusNormal).get(0);
        // Trashing and restoring around an added page leaves Letter with two normal pages on the
        // same index; search must still give one row for the document.
        PSPersistenceService.sharedInstance().trashPage(first, new Date());
        TestLibrary.addPage(letter, Color.WHITE); // takes the first index again
        PSPersistenceService.sharedInstance().untrashPageList(List.of(first));

        MainActivity main = start(null);
        main.onQueryTextChange("Letter");
        assertEquals(List.of("Letter"), titles(main));
    }

    @Test
    public void sortAndViewModeAreKeptInSettings() {
        MainActivity main = start(null);
        shadowOf(main).clickMenuItem(R.id.nav_sort);
        RecyclerView choices = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        // The sort choices are a RecyclerView too and need the same manual layout before a choice
        // can be clicked.
        choices.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        choices.layout(0, 0, 800, 2000);
        // Picks the row at the enum ordinal, which holds only while the dialog lists choices in
        // enum order.
        choices.getChildAt(PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameASC.ordinal()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The folder comes before the documents.
        assertEquals(List.of("Receipts", "Contract", "Letter"), titles(main));

        // Grid is the starting view mode here; switching must replace the layout manager.
        assertTrue(main.content.myRecyclerView.getLayoutManager() instanceof GridLayoutManager);
        shadowOf(main).clickMenuItem(R.id.nav_switch_view);
        assertFalse(main.content.myRecyclerView.getLayoutManager() instanceof GridLayoutManager);

        // load rereads the stored values, so the checks below prove they were saved, not just set
        // in memory.
        PSSettings.sharedInstance().load();
        assertEquals(PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameASC, PSSettings.sharedInstance().documentSortBy);
        assertFalse(PSSettings.sharedInstance().documentGridView);
    }

    @Test
    public void nameSortIgnoresCaseComparesNumbersAndDescendingIsTheExactReverse() throws Exception {
        TestLibrary.document("atlas", null, 1);
        TestLibrary.document("Doc 10", null, 1);
        TestLibrary.document("Doc 2", null, 1);
        PSSettings.sharedInstance().documentSortBy = PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameASC;
        MainActivity main = start(null);
        // Name order ignores case (atlas before Contract) and compares digit runs as numbers (Doc
        // 2 before Doc 10); the folder stays on top.
        assertEquals(List.of("Receipts", "atlas", "Contract", "Doc 2", "Doc 10", "Letter"), titles(main));
        PSSettings.sharedInstance().documentSortBy = PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameDESC;
        // refresh rebuilds the list with the changed setting, without starting the activity again.
        main.refresh();
        // Descending reverses only the documents; the folder still comes first.
        assertEquals(List.of("Receipts", "Letter", "Doc 10", "Doc 2", "Contract", "atlas"), titles(main));
    }
}
