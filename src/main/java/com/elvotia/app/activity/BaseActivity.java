/*
 * Gives its subclasses shared actions for exporting scanned documents (share, email, save to
 * storage, save to gallery, print), OCR, progress and input dialogs, banner and interstitial ads,
 * and a check for a past in-app purchase. For share, email and save, a click handler gets a
 * PSShareObject from the subclass's createShareObject, tags its share type, and passes it to
 * ShareActivity through a static field. onActivityResult takes the object back and routes it to
 * doShare or doSaveToStorage. Those methods run a PDF, JPG or TXT generate task and then either
 * launch the returned intent or show a toast. Every generate task is bracketed by showProgress and
 * dismissProgress, and a finished share or save may trigger the rating prompt and the second
 * interstitial. Each onResume asks Play Billing for the purchase history, then either marks the
 * app pro and hides ads or loads banner and interstitial ads.
 */
package com.elvotia.app.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elvotia.app.PSAds;
import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.R;
import com.elvotia.app.analytics.FirebaseAppEvent;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.bean.PSShareDocumentBean;
import com.elvotia.app.model.bean.PSShareObject;
import com.elvotia.app.task.io.PSJPGGenerateTask;
import com.elvotia.app.task.io.PSPDFGenerateTask;
import com.elvotia.app.task.io.PSTXTGenerateTask;
import com.elvotia.app.task.ocr.OCRTask;
import com.elvotia.app.util.DevMark;
import com.elvotia.app.util.ExportUtil;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.NetworkUtil;
import com.elvotia.app.util.PSException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.codechimp.apprater.AppRater;

