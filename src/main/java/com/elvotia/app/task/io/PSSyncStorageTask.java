package com.elvotia.app.task.io;

import com.elvotia.app.PSApplication;
import com.elvotia.app.PSRemoteConfig;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.notification.PSNotification;
import com.elvotia.app.sync.PSSyncStorageManager;
import com.elvotia.app.sync.storage.PSAppDataSyncableStorage;
import com.elvotia.app.sync.storage.PSSyncableStorage;
import com.elvotia.app.util.PSException;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * PSSyncStorageTask provide async and callback to caller when sync/ upload and download of resource completed
 */

//implemented as singleton as single task object

public class PSSyncStorageTask {

    /**
     * volatile is needed for the double-checked locking in sharedInstance(), so that no thread
     * sees a partly built instance.
     */
    private static volatile PSSyncStorageTask sharedInstance;

    /**
     * Callbacks run on the Android main thread. A cancelled sync is reported through
     * onSyncSucceed(true), not through onSyncFailed.
     */
    public interface PSSyncStorageTaskListenner {

        public void onSyncStart();

        public void onSyncProgress(PSSyncStorageTaskProgress value);

        public void onSyncSucceed(boolean isCancel);

        /**
         * once task has been completed with failure, exception will describe problems that cause fail
         *
         * @param exception
         */
        public void onSyncFailed(PSException exception);

        /**
         * once task has been completed with failure but backoff sync retry is active, onSyncBackoffRetry will notify to clients notice
         */
        public void onSyncBackoffRetry();
    }

    /**
     * A new manager is built inside call() on every attempt, including each retry. cancelSync
     * reaches only the most recent one.
     */
    private PSSyncStorageManager manager;

    //state of sync storage manager
    //the State machine could be like
    //StateIdle -> StateStart -> StateProgress -> StateIdle
    //                                         -> StateRetry -> StateIdle

    public enum PSSyncStorageState
    {
        /**
         * Sync storage task in idle state
         */
        StateIdle
        /**
         * Sync storage task in progress start state
         */
        ,StateStart
        /**
         * Sync storage task in progress state
         */
        ,StateProgress
        /**
         * Sync storage task in retry state
         */
        ,StateRetry
    }

    /**
     * Listeners receive this one shared instance every time. The sync thread keeps mutating it, so
     * copy the values if they must be kept.
     */
    public class PSSyncStorageTaskProgress {
        public int progress;
        public int total;
    }

    /**
     * Written on the main thread by the observer and retry handler, and on the sync thread in
     * onSyncCancel.
     */
    private PSSyncStorageState state;

    private PSSyncableStorage syncableStorage;

    /**
     * Only go() stores the subscription. A run started directly through goWithScheduler cannot be
     * torn down by cancelSync while in StateRetry.
     */
    private Subscription subscription;

    /**
     * Read each time an attempt starts, so a change takes effect on the next retry.
     */
    private boolean forceSync;

    private PSSyncStorageTaskProgress syncProgress = new PSSyncStorageTaskProgress();

    private PSSyncStorageTaskListenner listener;

    /**
     * Never reset between runs. The initial 0 lets the first update of the first run through.
     */
    private long lastTimeCallProgress;

    //singleton creation mechanism

    private PSSyncStorageTask() {
        state = PSSyncStorageState.StateIdle;
    }

    public static PSSyncStorageTask sharedInstance() {

        // The outer check avoids locking once the instance exists. The inner check stops two
        // threads from both creating one.
        if (sharedInstance == null) {
            synchronized (PSSyncStorageTask.class) {
                if (sharedInstance == null)
                    sharedInstance = new PSSyncStorageTask();
            }
        }
        return sharedInstance;
    }

    public void setListener(PSSyncStorageTaskListenner listener) {
        this.listener = listener;
    }

    public void setSyncableStorage(PSSyncableStorage syncableStorage) {
        this.syncableStorage = syncableStorage;
    }

    /**
     * StateRetry also counts as in progress, even while only a backoff timer is pending.
     */
    public boolean isInprogress() {
        return state != PSSyncStorageState.StateIdle;
    }

    public PSSyncStorageState getState() {
        return this.state;
    }

    public void setForceSync(boolean forceSync) {
        this.forceSync = forceSync;
    }

    //cancel mechanism

