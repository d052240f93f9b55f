/*
 * Copies a list of documents off the main thread and reports back on the Android main thread. On
 * subscription, goWithScheduler runs the copy loop, which fills resultCopyList in input order and
 * then completes without emitting items. The observer hands that list to the listener on success.
 * Any exception is reported as a PSException.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.util.PSException;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSCopyDocumentTask {
    private List<PSDocument> documentList;
    /**
     * Written by the worker thread and read in onCompleted on the main thread. It is replaced on
     * every run.
     */
    private List<PSDocument> resultCopyList;
    private PSCopyDocumentTaskListenner listener;

    public interface PSCopyDocumentTaskListenner {
        void onSucceed(List<PSDocument> result);
        void onFailed(PSException e);
    }

    public PSCopyDocumentTask(List<PSDocument> documents, PSCopyDocumentTaskListenner listenner) {
        this.documentList = documents;
        this.listener = listenner;
    }

    /**
     * Runs the copy on the RxJava computation scheduler.
     */
    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    /**
     * The caller chooses the worker thread, while listener callbacks always arrive on the main
     * thread. Unsubscribing the returned Subscription stops delivery to the listener.
     */
    public Subscription goWithScheduler(Scheduler scheduler) {

        Observable<Void> copyObservable = Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    // A fresh list per run keeps repeated subscriptions from accumulating earlier
                    // copies.
                    resultCopyList = new ArrayList<>();
                    boolean isSuccess = true;
                    for (PSDocument doc : documentList) {
                        PSDocument result = PSPersistenceService.sharedInstance().copyPSDocument(doc);
                        // Every result is added, including null, so position i of the result
                        // matches input document i.
                        resultCopyList.add(result);
                        if (!isSuccess || result == null) {
                            isSuccess = false;
                        }
                    }

                    // Completion alone signals success, since no onNext is ever sent.
                    subscriber.onCompleted();
                } catch (Exception e) {
                    // Errors from the loop are normalized to PSException so the cast in onError
                    // below holds for them.
                    if (e instanceof PSException) {
                        subscriber.onError(e);
                    } else {
                        subscriber.onError(new PSException(e));
                    }
                }
            }
        });

        return copyObservable.subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                        // A null listener is allowed; results are then dropped.
                        if (listener != null) {
                            listener.onSucceed(resultCopyList);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (listener != null) {
                            listener.onFailed((PSException) e);
                        }
                    }

                    @Override
                    public void onNext(Void psDocument) {
                    }
                });

    }

}
