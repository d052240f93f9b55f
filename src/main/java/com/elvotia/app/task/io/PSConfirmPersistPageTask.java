/*
 * Asks PSPersistenceService to confirm persisting one page on a background scheduler, by default
 * the computation scheduler, and reports onSucceed with that page or onFailed on the Android main
 * thread. The listener is held strongly and may be null, in which case results are dropped.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.PSException;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSConfirmPersistPageTask {
    public interface PSConfirmPersistPageTaskListenner {
        void onSucceed(PSPage page);
        void onFailed(PSException e);
    }

    private PSPage page;
    private PSConfirmPersistPageTaskListenner listener;

    public PSConfirmPersistPageTask(PSPage page, PSConfirmPersistPageTaskListenner listener) {
        this.page = page;
        this.listener = listener;
    }

    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {

        Observable confirmObservable;
        confirmObservable = Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    PSPersistenceService.sharedInstance().confirmedToPersistPage(page);
                    subscriber.onCompleted();

                } catch (Exception ex) {
                    // Every failure becomes a PSException here, which the cast in onError relies
                    // on.
                    if (ex instanceof PSException) {
                        subscriber.onError(ex);
                    } else {
                        subscriber.onError(new PSException(ex));
                    }
                }
            }
        });

        return confirmObservable
                .subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Observer<Void>() {
                            @Override
                            public void onCompleted() {
                                if (listener != null) {
                                    listener.onSucceed(page);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (listener != null) {
                                    listener.onFailed((PSException)e);
                                }
                            }

                            // The observable emits no items; only completion or error reach the
                            // listener.
                            @Override
                            public void onNext(Void v) {
                            }
                        });
    }

}
