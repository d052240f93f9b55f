/*
 * Robolectric tests of the launcher MigrateStorageActivity, which runs the storage migration
 * through WorkManager and then starts MainActivity. The migration finishes on worker threads, so
 * awaitNextActivity polls the main looper until the launcher has started its next screen.
 * Completion is read from PSSettings.scopedStorageMigrateRun. The tests cover a fresh launch into
 * an empty library, a launcher recreated mid-migration that must not enqueue a second worker, and
 * a legacy folder that is copied once while pending patches wait for it.
 */
package com.elvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.elvotia.app.activity.MainActivity;
import com.elvotia.app.activity.MigrateStorageActivity;
import com.elvotia.app.patch.PatchTask;
import com.elvotia.app.task.storage.MigrateStorageWorker;
import com.elvotia.app.util.FileUtil;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Runs the main looper until the activity has started another one (the migration runs on WorkManager's threads). */
    static Intent awaitNextActivity(Activity activity) throws InterruptedException {
        // Thirty-second limit; on timeout null is returned instead of failing, so each caller
        // asserts with its own message.
        long deadline = System.currentTimeMillis() + 30_000;
        Intent next;
        // Each pass runs main-looper tasks posted when the worker completes, then sleeps 20 ms to
        // give the worker threads time.
        while ((next = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return next;
    }

    @Test
    public void launcherMigratesThenOpensTheLibrary() throws Exception {
        // setup() drives create, start and resume, which is where the migration is started.
        MigrateStorageActivity launcher = Robolectric.buildActivity(MigrateStorageActivity.class).setup().get();
        Intent next = awaitNextActivity(launcher);
        assertNotNull("the launcher never opened the library", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(PSSettings.sharedInstance().scopedStorageMigrateRun);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Storage is empty here, so the list has no items and the guide text is shown instead.
        assertEquals(0, main.content.myRecyclerView.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.content.guideTextView.getVisibility());
    }

    @Test
    public void aLauncherRecreatedWhileMigratingWatchesItsWorkerInsteadOfStartingASecond() throws Exception {
        WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        // Counted first because work with this tag may already be recorded in this process; the
        // test only requires exactly one more.
        int before = workManager.getWorkInfosByTag(MigrateStorageWorker.class.getName()).get().size();
        ActivityController<MigrateStorageActivity> controller = Robolectric.buildActivity(MigrateStorageActivity.class).setup();
        // recreate() destroys and rebuilds the activity; the new instance has to find and observe
        // the worker already enqueued.
        controller.recreate(); // e.g. the device is turned
        assertNotNull(awaitNextActivity(controller.get()));
        List<WorkInfo> works = workManager.getWorkInfosByTag(MigrateStorageWorker.class.getName()).get();
        assertEquals(before + 1, works.size());
        assertTrue(PSSettings.sharedInstance().scopedStorageMigrateRun);
    }

    @Test
    public void legacyFolderIsCopiedOnceThenSkipped() throws Exception {
        File legacy = new File(FileUtil.defaultAppStoragePath());
        // A file under the legacy storage path, written before any migration runs, to be found in
        // the new location afterwards.
        FileUtils.writeStringToFile(new File(legacy, "123_456789/process.info"), "{}", StandardCharsets.UTF_8);
        // A start with patches to run: they wait while the legacy library is not migrated.
        TestLibrary.freshStorage();
        // Clearing the patch preferences and the PatchTask singleton makes startPatches treat
        // every patch as still to run.
        RuntimeEnvironment.getApplication().getSharedPreferences("patchs_pref", Context.MODE_PRIVATE).edit().clear().commit();
        Field patches = PatchTask.class.getDeclaredField("instance");
        patches.setAccessible(true);
        patches.set(null, null);
        PSApplication.get().startPatches();
        // Neither running nor finished: the patches are held back until the legacy library is
        // migrated.
        assertFalse(PatchTask.sharedInstance().isRunning() || PatchTask.sharedInstance().allDone());

        MigrateStorageActivity launcher = Robolectric.buildActivity(MigrateStorageActivity.class).setup().get();
        assertNotNull(awaitNextActivity(launcher));
        // Migration has released the patches; waiting until they are all done shows they were
        // resumed rather than left pending.
        TestLibrary.await(() -> PatchTask.sharedInstance().allDone());
        File root = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Copied into the app's external files directory under the same relative path and with the
        // same content.
        assertEquals("{}", FileUtils.readFileToString(new File(root, "123_456789/process.info"), StandardCharsets.UTF_8));
        assertTrue(PSSettings.sharedInstance().scopedStorageMigrateRun);

        // A second start opens the library at once, without migrating again.
        FileUtils.writeStringToFile(new File(legacy, "later.txt"), "x", StandardCharsets.UTF_8);
        MigrateStorageActivity second = Robolectric.buildActivity(MigrateStorageActivity.class).setup().get();
        // Read straight after setup without polling, so the second launch must start the library
        // synchronously.
        Intent next = shadowOf(second).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A file added to the legacy folder after the first migration is not copied, because the
        // migration does not run again.
        assertFalse(new File(root, "later.txt").exists());
    }

}
