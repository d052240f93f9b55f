/*
 * Merges the normal-status pages of several documents into a target document. It reassigns their
 * document id and appends them after the target's highest page index, then re-indexes the target
 * and updates modification dates. It runs on a background scheduler and reports success or a
 * PSException to an optional listener on the Android main thread; the Observable emits no values.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.PSGlobal;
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

public class PSMergeDocumentTask {
    private List<PSDocument> documentList;
    private PSDocument targetDocument;
    private PSMergeDocumentTaskListenner listener;

    public PSMergeDocumentTask(List<PSDocument> documentList, PSDocument targetDocument, PSMergeDocumentTaskListenner listener) {
        this.documentList = documentList;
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
                    int targetDocumentID = targetDocument.documentID;
                    // Read once before the loop, and the counter then runs across all source
                    // documents, so appended pages get strictly increasing indices. Example: with
                    // a target maximum of 5, a first source with 3 pages gives 6, 7, 8, and a
                    // second with 2 pages gives 9, 10.
                    int maxPageIndex = db.selectMaxPageIndexInDocument(targetDocument);
                    for (PSDocument sourceDocument : documentList) {
                        // The target itself may appear in the list; it is skipped so its own pages
                        // are not moved onto themselves.
                        if (!sourceDocument.equals(targetDocument)) {
                            // Only pages in kStatusNormal are moved; pages in other statuses stay
                            // with the source document.
                            List<PSPage> pages = db.selectAllPageInDocument(sourceDocument.documentID, PSGlobal.PSItemStatus.kStatusNormal);
                            for (PSPage page : pages) {
                                page.documentID = targetDocumentID;
                                page.pageIndex = ++maxPageIndex;
                            }

                            // Each source's pages are written in one batch after all of them are
                            // renumbered in memory.
                            db.updatePSPagesForMerge(pages);
                        }
                    }

                    Date dateModified = new Date();
                    // Re-indexing runs after every source is merged; the same date is then stamped
                    // on the target document and, through its directoryId, on its containing
                    // directory.
                    db.updatePSPagesIndex(targetDocumentID);
                    db.updatePSDocumentDateModify(targetDocumentID, dateModified);
                    db.updatePSDocumentDateModify(targetDocument.directoryId, dateModified);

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


    public interface PSMergeDocumentTaskListenner {
        void onSucceed();

        void onFailed(PSException e);
    }
}
