package com.elvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.elvotia.app.activity.MainActivity;

import com.elvotia.app.activity.MigrateStorageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Runs the main looper until the activity has started another one (the migration runs on WorkManager's threads). */
    static Intent awaitNextActivity(android.app.Activity activity) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return next;
    }

    @Test
    public void launcherMigratesThenOpensTheLibrary() throws Exception {
        MigrateStorageActivity launcher = Robolectric.buildActivity(MigrateStorageActivity.class).setup().get();
        Intent next = awaitNextActivity(launcher);
        assertNotNull("the launcher never opened the library", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(true, PSSettings.sharedInstance().scopedStorageMigrateRun);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(main.content.myRecyclerView.getAdapter());
        assertEquals(0, main.content.myRecyclerView.getAdapter().getItemCount());
        assertEquals(android.view.View.VISIBLE, main.content.guideTextView.getVisibility());
    }
}
