/*
 * Robolectric tests of the settings screen and of cloud sync, driven from the library's drawer and
 * cloud popup. setUp clears storage and the PSGoogleAuthManager singleton, starts a
 * LocalDriveServer in a temporary folder, marks the network as connected Wi-Fi, and stores a
 * folder with a one-page document plus a two-page top-level document, all with final images. The
 * connect and library helpers work through the real screens; sync runs PSSyncStorageTask once
 * against the local server; manager runs PSSyncStorageManager between the library and a plain
 * directory. useStorage swaps the static PSStorage default so a second storage can act as another
 * device sharing the same cloud data. Started controllers are kept in a static list so background
 * can stop them and the next test starts with none.
 */
package com.elvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.TextView;

import com.elvotia.app.activity.MainActivity;
import com.elvotia.app.activity.SettingsActivity;
import com.elvotia.app.activity.SyncAppDataActivity;
import com.elvotia.app.activity.sync.CustomViewPager;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.google.PSGoogleAuthManager;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.sync.EtagUtil;
import com.elvotia.app.sync.PSSyncStorageManager;
import com.elvotia.app.sync.storage.PSAppDataSyncableStorage;
import com.elvotia.app.sync.storage.PSGoogleDriveSyncableStorage;
import com.elvotia.app.sync.storage.PSLocalFileSyncableStorage;
import com.elvotia.app.sync.workers.PSWorkerUtils;
import com.elvotia.app.task.io.PSSyncStorageTask;
import com.elvotia.app.util.PSException;
import com.google.api.services.drive.LocalDriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Settings and cloud sync, reached from the library's drawer; Drive is the local stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Gives each test fresh directories for the server and for second storages, removed when the
     * test ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LocalDriveServer drive;
    /**
     * folder holds receipt (one page); letter has two pages and no folder. Their ids are reused to
     * look them up on the second storage, since sync keeps ids.
     */
    private PSDocument folder, receipt, letter;

    @Before
    public void setUp() throws Exception {
        TestLibrary.freshStorage();
        // Dropping the auth singleton keeps a sign-in from an earlier test from carrying over.
        setStatic(PSGoogleAuthManager.class, "sharedInstance", null);
        drive = LocalDriveServer.start(tmp.newFolder("drive"));
        // The server URL and the account are passed as system properties; only drive.rootUrl is
        // cleared in stopDrive.
        System.setProperty("drive.rootUrl", drive.rootUrl());
        System.setProperty("googlesignin.email", "ann@example.org");
        System.setProperty("googlesignin.name", "Ann");
        // Connected Wi-Fi by default; the Wi-Fi-only test switches to mobile after connecting.
        network(ConnectivityManager.TYPE_WIFI);
        folder = PSPersistenceService.sharedInstance().persistNewFolder("Receipts", null);
        receipt = processed(TestLibrary.document("Taxi", folder, 1));
        letter = processed(TestLibrary.document("Letter", null, 2));
    }

    /** Only pages done with crop and enhance are synced. */
    private static PSDocument processed(PSDocument document) throws Exception {
        for (PSPage page : pages(document)) {
            // The original bitmap is saved as the final image, so every page gets a result image
            // and counts as processed.
            PSPersistenceService.sharedInstance().persistFinalImage(BitmapFactory.decodeFile(page.absoluteOriginalImagePath().getPath()), page);
        }
        return document;
    }

    @After
    public void stopDrive() {
        drive.stop();
        // Controllers are only dropped here, not stopped, so a test that did not call background
        // leaves its screens as they were.
        started.clear();
        System.clearProperty("drive.rootUrl");
    }

    /**
     * Sets a private static field through reflection; passing null resets a lazily built
     * singleton.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network reported by ConnectivityManager; type is a
        // ConnectivityManager.TYPE_ constant.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Polls up to 30 seconds, failing with "timed out"; each pass runs main-looper tasks so
     * callbacks posted by background work can change the awaited state.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Every controller built through start, so background can pause and stop all of them.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    private static MainActivity library() {
        MainActivity main = start(Robolectric.buildActivity(MainActivity.class));
        // Runs tasks the library posted during setup before the test reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Drawer -> cloud sync -> Connect; the sign-in screen returns the local account. */
    private static SyncAppDataActivity connect(MainActivity main) throws Exception {
        main.binding.navView.getMenu().performIdentifierAction(R.id.nav_sync, 0);
        // The sync screen is started for a result, which the tests later feed back to the library
        // by hand.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SyncAppDataActivity.class.getName(), intent.getComponent().getClassName());
        SyncAppDataActivity sync = start(Robolectric.buildActivity(SyncAppDataActivity.class, intent));
        sync.findViewById(R.id.btnConnect).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(sync).getNextStartedActivityForResult();
        // The sign-in request intent is echoed back as its own result data with RESULT_OK,
        // completing sign-in without a UI.
        shadowOf(sync).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
        // Sign-in finishes asynchronously, so the wait is on the auth manager's state rather than
        // on the screen.
        waitFor(() -> PSGoogleAuthManager.sharedInstance().isDriveSignedIn());
        return sync;
    }

    private static <T extends Activity> T start(ActivityController<T> controller) {
        // Recorded before setup so the controller is in the list even if setup throws.
        started.add(controller);
        return controller.setup().get();
    }

    /** The user leaves the app: every screen is stopped. */
    private static void background() {
        for (ActivityController<?> controller : started) {
            // Paused and stopped, not destroyed, so the app counts as in the background while its
            // objects stay alive.
            controller.pause().stop();
        }
        started.clear();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** One run of PSSyncStorageTask against the Drive folder, as PSSyncWorker starts it. */
    private static PSException sync() throws Exception {
        // One-element arrays are used because the anonymous listener can only capture effectively
        // final variables but must report back to this method.
        PSException[] failure = {null};
        boolean[] done = {false};
        PSSyncStorageTask task = PSSyncStorageTask.sharedInstance();
        // The task is a shared singleton; this listener replaces any earlier one, so only one sync
        // may run at a time.
        task.setListener(new PSSyncStorageTask.PSSyncStorageTaskListenner() {
            public void onSyncStart() {
            }

            public void onSyncProgress(PSSyncStorageTask.PSSyncStorageTaskProgress value) {
            }

            // A cancelled run also ends the wait and counts as success, because failure stays
            // null.
            public void onSyncSucceed(boolean isCancel) {
                done[0] = true;
            }

            public void onSyncFailed(PSException exception) {
                failure[0] = exception;
                done[0] = true;
            }

            public void onSyncBackoffRetry() {
            }
        });
        // Points the task at the Drive folder "ElvotiaData"; setForceSync(false) keeps the normal
        // sync criteria in force.
        task.setSyncableStorage(new PSGoogleDriveSyncableStorage("ElvotiaData"));
        task.setForceSync(false);
        task.go();
        waitFor(() -> done[0]);
        // null means the run succeeded; otherwise the exception from onSyncFailed.
        return failure[0];
    }

    private String driveText(String name) throws Exception {
        List<LocalDriveServer.Entry> files = drive.find(name);
        // Fails with the file name when the name is missing or duplicated, so each item must map
        // to exactly one file on the server.
        assertEquals(name, 1, files.size());
        return new String(Files.readAllBytes(drive.content(files.get(0)).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Connects the storage if needed and makes it the static default, returning the old default so
     * the test can switch back later.
     */
    private static PSStorage useStorage(PSStorage storage) throws Exception {
        PSStorage previous = PSStorage.defaultStorage();
        if (!storage.isConnect()) {
            storage.connect();
        }
        setStatic(PSStorage.class, "defaultStorage", storage);
        return previous;
    }

    /**
     * Reads from whichever storage is the default at the time and returns only pages in normal
     * status, so trashed pages drop out.
     */
    private static List<PSPage> pages(PSDocument document) {
        return PSStorage.defaultStorage().dbService().selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal);
    }

    @Test
    public void settingsChangedOnTheScreenAreInPSSettingsAndSurviveARestart() {
        MainActivity main = library();
        main.binding.navView.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Changes made through the preferences are written to shared preferences, which is what
        // the restart check below depends on.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
        ((EditTextPreference) fragment.findPreference(PSSettings.KEY_PS_SETTINGS_EMAIL_SUBJECT)).setText("Scans");
        ((ListPreference) fragment.findPreference(PSSettings.KEY_PS_SETTINGS_OCR_LANGUAGE)).setValue("deu");
        // The Up button finishes the screen; by then PSSettings must already hold the new values.
        settings.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());

        assertEquals("Scans", PSSettings.sharedInstance().emailSubject);
        assertEquals("deu", PSSettings.sharedInstance().ocrLanguage);
        // Blanking the field and calling load() shows the value comes back from storage, not from
        // memory.
        PSSettings.sharedInstance().emailSubject = "";
        PSSettings.sharedInstance().load();
        assertEquals("Scans", PSSettings.sharedInstance().emailSubject);
        assertEquals("deu", PSSettings.sharedInstance().ocrLanguage);
    }

    @Test
    public void connectShowsAccountAndQuotaAndSyncNowUploadsTheLibrary() throws Exception {
        MainActivity main = library();
        SyncAppDataActivity sync = connect(main);
        // Page 1 of the pager is the connected view; 0 is the not-connected view.
        assertEquals(1, ((CustomViewPager) sync.findViewById(R.id.cloud_pager)).getCurrentItem());
        assertTrue(text(sync, R.id.txtAccountInfo).endsWith(": ann@example.org"));
        // The quota line is filled asynchronously and ends with a percentage in brackets once
        // loaded.
        waitFor(() -> text(sync, R.id.txtStorageInfo).endsWith("%)"));

        // Sync now closes the sync screen with a result; it is delivered to the library by hand,
        // as Robolectric does not return results between activities on its own.
        sync.findViewById(R.id.btnSyncNow).performClick();
        assertTrue(sync.isFinishing());
        shadowOf(main).receiveResult(new Intent(main, SyncAppDataActivity.class), shadowOf(sync).getResultCode(), shadowOf(sync).getResultIntent());
        waitFor(() -> main.content.syncSuccessLayout.getVisibility() == View.VISIBLE);

        // Each folder, document and page is uploaded as its own JSON file named by type and id;
        // documents name their folder through folderId.
        assertTrue(driveText("elvotia_sync_folder_" + folder.documentID + ".json").contains("\"title\":\"Receipts\""));
        assertTrue(driveText("elvotia_sync_doc_" + receipt.documentID + ".json").contains("\"folderId\":" + folder.documentID));
        assertTrue(driveText("elvotia_sync_doc_" + letter.documentID + ".json").contains("\"title\":\"Letter\""));
        for (PSPage page : pages(letter)) {
            assertTrue(driveText("elvotia_sync_page_" + page.pageID + ".json").contains("\"docId\":" + letter.documentID));
            LocalDriveServer.Entry image = drive.find("elvotia_sync_page_" + page.pageID + ".jpg").get(0);
            // The image uploaded for each page has the same checksum on the server as EtagUtil
            // computes for the local result image.
            assertEquals(EtagUtil.getEtagFile(page.absoluteResultImagePath()), image.md5Checksum);
        }
        // Dismissing the success message hides the whole sync status area.
        main.content.btSyncSuccess.performClick();
        assertEquals(View.GONE, main.content.syncContainerView.getVisibility());
    }

    @Test
    public void anAccountWithUnlimitedStorageHasItsQuotaShown() throws Exception {
        // Makes the server report an account with no storage limit.
        drive.unlimited = true;
        SyncAppDataActivity sync = connect(library());
        waitFor(() -> text(sync, R.id.txtStorageInfo).endsWith("(100%)"));
        PSGoogleDriveSyncableStorage storage = new PSGoogleDriveSyncableStorage("ElvotiaData");
        storage.init();
        // An unlimited account is shown as 100% and its quota is reported as Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, storage.getStorageInfo().storageQuota);
    }

    @Test
    public void aSecondDeviceSyncsTheLibraryDownAndItsChangeComesBack() throws Exception {
        connect(library());
        assertNull(sync());
        // The app goes to the background before the second device syncs, so that sync runs with no
        // screen showing.
        background();
        // An empty second storage with the same account acts as another device; the library's
        // storage is kept to switch back to.
        PSStorage first = useStorage(new PSStorage(tmp.newFolder("second")));
        // Granted so the background sync is allowed to post its notification.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);

        assertNull(sync());
        // The second page's result image was downloaded along with its records.
        PSPage page = pages(letter).get(1);
        assertTrue(page.absoluteResultImagePath().exists());
        assertEquals("Taxi", PSStorage.defaultStorage().dbService().selectPSDocument(receipt.documentID).documentTitle);
        assertEquals(folder.documentID, PSStorage.defaultStorage().dbService().selectPSDocument(receipt.documentID).directoryId);
        // the app is in the background: the sync reports itself
        assertEquals(1, shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());

        page.title = "Signed copy";
        // Saved with the flag set to true, so the change is seen as a local edit to upload on the
        // next sync.
        PSStorage.defaultStorage().dbService().updatePSPage(page, true);
        assertNull(sync());

        useStorage(first);
        // Back on the first storage, the next sync brings the edited title down.
        assertNull(sync());
        assertEquals("Signed copy", pages(letter).get(1).title);
    }

    @Test
    public void disconnectSignsOutAndClearsTheSyncStatus() throws Exception {
        SyncAppDataActivity sync = connect(library());
        assertNull(sync());
        // A completed sync leaves a status row for each synced item; disconnecting must remove
        // them.
        assertNotNull(PSStorage.defaultStorage().dbService().selectPSSyncStatusDocument(letter.documentID));

        sync.findViewById(R.id.btnDisconnect).performClick();
        assertFalse(PSGoogleAuthManager.sharedInstance().isDriveSignedIn());
        // After sign-out the pager is back on the not-connected page.
        assertEquals(0, ((CustomViewPager) sync.findViewById(R.id.cloud_pager)).getCurrentItem());
        assertNull(PSStorage.defaultStorage().dbService().selectPSSyncStatusDocument(letter.documentID));
        assertNull(PSStorage.defaultStorage().dbService().selectPSSyncStatusPage(pages(letter).get(0).pageID));
    }

    @Test
    public void autoSyncSchedulesTheSyncWorkerWhenTheLibraryOpens() throws Exception {
        connect(library());
        // Connecting alone does not enqueue the periodic worker.
        assertFalse(PSWorkerUtils.isSyncWorkerEnQueued());
        PSSettings.sharedInstance().autoSyncEnabled = true;
        // A fresh library with auto sync on enqueues the worker when it opens.
        library();
        assertTrue(PSWorkerUtils.isSyncWorkerEnQueued());
        // Cancelled and reset because the setting and WorkManager state outlast the test.
        PSWorkerUtils.cancelSyncWorker();
        PSSettings.sharedInstance().autoSyncEnabled = false;
    }

    @Test
    public void theLibrarysCloudPopupConnectsThenTurnsOnAutoSyncAndCloses() throws Exception {
        MainActivity main = library();
        View popup = main.binding.cloudFragmentContainer;
        // On a first start the flipper shows the cloud popup instead of the library.
        assertEquals(popup, main.binding.viewFlipper.getCurrentView());
        assertEquals(View.GONE, popup.findViewById(R.id.txtMore).getVisibility());
        popup.findViewById(R.id.btnConnect).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        // Sign-in from the popup returns to the library, which hands the result to the popup.
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
        CustomViewPager pager = popup.findViewById(R.id.cloud_pager);
        waitFor(() -> PSGoogleAuthManager.sharedInstance().isDriveSignedIn() && pager.getCurrentItem() == 1);

        // The checkbox writes straight to the in-memory settings.
        popup.findViewById(R.id.chkEnableAutoSync).performClick();
        assertTrue(PSSettings.sharedInstance().autoSyncEnabled);
        // Finish returns the flipper to the drawer layout once posted work has run.
        popup.findViewById(R.id.btnFinish).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.binding.drawerLayout, main.binding.viewFlipper.getCurrentView());
    }

    @Test
    public void theCloudPopupRestoredAfterTheScreenIsTurnedStillConnectsAndCloses() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        start(controller);
        controller.recreate();
        // Read after recreate, because the controller now holds a new activity instance with a
        // restored popup.
        MainActivity main = controller.get();
        View popup = main.binding.cloudFragmentContainer;
        assertEquals(popup, main.binding.viewFlipper.getCurrentView());
        popup.findViewById(R.id.btnConnect).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
        CustomViewPager pager = popup.findViewById(R.id.cloud_pager);
        waitFor(() -> PSGoogleAuthManager.sharedInstance().isDriveSignedIn() && pager.getCurrentItem() == 1);
        popup.findViewById(R.id.btnFinish).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.binding.drawerLayout, main.binding.viewFlipper.getCurrentView());
    }

    @Test
    public void notNowClosesTheCloudPopupAndTheNextStartGoesStraightToTheLibrary() throws Exception {
        MainActivity main = library();
        // Not now closes the popup without signing in.
        main.binding.cloudFragmentContainer.findViewById(R.id.btnNotnow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.binding.drawerLayout, main.binding.viewFlipper.getCurrentView());
        assertFalse(PSGoogleAuthManager.sharedInstance().isDriveSignedIn());

        // Reloading settings from storage shows the choice was persisted: the next library opens
        // on the drawer layout, not the popup.
        PSSettings.sharedInstance().load(); // as after a restart
        MainActivity again = library();
        assertEquals(again.binding.drawerLayout, again.binding.viewFlipper.getCurrentView());
    }

    @Test
    public void wifiOnlySyncOnAMobileConnectionStopsWithTheCriteriaError() throws Exception {
        MainActivity main = library();
        SyncAppDataActivity sync = connect(main);
        // Switched to mobile after connecting, so only the sync criteria check fails, not the
        // sign-in.
        network(ConnectivityManager.TYPE_MOBILE);
        sync.findViewById(R.id.btnSyncNow).performClick();
        shadowOf(main).receiveResult(new Intent(main, SyncAppDataActivity.class), shadowOf(sync).getResultCode(), shadowOf(sync).getResultIntent());
        // The run stops on the criteria check and the library shows the retry message instead of
        // progress.
        waitFor(() -> main.content.syncRetryLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.content.syncProgressLayout.getVisibility());
    }

    /** Decision table (notes/sync.md C) between the library and a second storage in a local folder. */
    @Test
    public void oneSidedItemsAreCopiedAndDeletionsFollowTheOtherSide() throws Exception {
        File remoteDir = tmp.newFolder("remote");
        // Captured while the library is still the default storage, since pages() reads from
        // whichever storage is current.
        PSPage letterPage = pages(letter).get(0);
        manager(remoteDir);                                        // L only: uploaded, status written
        assertTrue(new File(remoteDir, "data/elvotia_sync_doc_" + letter.documentID + ".json").exists());
        assertTrue(new File(remoteDir, "image/elvotia_sync_page_" + letterPage.pageID + ".jpg").exists());
        assertNotNull(PSStorage.defaultStorage().dbService().selectPSSyncStatusPage(letterPage.pageID));

        // The second storage starts empty, so everything in the remote directory exists only on
        // the remote side.
        PSStorage first = useStorage(new PSStorage(tmp.newFolder("second")));
        manager(remoteDir);                                        // R only: downloaded
        assertEquals("Letter", PSStorage.defaultStorage().dbService().selectPSDocument(letter.documentID).documentTitle);
        assertEquals(2, pages(letter).size());
        // The document is trashed on the second storage, which holds a sync status row for it from
        // the download.
        PSPersistenceService.sharedInstance().recursiveTrashDocumentOrFolder(PSStorage.defaultStorage().dbService().selectPSDocument(letter.documentID), new Date());
        manager(remoteDir);                                        // R + S: deleted from the remote
        assertFalse(new File(remoteDir, "data/elvotia_sync_doc_" + letter.documentID + ".json").exists());
        assertFalse(new File(remoteDir, "image/elvotia_sync_page_" + letterPage.pageID + ".jpg").exists());

        // Back on the library, which still has the letter and its status rows, while the remote
        // copy is now gone.
        useStorage(first);
        manager(remoteDir);                                        // L + S: trashed locally, status dropped
        assertTrue(pages(letter).isEmpty());
        assertNull(PSStorage.defaultStorage().dbService().selectPSSyncStatusDocument(letter.documentID));
        // Items not involved in the deletion stay unchanged.
        assertEquals("Taxi", PSStorage.defaultStorage().dbService().selectPSDocument(receipt.documentID).documentTitle);
    }

    @Test
    public void theChangedSideWinsAndAConflictGoesToTheNewerChange() throws Exception {
        File remoteDir = tmp.newFolder("remote");
        // The returned remote handle is kept to read and write remote documents between sync runs.
        PSLocalFileSyncableStorage remote = manager(remoteDir);
        PSStorage local = PSStorage.defaultStorage();

        letter.documentTitle = "Letter (local)";                  // L changed: uploaded
        // The modification date is updated with the title so the local side counts as changed.
        letter.dateModify = new Date();
        local.dbService().updatePSDocument(letter);
        manager(remoteDir);
        assertEquals("Letter (local)", remote.getDocument(letter.documentID).documentTitle);

        PSDocument remoteTaxi = remote.getDocument(receipt.documentID);  // R changed: downloaded
        remoteTaxi.documentTitle = "Taxi (remote)";
        // The remote copy is overwritten directly, which makes only the remote side changed.
        remote.copyDocument(remoteTaxi);
        manager(remoteDir);
        assertEquals("Taxi (remote)", local.dbService().selectPSDocument(receipt.documentID).documentTitle);

        PSDocument remoteLetter = remote.getDocument(letter.documentID);  // both changed: the newer wins
        remoteLetter.documentTitle = "Letter (remote, newer)";
        // Dated a minute ahead while the local letter keeps its earlier date from the first edit,
        // so the remote change is the newer one and wins.
        remoteLetter.dateModify = new Date(System.currentTimeMillis() + 60000);
        remote.copyDocument(remoteLetter);
        letter.documentTitle = "Letter (local, older)";
        local.dbService().updatePSDocument(letter);
        manager(remoteDir);
        assertEquals("Letter (remote, newer)", local.dbService().selectPSDocument(letter.documentID).documentTitle);

        // With every status row gone, both sides match but there is no record of it, so the sync
        // only writes the status back.
        local.dbService().deleteAllPSSyncStatus();                 // L + R equal, no S: status written back
        manager(remoteDir);
        assertNotNull(local.dbService().selectPSSyncStatusDocument(letter.documentID));
    }

    /**
     * Runs one sync between the current default storage and a directory; the tests read its
     * results right after the call returns, so it must complete before returning. The remote is
     * returned for inspection.
     */
    private static PSLocalFileSyncableStorage manager(File remoteDir) throws Exception {
        PSLocalFileSyncableStorage remote = new PSLocalFileSyncableStorage(remoteDir);
        new PSSyncStorageManager(new PSAppDataSyncableStorage(PSStorage.defaultStorage()), remote).sync(null, true);
        return remote;
    }
}