    public void cancelSync() {
        // This only reaches a running attempt. During StateRetry no attempt is running, so the
        // code below ends the run itself.
        if (this.manager != null) {
            this.manager.cancelSync();
        }

        //for sync cancel case happen on retry state, we force cancel retry sync

        if (state == PSSyncStorageState.StateRetry) {

            //unsubscribe to force cancel sync storage retry task

            if (subscription != null && !subscription.isUnsubscribed())
                subscription.unsubscribe();

            //change state to idle

            state = PSSyncStorageState.StateIdle;
            // The observer will not fire after unsubscribe, so the listener is told here that the
            // run ended cancelled.
            if (this.listener != null)
                this.listener.onSyncSucceed(true);

            //clean listener

            if (this.manager != null) {
                this.manager.setListener(null);
            }
            // Dropping the manager makes isCancel() return false from now on.
            this.manager = null;
        }

    }

    //check if sync cancel happen, listenner will be inform with true value of isCancel
    public boolean isCancel() {
        // Reflects only the manager of the latest attempt. It is false before the first run and
        // after a cancel in retry.
        if (this.manager != null) {
            return this.manager.isSyncCanceled();
        }
        return false;
    }

    public PSSyncStorageTaskProgress getSyncProgress() {
        return this.syncProgress;
    }

    //start sync on a new thread and keep the subscription for cancelling

    public Subscription go() {
        // Each run gets its own thread, and the subscription is kept so cancelSync can reach it.
        subscription = goWithScheduler(Schedulers.newThread());
        return subscription;
    }

