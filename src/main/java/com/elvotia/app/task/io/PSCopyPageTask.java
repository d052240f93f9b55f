/*
 * Copies a list of pages into a target document on a background scheduler, then updates the
 * document's modification date and reports to the listener on the Android main thread. Each page
 * is cloned and given a random ID before PSPersistenceService copies it, and a null result from
 * copyPSPage counts as failure.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.SystemUtil;

import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSCopyPageTask {
    public interface PSCopyPageTaskListenner {
        void onSucceed();
        void onFailed(PSException e);
    }

    private PSCopyPageTaskListenner listener;
    private List<PSPage> pageList;
    private PSDocument targetDocument;

    public PSCopyPageTask(List<PSPage> pageList, PSDocument targetDocument, PSCopyPageTaskListenner listener) {
        this.pageList = pageList;
        this.targetDocument = targetDocument;
        this.listener = listener;
    }

    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {

        Observable copyObservable;
        copyObservable = Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    // Once a copy fails, the remaining pages are no longer copied
                    boolean copySucceed = true;
                    for (PSPage page : pageList) {
                        // Cloning and the new ID still happen for every page after a failure; only
                        // the copy call is skipped. With pages A, B and C where B fails, A is
                        // copied, C is not, and the run reports failure.
                        PSPage clonedPage = page.clone();
                        // Gives the copy its own ID rather than the source page's.
                        clonedPage.pageID = SystemUtil.getRandomIntId();
                        if (copySucceed) {
                            copySucceed = PSPersistenceService.sharedInstance().copyPSPage(clonedPage, targetDocument) != null;
                        }
                    }

                    // Runs even when some copies failed or the list is empty, and before the
                    // failure is raised.
                    Date now = new Date();
                    PSStorage.defaultStorage().dbService().updatePSDocumentDateModify(targetDocument.documentID, now);

                    if (!copySucceed) {
                        throw new PSException("Not every page could be copied.");
                    }
                    subscriber.onCompleted();
                } catch (Exception ex) {
                    // Wrapping every error as PSException keeps the cast in onError valid.
                    if (ex instanceof PSException) {
                        subscriber.onError(ex);
                    } else {
                        subscriber.onError(new PSException(ex));
                    }
                }
            }
        });

        return copyObservable
                .subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Observer<Void>() {
                            @Override
                            public void onCompleted() {
                                if (listener != null) {
                                    listener.onSucceed();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                if (listener != null) {
                                    listener.onFailed((PSException)e);
                                }
                            }

                            @Override
                            public void onNext(Void v) {
                            }
                        });
    }

}
