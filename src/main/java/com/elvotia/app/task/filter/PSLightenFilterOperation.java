/*
 * Applies a native black-point and white-point lightening to a cropped bitmap off the main thread
 * and hands the new bitmap to the listener on the main thread. goWithScheduler runs the static
 * syncGo on the given scheduler, keeps its output in the result field and emits only completion.
 * After that, onCompleted on the main thread passes that field to onSucceed. Failures are wrapped
 * in PSException when needed before reaching onFailed.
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

public class PSLightenFilterOperation extends PSBaseFilterOperation {

    private Bitmap croppedBitmap;
    /**
     * Written in call() before onCompleted is emitted and read in the main-thread onCompleted.
     */
    private Bitmap result;
    private float whitePoint;
    private float blackPoint;
    private PSGlobal.PSColorType colorMode;

    public PSLightenFilterOperation(Bitmap _croppedBitmap,
                                    float _whitePoint,
                                    float _blackPoint,
                                    PSGlobal.PSColorType _colorMode,
                                    PSFilterListenner _listener) {
        croppedBitmap = _croppedBitmap;
        whitePoint = _whitePoint;
        blackPoint = _blackPoint;
        colorMode = _colorMode;
        listener = _listener;
    }

    @Override
    public Subscription goWithScheduler(Scheduler _scheduler) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    result = syncGo(croppedBitmap, whitePoint, blackPoint, colorMode);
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
     * Usable synchronously without a scheduler: the input becomes an RGBA Mat, and the native
     * output is copied into a new ARGB_8888 bitmap.
     */
    public static Bitmap syncGo(Bitmap croppedBitmap, float whitePoint, float blackPoint, PSGlobal.PSColorType colorMode) throws Exception {

        Mat mat = new Mat();
        Utils.bitmapToMat(croppedBitmap, mat);

        // The output Mat is preallocated with the input's size and type, and the result bitmap is
        // later sized from it.
        Mat lightenMat = new Mat(mat.rows(), mat.cols(), mat.type());

        int colorType = 1;
        // Grayscale maps to code 2; any other color mode, null included, maps to 1.
        if (colorMode == PSGlobal.PSColorType.kPSColorTypeGrayScale) {
            colorType = 2;
        }

        // The black point is passed before the white point here, the reverse of this method's
        // parameter order. Both floats are truncated, not rounded: a point of 30.9 is passed as
        // 30.
        PSOpenCV.enhancePhoto(PSApplication.getAppContext(),
                mat.getNativeObjAddr(),
                lightenMat.getNativeObjAddr(),
                (int) blackPoint,
                (int) whitePoint,
                colorType);

        // Result
        Bitmap lightenBitmap = Bitmap.createBitmap(lightenMat.cols(), lightenMat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(lightenMat, lightenBitmap);

        return lightenBitmap;
    }
}
