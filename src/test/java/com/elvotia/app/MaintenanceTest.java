/*
 * Checks the start-up patches, storage upgrade and background tasks for delete, untrash and file
 * removal, against a storage reset before each test. Background tasks report through listeners
 * into an AtomicReference, and await idles the main looper until a result arrives or 20 seconds
 * pass. Start-up tests clear the saved patch flags and null the PatchTask singleton so a new
 * process start is imitated, then check that patches run once and are not repeated after their
 * flags are saved.
 */
package com.elvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.bean.PSTrashDocumentInfoBean;
import com.elvotia.app.patch.Patch1;
import com.elvotia.app.patch.Patch2;
import com.elvotia.app.patch.PatchTask;
import com.elvotia.app.task.io.PSDeleteDocumentTask;
import com.elvotia.app.task.io.PSDeleteFileTask;
import com.elvotia.app.task.io.PSUnTrashPagesTask;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** The start-up patches and the public calls that have no screen of their own. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {

    /**
     * Taken from the default storage after each reset, so it always points at this test's
     * database.
     */
    private DBService db;

    @Before
    public void fresh() throws Exception {
        TestLibrary.freshStorage();
        db = PSStorage.defaultStorage().dbService();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Twenty seconds from now; past it the loop stops and the final assertion fails instead of
        // hanging.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Runs work posted to the main looper on each pass, so a result delivered there can
            // arrive while the test thread waits.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a timeout fails with a message.
        assertTrue("timed out", done.getAsBoolean());
    }

    private List<PSPage> pages(PSDocument document, PSGlobal.PSItemStatus status) {
        return db.selectAllPageInDocument(document.documentID, status);
    }

    @Test
    public void patchesDropPagesWhoseImagesAreGoneAndStrayOriginals() throws Exception {
        PSDocument document = TestLibrary.document("Scan", null, 3);
        List<PSPage> pages = pages(document, PSGlobal.PSItemStatus.kStatusNormal);
        // Page 0 loses its original image; the patches must remove that page.
        pages.get(0).absoluteOriginalImagePath().delete();
        PSPage completed = pages.get(1);
        // Marked completed without any result on disk; the patches reset it to unprocessed.
        completed.isProcessCompleted = true;
        db.updatePSPage(completed, false);
        // A file in the originals folder that no page owns.
        File stray = new File(FileUtil.pathForOriginalImageFolder(), "stray.jpg");
        assertTrue(stray.createNewFile());

        // syncGo returns after both patches have run, so the checks below need no waiting.
        PatchTask.syncGo(List.of(new Patch1(), new Patch2()));

        assertNull(db.selectPageByID(pages.get(0).pageID));
        assertFalse("a completed page without a result goes back to unprocessed", db.selectPageByID(completed.pageID).isProcessCompleted);
        // Page 2 kept its image and was not completed, so it stays.
        assertTrue(db.selectPageByID(pages.get(2).pageID) != null);
        assertFalse(stray.exists());
    }

    @Test
    public void deleteDocumentTaskRemovesAFolderWithItsDocumentsForGood() throws Exception {
        PSDocument folder = PSPersistenceService.sharedInstance().persistNewFolder("Old", null);
        PSDocument inner = TestLibrary.document("Inner", folder, 2);
        // Taken before the delete, since the page can no longer be looked up once its document is
        // gone.
        File pageFolder = pages(inner, PSGlobal.PSItemStatus.kStatusNormal).get(0).absoluteStoragePath();
        AtomicReference<Object> result = new AtomicReference<>();
        new PSDeleteDocumentTask(List.of(folder), new PSDeleteDocumentTask.PSDeleteDocumentTaskListenner() {
            public void onSucceed() { result.set("ok"); }
            public void onFailed(PSException e) { result.set(e); }
        }).go();
        // Deleting the folder also deletes its documents and their page files, not just moving
        // them to trash.
        await(() -> result.get() != null);

        assertEquals("ok", result.get());
        assertNull(db.selectPSDocument(folder.documentID));
        assertNull(db.selectPSDocument(inner.documentID));
        assertFalse(pageFolder.exists());
    }

    @Test
    public void trashedPagesAreListedAndComeBack() throws Exception {
        PSDocument document = TestLibrary.document("Notes", null, 3);
        List<PSPage> pages = pages(document, PSGlobal.PSItemStatus.kStatusNormal);
        // Pages 0 and 2 go to the trash; page 1 stays.
        List<PSPage> trashed = List.of(pages.get(0), pages.get(2));
        PSPersistenceService.sharedInstance().trashPageList(trashed, new Date());

        List<PSTrashDocumentInfoBean> trash = db.selectAllTrashDocumentOrderBy(PSGlobal.PSTrashDocumentSortBy.kPSTrasdDocumentSortByDateDeleteASC);
        // The trash groups by document, so two pages of one document make one entry with two
        // pages.
        assertEquals(1, trash.size());
        assertEquals(2, trash.get(0).pageList.size());
        assertEquals(1, pages(document, PSGlobal.PSItemStatus.kStatusNormal).size());

        AtomicReference<Object> result = new AtomicReference<>();
        new PSUnTrashPagesTask(trash.get(0).pageList, new PSUnTrashPagesTask.PSUnTrashPagesTaskListener() {
            public void onSucceed() { result.set("ok"); }
            public void onFailed(PSException e) { result.set(e); }
        }).go();
        // Once restored, all three pages are normal again and the trash is empty.
        await(() -> result.get() != null);

        assertEquals("ok", result.get());
        assertEquals(3, pages(document, PSGlobal.PSItemStatus.kStatusNormal).size());
        assertTrue(db.selectAllTrashDocumentOrderBy(PSGlobal.PSTrashDocumentSortBy.kPSTrasdDocumentSortByDateDeleteASC).isEmpty());
    }

    @Test
    public void deleteFileTaskRemovesAFolderTree() throws Exception {
        // A nested tree with a file at the bottom; the task must remove it all, not just an empty
        // folder.
        File folder = new File(FileUtil.pathForDocumentFolder(), "share/123");
        assertTrue(new File(folder, "a/b").mkdirs());
        assertTrue(new File(folder, "a/b/c.pdf").createNewFile());
        AtomicReference<Object> result = new AtomicReference<>();
        new PSDeleteFileTask(folder, new PSDeleteFileTask.PSDeleteFileTaskListenner() {
            public void onSucceed() { result.set("ok"); }
            public void onFailed(PSException e) { result.set(e); }
        }).go();
        await(() -> result.get() != null);
        assertEquals("ok", result.get());
        assertFalse(folder.exists());
    }

    @Test
    public void storageUpgradeGivesOldIdsNewOnesAndKeepsTheirLinks() throws Exception {
        // A separate storage in its own folder, filled with the low IDs 3, 5 and 7 that the
        // upgrade must replace.
        PSStorage old = new PSStorage(new File(FileUtil.pathForDocumentFolder(), "old-layout"));
        old.connect();
        PSDocument folder = new PSDocument();
        folder.documentID = 3;
        folder.isDirectory = true;
        PSDocument document = new PSDocument();
        document.documentID = 5;
        document.directoryId = 3;
        PSPage page = new PSPage();
        page.pageID = 7;
        page.documentID = 5;
        page.storagePath = "p7";
        page.originalFileName = "p7.jpg";
        page.dateCreate = page.dateModify = new Date();
        old.dbService().insertPSDocument(folder);
        old.dbService().insertPSDocument(document);
        old.dbService().insertPSPage(page);

        // This storage is reported as needing an upgrade before it runs.
        assertTrue(old.needUpdate());
        old.updateStorageToCurrentVersion();

        assertFalse(old.needUpdate());
        // The old ID 5 is gone after the upgrade.
        assertNull(old.dbService().selectPSDocument(5));
        PSPage upgraded = old.dbService().selectAllPages().get(0);
        // New IDs start at 1,000,000,000 and above for pages and documents alike.
        assertTrue(upgraded.pageID >= 1_000_000_000);
        PSDocument upgradedDocument = old.dbService().selectPSDocument(upgraded.documentID);
        assertTrue(upgradedDocument.documentID >= 1_000_000_000);
        // The document's directoryId now points at the new ID of the folder, so the link survives.
        assertTrue(old.dbService().selectPSDocument(upgradedDocument.directoryId).isDirectory);
        // A new instance on the same folder reads only what the upgrade wrote to disk.
        PSStorage reopened = new PSStorage(old.getAppStorageDir());
        reopened.connect();
        assertFalse("the new version is written to .version", reopened.needUpdate());
    }

    /** A new start with every patch still to run, the storage already migrated; returns once they are done. */
    private static void patchesRunAtANewStart() throws Exception {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // Clearing patchs_pref removes every saved done flag, so all patches count as pending.
        context.getSharedPreferences("patchs_pref", android.content.Context.MODE_PRIVATE).edit().clear().commit();

        // Marks the storage migration as already run, as the doc comment states.
        PSSettings.sharedInstance().scopedStorageMigrateRun = true;
        newProcess();
        // Patches run in the background, so completion is polled below.
        PSApplication.get().startPatches();
        // running ends once the done flags are saved, which the next start reads
        await(() -> PatchTask.sharedInstance().allDone() && !PatchTask.sharedInstance().isRunning());
    }

    /** What a new start of the process sees: the patch list is built again from its saved done flags. */
    private static void newProcess() throws Exception {
        // PatchTask keeps its singleton in the static field instance; setting it to null makes the
        // next sharedInstance call build the list again from the saved flags.
        java.lang.reflect.Field instance = PatchTask.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void startUpPatchesRunOnceAndDropAnUnfinishedPageWithoutItsOriginal() throws Exception {
        PSDocument document = TestLibrary.document("Scan", null, 2);
        List<PSPage> pages = pages(document, PSGlobal.PSItemStatus.kStatusNormal);
        // The unfinished page 0 loses its original, so the first run must remove it.
        pages.get(0).absoluteOriginalImagePath().delete();
        patchesRunAtANewStart();
        assertNull(db.selectPageByID(pages.get(0).pageID));

        // Page 1 loses its original only after the flags are saved; if the patches ran again they
        // would remove it.
        pages.get(1).absoluteOriginalImagePath().delete();
        newProcess();
        PSApplication.get().startPatches();
        // Nothing signals that no patch started, so the test waits a fixed time and then runs the
        // main looper.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the patches ran a second time", db.selectPageByID(pages.get(1).pageID) != null);
    }

    @Test
    public void anEmptyVersionFileIsTheOldLayoutAndTheStartUpPatchUpgradesIt() throws Exception {
        // as after an interrupted write
        java.nio.file.Files.write(new File(FileUtil.pathForDocumentFolder(), ".version").toPath(), new byte[0]);
        // The empty version file is already written when storage is set up here.
        TestLibrary.freshStorage();
        patchesRunAtANewStart();
        // After the start-up patches the storage no longer needs an upgrade, so the empty file was
        // taken as the old layout and upgraded.
        assertFalse(PSStorage.defaultStorage().needUpdate());
    }
}
