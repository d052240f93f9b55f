/*
 * Moves a list of documents to the trash on a background scheduler and reports the outcome to a
 * listener on the Android main thread. The list and listener are read only when the subscription
 * runs. Each document is trashed recursively with one shared timestamp, then the containing
 * folder's modification date is stamped, and any partial failure is turned into an error.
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

public class PSTrashDocumentTask {
    private List<PSDocument> documentList = null;
    private PSTrashDocumentTaskListenner listener = null;

    public PSTrashDocumentTask(List<PSDocument> documentList, PSTrashDocumentTaskListenner listener) {
        this.documentList = documentList;
        this.listener = listener;
    }

    /**
     * Runs on the computation scheduler; goWithScheduler lets a caller choose another one.
     */
    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    boolean succeed = true;
                    // One timestamp is shared by every trashed item and the folder stamp, so they
                    // record the same moment.
                    Date datetime = new Date();
                    for (PSDocument document : documentList) {
                        // &= keeps the loop going after a failed item, so every document is
                        // attempted; one false fails the whole run afterwards.
                        succeed &= PSPersistenceService.sharedInstance().recursiveTrashDocumentOrFolder(document, datetime);
                    }
                    // Only the first document's folder is stamped, even when some items failed. An
                    // empty list skips this step and completes as a success.
                    if (documentList.size() > 0) {
                        PSDocument document = documentList.get(0);
                        int folderID = document.directoryId;
                        PSStorage.defaultStorage().dbService().updatePSDocumentDateModify(folderID, datetime);
                    }
                    if (!succeed) {
                        throw new PSException("Not every item could be moved to the trash.");
                    }
                    subscriber.onCompleted();
                } catch (Exception ex) {
                    subscriber.onError(ex);
                }
            }
        }).subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Void>() {
            @Override
            public void onCompleted() {
                if (listener != null) {
                    listener.onSucceed();
                }
            }

            @Override
            public void onError(Throwable e) {
                // With no listener the outcome is dropped; other exceptions are wrapped so
                // onFailed always receives a PSException.
                if (listener != null) {
                    PSException ex;
                    if (e instanceof PSException) {
                        ex = (PSException) e;
                    } else {
                        ex = new PSException(e);
                    }
                    listener.onFailed(ex);
                }
            }

            @Override
            public void onNext(Void s) {
            }
        });
    }

    public interface PSTrashDocumentTaskListenner {
        void onSucceed();
        void onFailed(PSException ex);
    }
}
