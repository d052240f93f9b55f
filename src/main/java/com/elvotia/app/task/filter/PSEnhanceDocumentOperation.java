/*
 * Enhances a document bitmap through a native OpenCV routine off the main thread and reports the
 * new bitmap to the listener on the main thread. goWithScheduler runs the static syncGo on the
 * given scheduler, stores its output in the result field and signals completion only. The
 * main-thread onCompleted then passes that field to onSucceed. Failures from syncGo are wrapped in
 * PSException when they are not one already, so onFailed receives that type.
 */
package com.elvotia.app.task.filter;

import android.graphics.Bitmap;

import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSOpenCV;
import com.elvotia.app.util.PSException;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class PSEnhanceDocumentOperation extends PSBaseFilterOperation {

    private Bitmap transformBitmap;
    /**
     * Carries the output across threads: it is written in call() before onCompleted is emitted and
     * read in the main-thread onCompleted.
     */
    private Bitmap result;
    private PSGlobal.PSEnhanceType enhanceType;
    private PSGlobal.PSColorType colorMode;

    public PSEnhanceDocumentOperation(Bitmap _transformBitmap,
                                      PSGlobal.PSEnhanceType _enhanceType,
                                      PSGlobal.PSColorType _colorMode,
                                      PSFilterListenner _listener) {
        transformBitmap = _transformBitmap;
        enhanceType = _enhanceType;
        colorMode = _colorMode;
        listener = _listener;
    }

    @Override
    public Subscription goWithScheduler(Scheduler _scheduler) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    result = syncGo(transformBitmap, enhanceType, colorMode);
                    subscriber.onCompleted();
                }  catch (Exception e) {
                    if (e instanceof PSException) {
                        subscriber.onError(e);
                    }
                    else {
                        subscriber.onError(new PSException(e));
                    }
                }
            }
        }).subscribeOn(_scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                        if (listener != null) {
                            listener.onSucceed(result);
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

    /**
     * Can be called directly for synchronous use. The two enums are reduced to integer codes
     * before the native call, and the output Mat is copied into a fresh ARGB_8888 bitmap.
     */
    public static Bitmap syncGo(Bitmap transformBitmap,
                                PSGlobal.PSEnhanceType enhanceType,
                                PSGlobal.PSColorType colorMode)
            throws Exception {

        Mat originalMat = new Mat();
        // Starts empty and serves as the native output; the result bitmap takes its width and
        // height from it after the call.
        Mat mat = new Mat();
        Utils.bitmapToMat(transformBitmap, originalMat);

        // Any enhance type other than kPSEnhanceTypeDocumentLevel2, null included, gives code 1.
        int enType = 1;
        if (enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2) {
            enType = 2;
        }

        int colorType = 1;
        // Only grayscale gives code 2; every other color mode stays 1.
        if (colorMode == PSGlobal.PSColorType.kPSColorTypeGrayScale) {
            colorType = 2;
        }

        PSOpenCV.enhanceDocument(PSApplication.getAppContext(),
                originalMat.getNativeObjAddr(),
                mat.getNativeObjAddr(),
                enType,
                colorType);

        // Result
        Bitmap result = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, result);

        return result;
    }
}
