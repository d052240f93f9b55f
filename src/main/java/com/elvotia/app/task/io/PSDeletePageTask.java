/*
 * Deletes a list of pages through the shared persistence service on a background scheduler. When
 * asked, it then re-indexes and re-dates the document the pages came from, and it notifies an
 * optional listener on the Android main thread. goWithScheduler builds an Observable that emits no
 * values, only completion or a PSException, and returns its Subscription; go() uses the
 * computation scheduler.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.backend.PSStorage;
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

public class PSDeletePageTask {
    private List<PSPage> pageList;
    /**
     * When true, the owning document's pages are re-indexed and its modification date is set after
     * the deletes.
     */
    private boolean updateRelatedObject;
    private PSDeletePageTaskListenner listener;

    public PSDeletePageTask(List<PSPage> pageList, boolean updateRelatedObject, PSDeletePageTaskListenner listener) {
        this.pageList = pageList;
        this.updateRelatedObject = updateRelatedObject;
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
                    boolean isAllDeleteSuccessed = true;
                    // Every page is attempted even if an earlier deletePage returns false; only an
                    // exception stops the loop.
                    for (PSPage page : pageList) {
                        if (!PSPersistenceService.sharedInstance().deletePage(page)) {
                            isAllDeleteSuccessed = false;
                        }
                    }

                    if (updateRelatedObject) {
                        Date dateModified = new Date();
                        // An empty list skips the document update, since there is no page to read
                        // a documentID from.
                        if (pageList.size() > 0) {
                            // Only the first page's document is updated, so the list is expected
                            // to hold pages of a single document.
                            int documentID = pageList.get(0).documentID;
                            PSStorage.defaultStorage().dbService().updatePSPagesIndex(documentID);
                            PSStorage.defaultStorage().dbService().updatePSDocumentDateModify(documentID, dateModified);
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
                            // The cast relies on call() wrapping any other caught Exception in a
                            // PSException.
                            listener.onFailed((PSException) e);
                        }
                    }

                    @Override
                    public void onNext(Void aVoid) {
                    }
                });
    }


    public interface PSDeletePageTaskListenner {
        void onSucceed();

        void onFailed(PSException e);
    }
}
