/*
 * Runs a batch of pages through border detection, perspective transform, tone estimation and one
 * enhancement filter, and saves a result image for each page. Callers configure the shared
 * instance with the setters and then call go(). go() runs the static syncGo loop on a worker
 * scheduler and passes each finished page, the completion or the failure to the listener on the
 * Android main thread. The setters only store fields, which the worker reads when its callback
 * starts. syncGo can also be called directly for a blocking run with its own arguments.
 */
package com.elvotia.app.task;

import android.graphics.Bitmap;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.model.PSImageEstimationInfoBean;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.task.filter.PSEnhanceDocumentOperation;
import com.elvotia.app.task.filter.PSLightenFilterOperation;
import com.elvotia.app.task.filter.PSOriginalFilterOperation;
import com.elvotia.app.task.io.PSSaveResultImageTask;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BatchProcessTask {
    private BatchProcessTaskListener listener;
    private List<PSPage> pages = new ArrayList<>();
    /**
     * Boxed, and syncGo negates it to get fixToFitImage, so setCrop must not be given null or
     * unboxing throws.
     */
    private Boolean crop = true;
    private PSGlobal.PSEnhanceType filterType = PSGlobal.PSEnhanceType.kPSEnhanceTypeUndefined;
    private PSGlobal.PSColorType colorMode = PSGlobal.PSColorType.kPSColorTypeColor;
    /**
     * Set to true while the worker runs syncGo and to false when syncGo returns or throws. It is
     * written on the worker thread and read by whichever thread calls isRunning.
     */
    private boolean running = false;

    /**
     * Instance
     */
    private static BatchProcessTask _instance = null;

    /**
     * Lazily creates the single shared instance; synchronized so that two first calls cannot
     * create two objects. Settings and listener stay in place between runs because the same object
     * is reused.
     */
    synchronized public static BatchProcessTask sharedInstance() {
        if (BatchProcessTask._instance == null) {
            BatchProcessTask._instance = new BatchProcessTask();
        }

        return BatchProcessTask._instance;
    }

    public interface BatchProcessTaskListener {
        void onProgress(PSPage page);
        void onSucceed();
        void onFailed(PSException e);
    }

    public void setPages(List<PSPage> pages) {
        this.pages = pages;
    }

    public void setListener(BatchProcessTaskListener listener) {
        this.listener = listener;
    }

    public void setCrop(Boolean value) {
        this.crop = value;
    }

    public void setFilterType(PSGlobal.PSEnhanceType type) {
        this.filterType = type;
    }

    public void setColorMode(PSGlobal.PSColorType type) {
        this.colorMode = type;
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * Uses the computation scheduler; unsubscribing the returned Subscription stops further
     * callbacks from reaching the listener.
     */
    public Subscription go() {
        return this.goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable
                .create(new Observable.OnSubscribe<PSPage>() {
                    @Override
                    public void call(final Subscriber subscriber) {

                        try {
                            running = true;
                            // The whole page loop runs inside this callback on the scheduler's
                            // thread, and each page it finishes is pushed through
                            // subscriber.onNext so that observeOn can deliver it on the main
                            // thread.
                            syncGo(pages, crop, filterType, colorMode, new ProgressTaskListener() {
                                @Override
                                public void onProgress(PSPage page) {
                                    subscriber.onNext(page);
                                }
                            });
                            running = false;
                            // syncGo throws only after its loop has finished, so every successful
                            // page has already been emitted before onError or onCompleted.
                            subscriber.onCompleted();
                        } catch (Exception e) {
                            running = false;
                            // Other exceptions are wrapped so that the observer's cast to
                            // PSException holds for errors raised here.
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
                .subscribe(new Observer<PSPage>() {
                    @Override
                    public void onNext(PSPage page) {
                        // The listener field is read at delivery time on the main thread, so
                        // setListener during a run redirects later callbacks, and null drops them.
                        if (listener != null) {
                            listener.onProgress(page);
                        }
                    }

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
                });
    }

    public interface ProgressTaskListener {
        /**
         * Called on syncGo's own thread, once for each page whose result was saved.
         */
        void onProgress(PSPage page);
    }

    /**
     * Runs every page in order on the calling thread. A page that throws is skipped and the loop
     * goes on, with no progress reported for it; the first such failure is thrown once the loop
     * ends.
     */
    public static void syncGo(List<PSPage> pages, Boolean crop, PSGlobal.PSEnhanceType filterType, PSGlobal.PSColorType colorMode, ProgressTaskListener listener) throws PSException {
        // Keeps only the first failure; once it is set, later exceptions are caught and dropped.
        PSException firstException = null;
        //Loop
        for (PSPage page: pages) {
            try {
                // A page with no original image is skipped without progress. If its result image
                // is also gone, the page is deleted from persistence; otherwise it is left
                // untouched.
                if (!page.isOriginalImageExist()) {
                    if (!page.isResultImageExist()) {
                        PSPersistenceService.sharedInstance().deletePage(page);
                    }

                    continue;
                }

                Bitmap result = null;
                // Saved border info is reused, so crop only affects pages detected in this run; an
                // already detected page keeps its stored fixToFitImage.
                if (page.isAlreadyDetectBorder()) {
                    page.readDetectPageBorderInfo();
                } else {
                    //Detect and crop
                    PSDetectPageBorderTask.syncGo(page, null);
                    // crop false sets fixToFitImage true, which makes the transform keep the whole
                    // image instead of warping the detected quad.
                    page.documentProcessInfo.fixToFitImage = !crop;
                }

                page.documentProcessInfo.enhanceType = filterType;
                page.documentProcessInfo.colorType = colorMode;

                // Persisted before the image work, so the stored filter and colour settings are
                // already updated even if a later step throws for this page.
                PSPersistenceService.sharedInstance().persistDocumentProcessInfo(page);

                //Construct transform image
                Bitmap transformImage = PSTransformPageTask.syncGo(page, null);

                //Estimate
                PSImageEstimationInfoBean imageEstimationInfoBean = PSEstimateImageTask.syncGo(transformImage);

                // The branch follows the type just assigned: Lighten uses the estimated white and
                // black points, Original ignores the estimate, and both document levels share one
                // operation, which receives filterType to tell them apart.
                if (page.documentProcessInfo.enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeOriginal) {
                    result = PSOriginalFilterOperation.syncGo(transformImage, colorMode);
                } else if (page.documentProcessInfo.enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeLighten) {
                    result = PSLightenFilterOperation.syncGo(transformImage, imageEstimationInfoBean.whitePoint, imageEstimationInfoBean.blackPoint, colorMode);
                } else if (page.documentProcessInfo.enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1 || page.documentProcessInfo.enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2) {
                    result = PSEnhanceDocumentOperation.syncGo(transformImage, filterType, colorMode);
                }

                //Recycled
                if (transformImage != result) {
                    PSImageUtil.safeRecycledBitmap(transformImage);
                }

                //Save result
                PSSaveResultImageTask.syncGo(page, result);

                // The bitmap is freed right after saving, so progress listeners receive only the
                // page and never the image.
                PSImageUtil.safeRecycledBitmap(result);

                //Progress task change value
                if (listener != null) {
                    // Under go() this runs on the worker thread and only forwards to
                    // subscriber.onNext.
                    listener.onProgress(page);
                }
            }catch (Exception e) {
                if (firstException == null) {
                    firstException = e instanceof PSException ? (PSException) e : new PSException(e);
                }
            }
        }
        // Thrown only after every page has been attempted. For example, if page 2 of 5 fails,
        // pages 3 to 5 are still processed, and page 2's exception is thrown at the end.
        if (firstException != null) {
            throw firstException;
        }
    }
}
