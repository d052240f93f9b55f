/*
 * Unpacks an archive read from a content URI into a destination folder on a background scheduler.
 * It reports progress, success or failure to one weakly held listener on the Android main thread.
 * Callers set the URI, destination folder and listener on the single shared instance, then call
 * go. Each run gets a new WaitingHandler, so cancelExtractBackup reaches only the current run. The
 * destination folder is deleted first, every entry path is checked against it, and file entries
 * advance a shared progress object that is emitted at most once per 100 ms.
 */
package com.elvotia.app.task.io;

import android.content.ContentResolver;
import android.net.Uri;

import com.elvotia.app.PSApplication;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.WaitingHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Date;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSBackupExtractTask {
    /**
     * Callbacks arrive on the main thread through observeOn; onBackupExtractSucceed also fires
     * after a cancelled run, with the same destination folder.
     */
    public interface PSBackupExtractTaskListener {
        void onBackupExtractProgress(PSBackupExtractProgress progress);
        void onBackupExtractSucceed(File dir);
        void onBackupExtractFailed(PSException e);
    }

    /**
     * One instance is reused for every run and passed to onBackupExtractProgress itself, not a
     * copy, so its fields keep changing after the callback returns.
     */
    public static class PSBackupExtractProgress {
        public long progress;
        public long total;
    }


    private static volatile PSBackupExtractTask sharedInstance;

    /**
     * The volatile field and the second null check inside the lock make concurrent first calls
     * create a single instance.
     */
    public static PSBackupExtractTask sharedInstance() {
        if (sharedInstance == null) {
            synchronized(PSBackupExtractTask.class) {
                if (sharedInstance == null) {
                    sharedInstance = new PSBackupExtractTask();
                }
            }
        }
        return sharedInstance;
    }

    private PSBackupExtractTask() { }

    /**
     * Weak, so the task does not keep a listener alive; once it is collected, callbacks are
     * skipped but inProgress is still reset.
     */
    private WeakReference<PSBackupExtractTaskListener> wListener;

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setDestinationFolder(File dir) {
        this.destinationFolder = dir;
    }

    public void setListener(PSBackupExtractTaskListener listener) {
        wListener = new WeakReference<PSBackupExtractTaskListener>(listener);
    }

    private PSBackupExtractProgress backupExtractProgress = new PSBackupExtractProgress();
    private boolean inProgress;
    private Uri uri;
    /**
     * Replaced at the start of each run; null only before the first run.
     */
    private WaitingHandler waitingHandler;
    /**
     * Must be set before go, since a null value makes the run fail through onError; its existing
     * contents are deleted at the start of each run.
     */
    private File destinationFolder;

    public boolean isInprogress() {
        return inProgress;
    }

    public void cancelExtractBackup() {
        if (waitingHandler != null) {
            waitingHandler.runCanceled = true;
        }
    }

    /**
     * Returns true when no run has ever started, because there is no handler yet.
     */
    public boolean isCancel() {
        return waitingHandler != null ?
                waitingHandler.runCanceled : true;
    }

    public Subscription go()
    {
        return goWithScheduler(Schedulers.io());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        // These resets and the new handler happen on the calling thread before the work is
        // scheduled, so a cancel right after go returns already reaches this run.
        inProgress = true;
        waitingHandler = new WaitingHandler();
        backupExtractProgress.progress = 0;
        backupExtractProgress.total = 0;

        Observable extractObservable;
        extractObservable = Observable.create(new Observable.OnSubscribe<PSBackupExtractProgress>() {
            @Override
            public void call(Subscriber<? super PSBackupExtractProgress> subscriber) {
                // Entry data is copied in 2048-byte chunks, and the same size buffers the content
                // stream.
                int BUFFER = 2048;
                byte[] data = new byte[BUFFER];
                InputStream is = null;
                try {
                    // Extraction always starts from an empty folder; the folder itself comes back
                    // only through the mkdirs calls below.
                    if (destinationFolder.exists()) {
                        FileUtils.deleteDirectory(destinationFolder);
                    }
                    ContentResolver cr = PSApplication.getAppContext().getContentResolver();
                    is = cr.openInputStream(uri);
                    // A run cancelled before the archive is read ends in onCompleted, as one
                    // cancelled between entries does.
                    if (waitingHandler != null && waitingHandler.isRunCanceled()) {
                        subscriber.onCompleted();
                        return;
                    }
                    BufferedInputStream bufferedIs = new BufferedInputStream(is, BUFFER);
                    ArchiveStreamFactory archiveStreamFactory = new ArchiveStreamFactory();
                    ArchiveInputStream archiveInputStream = archiveStreamFactory.createArchiveInputStream(bufferedIs);
                    // available() counts only bytes readable without blocking, so the total is an
                    // estimate; a stream reporting 0 gets Integer.MAX_VALUE, which keeps total
                    // above zero.
                    long available = is.available();
                    if (available <= 0) available = Integer.MAX_VALUE;
                    backupExtractProgress.total = available;

                    // Resolved once, so each entry is compared against the real path with links
                    // and dot segments removed.
                    String destinationCanonicalPath = destinationFolder.getCanonicalPath();

                    while (true) {
                        ArchiveEntry entry = archiveInputStream.getNextEntry();
                        if (entry == null) break;
                        String name = entry.getName();

                        // For entry "pages/a/p.jpg", dirPath is <dest>/pages/a and fileToWrite is
                        // <dest>/pages/a/p.jpg; file supplies only the last name segment.
                        File file = new File(name);
                        File fullPathFolder = new File(destinationFolder, name);
                        File dirPath = fullPathFolder.getParentFile();
                        File fileToWrite = new File(dirPath, file.getName());

                        // Reject entries that would be written outside the destination folder
                        String entryCanonicalPath = fileToWrite.getCanonicalPath();
                        // The separator suffix matters: with destination /data/bk, entry
                        // "../bk2/f" resolves to /data/bk2/f, which starts with /data/bk but not
                        // /data/bk/, so it is rejected and the run ends in onError.
                        if (!entryCanonicalPath.equals(destinationCanonicalPath)
                                && !entryCanonicalPath.startsWith(destinationCanonicalPath + File.separator)) {
                            throw new IOException("Entry " + name + " is outside of the target folder.");
                        }

                        if (entry.isDirectory()) {
                            // The mkdirs result is not checked for directory entries; a later file
                            // entry creates its own parent folder if it is still missing.
                            fileToWrite.mkdirs();
                        } else {
                            if (!dirPath.exists() && !dirPath.mkdirs()) {
                                throw new IOException("Folder " + destinationFolder.getAbsolutePath() + " does not exist and could not be created. Verify that you have the write acccess in this directory.");
                            }
                            // Overwrites any existing file; read returns -1 at the end of the
                            // current entry, not of the whole archive.
                            FileOutputStream fos = new FileOutputStream(fileToWrite);
                            BufferedOutputStream dest = new BufferedOutputStream(fos);
                            try {
                                int readBytes;
                                while ((readBytes = archiveInputStream.read(data, 0, BUFFER)) != -1) {
                                    dest.write(data, 0, readBytes);
                                }
                            } finally {
                                // Closed in finally so a failed read does not leave the output
                                // file open while the exception travels to onError.
                                dest.close();
                                fos.close();
                            }
                            // Progress moves only after whole file entries and counts bytes the
                            // archive stream has consumed, measured against the stream-size total.
                            backupExtractProgress.progress = archiveInputStream.getBytesRead();
                            callbackSubscriberOnNext(subscriber);
                            if (waitingHandler != null && waitingHandler.isRunCanceled())
                            {
                                break;
                            }
                        }
                        // Checked again here so a cancel also stops the loop after directory
                        // entries, which skip the check above.
                        if (waitingHandler != null && waitingHandler.isRunCanceled()) {
                            break;
                        }
                    }
                    // Reached only on success; on failure the finally block still closes is, which
                    // this stream wraps.
                    archiveInputStream.close();
                    subscriber.onCompleted();
                } catch (Exception ex) {
                    subscriber.onError(ex);
                } finally {
                    // Closing the content stream also releases it when the run is cancelled or fails.
                    IOUtils.closeQuietly(is);
                }
            }
        });

        // Work runs on the given scheduler and every callback is delivered on the main thread;
        // unsubscribing the returned Subscription is separate from cancelExtractBackup.
        return extractObservable
                .subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Observer<PSBackupExtractProgress>() {
                            @Override
                            public void onCompleted() {
                                inProgress = false;
                                if (wListener != null && wListener.get() != null) {
                                    wListener.get().onBackupExtractSucceed(destinationFolder);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                inProgress = false;
                                if (wListener != null && wListener.get() != null) {
                                    // Errors that are not PSException, such as the IOException
                                    // from the path check, are wrapped, so the listener always
                                    // gets a PSException.
                                    PSException exception = (e instanceof PSException) ? (PSException) e : new PSException(e);
                                    wListener.get().onBackupExtractFailed(exception);
                                }
                            }

                            @Override
                            public void onNext(PSBackupExtractProgress progress) {
                                if (wListener != null && wListener.get() != null) {
                                    wListener.get().onBackupExtractProgress(progress);
                                }
                            }
                        });
    }

    /**
     * Emits at most once per 100 ms: with calls at t=1000, 1050 and 1150 ms, 1000 emits, 1050 is
     * dropped (50 is not over 100) and 1150 emits (150). A dropped update is not resent, and
     * lastTimeCallProgress is never reset between runs.
     */
    private void callbackSubscriberOnNext(Subscriber subscriber) {
        long now = new Date().getTime();
        if (now - lastTimeCallProgress > 100){
            lastTimeCallProgress = now;
            subscriber.onNext(backupExtractProgress);
        }
    }
    private long lastTimeCallProgress;
}
