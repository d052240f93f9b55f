/*
 * Moves pages from one document to the end of another, saving each page with its new document id
 * and index, then re-indexes and re-dates both documents. It runs on a background scheduler and
 * reports success or a PSException to an optional listener on the Android main thread. The
 * Observable emits no values.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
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

public class PSMovePageTask {
    private List<PSPage> pageList;
    private PSDocument targetDocument;
    private PSMovePageTaskListenner listener;

    public PSMovePageTask(List<PSPage> pageList, PSDocument targetDocument, PSMovePageTaskListenner listener) {
        this.pageList = pageList;
        this.targetDocument = targetDocument;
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
                    DBService db = PSStorage.defaultStorage().dbService();
                    // the source document must be read before the pages are reassigned
                    int sourceDocumentID = pageList.size() > 0 ? pageList.get(0).documentID : 0;
                    for (PSPage page : pageList) {
                        page.documentID = targetDocument.documentID;
                        // The maximum is re-read for every page, after the previous page has been
                        // saved. If each save is visible to the next query, a target maximum of 4
                        // gives two moved pages 5 and 6, in list order.
                        page.pageIndex = db.selectMaxPageIndexInDocument(targetDocument) + 1;
                        db.updatePSPage(page, false);
                    }
                    // With an empty list, no index or date is touched and the task just completes.
                    if (pageList.size() > 0) {
                        Date dateModified = new Date();
                        // Both documents are re-indexed only after all pages are saved, and both
                        // get the same modification date.
                        db.updatePSPagesIndex(targetDocument.documentID);
                        db.updatePSPagesIndex(sourceDocumentID);
                        db.updatePSDocumentDateModify(targetDocument.documentID, dateModified);
                        db.updatePSDocumentDateModify(sourceDocumentID, dateModified);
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
                            listener.onFailed((PSException) e);
                        }
                    }

                    @Override
                    public void onNext(Void aVoid) {
                    }
                });
    }


    public interface PSMovePageTaskListenner {
        void onSucceed();

        void onFailed(PSException e);
    }
}
