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
 * PSTXTGenerateTask provide async and callback to caller when generate txt has been completed.
 */
public class PSTXTGenerateTask {

    /**
     * Callbacks run on the Android main thread. Exactly one of onSucceed or onFailed is called per
     * run while subscribed.
     */
    public interface PSTXTGenerateTaskListenner {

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
    private PSTXTGenerateTaskListenner listener;

    /**
     * Filled on the background thread and read on the main thread in onCompleted. A second run on
     * the same task replaces this list.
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
    public PSTXTGenerateTask(PSShareObject shareObject, File pathForTempShareFolder, PSTXTGenerateTaskListenner listener) {
        this.shareObject = shareObject;
        this.pathForTempShareFolder = pathForTempShareFolder;
        this.listener = listener;
    }

    /**
     * Uses the computation scheduler. Unsubscribing the returned Subscription suppresses the
     * listener call.
     */
    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {

        // The observable never emits items. The result travels in fileUris when it completes.
        return Observable.<Void>create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {

                try {

                    //delete expired folder's file

                    FileUtil.deleteExpiredShareFolder(60
                            , pathForTempShareFolder);

                    //create export document unique file name

                    List<PSShareDocumentBean> shareDocumentBeanList = shareObject.getOCRDocument();

                    // Only the list returned by getOCRDocument() is named and exported here, not
                    // every shared document. Names for the whole list are settled before any file
                    // is written.
                    FileUtil.createUniqueDocumentOutputFileNameWithOutExtention(shareDocumentBeanList);

                    //create export file

                    fileUris = new ArrayList<>();

                    // The first failing document stops the loop. Text files already written remain
                    // in the folder, and no uris reach the listener.
                    for (PSShareDocumentBean shareDocumentBean : shareDocumentBeanList) {

                        // Unlike PDF export, no size or overwrite options are passed, only the
                        // target folder.
                        shareDocumentBean.createTXT(pathForTempShareFolder);

                        //add to return list
                        Uri uri = FileUtil.toUri(shareDocumentBean.txtFilePath);
                        // Uris keep the order of the OCR document list.
                        fileUris.add(uri);
                    }

                    subscriber.onCompleted();

                } catch (Exception ex) {
                    // Wrapping guarantees a PSException in onError, which the cast in the observer
                    // depends on.
                    if (ex instanceof PSException) {
                        subscriber.onError(ex);
                    } else {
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
