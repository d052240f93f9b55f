/*
 * Asks Google Drive for the account's storage quota on a background scheduler and turns it into a
 * PSStorageInfo of total and available bytes. goWithScheduler builds an Observable whose body
 * fetches the quota, fills the storageInfo field on the worker thread and completes. The
 * main-thread observer then reads that field and hands it to the listener. The listener is held
 * weakly, so if it has been collected nothing is reported; auth failures revoke access before
 * surfacing as errors.
 */
package com.elvotia.app.task.io;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.elvotia.app.google.PSGoogleAuthManager;
import com.elvotia.app.sync.exception.RemoteSyncPermissionException;
import com.elvotia.app.sync.storage.PSSyncableStorage;
import com.elvotia.app.util.PSException;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSGetStorageInfoTask {
    /**
     * Weak so a pending request does not keep the listener alive; both callbacks check it for null
     * first.
     */
    private WeakReference<PSGetStorageInfoTaskListener> wListener;
    /**
     * Written by call() on the scheduler thread and read in onCompleted on the main thread; a new
     * instance is made on each run.
     */
    private PSSyncableStorage.PSStorageInfo storageInfo;

    public PSGetStorageInfoTask(PSGetStorageInfoTaskListener listener) {
        this.wListener = new WeakReference<>(listener);
    }

    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    Drive mService = PSGoogleAuthManager.sharedInstance().getDriveService();
                    About about;
                    About.StorageQuota storage;

                    // setFields limits the About response to storageQuota, the only part read
                    // below.
                    Drive.About.Get get = mService.about().get().setFields("storageQuota");
                    try {
                        about = get.execute();
                    } catch (SecurityException | UserRecoverableAuthIOException e) {
                        // On a security or recoverable-auth failure, access is revoked first, then
                        // a RemoteSyncPermissionException carries the cause to onError.
                        PSGoogleAuthManager.sharedInstance().revokeAccess();
                        throw new RemoteSyncPermissionException(e);
                    }
                    storage = about.getStorageQuota();

                    storageInfo = new PSSyncableStorage.PSStorageInfo();
                    // Drive gives no limit for an account with unlimited storage.
                    storageInfo.storageQuota = storage.getLimit() != null ? storage.getLimit() : Long.MAX_VALUE;
                    // Example: a limit of 15,000,000,000 and usage of 4,000,000,000 give
                    // 11,000,000,000 available; with no limit the result is Long.MAX_VALUE minus
                    // usage.
                    storageInfo.storageAvailable = storageInfo.storageQuota - storage.getUsage();

                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        })
                .subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                        if (wListener != null && wListener.get() != null) {
                            wListener.get().onGetStorageInfoSucceed(storageInfo);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (wListener != null && wListener.get() != null) {
                            // call() passes errors unwrapped, so wrapping happens here: a
                            // PSException goes through as-is and anything else is wrapped.
                            PSException exception = e instanceof PSException ? (PSException) e : new PSException(e);
                            wListener.get().onGetStorageInfoFailed(exception);
                        }
                    }

                    @Override
                    public void onNext(Void aVoid) {
                    }
                });
    }

    public interface PSGetStorageInfoTaskListener {
        void onGetStorageInfoSucceed(PSSyncableStorage.PSStorageInfo info);

        void onGetStorageInfoFailed(PSException exception);
    }
}
