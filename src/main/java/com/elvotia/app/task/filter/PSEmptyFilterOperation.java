/*
 * Returns the given bitmap unchanged through the same asynchronous route as the other filter
 * operations. The emission is subscribed on the caller's scheduler and observed on the Android
 * main thread, where the inherited listener, if set, receives it through onSucceed.
 */
package com.elvotia.app.task.filter;

import android.graphics.Bitmap;

import com.elvotia.app.util.PSException;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class PSEmptyFilterOperation extends PSBaseFilterOperation {

    private Bitmap source;

    /**
     * The bitmap is kept by reference and handed back as the same object.
     */
    public PSEmptyFilterOperation(Bitmap _source, PSFilterListenner _listener) {
        source = _source;
        listener = _listener;
    }

    @Override
    public Subscription goWithScheduler(Scheduler _scheduler) {

        return Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> subscriber) {
                // Only onNext is emitted here, so success is reported from onNext and onCompleted
                // has nothing to do.
                subscriber.onNext(source);
            }
        }).subscribeOn(_scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Bitmap>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (listener != null) {
                            listener.onFailed((PSException) e);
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
}