    public Subscription goWithScheduler(Scheduler scheduler) {

        // This reset happens once when the pipeline is built. Retries reset progress separately in
        // the retry handler.
        syncProgress.progress = 0;
        syncProgress.total = 0;

        // retryWhen resubscribes, so this body runs again for each attempt with a fresh storage
        // wrapper and manager.
        return Observable.<PSSyncStorageTaskProgress>create(new Observable.OnSubscribe<PSSyncStorageTaskProgress>() {
            @Override
            public void call(Subscriber<? super PSSyncStorageTaskProgress> subscriber) {

                //configure top level wrapper for sync operations

                PSAppDataSyncableStorage appDataSyncableStorage = new PSAppDataSyncableStorage(PSStorage.defaultStorage());

                //start sync between app data and the syncable storage

                manager = new PSSyncStorageManager(appDataSyncableStorage, syncableStorage);

                //do sync with listener thru to caller

                manager.sync(new PSSyncStorageManager.PSSyncStorageManagerListener() {
                    @Override
                    public void onSyncStart() {
                        // Whatever this first emission of a run carries, the observer turns it
                        // into onSyncStart.
                        subscriber.onNext(syncProgress);
                    }

                    @Override
                    public void onSyncProgressStart(int totalItems) {
                        syncProgress.progress = 0;
                        syncProgress.total = totalItems;

                        // Not throttled, so the listener always sees the new total.
                        subscriber.onNext(syncProgress);
                    }

                    @Override
                    public void onSyncProgressUpdate(int completedItems, int totalItems) {
                        // syncProgress is always updated, even when the emission below is
                        // throttled, so getSyncProgress() stays current.
                        syncProgress.progress = completedItems;
                        syncProgress.total = totalItems;

                        //throttled progress callback

                        callbackSubscriberOnNext(subscriber, syncProgress);
                    }

                    @Override
                    public void onSyncFailed(Exception ex) {
                        ex.printStackTrace();
                        // Errors go through retryWhen first and reach onError only when no retry
                        // is allowed.
                        subscriber.onError(ex);
                    }

                    @Override
                    public void onSyncSucceed(boolean isNotify) {
                        // The system notification is shown only when the manager asks for it and
                        // the app is in the background.
                        if (isNotify && !PSApplication.get().isAppOnForegrounded()) {
                            PSNotification.sharedInstance().notifySyncSuccess();
                        }
                        subscriber.onCompleted();
                    }

                    @Override
                    public void onSyncCancel() {
                        //cancel sync manually
                        state = PSSyncStorageState.StateIdle;
                        // Completing makes the observer report onSyncSucceed with isCancel() from
                        // the manager.
                        subscriber.onCompleted();
                    }
                }, forceSync);
            }
        })

                //schedule excute at background thread
                .subscribeOn(scheduler)

                //set the result will be posted to androidUI thread
                .observeOn(AndroidSchedulers.mainThread())

                //retry feature, now support simple retry only

                .retryWhen(new Func1<Observable<? extends Throwable>, Observable<?>>() {

                    //retry count indicator

                    private int retryCount;

                    // retryCount belongs to this handler instance, which is created per
                    // goWithScheduler call. It counts across all attempts of one run and starts at
                    // 0 for the next run.
                    @Override
                    public Observable<?> call(Observable<? extends Throwable> observable) {

                        // With sync_rx_retry_count at 3, a run makes at most 4 attempts before the
                        // error reaches onError.
                        return observable.flatMap(new Func1<Throwable, Observable<?>>() {
                            @Override
                            public Observable<?> call(Throwable throwable) {

                                //check total retry count, if it reaches the limit notice exception to caller
                                if (retryCount >= PSRemoteConfig.sharedInstance().sync_rx_retry_count)
                                    return Observable.error(throwable);

                                //check if throwable inherited from supported exception that need retry or not

                                boolean allow = false;
                                // Names are matched with isInstance, so subclasses of a listed
                                // exception also qualify.
                                for (String name : PSRemoteConfig.sharedInstance().sync_rx_retry_exceptions) {

                                    Class clazz;
                                    try {
                                        clazz = Class.forName(name);

                                    } catch (ClassNotFoundException ex) {

                                        // Names that do not resolve to a class are ignored, not
                                        // treated as errors.
                                        continue;
                                    }

                                    boolean matched = clazz.isInstance(throwable);

                                    if (matched) {
                                        allow = true;
                                        break;
                                    }
                                }

                                //if allow retry, handle retry wait state time by remote config
                                //after retry, reset progress info
                                if (allow) {
                                    retryCount++;

                                    // With state left at StateRetry, the next attempt's first
                                    // emission is reported as onSyncProgress, not onSyncStart.
                                    state = PSSyncStorageState.StateRetry;

                                    syncProgress.progress = 0;
                                    syncProgress.total = 0;

                                    if (listener != null)
                                        listener.onSyncBackoffRetry();

                                    // The delay is the same for every retry. When the timer fires,
                                    // the whole observable is subscribed again.
                                    return Observable.timer(PSRemoteConfig.sharedInstance().sync_rx_retry_delay_seconds
                                            , TimeUnit.SECONDS);
                                } else
                                    return Observable.error(throwable);
                            }
                        });
                    }
                },AndroidSchedulers.mainThread())

                .subscribe(new Observer<PSSyncStorageTaskProgress>() {
                    @Override
                    public void onCompleted() {
                        // Both a normal finish and a cancel end here. isCancel() tells them apart.
                        state = PSSyncStorageState.StateIdle;
                        if (listener != null) {
                            listener.onSyncSucceed(isCancel());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        state = PSSyncStorageState.StateIdle;
                        if (listener != null) {

                            // Manager failures can be any Exception, so they are wrapped to keep
                            // the listener's PSException type.
                            PSException ex = e instanceof PSException ? (PSException) e:new PSException(e);
                            listener.onSyncFailed(ex);
                        }
                    }

                    // The first emission while StateIdle becomes onSyncStart. Every later one
                    // becomes onSyncProgress.
                    @Override
                    public void onNext(PSSyncStorageTaskProgress syncProgress) {

                        //increate state machine

                        if (state == PSSyncStorageState.StateIdle) {
                            state = PSSyncStorageState.StateStart;

                            //only notify onSyncStart when state switched

                            if (listener != null) {
                                listener.onSyncStart();
                            }
                        }
                        else {

                            state = PSSyncStorageState.StateProgress;

                            if (listener != null) {
                                    listener.onSyncProgress(syncProgress);
                            }
                        }
                    }
                });
    }

    /**
     * Passes an update only if more than 100 ms have passed since the last one passed. Updates at
     * 0, 50 and 120 ms let through 0 and 120. The final update of a run can be dropped, so the
     * listener may never see progress equal to total.
     */
    private void callbackSubscriberOnNext(Subscriber subscriber, PSSyncStorageTaskProgress syncProgress) {
        long currentTimeMillis = new Date().getTime();
        if (currentTimeMillis - lastTimeCallProgress > 100) {
            lastTimeCallProgress = currentTimeMillis;
            subscriber.onNext(syncProgress);
        }
    }
}
