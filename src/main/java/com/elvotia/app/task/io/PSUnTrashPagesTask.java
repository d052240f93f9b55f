/*
 * Restores trashed pages in the background and then refreshes every document those pages belong
 * to, reporting the result to a listener on the Android main thread. The restore call runs first,
 * then each distinct owning document gets its page index updated and its modification date set to
 * one shared timestamp. Any exception ends the run as a PSException delivered to onFailed.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.PSException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSUnTrashPagesTask {
    private List<PSPage> pageList = null;
    private PSUnTrashPagesTaskListener listener = null;

    public PSUnTrashPagesTask(List<PSPage> pageList, PSUnTrashPagesTaskListener listener) {
        this.pageList = pageList;
        this.listener = listener;
    }

    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    // Pages are restored before any document is touched; an exception here skips
                    // all document updates.
                    PSPersistenceService.sharedInstance().untrashPageList(pageList);

                    Date datetime = new Date();

                    // Collects distinct document IDs in first-seen order, e.g. pages from
                    // documents 7, 7, 3 give [7, 3], so each document is updated once.
                    List<Integer> documentIDs = new ArrayList<Integer>();
                    for (PSPage page : pageList) {
                        Integer documentID = page.documentID;
                        if (!documentIDs.contains(documentID)) {
                            documentIDs.add(documentID);
                        }
                    }
                    for (Integer documentID : documentIDs) {
                        // updatePSPagesIndex runs before the date stamp for each document, and
                        // every document gets the same timestamp.
                        PSStorage.defaultStorage().dbService().updatePSPagesIndex(documentID);
                        PSStorage.defaultStorage().dbService().updatePSDocumentDateModify(documentID, datetime);
                    }

                    subscriber.onCompleted();
                } catch (Exception ex) {
                    // Errors are wrapped here so the chain carries a PSException; onError below
                    // wraps again for anything raised elsewhere in the chain.
                    if (ex instanceof PSException) {
                        subscriber.onError(ex);
                    } else {
                        subscriber.onError(new PSException(ex));
                    }
                }
            }
        }).subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Void>() {
            @Override
            public void onCompleted() {
                // With no listener, success and failure are both dropped.
                if (listener != null) {
                    listener.onSucceed();
                }
            }

            @Override
            public void onError(Throwable e) {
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

    public interface PSUnTrashPagesTaskListener {
        void onSucceed();
        void onFailed(PSException ex);
    }
}
