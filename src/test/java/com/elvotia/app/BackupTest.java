/*
 * Exercises backup and restore of the document library end to end. backup and restore go through
 * MainActivity's drawer menu, answer the document picker with a cache file, then poll the shared
 * task singletons until they finish. Other tests drive the extract and merge tasks directly on a
 * TestScheduler: nothing runs until triggerActions, so cancellation can be requested before any
 * work starts. Archives for the old-layout and path-escape cases are written by hand with
 * commons-compress. Each test starts from fresh storage, and one MainActivity is reused for the
 * backup and the restore of a test.
 */
package com.elvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.elvotia.app.activity.MainActivity;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.bean.PSDocumentInfoBean;
import com.elvotia.app.task.io.PSBackupCreateTask;
import com.elvotia.app.task.io.PSBackupExtractTask;
import com.elvotia.app.task.io.PSBackupMergeTask;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import rx.schedulers.TestScheduler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * Built lazily by pick; JUnit creates a new test instance per test, so it is null at the start
     * of each one.
     */
    private MainActivity main;
    /**
     * One file in the cache directory serves as both the backup target and the restore source.
     */
    private File archive;

    @Before
    public void fresh() throws Exception {
        TestLibrary.freshStorage();
        archive = new File(RuntimeEnvironment.getApplication().getCacheDir(), "library.nb-bak");
    }

    /**
     * Polls for up to 30 s, idling the main looper each round so task callbacks posted to the main
     * thread get to run. A final idle and check after the loop still count a result that arrives
     * right at the deadline; otherwise the test fails with "timed out".
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    private static DBService db() {
        return PSStorage.defaultStorage().dbService();
    }

    /**
     * Only documents with normal status are listed, sorted by name ascending, so assertions can
     * compare against an alphabetical list.
     */
    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (PSDocumentInfoBean bean : db().selectAllDocumentWithFirstPageOrderBy(PSGlobal.PSItemStatus.kStatusNormal, PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameASC, "")) {
            titles.add(bean.document.documentTitle);
        }
        return titles;
    }

    /**
     * Runs TestLibrary.process on every page so that result images exist to be backed up. The
     * document is then read again from the database to pick up the fields that processing changed.
     */
    private static PSDocument processed(String title, int pages) throws Exception {
        PSDocument document = TestLibrary.document(title, null, pages);
        for (PSPage page : db().selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal)) {
            TestLibrary.process(page);
        }
        return db().selectPSDocument(document.documentID);
    }

    /** Opens the drawer entry and picks the archive in the system's document picker. */
    private void pick(int drawerItem, String action) {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        // Triggers the drawer item's handler directly without opening the drawer.
        main.binding.navView.getMenu().performIdentifierAction(drawerItem, 0);
        // The shadow records the activity's startActivityForResult call instead of launching a
        // picker, so the request can be inspected and answered here.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        // Answers the picker with the archive's file Uri, as the system picker would after a
        // choice.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(archive)));
    }

    private void backup() throws Exception {
        pick(R.id.nav_backup, Intent.ACTION_CREATE_DOCUMENT);
        // The archive-length check stops the wait from ending too early if the task has not yet
        // reported itself in progress.
        await(() -> !PSBackupCreateTask.sharedInstance().isInprogress() && archive.length() > 0);
    }

    private void restore() throws Exception {
        pick(R.id.nav_restore, Intent.ACTION_OPEN_DOCUMENT);
        // A restore runs an extract task and then a merge task; the wait ends once neither reports
        // being in progress.
        await(() -> !PSBackupExtractTask.sharedInstance().isInprogress() && !PSBackupMergeTask.sharedInstance().isInprogress());
    }

    @Test
    public void restoreBringsBackupDocumentsBackWithTheirImages() throws Exception {
        PSDocument contract = processed("Contract", 2);
        PSDocument letter = processed("Letter", 1);
        backup();

        PSPersistenceService.sharedInstance().deletePSDocument(contract);
        PSPersistenceService.sharedInstance().deletePSDocument(letter);
        main.refresh();
        // An empty list before the restore proves that the restored documents come only from the
        // archive.
        assertEquals(0, main.content.myRecyclerView.getAdapter().getItemCount());

        restore();
        // The order is alphabetical because titles() sorts by name.
        assertEquals(List.of("Contract", "Letter"), titles());
        List<PSPage> pages = db().selectAllPageInDocument(contract.documentID, PSGlobal.PSItemStatus.kStatusNormal);
        assertEquals(2, pages.size());
        // A non-empty result image path shows that the page images came back along with the
        // database rows.
        assertTrue(pages.get(0).absoluteResultImagePath().length() > 0);
        // The list shows two items without a manual refresh, so the restore itself updates the
        // open main screen.
        assertEquals(2, main.content.myRecyclerView.getAdapter().getItemCount());
    }

    @Test
    public void theNewerSideWinsWhenADocumentIsInBoth() throws Exception {
        PSDocument kept = processed("Kept", 1);
        PSDocument reverted = processed("Reverted", 1);
        for (PSDocument document : List.of(kept, reverted)) {
            // Both documents are dated one minute back before the backup. The later local edits
            // can then be newer (now) or older (two minutes back) than the archived copies.
            document.dateModify = new Date(System.currentTimeMillis() - 60_000);
            db().updatePSDocument(document);
        }
        backup();

        kept.documentTitle = "Kept, edited later";
        kept.dateModify = new Date();
        db().updatePSDocument(kept);
        reverted.documentTitle = "Older edit";
        reverted.dateModify = new Date(System.currentTimeMillis() - 120_000);
        // The archive holds Reverted at t-60s, but the local copy now says t-120s, so the archive
        // side is the newer one for this document.
        db().updatePSDocument(reverted);

        restore();
        // The local edit at t is newer than the archived t-60s, so the local title survives the
        // merge.
        assertEquals("Kept, edited later", db().selectPSDocument(kept.documentID).documentTitle);
        assertEquals("Reverted", db().selectPSDocument(reverted.documentID).documentTitle);
    }

    @Test
    public void anArchiveOfTheOldLayoutRestoresWithNewIds() throws Exception {
        // An old storage: ids below 1e9 and no .version, with one processed page.
        PSStorage old = new PSStorage(new File(FileUtil.pathForDocumentFolder(), "old-layout"));
        // Opens the storage so that its database exists before rows are inserted.
        old.connect();
        PSDocument document = new PSDocument();
        document.documentID = 5;
        document.documentTitle = "Old";
        PSPage page = new PSPage();
        page.pageID = 7;
        page.documentID = 5;
        page.pageIndex = 1;
        page.storagePath = "p7";
        page.originalFileName = "p7.jpg";
        page.isProcessCompleted = true;
        page.dateCreate = page.dateModify = new Date();
        old.dbService().insertPSDocument(document);
        old.dbService().insertPSPage(page);
        // The helper is closed so the database file on disk is complete before its bytes are
        // copied into the archive.
        old.dbService().getDbHelper().close();
        // The archive as an old version wrote it: the database and the page folder under app_data/.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(archive))) {
            add(tar, "app_data/app.db", java.nio.file.Files.readAllBytes(new File(old.getAppStorageDir(), "app.db").toPath()));
            // The bytes are not a real JPEG; the test checks only that the file arrives at the
            // renumbered page's path.
            add(tar, "app_data/p7/result.jpg", "jpeg".getBytes(StandardCharsets.UTF_8));
        }
        restore();
        assertEquals(List.of("Old"), titles());
        // The old id 5 is not kept: the restore assigns a fresh id.
        assertNull(db().selectPSDocument(5));
        PSPage restored = db().selectAllPages().get(0);
        // New ids are expected in the range [1,000,000,000, 2,000,000,000) for both pages and
        // documents.
        assertTrue(restored.pageID >= 1_000_000_000 && restored.pageID < 2_000_000_000);
        assertTrue(restored.documentID >= 1_000_000_000 && restored.documentID < 2_000_000_000);
        assertTrue(restored.absoluteResultImagePath().isFile());
    }

    /** Listens to a restore run by the tasks themselves; a cancelled run must still end. */
    private static class Ends implements PSBackupExtractTask.PSBackupExtractTaskListener, PSBackupMergeTask.PSBackupMergeTaskListener {
        /**
         * Counts finishing callbacks, success or failure, from both tasks; progress callbacks are
         * ignored, so the count is the number of runs that ended.
         */
        int ended;
        public void onBackupExtractProgress(PSBackupExtractTask.PSBackupExtractProgress progress) { }
        public void onBackupExtractSucceed(File dir) { ended++; }
        public void onBackupExtractFailed(PSException e) { ended++; }
        public void onBackupMergeProgress(PSBackupMergeTask.BackupMergeProgress progress) { }
        public void onBackupMergeSucceed() { ended++; }
        public void onBackupMergeFailed(PSException e) { ended++; }
    }

    /**
     * Configures the shared extract task with the archive, a "restore" folder in the cache, and
     * the listener. With a TestScheduler nothing runs until triggerActions, so a caller can cancel
     * first. The folder is returned so a merge can read the extracted data from it.
     */
    private File extract(Ends listener, TestScheduler scheduler) {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "restore");
        PSBackupExtractTask task = PSBackupExtractTask.sharedInstance();
        task.setUri(Uri.fromFile(archive));
        task.setDestinationFolder(folder);
        task.setListener(listener);
        task.goWithScheduler(scheduler);
        return folder;
    }

    @Test
    public void anExtractCancelledBeforeTheArchiveIsReadStillEnds() throws Exception {
        // Closing a fresh tar stream writes an archive with no entries.
        new TarArchiveOutputStream(new FileOutputStream(archive)).close();
        Ends listener = new Ends();
        TestScheduler scheduler = new TestScheduler();
        extract(listener, scheduler);
        // The cancel comes before the scheduler runs any work, so the task stops before it reads
        // the archive.
        PSBackupExtractTask.sharedInstance().cancelExtractBackup();
        scheduler.triggerActions();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PSBackupExtractTask.sharedInstance().isInprogress());
        // Exactly one callback: a cancelled run must report its end once, neither zero times nor
        // twice.
        assertEquals(1, listener.ended);
    }

    @Test
    public void aCancelledMergeStopsBeforeTheNextDocument() throws Exception {
        PSDocument letter = processed("Letter", 1);
        backup();
        // The document is deleted after the backup, so a merge that ran to completion would bring
        // it back.
        PSPersistenceService.sharedInstance().deletePSDocument(letter);
        Ends listener = new Ends();
        TestScheduler scheduler = new TestScheduler();
        File folder = extract(listener, scheduler);
        // Lets the extract finish fully; it accounts for the first of the two ended callbacks
        // expected below.
        scheduler.triggerActions();

        PSBackupMergeTask merge = PSBackupMergeTask.sharedInstance();
        // The merge source is the app_data folder inside the extracted tree, the layout the
        // archive uses.
        merge.setSrcStorage(new PSStorage(new File(folder, "app_data")));
        merge.setDestStorage(PSStorage.defaultStorage());
        merge.setListener(listener);
        merge.goWithScheduler(scheduler);
        // Cancelled before triggerActions, so the merge should stop before it handles any
        // document.
        merge.cancelMergeBackup();
        scheduler.triggerActions();
        shadowOf(Looper.getMainLooper()).idle();
        // Two endings: the completed extract and the cancelled merge.
        assertEquals(2, listener.ended);
        // No documents in the library shows that the cancelled merge restored nothing.
        assertTrue(titles().isEmpty());
    }

    private static void add(TarArchiveOutputStream tar, String name, byte[] data) throws Exception {
        TarArchiveEntry entry = new TarArchiveEntry(name);
        // The tar header records the entry size, so it is set before the entry is opened and must
        // match the bytes written.
        entry.setSize(data.length);
        tar.putArchiveEntry(entry);
        tar.write(data);
        tar.closeArchiveEntry();
    }

    @Test
    public void anEntryOutsideTheTargetFolderStopsTheRestore() throws Exception {
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new FileOutputStream(archive))) {
            // The name climbs two levels above wherever the archive is extracted.
            add(tar, "../../escaped.txt", "x".getBytes(StandardCharsets.UTF_8));
        }
        restore();
        // The failed restore is reported through a dialog, which is still showing.
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertFalse(new File(RuntimeEnvironment.getApplication().getCacheDir(), "escaped.txt").exists());
        assertTrue(titles().isEmpty());
    }
}
