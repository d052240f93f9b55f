/*
 * Presents the share options for one document, passed in through the static shareObject. The
 * activity closes at once if that object is absent. The toolbar title is chosen from the share
 * type, and a ShareActivityFragment receiving the launch intent's extras is added under the tag
 * "shareFragment". When the user picks a folder for saving, the folder is checked, stored in
 * PSSettings and shown by refreshing that fragment. When the fragment reports a chosen target, the
 * activity logs it, remembers the file size and type as defaults, and returns the share intent to
 * its caller.
 */
package com.elvotia.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.R;
import com.elvotia.app.analytics.FirebaseAppEvent;
import com.elvotia.app.model.bean.PSShareObject;
import com.elvotia.app.util.FileUtil;

import java.io.File;

public class ShareActivity extends BaseActivity implements
        ShareActivityFragment.ShareActivityFragmentListener,
        FolderChooserDialog.FolderCallback {

    /**
     * Must be set before this activity starts, otherwise onCreate finishes immediately. It is read
     * directly by onCreate.
     */
    public static PSShareObject shareObject;

    /***************************************************************************
     * Lifecycle
     ***************************************************************************/
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishing before setContentView avoids building UI that would dereference a null share
        // object.
        if (shareObject == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_share);
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Share types not matched below keep an empty title.
        String shareTitle = "";
        if (shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeIntent) {
            shareTitle = PSGlobal.PSLocalizedString(R.string.SHARE);
        } else if (shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeEmailToMySelf) {
            shareTitle = PSGlobal.PSLocalizedString(R.string.SEND_EMAIL);
        } else if (shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeSaveToDisk) {
            shareTitle = PSGlobal.PSLocalizedString(R.string.SAVE_TO_STORAGE);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(shareTitle);
        }

        // The fragment is created only on the first launch. After a recreation the fragment
        // manager restores it under the same tag, which onFolderSelection relies on.
        if (savedInstanceState == null) {
            Bundle arguments = getIntent().getExtras();

            final ShareActivityFragment fragment = new ShareActivityFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, fragment, "shareFragment").commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /***************************************************************************
     * ActionBar related.
     ***************************************************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        // Returns true for every item, so no menu selection reaches the superclass.
        return true;
    }

    /***************************************************************************
     * Folder related.
     ***************************************************************************/

    @Override
    public void onFolderSelection(FolderChooserDialog dialog, File folder) {
        // If user chose to Save To Storage, don't let him choose any folder within internal private directory.
        File documentFolder = FileUtil.pathForDocumentFolder();
        // A folder inside the app's document folder is refused with a toast, and the saved path is
        // left unchanged. A folder that cannot be written to is refused the same way.
        if (FileUtil.isSubfolder(documentFolder, folder)) {
            PSGlobal.PSToast(this, "Must not be in " + documentFolder.getAbsolutePath() + "!");
            return;
        } else if (!folder.canWrite()) {
            PSGlobal.PSToast(this, "This directory cannot be written!");
            return;
        }

        // The chosen absolute path is persisted at once, so it survives this activity closing.
        PSSettings.sharedInstance().pathForSaveToStorageFolder = folder.getAbsolutePath();
        PSSettings.sharedInstance().save();

        // This will refresh UI to show current path.
        final FragmentManager fm = getSupportFragmentManager();
        // The same tag used when the fragment was added in onCreate. A missing fragment just skips
        // the refresh.
        ShareActivityFragment fragment = (ShareActivityFragment) fm.findFragmentByTag("shareFragment");
        if (fragment != null) {
            fragment.updatePresentState();
        }
    }

    @Override
    public void onFolderChooserDismissed(FolderChooserDialog dialog) {

    }

    /***************************************************************************
     * ShareActivityFragmentListener
     ***************************************************************************/
    @Override
    public void onShareActivityFragmentSelected(PSShareObject shareObject, Intent shareIntent, String appName) {

        // Logs the share with the name of the target app.
        FirebaseAppEvent.logDoShare(mFirebaseAnalytics, appName);

        // The size and type the user picked become the defaults for the next share, saved
        // immediately.
        PSSettings.sharedInstance().defaultShareFileSize = shareObject.shareFileSize;
        PSSettings.sharedInstance().defaultShareFileType = shareObject.shareFileType;
        PSSettings.sharedInstance().save();

        Intent resultIntent = new Intent();
        // The caller receives the prepared intent under the key "shareIntent". This activity does
        // not launch it itself.
        resultIntent.putExtra("shareIntent", shareIntent);
        setResult(RESULT_OK, resultIntent);

        finish();
    }

}
