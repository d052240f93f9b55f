/*
 * Base of the image filters: go() is a shortcut that runs a filter on the computation scheduler,
 * and goWithScheduler lets a caller choose another scheduler. Either one returns the Rx
 * Subscription the caller can use to cancel the work.
 */
package com.elvotia.app.task.filter;

import android.graphics.Bitmap;

import com.elvotia.app.util.PSException;

import rx.Scheduler;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * Base of the image filter operations (original, lighten, document enhance, empty). A subclass
 * does its work on the scheduler given to goWithScheduler and reports the filtered bitmap, or a
 * PSException, to the listener on the main thread.
 */
public abstract class PSBaseFilterOperation {

    /** Set by each subclass constructor; may be null (no callback). */
    protected PSFilterListenner listener;

    public PSBaseFilterOperation() {
    }

    /** Runs the filter on the computation scheduler. */
    public Subscription go() {
        // Computation is the default scheduler, for CPU-bound pixel work.
        return goWithScheduler(Schedulers.computation());
    }

    /**
     * Each subclass starts its work here and returns the Subscription that controls it.
     */
    public abstract Subscription goWithScheduler(Scheduler scheduler);

    public interface PSFilterListenner {
        void onSucceed(Bitmap result);

        void onFailed(PSException e);
    }
}
