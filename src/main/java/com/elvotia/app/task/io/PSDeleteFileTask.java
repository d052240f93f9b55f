/*
 * Deletes one file, or a folder with everything in it, on a background scheduler and reports the
 * outcome to an optional listener on the Android main thread. go() picks the io scheduler and
 * hands off to goWithScheduler, which builds an Observable whose body does the deletion and emits
 * only completion or an error, never a value. Any caught failure reaches the listener as a
 * PSException.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.util.PSException;

import java.io.File;

import org.apache.commons.io.FileUtils;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSDeleteFileTask {
    private File fileOrFolder;
    private PSDeleteFileTaskListenner listener;

    public PSDeleteFileTask(File fileOrFolder, PSDeleteFileTaskListenner listener) {
        this.fileOrFolder = fileOrFolder;
        this.listener = listener;
    }

    public Subscription go() {
        return goWithScheduler(Schedulers.io());
    }

    /**
     * Returns the Subscription so the caller can unsubscribe; subscribeOn runs the deletion on the
     * given scheduler, while observeOn moves both listener callbacks to the main thread.
     */
    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    // A path that does not exist is not treated as an error: the task still
                    // completes and onSucceed fires.
                    if (fileOrFolder.exists()) {
                        if (fileOrFolder.isDirectory()) {
                            FileUtils.deleteDirectory(fileOrFolder);
                        } else {
                            fileOrFolder.delete();
                        }
                    }
                    subscriber.onCompleted();
                } catch (Exception e) {
                    if (e instanceof PSException) {
                        subscriber.onError(e);
                    } else {
                        subscriber.onError(new PSException(e));
                    }
                }
            }
        })
                .subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                        if (listener != null) {
                            listener.onSucceed();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (listener != null) {
                            // The cast relies on call() wrapping each caught Exception that is not
                            // already a PSException before passing it on.
                            listener.onFailed((PSException) e);
                        }
                    }

                    @Override
                    public void onNext(Void aVoid) {
                    }
                });
    }


    public interface PSDeleteFileTaskListenner {
        void onSucceed();

        void onFailed(PSException e);
    }
}
