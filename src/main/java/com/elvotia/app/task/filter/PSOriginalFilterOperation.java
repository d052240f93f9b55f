/*
 * Produces either the source bitmap itself or a grayscale copy of it. The work runs on the given
 * scheduler, and the outcome reaches the listener on the main thread. goWithScheduler stores the
 * output of the static syncGo in result and emits it once through onNext, where success is
 * reported.
 */
package com.elvotia.app.task.filter;

import android.graphics.Bitmap;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.util.PSException;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class PSOriginalFilterOperation extends PSBaseFilterOperation {

    private Bitmap source;
    private Bitmap result;
    private PSGlobal.PSColorType colorMode;

    public PSOriginalFilterOperation(Bitmap _source, PSGlobal.PSColorType _colorMode, PSFilterListenner _listener) {
        source = _source;
        colorMode = _colorMode;
        listener = _listener;
    }

    @Override
    public Subscription goWithScheduler(Scheduler _scheduler) {

        return Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> subscriber) {
                result = syncGo(source, colorMode);
                subscriber.onNext(result);
            }
        }).subscribeOn(_scheduler).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Bitmap>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (listener != null) {
                            // Failures of the conversion arrive unwrapped, so they are wrapped here.
                            listener.onFailed(e instanceof PSException ? (PSException) e : new PSException(e));
                        }
                    }

                    @Override
                    public void onNext(Bitmap processed) {
                        if (listener != null) {
                            listener.onSucceed(processed);
                        }
                    }
                });
    }

    /**
     * For kPSColorTypeColor the very same Bitmap object is returned, so the caller shares it with
     * the source.
     */
    public static Bitmap syncGo(Bitmap source, PSGlobal.PSColorType colorMode) {
        if (colorMode == PSGlobal.PSColorType.kPSColorTypeColor) {
            return source;
        }

        Mat mat = new Mat();
        Utils.bitmapToMat(source, mat);

        // Collapses the image to one gray channel, then expands it back to four equal channels so
        // the Mat matches the ARGB_8888 bitmap that matToBitmap writes into.
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGB2GRAY);
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_GRAY2RGBA, 4);

        // A new bitmap is created, so the source stays unchanged in the grayscale case.
        Bitmap result = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, result);

        return result;
    }
}
