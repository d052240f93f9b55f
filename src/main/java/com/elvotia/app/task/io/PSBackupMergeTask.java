/*
 * Merges the documents and pages of a source storage into a destination storage on a background
 * scheduler, then copies each merged page's folder across. Callers set both storages and the
 * listener on the single shared instance and call go. The run connects and upgrades both storages
 * and reads the destination's documents, app-data page IDs and page folders once. It then walks
 * every source document and its normal-status pages in order. A newer modification date decides
 * updates, and IDs decide inserts.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.WaitingHandler;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSBackupMergeTask {
    public interface PSBackupMergeTaskListener {
        void onBackupMergeProgress(BackupMergeProgress progress);
        void onBackupMergeSucceed();
        void onBackupMergeFailed(PSException e);
    }

    /**
     * total is the source document count plus the source page count, so 3 documents with 10 pages
     * give 13; progress adds one per document and per page visited.
     */
    public static class BackupMergeProgress {
        public int progress;
        public int total;
    }


    private static volatile PSBackupMergeTask sharedInstance;

    public static PSBackupMergeTask sharedInstance() {
        if (sharedInstance == null) {
            synchronized(PSBackupMergeTask.class) {
                if (sharedInstance == null) {
                    sharedInstance = new PSBackupMergeTask();
                }
            }
        }
        return sharedInstance;
    }

    /**
     * Weak, so the task does not keep the listener alive; if it has been collected, callbacks are
     * skipped while inProgress is still reset.
     */
    private WeakReference<PSBackupMergeTaskListener> wListener;

    public void setListener(PSBackupMergeTaskListener listener) {
        wListener = new WeakReference<PSBackupMergeTaskListener>(listener);
    }

    private BackupMergeProgress mergeProgress = new BackupMergeProgress();
    private boolean inProgress;
    private PSStorage srcStorage;
    private PSStorage destStorage;
    private WaitingHandler waitingHandler;

    public void setSrcStorage(PSStorage storage) { srcStorage = storage; }

    public PSStorage getSrcStorage() { return srcStorage; }

    public void setDestStorage(PSStorage storage) { destStorage = storage; }

    public boolean isInprogress() {
        return inProgress;
    }

    public void cancelMergeBackup() {
        if (waitingHandler != null) {
            waitingHandler.runCanceled = true;
        }
    }

    /**
     * Returns true before any run has started, because no handler exists yet.
     */
    public boolean isCancel() {
        return waitingHandler != null ?
                waitingHandler.runCanceled : true;
    }

    /**
     * Returns the live object the running merge keeps changing, not a snapshot.
     */
    public BackupMergeProgress getBackupMergeProgresss() { return mergeProgress; }

    public Subscription go()
    {
        return goWithScheduler(Schedulers.io());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        // Reset on the calling thread before scheduling, so a cancelMergeBackup right after go
        // returns reaches this run.
        inProgress = true;
        waitingHandler = new WaitingHandler();
        mergeProgress.progress = 0;
        mergeProgress.total = 0;

        Observable mergeObservable;
        mergeObservable = Observable.create(new Observable.OnSubscribe<BackupMergeProgress>() {
            @Override
            public void call(Subscriber<? super BackupMergeProgress> subscriber) {
                try {
                    // Both storages must be set before go; each is connected only if needed, and
                    // both are upgraded before any query so the merge selects see the current
                    // layout.
                    if (!srcStorage.isConnect()) {
                        srcStorage.connect();
                    }
                    if (!destStorage.isConnect()) {
                        destStorage.connect();
                    }

                    if (srcStorage.needUpdate()) {
                        srcStorage.updateStorageToCurrentVersion();
                    }

                    if (destStorage.needUpdate()) {
                        destStorage.updateStorageToCurrentVersion();
                    }

                    // The destination lists are read once before the loop; documents and pages
                    // inserted by this run are not added to them.
                    List<PSDocument> srcDocuments = srcStorage.dbService().selectAllDocumentForBackupMerge();
                    List<PSDocument> destDocuments = destStorage.dbService().selectAllDocumentForBackupMerge();
                    List<Integer> destAppdataPageIDs = destStorage.dbService().selectAllAppDataPageIDForBackupMerge();

                    mergeProgress.total = srcDocuments.size() + srcStorage.dbService().selectAllPageCountforBackupMerge();
                    List<String> destPageStorageDirs = destStorage.dbService().selectAllPageStorageDirForBackupMerge();

                    for (PSDocument srcDoc : srcDocuments) {
                        // A cancelled merge stops before the next document and ends in onCompleted.
                        if (waitingHandler.isRunCanceled()) {
                            break;
                        }
                        // Matching uses PSDocument equality; a matched document is updated only
                        // when both dates exist and the source is strictly newer, so equal or
                        // missing dates keep the destination row.
                        if (destDocuments.contains(srcDoc)) {
                            PSDocument destDoc = destDocuments.get(destDocuments.indexOf(srcDoc));
                            if (srcDoc.dateModify != null && destDoc.dateModify != null && srcDoc.dateModify.compareTo(destDoc.dateModify) > 0) {
                                destStorage.dbService().updatePSDocument(srcDoc);
                            }
                        } else {
                            // A source document that matched nothing in the list but whose ID
                            // already exists in the destination overwrites that row without a date
                            // check.
                            if (destStorage.dbService().selectPSDocument(srcDoc.documentID) == null) {
                                destStorage.dbService().insertPSDocument(srcDoc);
                            } else {
                                destStorage.dbService().updatePSDocument(srcDoc);
                            }
                        }
                        // The document is counted before its pages are visited.
                        mergeProgress.progress += 1;
                        callbackSubscriberOnNext(subscriber);

                        // Only pages with normal status are merged.
                        List<PSPage> srcPages = srcStorage.dbService().selectAllPageInDocument(srcDoc.documentID, PSGlobal.PSItemStatus.kStatusNormal);
                        for (PSPage srcPage : srcPages) {
                            // A cancel stops this page loop partway through a document; the outer
                            // loop then stops before the next document, and the run ends in
                            // onCompleted.
                            if (waitingHandler.isRunCanceled()) {
                                break;
                            }
                            boolean pageMergeSucceed = false;
                            boolean pageInsertSucceed = false;
                            // A page already known by ID in the destination's app data follows the
                            // same strictly-newer date rule as documents.
                            if (destAppdataPageIDs.contains(srcPage.pageID)) {
                                PSPage destPage = destStorage.dbService().selectPageByID(srcPage.pageID);
                                if (srcPage.dateModify != null && destPage.dateModify != null && srcPage.dateModify.compareTo(destPage.dateModify) > 0) {
                                    destStorage.dbService().updatePSPage(srcPage, false);
                                    pageMergeSucceed = true;
                                }
                            } else {
                                // A new page whose storage folder is already used in the
                                // destination is skipped, so that folder is not overwritten; it
                                // still counts toward progress.
                                if (destPageStorageDirs.contains(srcPage.storagePath)) {
                                    //no-op
                                } else {
                                    // Otherwise the page is inserted when its ID is absent, or
                                    // overwrites the existing row without a date check.
                                    if (destStorage.dbService().selectPageByID(srcPage.pageID) == null) {
                                        destStorage.dbService().insertPSPage(srcPage);
                                        pageInsertSucceed = true;
                                    } else {
                                        destStorage.dbService().updatePSPage(srcPage, false);
                                        pageMergeSucceed = true;
                                    }
                                }
                            }
                            // Every visited page counts here, whether or not it was merged.
                            mergeProgress.progress += 1;

                            if (pageInsertSucceed || pageMergeSucceed) {
                                File srcPageDir = new File(srcStorage.getAppStorageDir(), srcPage.storagePath);
                                File destPageDir = new File(destStorage.getAppStorageDir(), srcPage.storagePath);
                                // Files are copied only when the source folder exists and both
                                // folders resolve inside their storage roots, so a storagePath
                                // such as "../x" cannot leave them; in that case a newly inserted
                                // row is deleted again, while an updated row stays.
                                if (!srcPageDir.exists()
                                        || !isInsideFolder(new File(String.valueOf(srcStorage.getAppStorageDir())), srcPageDir)
                                        || !isInsideFolder(new File(String.valueOf(destStorage.getAppStorageDir())), destPageDir)) {
                                    if (pageInsertSucceed) {
                                        destStorage.dbService().deletePSPage(srcPage);
                                    }
                                } else {
                                    // The destination folder is replaced, not merged, so files
                                    // found only in the old destination folder are removed.
                                    if (destPageDir.exists()) {
                                        FileUtils.deleteDirectory(destPageDir);
                                    }
                                    FileUtils.copyDirectory(srcPageDir, destPageDir);

                                    // An existing destination image is kept, and both image paths
                                    // must stay inside their image folders.
                                    if (srcPage.isPrivateKeepOriginalImage()) {
                                        File srcFile = new File(srcStorage.getOriginalImageDir(), srcPage.originalFileName);
                                        File destFile = new File(destStorage.getOriginalImageDir(), srcPage.originalFileName);
                                        if (srcFile.exists() && !destFile.exists()
                                                && isInsideFolder(new File(String.valueOf(srcStorage.getOriginalImageDir())), srcFile)
                                                && isInsideFolder(new File(String.valueOf(destStorage.getOriginalImageDir())), destFile)) {
                                            FileUtils.copyFile(srcFile, destFile);
                                        }
                                    }
                                    // Emitted only after a folder copy, so skipped and rolled-back
                                    // pages move progress without a notification.
                                    callbackSubscriberOnNext(subscriber);
                                }
                            }
                        }
                    }
                    // Also reached after a cancel, so the listener's succeed callback fires for
                    // cancelled merges; isCancel tells the two cases apart.
                    subscriber.onCompleted();
                } catch (Exception ex) {
                    subscriber.onError(ex);
                }
            }
        });

        // Work runs on the given scheduler and the listener is called on the main thread.
        return mergeObservable
                .subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Observer<BackupMergeProgress>() {
                            @Override
                            public void onCompleted() {
                                inProgress = false;
                                if (wListener != null && wListener.get() != null) {
                                    wListener.get().onBackupMergeSucceed();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                inProgress = false;
                                if (wListener != null && wListener.get() != null) {
                                    // Non-PSException errors, such as IOException from the file
                                    // copies, are wrapped so the listener always receives a
                                    // PSException.
                                    PSException exception = (e instanceof PSException) ? (PSException) e : new PSException(e);
                                    wListener.get().onBackupMergeFailed(exception);
                                }
                            }

                            @Override
                            public void onNext(BackupMergeProgress progress) {
                                if (wListener != null && wListener.get() != null) {
                                    wListener.get().onBackupMergeProgress(progress);
                                }
                            }
                        });
    }

    /**
     * Appends a separator before comparing, so folder /s/app accepts /s/app/p1 but not /s/app2/p1;
     * the folder itself returns false, since its canonical path has no trailing separator.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath = folderPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(folderPath);
    }

    /**
     * Emits at most once per 100 ms; lastTimeCallProgress survives across runs of the shared
     * instance, so a run's first update is dropped if it comes within 100 ms of the previous run's
     * last emit.
     */
    private void callbackSubscriberOnNext(Subscriber subscriber) {
        long now = new Date().getTime();
        if (now - lastTimeCallProgress > 100){
            lastTimeCallProgress = now;
            subscriber.onNext(mergeProgress);
        }
    }
    private long lastTimeCallProgress;
}
