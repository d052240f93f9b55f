package com.elvotia.app.task.io;

import android.net.Uri;

import com.elvotia.app.model.bean.PSShareDocumentBean;
import com.elvotia.app.model.bean.PSShareObject;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * PSPDFGenerteTask provide async and callback to caller when genetage pdf has been completed.
 */
public class PSPDFGenerateTask {

    /**
     * Callbacks arrive on the Android main thread because of observeOn. Exactly one of onSucceed
     * or onFailed is called per run, and only while the subscription is still active.
     */
    public interface PSPDFGenerateTaskListenner {

        /**
         * once generate has been completed succssfully, fileUris will contain list of file uris exported
         *
         * @param fileUris
         */
        public void onSucceed(ArrayList<Uri> fileUris);

        /**
         * once generate has been completed with failure, exception will describe problems that cause fail
         *
         * @param exception
         */
        public void onFailed(PSException exception);
    }

    private PSShareObject shareObject;
    private File pathForTempShareFolder;
    private PSPDFGenerateTaskListenner listener;

    /**
     * This list is rebuilt on the background thread and then read on the main thread in
     * onCompleted. Starting a second run on the same task replaces the list the first run is
     * filling.
     */
    private ArrayList<Uri> fileUris;

    /**
     * init with shareobject contain share information
     * pathForTempShareFolder: folder the exported files are written to
     * listener callback to caller once task has been completed with/without success, failure
     *
     * @param shareObject
     * @param pathForTempShareFolder
     * @param listener
     */
    public PSPDFGenerateTask(PSShareObject shareObject, File pathForTempShareFolder, PSPDFGenerateTaskListenner listener) {
        this.shareObject = shareObject;
        this.pathForTempShareFolder = pathForTempShareFolder;
        this.listener = listener;
    }

    /**
     * Uses the computation scheduler. The returned Subscription lets the caller unsubscribe, after
     * which no listener call is made.
     */
    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {

        // The observable never emits items. It only completes or errors, so the listener's result
        // travels in fileUris instead of onNext.
        return Observable.<Void>create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {

                try {

                    //delete expired folder's file

                    FileUtil.deleteExpiredShareFolder(60
                            , pathForTempShareFolder);

                    //create export document unique file name

                    List<PSShareDocumentBean> shareDocumentBeanList = shareObject.shareDocumentBeanList;

                    // Output names are settled for the whole list before any PDF is written.
                    FileUtil.createUniqueDocumentOutputFileNameWithOutExtention(shareDocumentBeanList);

                    //create export file

                    fileUris = new ArrayList<>();

                    // The first failing document stops the loop. Files already written stay in the
                    // folder, and no uris reach the listener.
                    for (PSShareDocumentBean shareDocumentBean : shareDocumentBeanList) {

                        shareDocumentBean.createPDF(pathForTempShareFolder, shareObject.shareFileSize, shareObject.overwriteExistingFile);

                        //add to return list

                        Uri uri = FileUtil.toUri(shareDocumentBean.pdfFilePath);
                        // Uris are added in the same order as shareDocumentBeanList.
                        fileUris.add(uri);
                    }

                    subscriber.onCompleted();

                }
                catch (Exception ex) {
                    // Every failure reaches onError as a PSException, which the cast in the
                    // observer's onError relies on.
                    if (ex instanceof PSException) {
                        subscriber.onError(ex);
                    }
                    else {
                        subscriber.onError(new PSException(ex));
                    }
                }
            }
        })

        //schedule excute at background thread
        .subscribeOn(scheduler)

        //set the result will be posted to androidUI thread
        .observeOn(AndroidSchedulers.mainThread())

        .subscribe(new Observer<Void>() {
            @Override
            public void onCompleted() {
                if (listener != null) {
                    listener.onSucceed(fileUris);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (listener != null) {
                    // The cast holds because call() wraps every exception in PSException.
                    listener.onFailed((PSException) e);
                }
            }

            @Override
            public void onNext(Void aVoid) {

            }
        });
    }
}
