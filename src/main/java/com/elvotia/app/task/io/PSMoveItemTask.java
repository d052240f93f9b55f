/*
 * Moves documents into another directory by rewriting each document's directoryId and saving it,
 * then stamps the same modification date on both the target and source directories. Work runs on a
 * background scheduler, and the optional listener hears success or a PSException on the Android
 * main thread. The Observable emits no values.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.util.FileUtil;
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

public class PSMoveItemTask {
    private List<PSDocument> documentList;
    private PSDocument targetDir;
    private PSMoveItemTaskListenner listener;

    public PSMoveItemTask(List<PSDocument> documentList, PSDocument targetDir, PSMoveItemTaskListenner listener) {
        this.documentList = documentList;
        this.targetDir = targetDir;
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
                    // The target's id comes from FileUtil.getDirectoryId rather than from a field
                    // of targetDir.
                    int targetDirID = FileUtil.getDirectoryId(targetDir);
                    // Must be read before the loop overwrites directoryId. Only the first
                    // document's directory counts as the source, so the list is expected to come
                    // from one directory; an empty list gives 0.
                    int sourceDirID = documentList.size() > 0 ? documentList.get(0).directoryId : 0;
                    for (PSDocument document : documentList) {
                        document.directoryId = targetDirID;
                        // Each document is saved on its own, so an exception partway leaves the
                        // earlier ones already moved.
                        db.updatePSDocument(document);
                    }

                    Date dateModified = new Date();
                    db.updatePSDocumentDateModify(targetDirID, dateModified);
                    // These run even when the list is empty, then with the target id and 0.
                    db.updatePSDocumentDateModify(sourceDirID, dateModified);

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
                            // The cast relies on call() wrapping other caught exceptions in
                            // PSException.
                            listener.onFailed((PSException) e);
                        }
                    }

                    @Override
                    public void onNext(Void aVoid) {
                    }
                });
    }


    public interface PSMoveItemTaskListenner {
        void onSucceed();

        void onFailed(PSException e);
    }
}
