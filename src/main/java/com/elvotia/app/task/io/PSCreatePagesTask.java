/*
 * Creates one persisted page per file path in a target document on a background scheduler,
 * collecting the pages that succeed and keeping only the first PSException. Both results go to the
 * listener's single onDone callback on the Android main thread, whether the run completes or
 * fails.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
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

public class PSCreatePagesTask {
    public interface PSCreatePagesTaskListenner {
        void onDone(ArrayList<PSPage> newPageList, PSException firstException);
    }
    /**
     * Reset at the start of each run, so it only ever holds an error of the latest run.
     */
    private PSException firstException;
    private PSCreatePagesTaskListenner listener;
    private List<String> paths;
    private PSDocument targetDocument;
    /**
     * Replaced with a new list at the start of each run; filled on the worker thread and read in
     * onDone after completion.
     */
    private ArrayList<PSPage> newPageList;

    public PSCreatePagesTask(PSDocument targetDocument, List<String> paths, PSCreatePagesTaskListenner listener) {
        this.paths = paths;
        this.targetDocument = targetDocument;
        this.listener = listener;
    }

    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {

        Observable createObservable;
        createObservable = Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                // An empty path list gives onDone an empty list and a null exception.
                newPageList = new ArrayList<PSPage>();
                firstException = null;
                for (String path : paths) {
                    PSPage psPage = null;

                    try {
                        // Paths run in order, so newPageList keeps their order minus failures;
                        // with paths a, b and c where b and c fail, the list holds a's page and
                        // firstException is b's error.
                        psPage = PSPersistenceService.sharedInstance()._newPersistPage(targetDocument, path);
                        newPageList.add(psPage);
                    } catch (PSException e) {
                        if (firstException == null) {
                            firstException = e;
                        }
                    }
                }
                // A failing path does not end the run; its error reaches the listener as
                // firstException.
                subscriber.onCompleted();
            }
        });

        return createObservable
                .subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Observer<Void>() {
                            @Override
                            public void onCompleted() {
                                if (listener != null) {
                                    listener.onDone(newPageList, firstException);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Any other failure ends the run; the listener still gets the
                                // pages made so far, with that failure.
                                if (listener != null) {
                                    // Non-PSException errors are wrapped, so onDone always
                                    // receives a PSException.
                                    listener.onDone(newPageList, e instanceof PSException ? (PSException) e : new PSException(e));
                                }
                            }

                            @Override
                            public void onNext(Void v) {
                            }
                        });
    }

}
