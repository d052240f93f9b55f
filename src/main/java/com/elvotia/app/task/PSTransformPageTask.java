/*
 * Produces the page image that later steps filter: either the whole original, or the quad in
 * userSelectRect warped flat by a native OpenCV perspective transform. syncGo needs
 * page.documentProcessInfo to be filled already, and fixToFitImage chooses between the two paths.
 * The returned bitmap belongs to the caller and may be the same bitmap that was passed in. The
 * instance wrapper runs syncGo on a worker and hands the bitmap to the listener on the main
 * thread.
 */
package com.elvotia.app.task;

import android.graphics.Bitmap;

import com.elvotia.app.PSApplication;
import com.elvotia.app.PSOpenCV;
import com.elvotia.app.model.PSDocumentProcessInfo;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.PSRect;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSTransformPageTask {
    /**
     * Data
     */
    private PSPage page;
    private Bitmap optionalOriginalBitmap;
    /**
     * Set by syncGo on the worker thread and read in onCompleted on the main thread.
     */
    private Bitmap result;
    private PSTransformPageTaskListenner listener;

    /**
     * Subcribers
     */
    public interface PSTransformPageTaskListenner {
        void onSucceed(Bitmap transformImage);
        void onFailed(PSException e);
    }

    /**
     * Constructions
     */

    public PSTransformPageTask(PSPage page, Bitmap optionalOriginalBitmap, PSTransformPageTaskListenner listener)
    {
        this.page = page;
        this.optionalOriginalBitmap = optionalOriginalBitmap;
        this.listener = listener;
    }

    /**
     * Transform
     */
    public Subscription go() {
        return this.goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable
                .create(new Observable.OnSubscribe<Void>() {
                    @Override
                    public void call(Subscriber subscriber) {

                        try {

                            result = PSTransformPageTask.syncGo(page, optionalOriginalBitmap);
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
                    public void onNext(Void result) {

                    }

                    @Override
                    public void onCompleted() {
                        if (listener != null) {
                            // The listener receives the bitmap and becomes responsible for freeing
                            // it.
                            listener.onSucceed(result);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (listener != null) {
                            listener.onFailed((PSException) e);
                        }
                    }
                });
    }

    public static Bitmap syncGo(PSPage page, Bitmap optionalOriginalBitmap) throws Exception{
        //Build original bitmap
        Bitmap originalBitmap = optionalOriginalBitmap;
        boolean flagRecycled = false;

        // Only a bitmap decoded here is owned by this method; a supplied one is never recycled
        // here.
        if (originalBitmap == null) {
            originalBitmap = PSImageUtil.decodeBitmapFile(page.absoluteOriginalImagePath().getAbsolutePath(), 100000);
            flagRecycled = true;
        }

        PSDocumentProcessInfo documentProcessInfo = page.documentProcessInfo;
        Bitmap result = null;

        try {
            // Whole-image path: the original is returned as it is unless a side exceeds 100000, in
            // which case it is resized with 100000 as both limits.
            if (documentProcessInfo.fixToFitImage) {
                if (originalBitmap.getWidth() > 100000 || originalBitmap.getHeight() > 100000) {
                    result = PSImageUtil.resizeImage(originalBitmap, 100000, 100000);
                } else {
                    result = originalBitmap;
                }
            } else {
                Mat srcMat = new Mat();
                Mat dstMat = new Mat();
                try {
                    Utils.bitmapToMat(originalBitmap, srcMat);

                    PSRect userSelectRect = documentProcessInfo.userSelectRect;
                    // Corners go in the order topLeft, topRight, bottomLeft, bottomRight. The
                    // native call fills dstMat, so the output size comes from the transform, not
                    // from this code.
                    PSOpenCV.perspectiveTransformRect(PSApplication.getAppContext(), srcMat.getNativeObjAddr(), dstMat.getNativeObjAddr(),
                            userSelectRect.topLeft.x,
                            userSelectRect.topLeft.y,
                            userSelectRect.topRight.x,
                            userSelectRect.topRight.y,
                            userSelectRect.bottomLeft.x,
                            userSelectRect.bottomLeft.y,
                            userSelectRect.bottomRight.x,
                            userSelectRect.bottomRight.y,
                            100000);

                    // A new ARGB_8888 bitmap sized to dstMat's cols by rows receives the warped
                    // pixels.
                    result = Bitmap.createBitmap(dstMat.cols(), dstMat.rows(), Bitmap.Config.ARGB_8888);
                    Utils.matToBitmap(dstMat, result);
                } finally {
                    // Released in finally, so native memory is freed even when the transform or
                    // the copy throws.
                    srcMat.release();
                    dstMat.release();
                }
            }
        } finally {
            if (flagRecycled) {
                // A decoded original is recycled only when it is not the returned bitmap, also
                // when the transform throws.
                if (result != originalBitmap) {
                    PSImageUtil.safeRecycledBitmap(originalBitmap);
                }
            }
        }

        // Either a new bitmap, a resized one, or the original itself on the whole-image path;
        // callers compare it with their input before recycling.
        return result;
    }
}
