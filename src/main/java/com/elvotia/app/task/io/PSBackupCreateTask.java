/*
 * Writes a TAR backup of the app's storage to a caller-supplied output stream on a background
 * scheduler, reporting per-page progress and the outcome to a weakly held listener on the main
 * thread. One shared instance is configured through setStorage, setOutputStream and setListener
 * before go or goWithScheduler is called. A run archives selected files from the storage folder,
 * then the listed files of each page folder, naming every entry app_data/ plus its path relative
 * to the storage folder. cancelCreateBackup flags the run's WaitingHandler, which is checked after
 * each page. A canceled run still finishes the archive and reports success with canceled set.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.WaitingHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.IOUtils;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSBackupCreateTask {
    /**
     * volatile so that the double-checked locking in sharedInstance publishes a fully constructed
     * object.
     */
    private volatile static PSBackupCreateTask sharedInstance;

    public interface PSBackupCreateTaskListenner {
        void onBackupCreateSucceed(boolean canceled);
        void onBackupCreateFailed(PSException exception);
        void onBackupCreateProgress(BackupCreateProgress progress);
    }

    /**
     * Names of plain files copied from the storage folder itself; files whose names contain app.db
     * are added as well.
     */
    private final List<String> appFolderFiles = new ArrayList<>();
    /**
     * Names of plain files copied from each page folder, with the same app.db rule.
     */
    private final List<String> pageFolderFiles = new ArrayList<>();
    /**
     * Held weakly so the singleton does not keep the listener alive; once the listener is
     * collected, callbacks are dropped.
     */
    private WeakReference<PSBackupCreateTaskListenner> wListener;

    /**
     * One instance is changed and passed to every onNext, so listeners see shared, live values
     * rather than snapshots.
     */
    private BackupCreateProgress backupCreateProgress = new BackupCreateProgress();

    int pageCount;
    /**
     * Sum of resultFileSize over the pages of the current run, reset at the start of each run.
     */
    long estimateSize;

    private boolean inProgress;
    private PSStorage storage;
    private WaitingHandler waitingHandler;
    private OutputStream outputStream;

    private PSBackupCreateTask() {

        appFolderFiles.add(".version");
        appFolderFiles.add(".nomedia");

        pageFolderFiles.add("etag.json");
        pageFolderFiles.add("process.info");
        pageFolderFiles.add("result.jpg");
        pageFolderFiles.add("thumbnail.jpg");
    }

    public static PSBackupCreateTask sharedInstance() {
        if (sharedInstance == null) {
            synchronized (PSBackupCreateTask.class) {
                if (sharedInstance == null) {
                    sharedInstance = new PSBackupCreateTask();
                }
            }
        }
        return sharedInstance;
    }

    public void setStorage(PSStorage _storage) {
        storage = _storage;
    }

    public void setOutputStream(OutputStream _outputStream) {
        outputStream = _outputStream;
    }

    public void setListener(PSBackupCreateTaskListenner _listener) {
        wListener = new WeakReference<>(_listener);
    }

    public boolean isInprogress() {
        return inProgress;
    }

    public void cancelCreateBackup() {
        if (waitingHandler != null) {
            waitingHandler.runCanceled = true;
        }
    }

    public boolean isCancel() {
        if (waitingHandler != null) {
            return waitingHandler.runCanceled;
        }
        // Before any run has started there is no handler, so the task reads as canceled.
        return true;
    }

    public BackupCreateProgress getBackupCreateProgress() {
        return backupCreateProgress;
    }

    public Subscription go() {
        return goWithScheduler(Schedulers.io());
    }

    public Subscription goWithScheduler(Scheduler _scheduler) {

        // Reset on the calling thread before subscribing; a fresh WaitingHandler means a cancel
        // from an earlier run does not carry over.
        inProgress = true;
        waitingHandler = new WaitingHandler();
        backupCreateProgress.progress = 0;
        backupCreateProgress.total = 0;

        return Observable.create(new Observable.OnSubscribe<BackupCreateProgress>() {
            @Override
            public void call(Subscriber<? super BackupCreateProgress> subscriber) {

                estimateSize = 0;

                List<PSPage> pages = storage.dbService().selectAllPageToBackup();
                pageCount = pages.size();

                for (PSPage page: pages) {
                    estimateSize += page.resultFileSize;
                }

                backupCreateProgress.total = pageCount;

                File storageFolder = storage.getAppStorageDir();
                try {

                    BufferedOutputStream bufferedOutput = new BufferedOutputStream(outputStream);
                    // GNU long-name mode lets entry names longer than the 100-character TAR header
                    // limit be written instead of rejected.
                    ArchiveOutputStream archiveOutput = new ArchiveStreamFactory()
                            .createArchiveOutputStream(ArchiveStreamFactory.TAR, bufferedOutput);

                    ((TarArchiveOutputStream)archiveOutput).setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
                    // App-level files go first, relative to the storage folder; for example,
                    // .version becomes app_data/.version.
                    addFolderContent(archiveOutput, storageFolder, storageFolder.getAbsolutePath(), appFolderFiles, waitingHandler, subscriber);

                    for (PSPage page: pages) {

                        File pageFolder = page.absoluteStoragePath();
                        // Page files use the storage folder as their base too, so each page folder
                        // must lie under it for the relative name to be right.
                        addFolderContent(archiveOutput, pageFolder, storageFolder.getAbsolutePath(), pageFolderFiles, waitingHandler, subscriber);

                        backupCreateProgress.progress = backupCreateProgress.progress + 1;
                        subscriber.onNext(backupCreateProgress);

                        // Cancel is checked only after a whole page is written, so the current
                        // page is always completed, and the archive is still closed below.
                        if (waitingHandler.isRunCanceled()) {
                            break;
                        }
                    }

                    // Closing writes the TAR trailer and closes the wrapped streams, including the
                    // supplied one.
                    archiveOutput.close();
                    subscriber.onCompleted();

                } catch (Exception e) {
                    // The unfinished archive is dropped, but the supplied stream is still closed.
                    IOUtils.closeQuietly(outputStream);
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(_scheduler).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BackupCreateProgress>() {
                    @Override
                    public void onCompleted() {
                        // inProgress is cleared on the main thread; the canceled flag tells the
                        // listener whether the loop stopped early.
                        inProgress = false;
                        if (wListener != null && wListener.get() != null) {
                            wListener.get().onBackupCreateSucceed(waitingHandler.isRunCanceled());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        inProgress = false;
                        if (wListener != null && wListener.get() != null) {
                            PSException pse;
                            // Errors other than PSException are wrapped, so the listener always
                            // receives that type.
                            if (e instanceof PSException) {
                                pse = (PSException) e;
                            }
                            else {
                                pse = new PSException(e);
                            }
                            wListener.get().onBackupCreateFailed(pse);
                        }
                    }

                    @Override
                    public void onNext(BackupCreateProgress progress) {
                        if (wListener != null && wListener.get() != null) {
                            wListener.get().onBackupCreateProgress(progress);
                        }
                    }
                });
    }

    private void addFolderContent(ArchiveOutputStream _archiveOutput,
                                  File _fileOrFolder,
                                  String _basePath,
                                  List<String> _fileNames,
                                  WaitingHandler _waitingHandler,
                                  Subscriber<? super BackupCreateProgress> _subscriber) throws IOException {

        if (_basePath == null) {
            _basePath = _fileOrFolder.getAbsolutePath();
        }

        // Only direct children are scanned, with no recursion. A missing folder makes listFiles
        // return null, and the resulting exception ends the run through onError.
        for(File child: _fileOrFolder.listFiles()) {
            if (!child.isDirectory() && (_fileNames.contains(child.getName()) || isDBFile(child.getName()))) {
                addFile(_archiveOutput, child, _basePath, _waitingHandler, _subscriber);
            }
        }
    }

    private boolean isDBFile(String _filename) {
        // This is a substring match, so app.db, app.db-journal and app.db-wal all count.
        return _filename != null && _filename.indexOf("app.db") >= 0;
    }

    private void addFile(ArchiveOutputStream _archiveOutput,
                         File _file,
                         String _basePath,
                         WaitingHandler _waitingHandler,
                         Subscriber<? super BackupCreateProgress> _subscriber) throws IOException {

        if (_basePath == null) {
            _basePath = _file.getAbsolutePath();
        }

        BufferedInputStream input = null;
        FileInputStream fstream = null;
        try {
            fstream = new FileInputStream(_file);
            input = new BufferedInputStream(fstream, 2048);

            byte data[] = new byte[2048];
            // Strips the base path and its separator: with base /s, the file /s/p1/result.jpg
            // becomes app_data/p1/result.jpg.
            String entryName = "app_data/" + _file.getAbsolutePath().substring(_basePath.length() + 1);

            TarArchiveEntry entry = new TarArchiveEntry(_file, entryName);
            // The header size is taken from the file length before copying, so the file must not
            // change while it is read.
            entry.setSize(_file.length());

            _archiveOutput.putArchiveEntry(entry);

            int count;
            while ((count = input.read(data, 0, 2048)) != -1) {
                _archiveOutput.write(data, 0, count);
            }

            _archiveOutput.closeArchiveEntry();
        } finally {
            try {
                // Close errors are printed and swallowed so they do not replace an exception
                // thrown by the copy.
                input.close();
                fstream.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * progress counts the pages written so far, and total is the page count of the run; the task
     * reuses one instance.
     */
    public static class BackupCreateProgress {
        public int progress;
        public int total;
    }
}
