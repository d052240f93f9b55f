/*
 * Drives the app through its first start under Robolectric and saves a PNG of the window after
 * each step. It seeds a library with a folder and three documents, then builds the launcher
 * activity and follows the intent it starts into MainActivity. There it dismisses the cloud offer,
 * opens the "Receipts" folder and goes back. The class runs at a fixed 360x640 dp xhdpi
 * configuration with native graphics, so drawing the window produces real pixels. screenshot idles
 * the main looper first, so posted work such as layouts and adapter updates is done before each
 * capture.
 */
package com.elvotia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.elvotia.app.activity.MainActivity;
import com.elvotia.app.activity.MigrateStorageActivity;
import com.elvotia.app.model.PSDocument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): starts the launcher as Android would, follows it to the library and
 * writes a screenshot of each screen under target/screenshots. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRun {

    @Test
    public void run() throws Exception {
        // A library of two documents and a folder (holding one more document)
        PSDocument folder = PSPersistenceService.sharedInstance().persistNewFolder("Receipts", null);
        // The second argument is the parent folder (null for top level) and the third is passed on
        // as the page count.
        TestLibrary.document("Contract", null, 3);
        TestLibrary.document("Letter", null, 1);
        TestLibrary.document("Taxi receipt", folder, 1);

        MigrateStorageActivity launcher = Robolectric.buildActivity(MigrateStorageActivity.class).setup().get();
        screenshot(launcher, "1-launcher");
        // The launcher's outgoing intent is reused to build MainActivity, so the main screen
        // receives the same extras a real start would give it.
        Intent next = StartTest.awaitNextActivity(launcher);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        screenshot(main, "2-cloud-offer"); // offered once on the first start
        // The offer is closed through its own not-now button, so the library list underneath is
        // what the next screenshot shows.
        main.binding.cloudFragmentContainer.findViewById(R.id.btnNotnow).performClick();
        screenshot(main, "2-library");

        // Only rows that are currently laid out are children of the RecyclerView. If "Receipts"
        // were off screen, nothing would be clicked and the folder screenshot would still show the
        // library.
        for (int i = 0; i < main.content.myRecyclerView.getChildCount(); i++) {
            View item = main.content.myRecyclerView.getChildAt(i);
            if (item.toString().length() > 0 && ((android.widget.TextView) item.findViewById(R.id.textViewTitle)).getText().toString().equals("Receipts")) {
                item.performClick();
                break;
            }
        }
        screenshot(main, "3-folder");
        // Back from the folder view should return to the top level of the library, which the last
        // screenshot records.
        main.onBackPressed();
        screenshot(main, "4-library-again");
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        // Runs everything queued on the main thread, such as fragment transactions and list
        // updates, so the capture shows the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // 720 x 1280 px is 360 x 640 dp at xhdpi (2x), matching the @Config qualifiers, so the
        // capture covers exactly one screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        // The result of mkdirs is ignored because the folder usually exists already after the
        // first screenshot.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[AppRun] " + activity.getClass().getSimpleName() + " -> target/screenshots/" + name + ".png");
    }
}
