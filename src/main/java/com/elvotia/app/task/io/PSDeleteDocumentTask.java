/*
 * Deletes a list of documents on a worker thread and notifies a listener on the Android main
 * thread. After the deletes, it stamps the current time as the modify date for the first
 * document's directoryId. Completion or a PSException is reported, and no items are emitted.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.util.PSException;

import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSDeleteDocumentTask {
    private List<PSDocument> documentList;
    private PSDeleteDocumentTaskListenner listener;

    public interface PSDeleteDocumentTaskListenner {

        void onSucceed();

        void onFailed(PSException e);
    }

    public PSDeleteDocumentTask(List<PSDocument> documents, PSDeleteDocumentTaskListenner listenner) {
        this.documentList = documents;
        this.listener = listenner;
    }

    /**
     * Runs the deletion on the RxJava computation scheduler.
     */
    public Subscription go() {
        return goWithScheduler (Schedulers.computation());
    }

    /**
     * The caller picks the worker thread, and callbacks are always delivered on the main thread
     * through observeOn. The returned Subscription can be unsubscribed to stop delivery.
     */
    public Subscription goWithScheduler(Scheduler scheduler) {

        Observable<Void> deleteObservable = Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {

                    boolean isSuccess = true;
                    for (PSDocument doc : documentList) {
                        // Documents are deleted one by one in list order. An exception thrown here
                        // stops the loop, and the remaining documents are left undeleted.
                        boolean rs = PSPersistenceService.sharedInstance().deletePSDocument(doc);
                        if (!rs || !isSuccess) {
                            isSuccess = false;
                        }
                    }
                    // The timestamp is taken after all deletes have finished.
                    Date date = new Date();
                    // An empty list skips the date update entirely, so get(0) is never reached on
                    // it.
                    if (documentList.size() > 0){
                        PSDocument doc = documentList.get(0);
                        // Only the first document's directoryId is stamped. Documents in the batch
                        // from other directories do not get their dates updated here.
                        int directoryId = doc.directoryId;
                        PSStorage.defaultStorage().dbService().updatePSDocumentDateModify(directoryId, date);
                    }

                    // Completion without any onNext is the success signal.
                    subscriber.onCompleted();
                } catch (Exception e) {
                    // Non-PSException errors are wrapped, which keeps the PSException cast in
                    // onError valid for errors raised here.
                    if (e instanceof PSException) {
                        subscriber.onError(e);
                    } else {
                        subscriber.onError(new PSException(e));
                    }
                }
            }
        });

        return deleteObservable.subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                        // With a null listener, the outcome is silently dropped.
                        if (listener != null) {
                            listener.onSucceed();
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
