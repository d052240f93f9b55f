package com.elvotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.elvotia.app.activity.MainActivity;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.bean.PSDocumentInfoBean;
import com.elvotia.app.task.io.PSBackupCreateTask;
import com.elvotia.app.task.io.PSBackupMergeTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    private static List<PSDocumentInfoBean> library() {
        return PSStorage.defaultStorage().dbService().selectAllDocumentWithFirstPageOrderBy(PSGlobal.PSItemStatus.kStatusNormal, PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameASC, "");
    }

    /** Picks the file in the system's document picker that the drawer entry opened. */
    private static void pick(MainActivity main, int drawerItem, String action, File file) {
        main.binding.navView.getMenu().performIdentifierAction(drawerItem, 0);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void backupThenRestoreBringsADeletedDocumentBack() throws Exception {
        TestLibrary.freshStorage();
        PSDocument contract = TestLibrary.document("Contract", null, 2);
        for (com.elvotia.app.model.PSPage page : PSStorage.defaultStorage().dbService().selectAllPageInDocument(contract.documentID, PSGlobal.PSItemStatus.kStatusNormal)) {
            TestLibrary.process(page);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File archive = new File(RuntimeEnvironment.getApplication().getCacheDir(), "library.nb-bak");

        pick(main, R.id.nav_backup, Intent.ACTION_CREATE_DOCUMENT, archive);
        await(() -> !PSBackupCreateTask.sharedInstance().isInprogress() && archive.length() > 0);

        PSPersistenceService.sharedInstance().deletePSDocument(contract);
        main.refresh();
        assertEquals(0, main.content.myRecyclerView.getAdapter().getItemCount());

        pick(main, R.id.nav_restore, Intent.ACTION_OPEN_DOCUMENT, archive);
        await(() -> library().size() == 1 && !PSBackupMergeTask.sharedInstance().isInprogress());
        assertEquals("Contract", library().get(0).document.documentTitle);
        assertEquals(2, library().get(0).pageCount);
        assertEquals(1, main.content.myRecyclerView.getAdapter().getItemCount());
    }
}
