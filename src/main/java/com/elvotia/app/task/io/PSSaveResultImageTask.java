package com.elvotia.app.task.io;

import android.graphics.Bitmap;

import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;
import com.elvotia.app.util.UIUtil;

import java.util.Date;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * PSSaveResultImageTask provide async and callback to caller when save final image has been completed.
 */
public class PSSaveResultImageTask {

    /**
     * Callbacks run on the Android main thread. Exactly one of them fires per run.
     */
    public interface PSSaveResultImageTaskListenner {

        /**
         * once task ahs been completed succssfully, final image has been persisted for the page
         */
        public void onSucceed();

        /**
         * once task has been completed with failure, exception will describe problems that cause fail
         *
         * @param exception
         */
        public void onFailed(PSException exception);
    }

    private PSPage page;
    /**
     * The caller keeps ownership of this bitmap. syncGo never recycles it.
     */
    private Bitmap result;
    private PSSaveResultImageTaskListenner listener;

    /**
     * init with page contain reference information for generate final image
     * listener callback to caller once task has been completed with/without success, failure
     *
     * @param page
     * @param result
     * @param listener
     */
    public PSSaveResultImageTask(PSPage page, Bitmap result, PSSaveResultImageTaskListenner listener) {
        this.page = page;
        this.result = result;
        this.listener = listener;
    }

    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {

        // The observable emits no items and only completes or errors.
        return Observable.<Void>create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {

                try {

                    //delegate

                    syncGo(page, result);

                    subscriber.onCompleted();

                }

                catch (Exception ex) {
                    // Non-PSException failures are wrapped so the cast in the observer's onError
                    // holds.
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

    //main logic for save result image

    public static void syncGo(PSPage result, Bitmap bitmap) throws Exception {

        //persist page process result into Db

        PSPersistenceService.sharedInstance().persistDocumentProcessInfo(result);

        //create the final result image

        Bitmap finalImage = UIUtil.createFinalImageWithPage(result, bitmap);

        //store final image

        try {
            PSPersistenceService.sharedInstance().persistFinalImage(finalImage, result);

            //update modify date of page and document

            Date now = new Date();

            // The steps above run in a fixed order: process info first, then the final image built and
            // stored. An exception at any step skips the rest, so process info can already be saved
            // without a final image or updated dates.
            PSStorage.defaultStorage().dbService().updatePSPageDateModify(result.pageID, now);

            // Page and document get the same timestamp, so their modify dates match exactly.
            PSStorage.defaultStorage().dbService().updatePSDocumentDateModify(result.documentID, now);
        } finally {
            //clear temp resource, also when a step above throws
            if (finalImage != bitmap) {
                // When createFinalImageWithPage hands back the input bitmap itself, it belongs to the
                // caller and is left alone. Only a separately created image is recycled here.
                PSImageUtil.safeRecycledBitmap(finalImage);
            }
        }
    }

}
