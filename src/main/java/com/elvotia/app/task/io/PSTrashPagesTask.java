/*
 * Trashes a batch of pages away from the caller's thread and reports the outcome once, on the main
 * thread. goWithScheduler builds an Observable whose body trashes every page with one timestamp,
 * then for each distinct owning document renumbers its pages and stamps its modify date, and
 * finally completes; any exception becomes onError. The observable is subscribed at once, so
 * calling go starts the work, and the returned Subscription can be unsubscribed to stop the
 * listener callbacks. The page list is copied at construction and never changed afterwards, so the
 * worker reads a fixed snapshot.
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

/**
 * Moves pages to the trash with one trash date, then reindexes the remaining pages and stamps the
 * modify date of each document they belong to. Work runs on the given scheduler, and the listener
 * is called on the main thread.
 */
public class PSTrashPagesTask {
    private List<PSPage> pageList = null;
    private PSTrashPagesTaskListener listener = null;

    /**
     * A null listener is allowed, since both callbacks check for it before calling.
     */
    public PSTrashPagesTask(List<PSPage> pageList, PSTrashPagesTaskListener listener) {
        // A copy, because the caller may clear its selection list while the task is running.
        this.pageList = new ArrayList<>(pageList);
        this.listener = listener;
    }

    /**
     * Runs the database work on RxJava's computation scheduler; goWithScheduler lets a caller pick
     * another scheduler.
     */
    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    /**
     * subscribeOn puts the body on the given scheduler and observeOn moves the callbacks to the
     * main looper. The stream never emits items, only completion or an error.
     */
    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    // One date for the whole batch, so the pages trashed together share it.
                    Date datetime = new Date();
                    PSPersistenceService.sharedInstance().trashPageList(pageList, datetime);

                    // Each documentID is collected once, so a document with several trashed pages
                    // is reindexed and stamped a single time. An empty list yields no IDs and just
                    // completes.
                    List<Integer> documentIDs = new ArrayList<Integer>();
                    // Example: pages from documents 7, 7 and 9 give IDs [7, 9], so document 7 is
                    // handled once.
                    for (PSPage page : pageList) {
                        Integer documentID = page.documentID;
                        if (!documentIDs.contains(documentID)) {
                            documentIDs.add(documentID);
                        }
                    }
                    // This loop follows trashPageList, so the remaining normal pages are numbered
                    // without gaps.
                    for (Integer documentID : documentIDs) {
                        PSStorage.defaultStorage().dbService().updatePSPagesIndex(documentID);
                        // Uses the same datetime as the trash step, so the document's modify date
                        // equals its pages' trash date.
                        PSStorage.defaultStorage().dbService().updatePSDocumentDateModify(documentID, datetime);
                    }

                    subscriber.onCompleted();
                } catch (Exception ex) {
                    // Errors reach the observer already as PSException, so the wrapping in onError
                    // is only a fallback.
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

    /**
     * Per run, exactly one of the two callbacks is called, and always on the main thread.
     */
    public interface PSTrashPagesTaskListener {
        void onSucceed();
        void onFailed(PSException ex);
    }
}