/**
 * Subclasses supply the content to export by overriding createShareObject, and they inherit the
 * ad-view lifecycle handling, the dialogs and the share routing below.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Request code for ShareActivity itself. onActivityResult only goes on to generate files when
     * this code comes back with RESULT_OK.
     */
    public static final int REQUEST_SHARE_ACTIVITY = 599;
    /**
     * The next five codes tag the outgoing share and email intents. onActivityResult treats all
     * five alike, whatever the result code, by running the rating hook and the second
     * interstitial.
     */
    public static final int REQUEST_SHARE_PDF = 600;
    public static final int REQUEST_SHARE_JPG = 601;
    public static final int REQUEST_SHARE_TXT = 602;
    public static final int REQUEST_SHARE_TEXT = 603;
    public static final int REQUEST_SEND_EMAIL = 604;
    /**
     * Set in onCreate and then used for event logging by doShareToGallery, doOCR and subclasses.
     * It is null until onCreate has run.
     */
    protected FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Built lazily by the four-argument showProgress and set back to null by doDismissProgress, so
     * each new progress run starts from a fresh dialog.
     */
    private MaterialDialog determinateProgressDialog;
    /**
     * Built lazily by the two-argument showProgress and cleared in doDismissProgress, in the same
     * way as the determinate dialog.
     */
    private MaterialDialog indeterminateProgressDialog;
    /**
     * Assigned only by requestAds, showAds and hideAds from R.id.adView. It stays null when the
     * layout has no such view or before those methods run, which is why each lifecycle method
     * checks it.
     */
    protected AdView mAdView;

    /**
     * onSuccess carries a value whose type depends on the caller: doOCR passes back the page list,
     * while renameDocument and changePageTitle pass the new String.
     */
    public interface PSBaseListener {
        void onSuccess(Object object);

        void onError(PSException e);

        void onCancel();
    }

    public interface PSBaseDoneListener {
        void onDone(Object object);
    }

    public enum PSBaseViewControllerSwitchSelectMode {
        PSMainViewControllerSwitchSelectModeSelectAll,
        PSMainViewControllerSwitchSelectModeDeSelectAll
    }

    /**
     * The analytics instance is fetched before logging the open event, so mFirebaseAnalytics is
     * ready for subclasses once super.onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        FirebaseAppEvent.logOpenActivity(mFirebaseAnalytics, this);
    }

    @Override
    protected void onPause() {
        // Pauses the banner before the activity pauses, so it stops loading while the activity is
        // off screen.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on first creation. The check is asynchronous, so ads may
        // appear or be hidden a little after the activity is visible.
        checkForPreviousPurchase();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the banner before the activity is torn down. It is a no-op when no ad view was
        // ever looked up.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Hook that every share, email, save, gallery and print action calls first; each caller then
     * writes fields straight onto the returned object. A PSException thrown here is caught by
     * those callers and shown in an error dialog.
     */
    protected PSShareObject createShareObject() throws PSException {
        return null;
    }

    // Do Share

    protected void shareClicked() {
        // Marks the object for a generic share intent. No file is produced yet; generation waits
        // until ShareActivity returns RESULT_OK to onActivityResult.
        try {
            PSShareObject shareObject = createShareObject();
            shareObject.shareType = PSGlobal.PSShareType.kPSShareTypeIntent;
            startShareActivity(shareObject);
        } catch (PSException e) {
            e.printStackTrace();
            PSGlobal.PSExceptionDialog(this, e);
        }
    }

    protected void sendEmailClicked() {
        // Same route as shareClicked, but the email-to-myself type makes doShare apply the
        // email-specific intent preparation.
        try {
            PSShareObject shareObject = createShareObject();
            shareObject.shareType = PSGlobal.PSShareType.kPSShareTypeEmailToMySelf;
            startShareActivity(shareObject);
        } catch (PSException e) {
            e.printStackTrace();
            PSGlobal.PSExceptionDialog(this, e);
        }
    }

    protected void saveToStorageClicked() {
        // The save-to-disk type makes onActivityResult send the object to doSaveToStorage instead
        // of doShare, so the intent ShareActivity returns is not used.
        try {
            PSShareObject shareObject = createShareObject();
            shareObject.shareType = PSGlobal.PSShareType.kPSShareTypeSaveToDisk;
            startShareActivity(shareObject);
        } catch (PSException e) {
            e.printStackTrace();
            PSGlobal.PSExceptionDialog(this, e);
        }
    }

    protected void saveToGalleryClicked() {
        // Unlike the three handlers above, this one skips ShareActivity. After a yes/no
        // confirmation it forces actual file size and calls doShareToGallery directly; the
        // negative button does nothing.
        confirmDialog(android.R.drawable.ic_dialog_info, null, PSGlobal.PSLocalizedString(R.string.SAVE_TO_GALLERY), android.R.string.yes, android.R.string.no, new PSDialogListener() {
            @Override
            public void onPositive() {
                try {
                    PSShareObject shareObject = createShareObject();
                    shareObject.shareFileSize = PSGlobal.PSShareFileSize.kPSShareFileSizeActual;
                    doShareToGallery(shareObject);
                } catch (PSException e) {
                    e.printStackTrace();
                    PSGlobal.PSExceptionDialog(BaseActivity.this, e);
                }
            }

            @Override
            public void onNegative() {
            }
        });
    }

    protected void printClicked() {
        // Forces actual file size and calls doPrint directly, without going through ShareActivity.
        try {
            PSShareObject shareObject = createShareObject();
            shareObject.shareFileSize = PSGlobal.PSShareFileSize.kPSShareFileSizeActual;
            doPrint(shareObject);
        } catch (PSException e) {
            PSGlobal.PSExceptionDialog(this, e);
        }
    }

    protected void startShareActivity(PSShareObject shareObject) {
        Intent intent = new Intent(this, ShareActivity.class);
        // The object travels through a static field, not intent extras. A second call before the
        // result returns replaces the first object, and onActivityResult reads the field and
        // clears it.
        ShareActivity.shareObject = shareObject;
        startActivityForResult(intent, REQUEST_SHARE_ACTIVITY);
    }

    protected void doShare(Intent shareIntent, PSShareObject shareObject) {
        // Two separate steps happen here. First the intent is adjusted for the share type, with a
        // different helper chain for generic and email-to-myself. Then the file type picks the
        // generator. A share type other than those two leaves the intent as it is, and a file type
        // outside the four leaves it unlaunched.
        if (shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeIntent) {
            ExportUtil.checkForePrepareIntentForEmail(shareIntent);
        } else if (shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeEmailToMySelf) {
            ExportUtil.fixIntentForEmail(shareIntent);
            ExportUtil.prepareIntentForEmail(shareIntent);
        }

        // Only exceptions thrown synchronously, such as creating the temp folder, land in this
        // catch. Failures inside the generate tasks arrive through their onFailed callbacks
        // instead.
        try {
            if (shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypePDF) {
                doSharePDF(shareIntent, shareObject);
            } else if (shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypeJPG) {
                doShareJPG(shareIntent, shareObject);
            } else if (shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypeTXT) {
                doShareTXT(shareIntent, shareObject);
            } else if (shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareTypeTEXT) {
                doShareTEXT(shareIntent, shareObject);
            }
        } catch (PSException e) {
            e.printStackTrace();
            PSGlobal.PSExceptionDialog(this, e);
        }
    }

    private void doSharePDF(Intent shareIntent, PSShareObject shareObject) throws PSException {
        // The temp folder is named with the current time in milliseconds, turned into a string by
        // concatenating it onto an empty string, so each share gets its own folder.
        shareObject.tempShareFolder = FileUtil.createTempShareFolder("" + (new Date().getTime()));

        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");

        new PSPDFGenerateTask(shareObject, shareObject.tempShareFolder, new PSPDFGenerateTask.PSPDFGenerateTaskListenner() {
            @Override
            public void onSucceed(ArrayList<Uri> pdfFileList) {
                dismissProgress();

                // One Uri goes in as a single parcelable and more go in as a list. This matches
                // the usual single-item and multi-item send conventions; an empty result goes in
                // as an empty list.
                if (pdfFileList.size() == 1) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, pdfFileList.get(0));
                } else {
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, pdfFileList);
                }

                // Launching with REQUEST_SHARE_PDF lets onActivityResult run the rating hook and
                // the second interstitial when the receiving app returns.
                startActivityForResult(shareIntent, REQUEST_SHARE_PDF);
            }

            @Override
            public void onFailed(PSException e) {
                dismissProgress();
                PSGlobal.PSExceptionDialog(BaseActivity.this, e);
            }
        }).go();
    }

    private void doShareJPG(Intent shareIntent, PSShareObject shareObject) throws PSException {
        // Same flow as doSharePDF, except that the JPG task hands back File objects, which
        // FileUtil.toUriList converts to Uris before they go into EXTRA_STREAM.
        shareObject.tempShareFolder = FileUtil.createTempShareFolder("" + (new Date().getTime()));

        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");

        new PSJPGGenerateTask(shareObject, shareObject.tempShareFolder, new PSJPGGenerateTask.PSJPGGenerateTaskListenner() {
            @Override
            public void onSucceed(ArrayList<File> jpgFileList) {
                dismissProgress();

                // The converted list decides the single-or-list branch below, so its size matches
                // the number of JPG files the task produced.
                ArrayList<Uri> uriFileList = FileUtil.toUriList(jpgFileList);

                if (uriFileList.size() == 1) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uriFileList.get(0));
                } else {
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriFileList);
                }

                startActivityForResult(shareIntent, REQUEST_SHARE_JPG);
            }

            @Override
            public void onFailed(PSException e) {
                dismissProgress();
                PSGlobal.PSExceptionDialog(BaseActivity.this, e);
            }
        }).go();
    }

    private void doShareTXT(Intent shareIntent, PSShareObject shareObject) throws PSException {
        // Mirrors doSharePDF for text files: a temp folder named by time, a progress dialog, then
        // one Uri or a Uri list in EXTRA_STREAM.
        shareObject.tempShareFolder = FileUtil.createTempShareFolder("" + (new Date().getTime()));

        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");

        new PSTXTGenerateTask(shareObject, shareObject.tempShareFolder, new PSTXTGenerateTask.PSTXTGenerateTaskListenner() {
            @Override
            public void onSucceed(ArrayList<Uri> txtFileList) {
                dismissProgress();

                if (txtFileList.size() == 1) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, txtFileList.get(0));
                } else {
                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, txtFileList);
                }

                startActivityForResult(shareIntent, REQUEST_SHARE_TXT);
            }

            @Override
            public void onFailed(PSException e) {
                dismissProgress();
                PSGlobal.PSExceptionDialog(BaseActivity.this, e);
            }
        }).go();
    }

    private void doShareTEXT(Intent shareIntent, PSShareObject shareObject) throws PSException {
        // Needs no file and no progress dialog: the OCR text of the whole object goes straight
        // into EXTRA_TEXT, and the intent is launched at once.
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareObject.allOCRText);
        startActivityForResult(shareIntent, REQUEST_SHARE_TEXT);
    }

    protected void doSaveToStorage(PSShareObject shareObject) {
        // Files are written straight into the storage directory rather than a temp share folder.
        // Each success path shows a toast with that folder, runs the rating hook while bugCount is
        // 0, and offers the second interstitial.
        final File directory = PSStorage.getSaveToStorageDirectory();

        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");

        if (shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypePDF) {
            new PSPDFGenerateTask(shareObject, directory, new PSPDFGenerateTask.PSPDFGenerateTaskListenner() {
                @Override
                public void onSucceed(ArrayList<Uri> pdfFileList) {
                    dismissProgress();

                    // Joining the parent path, a slash and the name rebuilds the directory's own
                    // path for the toast text.
                    PSGlobal.PSToast(BaseActivity.this, "Saved to folder " + directory.getParent() + "/" + directory.getName());
                    // The rating prompt hook runs only while bugCount is 0, the same gate
                    // onActivityResult uses after a share.
                    if (PSSettings.sharedInstance().bugCount == 0) {
                        AppRater.app_launched(BaseActivity.this);
                    }
                    tryToShowSecondInterstitialAds("BaseActivity.doSaveToStorage() - Share PDF");
                }

                @Override
                public void onFailed(PSException e) {
                    dismissProgress();
                    PSGlobal.PSExceptionDialog(BaseActivity.this, e);
                }
            }).go();
        } else if (shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypeJPG) {
            new PSJPGGenerateTask(shareObject, directory, new PSJPGGenerateTask.PSJPGGenerateTaskListenner() {
                @Override
                public void onSucceed(ArrayList<File> jpgFileList) {
                    dismissProgress();

                    PSGlobal.PSToast(BaseActivity.this, "Saved to folder " + directory.getParent() + "/" + directory.getName());
                    if (PSSettings.sharedInstance().bugCount == 0) {
                        AppRater.app_launched(BaseActivity.this);
                    }
                    tryToShowSecondInterstitialAds("BaseActivity.doSaveToStorage() - Share JPG");
                }

                @Override
                public void onFailed(PSException e) {
                    dismissProgress();
                    PSGlobal.PSExceptionDialog(BaseActivity.this, e);
                }
            }).go();
        } else if (shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypeTXT) {
            new PSTXTGenerateTask(shareObject, directory, new PSTXTGenerateTask.PSTXTGenerateTaskListenner() {
                @Override
                public void onSucceed(ArrayList<Uri> txtFileList) {
                    dismissProgress();

                    PSGlobal.PSToast(BaseActivity.this, "Saved to folder " + directory.getParent() + "/" + directory.getName());
                    if (PSSettings.sharedInstance().bugCount == 0) {
                        AppRater.app_launched(BaseActivity.this);
                    }
                    tryToShowSecondInterstitialAds("BaseActivity.doSaveToStorage() - Share TXT");
                }

                @Override
                public void onFailed(PSException e) {
                    dismissProgress();
                    PSGlobal.PSExceptionDialog(BaseActivity.this, e);
                }
            }).go();
        }
    }

    protected void doPrint(PSShareObject shareObject) throws PSException {
        // Printing is refused when NetworkUtil reports no connection: a toast is shown and no PDF
        // is generated.
        if (!NetworkUtil.isNetworkAvailable()) {
            PSGlobal.PSToast(this, PSGlobal.PSLocalizedString(R.string.NO_INTERNET_CONNECTION));
            return;
        }

        shareObject.tempShareFolder = FileUtil.createTempShareFolder("" + (new Date().getTime()));

        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");

        // The PDF goes to a temp folder first. On success printAPI19 reads the file path from the
        // share object's first document bean rather than from the returned Uri list.
        new PSPDFGenerateTask(shareObject, shareObject.tempShareFolder, new PSPDFGenerateTask.PSPDFGenerateTaskListenner() {
            @Override
            public void onSucceed(ArrayList<Uri> pdfFileList) {
                dismissProgress();
                printAPI19(shareObject);
            }

            @Override
            public void onFailed(PSException e) {
                dismissProgress();
                PSGlobal.PSExceptionDialog(BaseActivity.this, e);
            }
        }).go();
    }

    private void printAPI19(PSShareObject shareObject) {
        // Returns silently when there is nothing to print. Only the first document bean is
        // printed, even if the object holds several.
        if (shareObject == null || shareObject.shareDocumentBeanList == null || shareObject.shareDocumentBeanList.isEmpty()) {
            return;
        }

        final PSShareDocumentBean shareBean = shareObject.shareDocumentBeanList.get(0);

        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

        // The print job name is the app name followed by the localized word for document.
        String jobName = getString(R.string.app_name) + " " + PSGlobal.PSLocalizedString(R.string.DOCUMENT);

        PrintDocumentAdapter adapter = new PrintDocumentAdapter() {

            // Copies the finished PDF byte for byte into the printer's descriptor. It reports
            // ALL_PAGES because the file is passed through unchanged, whatever page ranges were
            // requested.
            @Override
            public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal,
                                WriteResultCallback callback) {
                InputStream input = null;
                OutputStream output = null;

                try {
                    input = new FileInputStream(shareBean.pdfFilePath);
                    output = new FileOutputStream(destination.getFileDescriptor());

                    byte[] buf = new byte[1024];
                    int bytesRead;

                    // read returns -1 at end of stream, so the loop stops there. A 1 KB buffer
                    // keeps memory use fixed for any file size.
                    while ((bytesRead = input.read(buf)) > 0) {
                        output.write(buf, 0, bytesRead);
                    }

                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});

                } catch (Exception e) {

                    // The failure goes both to the print framework, so the job ends, and to the
                    // user as an exception dialog.
                    callback.onWriteFailed(e.getMessage());
                    PSGlobal.PSExceptionDialog(BaseActivity.this, new PSException(e));

                } finally {
                    // Both streams are closed in finally whether the copy succeeded or not. A
                    // close failure is only printed.
                    try {
                        if (input != null) {
                            input.close();
                        }

                        if (output != null) {
                            output.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal,
                                 LayoutResultCallback callback, Bundle extras) {
                // A cancelled layout is reported back without building document info, as the print
                // framework requires.
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }

                // The document is named after the output file name without its extension and typed
                // as a document rather than a photo.
                PrintDocumentInfo info = new PrintDocumentInfo
                        .Builder(shareBean.outputFileNameWithOutExtention)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .build();

                // Passing true says the layout changed, so the framework goes on to call onWrite
                // for the content.
                callback.onLayoutFinished(info, true);
            }


        };

        // getSystemService can return null for the print service; in that case nothing is printed
        // and no message is shown.
        if (printManager != null) {
            printManager.print(jobName, adapter, null);
        }
    }

    /**
     * Returns true when at least one installed activity can handle a view intent for
     * application/pdf with the default category.
     */
    public boolean canDisplayPdf() {
        PackageManager packageManager = getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setType("application/pdf");
        if (packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
            return true;
        }
        return false;
    }


    /**
     * Generates JPGs straight into the gallery directory and then makes them visible to the media
     * store. On success it shows a toast worded by page count and offers the second interstitial.
     */
    protected void doShareToGallery(PSShareObject shareObject) {
        FirebaseAppEvent.logDoSaveToGallery(mFirebaseAnalytics);
        final File directory = PSStorage.getSaveToGalleryDirectory();

        showProgress("", PSGlobal.PSLocalizedString(R.string.SAVE_TO_GALLERY));

        new PSJPGGenerateTask(shareObject, directory, new PSJPGGenerateTask.PSJPGGenerateTaskListenner() {
            @Override
            public void onSucceed(ArrayList<File> jpgFileList) {
                dismissProgress();

                // A scan broadcast is sent for the directory first. Then each file is handled on
                // its own: addImageGallery inserts a row only below Android Q, and scanFile
                // indexes it on every version.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(directory);
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);

                for (File file : jpgFileList) {
                    addImageGallery(file);
                    MediaScannerConnection.scanFile(BaseActivity.this, new String[]{file.getAbsolutePath()}, null, null);
                }

                // allPageCount of exactly 1 picks the singular message; any other count, including
                // 0, gets the plural one.
                if (shareObject.allPageCount() == 1) {
                    PSGlobal.PSToast(BaseActivity.this, PSGlobal.PSLocalizedString(R.string.PAGE_SAVE_TO_GALLERY));
                } else {
                    PSGlobal.PSToast(BaseActivity.this, String.format(PSGlobal.PSLocalizedString(R.string.PAGES_SAVE_TO_GALLERY)));
                }

                tryToShowSecondInterstitialAds("BaseActivity.doShareToGallery()");
            }

            @Override
            public void onFailed(PSException e) {
                dismissProgress();
                PSGlobal.PSExceptionDialog(BaseActivity.this, e);
            }
        }).go();
    }

    /**
     * Adds one MediaStore image row that points at the file path. A null file is skipped. From
     * Android Q the media store refuses a DATA path, so there the scanFile call that follows adds
     * the file.
     */
    private void addImageGallery(File file) {
        if (file == null || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");

        ContentResolver contentResolver = getContentResolver();
        Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    protected void doOCR(List<PSPage> pageList, PSBaseListener listener) {
        FirebaseAppEvent.logDoOCR(mFirebaseAnalytics);
        // The two arrays must be parallel. The index of the saved ocrLanguage in latinlangcode
        // picks the display title at the same index in latinlangtitle, so a code third in the list
        // shows the third title.
        String LanguageTitles[] = getResources().getStringArray(R.array.latinlangtitle);
        int index = Arrays.asList(getResources().getStringArray(R.array.latinlangcode)).indexOf(PSSettings.sharedInstance().ocrLanguage);

        String language = "";
        // An unknown code gives index -1, which leaves the language empty, so the message becomes
        // the processing text followed by a space and "...".
        if (index >= 0) {
            language = LanguageTitles[index];
        }

        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + " " + language + "...");

        new OCRTask(pageList, new OCRTask.OCRTaskListenner() {
            @Override
            public void onSucceed() {
                dismissProgress();
                // On success the listener gets back the same list instance it passed in, not a new
                // collection.
                listener.onSuccess(pageList);
            }

            @Override
            public void onFailed(PSException e) {
                dismissProgress();
                listener.onError(e);
            }
        }).go();
    }

    // Ads

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any of the five outgoing share or email codes counts as a finished share, whatever the
        // result code. The rating hook and the second interstitial run even when the user backs
        // out of the chooser.
        if (requestCode == REQUEST_SHARE_PDF || requestCode == REQUEST_SHARE_JPG || requestCode == REQUEST_SHARE_TXT || requestCode == REQUEST_SHARE_TEXT || requestCode == REQUEST_SEND_EMAIL) {
            if (PSSettings.sharedInstance().bugCount == 0) {
                AppRater.app_launched(this);
            }
            tryToShowSecondInterstitialAds("BaseActivity.onActivityResult() - Share PDF | JPG | TXT | TEXT | EMAIL");
        }

        // Only a RESULT_OK from ShareActivity continues. The static object is cleared before use,
        // so a later result cannot process it twice.
        if (requestCode == REQUEST_SHARE_ACTIVITY && resultCode == RESULT_OK) {
            PSShareObject shareObject = ShareActivity.shareObject;

            if (shareObject != null) {
                ShareActivity.shareObject = null;

                // ShareActivity puts the prepared intent in the "shareIntent" extra. The
                // save-to-disk branch ignores it because it writes files directly.
                Intent shareIntent = data.getParcelableExtra("shareIntent");

                if (shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeIntent || shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeEmailToMySelf) {
                    doShare(shareIntent, shareObject);
                } else if (shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeSaveToDisk) {
                    doSaveToStorage(shareObject);
                }
            }
        }
    }

    /**
     * Returns true when an ad has been scheduled, not when it has been seen. It stops at three
     * gates in turn: pro version, the PSAds policy, and whether an ad has loaded at application
     * level.
     */
    protected boolean tryToShowFirstInterstitialAds(String logSource) {
        DevMark.log("tryToShowFirstInterstitialAds => " + logSource);

        if (PSSettings.sharedInstance().isProVersion()) {
            return false;
        }

        if (!PSAds.instance().shouldShowFirstInterstitialAds()) {
            return false;
        }

        if (PSApplication.get().mFirstInterstitialAd != null) {
            PSGlobal.PSToastDebug(this, "Full 1st Ads Loaded");

            final Handler handler = new Handler();
            // The show call runs 500 ms later on the looper of the thread that called this method.
            // The callback below is attached before that delayed show runs.
            handler.postDelayed(() -> PSApplication.get().mFirstInterstitialAd.show(BaseActivity.this), 500);

            PSApplication.get().mFirstInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    adClosed();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    adClosed();
                }

                // Runs on dismissal and on a failure to show alike. It informs PSAds, drops the
                // used ad and requests a new one, so the next call only shows once a fresh ad has
                // loaded.
                private void adClosed() {
                    PSAds.instance().onFirstInterstitialAdsClosed();
                    PSGlobal.PSToastDebug(BaseActivity.this, "AdClosed()" + (PSApplication.get().mFirstInterstitialAd != null));
                    PSApplication.get().mFirstInterstitialAd = null;
                    PSApplication.get().requestNewFirstInterstitial();
                }
            });

            return true;
        } else {
            PSGlobal.PSToastDebug(this, "Full 1st Ads not Load");
            return false;
        }
    }

    /**
     * Same mechanism as the first interstitial, but there is no PSAds frequency check and no
     * closed notice. It is called after completed shares, saves and gallery exports.
     */
    protected boolean tryToShowSecondInterstitialAds(String logSource) {
        DevMark.log("tryToShowSecondInterstitialAds => " + logSource);

        if (PSSettings.sharedInstance().isProVersion()) {
            return false;
        }

        if (PSApplication.get().mSecondInterstitialAd != null) {
            PSGlobal.PSToastDebug(this, "Full 2nd Ads Loaded");

            final Handler handler = new Handler();
            handler.postDelayed(() -> PSApplication.get().mSecondInterstitialAd.show(BaseActivity.this), 500);

            PSApplication.get().mSecondInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    adClosed();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    adClosed();
                }

                // Clearing the app-level reference makes later calls return false until
                // requestNewSecondInterstitial has loaded a replacement.
                private void adClosed() {
                    PSGlobal.PSToastDebug(BaseActivity.this, "AdClosed()" + (PSApplication.get().mSecondInterstitialAd != null));
                    PSApplication.get().mSecondInterstitialAd = null;
                    PSApplication.get().requestNewSecondInterstitial();
                }
            });

            return true;
        } else {
            PSGlobal.PSToastDebug(this, "Full 2nd Ads not Load");
            return false;
        }
    }

    /**
     * Reuses one indeterminate dialog and only changes its text. It cannot be cancelled by back or
     * outside touches, so it stays up until dismissProgress runs from a task callback.
     */
    protected void showProgress(String title, String content) {
        if (indeterminateProgressDialog == null) {
            indeterminateProgressDialog = new MaterialDialog.Builder(this)
                    .progress(true, 0)
                    .build();
        }

        indeterminateProgressDialog.setTitle(title);
        indeterminateProgressDialog.setContent(content);
        indeterminateProgressDialog.setCancelable(false);
        indeterminateProgressDialog.setCanceledOnTouchOutside(false);
        indeterminateProgressDialog.show();
    }

    /**
     * maxProgress goes into the builder only on first creation, but it is also set on every call.
     * For example, showProgress("", "x", 3, 10) shows 3 out of 10 even on a reused dialog.
     */
    protected void showProgress(String title, String content, int progress, int maxProgress) {
        if (determinateProgressDialog == null) {
            determinateProgressDialog = new MaterialDialog.Builder(this)
                    .progress(false, maxProgress, true)
                    .build();
        }

        determinateProgressDialog.setTitle(title);
        determinateProgressDialog.setContent(content);
        determinateProgressDialog.setProgress(progress);
        determinateProgressDialog.setMaxProgress(maxProgress);
        determinateProgressDialog.setCancelable(false);
        determinateProgressDialog.setCanceledOnTouchOutside(false);
        determinateProgressDialog.show();
    }

    protected void dismissProgress() {
        dismissProgress(0);
    }

    protected void dismissProgress(int timeDelayInMilliseconds) {
        // A delay of 0 dismisses at once. Any other value posts the dismissal on a Handler bound
        // to the calling thread's looper, so that thread must have one.
        if (timeDelayInMilliseconds == 0) {
            doDismissProgress();
        } else {
            final Handler handler = new Handler();
            handler.postDelayed(this::doDismissProgress, timeDelayInMilliseconds);
        }
    }

    private void doDismissProgress() {

        // The progress is reset, the dialog is dismissed and the reference is dropped, so the next
        // determinate run builds a new dialog with its own maximum.
        if (determinateProgressDialog != null && determinateProgressDialog.isShowing()) {
            determinateProgressDialog.setProgress(0);
            determinateProgressDialog.dismiss();
            determinateProgressDialog = null;
        }

        // Only a dialog that is showing is dismissed and cleared; one that was built but not shown
        // stays cached.
        if (indeterminateProgressDialog != null && indeterminateProgressDialog.isShowing()) {
            indeterminateProgressDialog.dismiss();
            indeterminateProgressDialog = null;
        }

    }

    /**
     * Only a positive button is configured here. The listener may be null, in which case a button
     * press just closes the dialog.
     */
    protected void messageDialog(int iconRes, String title, String message, int buttonResource, PSDialogListener dialogListener) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .iconRes(iconRes)
                .title(title)
                .content(message)
                .positiveText(buttonResource)
                .onAny((dialog, which) -> {
                    if (which == DialogAction.POSITIVE) {
                        if (dialogListener != null) {
                            dialogListener.onPositive();
                        }
                    } else if (which == DialogAction.NEGATIVE) {
                        if (dialogListener != null) {
                            dialogListener.onNegative();
                        }
                    }
                });

        builder.show();
    }

    protected void confirmDialog(int iconRes, String title, String message, int positiveButtonResource, String negativeButtonString, PSDialogListener dialogListener) {
        // These three overloads resolve string resource ids to localized text and pass everything
        // to the all-String version, so button handling lives in one place.
        confirmDialog(iconRes, title, message, PSGlobal.PSLocalizedString(positiveButtonResource), negativeButtonString, dialogListener);
    }

    protected void confirmDialog(int iconRes, String title, String message, String positiveButtonString, int negativeButtonResource, PSDialogListener dialogListener) {
        confirmDialog(iconRes, title, message, positiveButtonString, PSGlobal.PSLocalizedString(negativeButtonResource), dialogListener);
    }

    protected void confirmDialog(int iconRes, String title, String message, int positiveButtonResource, int negativeButtonResource, PSDialogListener dialogListener) {
        confirmDialog(iconRes, title, message, PSGlobal.PSLocalizedString(positiveButtonResource), PSGlobal.PSLocalizedString(negativeButtonResource), dialogListener);
    }

    protected void confirmDialog(int iconRes, String title, String message, String positiveButtonString, String negativeButtonString, PSDialogListener dialogListener) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .iconRes(iconRes)
                .title(title)
                .content(message)
                .positiveText(positiveButtonString)
                .negativeText(negativeButtonString)
                .onAny((dialog, which) -> {
                    if (which == DialogAction.POSITIVE) {
                        if (dialogListener != null) {
                            dialogListener.onPositive();
                        }
                    } else if (which == DialogAction.NEGATIVE) {
                        if (dialogListener != null) {
                            dialogListener.onNegative();
                        }
                    }
                });
        builder.show();
    }

    /**
     * Shows a single-choice list with selectedIndex preselected. The callback passes the chosen
     * index to onPositive and returns true, so choiceDialogListener must not be null.
     */
    protected void choiceDialog(String title, String[] items, int selectedIndex, int positiveButtonResource, PSChoiceDialogListener choiceDialogListener) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .title(title)
                .items(items)
                .itemsCallbackSingleChoice(selectedIndex, (dialog, itemView, which, text) -> {
                    choiceDialogListener.onPositive(which);
                    return true;
                }).positiveText(positiveButtonResource);

        builder.show();
    }

    /**
     * Same list as choiceDialog but with a negative button instead of a positive one, and
     * autoDismiss on so the dialog closes after an action.
     */
    protected void autoDismissChoiceDialog(String title, String[] items, int selectedIndex, int negativeButtonResource, PSChoiceDialogListener choiceDialogListener) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .title(title)
                .items(items)
                .autoDismiss(true)
                .itemsCallbackSingleChoice(selectedIndex, (dialog, itemView, which, text) -> {
                    choiceDialogListener.onPositive(which);
                    return true;
                }).negativeText(negativeButtonResource);

        builder.show();
    }

    protected void renameDocument(PSDocument document, PSBaseListener listener) {
        final String oldName = document.documentTitle;

        // The input is prefilled with the current title, and empty input is not allowed. A cancel
        // press reports nothing.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .title(PSGlobal.PSLocalizedString(R.string.RENAME_DOCUMENT))
                .inputType(InputType.TYPE_CLASS_TEXT)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .input(null, oldName, false, (dialog, input) -> {
                    String newName = input.toString().trim();
                    // The trimmed name is reported only when it is non-empty and differs from the
                    // old one. For example, "  Notes " trims to "Notes", which equals an old title
                    // of "Notes", so no callback happens.
                    if (newName.length() > 0 && !newName.equals(oldName)) {
                        listener.onSuccess(newName);
                    }
                });
        builder.show();
    }

    protected void changePageTitle(PSPage page, PSBaseListener listener) {
        final String oldTitle = page.title;

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .title(PSGlobal.PSLocalizedString(R.string.PAGE_TITLE))
                .inputType(InputType.TYPE_CLASS_TEXT)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .input(null, oldTitle, true, (dialog, input) -> {
                    String newTitle = input.toString().trim();
                    if (!newTitle.equals(oldTitle)) {
                        listener.onSuccess(newTitle);
                    }
                });

        builder.show();
    }

    private void checkForPreviousPurchase() {
        // Uses the application's shared BillingClient and queries in-app purchase history once the
        // connection is set up. A disconnect is only logged.
        final BillingClient billingClient = PSApplication.get().getBilling();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.i("IAP", "checkForPreviousPurchase - onBillingSetupFinished");

                // A setup error, a history error, or a null or empty history returns early. In any
                // of these cases no ads are requested on this resume.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.e("IAP", "checkForPreviousPurchase - Billing Response Code: " + billingResult.getResponseCode());
                    return;
                }

                Log.i("IAP", "checkForPreviousPurchase - Billing Setup Finished => OK");

                Log.i("IAP", "checkForPreviousPurchase - Loading Purchase History...");

                QueryPurchaseHistoryParams params = QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
                billingClient.queryPurchaseHistoryAsync(params, (billingResultPH, purchaseHistoryRecordList) -> {
                    if (billingResultPH.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        Log.e("IAP", "checkForPreviousPurchase - Purchase History Billing Response Code: " + billingResultPH.getResponseCode());
                        return;
                    }

                    if (purchaseHistoryRecordList == null) {
                        Log.e("IAP", "checkForPreviousPurchase - NULL Purchase History List");
                        return;
                    }


                    if (purchaseHistoryRecordList.isEmpty()) {
                        Log.e("IAP", "checkForPreviousPurchase - EMPTY Purchase History List");
                        return;
                    }

                    Log.i("IAP", "checkForPreviousPurchase - Checking Purchase History List");

                    // Every product id in every record is checked. A match with the pro id saves
                    // isPro as true and hides the banner; this code never sets isPro back to
                    // false.
                    for (PurchaseHistoryRecord phr : purchaseHistoryRecordList) {
                        Log.i("IAP", "checkForPreviousPurchase - Purchase Time: " + phr.getPurchaseTime());
                        for (String productId : phr.getProducts()) {
                            Log.i("IAP", "checkForPreviousPurchase - Product: " + productId);
                            if ("com.elvotia.pro".equals(productId)) {
                                Log.i("IAP", "checkForPreviousPurchase - Purchased Pro SKU, will hide ads");
                                PSSettings.sharedInstance().isPro = true;
                                PSSettings.sharedInstance().save();
                                hideAds();
                            }
                        }
                    }

                    // After the scan, a non-pro user gets the banner request and the
                    // application-level interstitial requests.
                    if (PSSettings.sharedInstance().isPro == false) {
                        Log.i("IAP", "checkForPreviousPurchase - Not Pro, so load ads");
                        requestAds();
                        PSApplication.get().requestInterstitialAds();
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e("IAP", "checkForPreviousPurchase - onBillingServiceDisconnected");
            }
        });
    }

    protected void requestAds() {
        // The ad view is looked up again on every call. Layouts without R.id.adView skip loading
        // entirely.
        mAdView = findViewById(R.id.adView);
        if (mAdView == null) {
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Pro status is checked again when the ad arrives, so a purchase recorded between
                // the request and the load does not reveal the banner.
                if (PSSettings.sharedInstance().isProVersion()) {
                    return;
                }
                showAds();
            }

            @Override
            public void onAdClosed() {
                PSGlobal.PSToastDebug(getApplicationContext(), "Ad is closed!");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                PSGlobal.PSToastDebug(getApplicationContext(), "Ad failed to load! error code: " + adError.toString());
            }

            @Override
            public void onAdOpened() {
                PSGlobal.PSToastDebug(getApplicationContext(), "Ad is opened!");
            }
        });
    }

    protected void showAds() {
        // Looks up the view again, so this works even if requestAds never ran in this activity.
        mAdView = findViewById(R.id.adView);
        if (mAdView == null) {
            return;
        }

        mAdView.setVisibility(View.VISIBLE);
    }

    protected void hideAds() {
        mAdView = findViewById(R.id.adView);
        if (mAdView == null) {
            return;
        }

        // GONE removes the banner's space from the layout as well as hiding it.
        mAdView.setVisibility(View.GONE);
    }

    /**
     * Callback for message and confirm dialogs: onPositive and onNegative match the two buttons.
     */
    public interface PSDialogListener {
        void onPositive();

        void onNegative();
    }

    /**
     * onPositive receives the index of the item chosen in choiceDialog or autoDismissChoiceDialog.
     */
    public interface PSChoiceDialogListener {
        void onPositive(int which);

        void onNegative();
    }
}
