/*
 * Runs a captured page through automatic processing in the background and announces each finished
 * page with a local broadcast. addPageToProcess chains asynchronous tasks through their listeners:
 * border detection, then the page transform, then, when the enhance setting is on, an image
 * estimate followed by document enhancement, and finally pageProcessCompleted. That last step
 * renders, persists and broadcasts the result. Each stage runs on the RxJava computation scheduler
 * and starts only from the success callback of the stage before it, so their order is fixed. A
 * task failure ends the chain for that page, and no completion broadcast is sent.
 */
package com.elvotia.app.backend;

import android.content.Intent;
import android.graphics.Bitmap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.PSSettings;
import com.elvotia.app.model.PSDocumentProcessInfo;
import com.elvotia.app.model.PSImageEstimationInfoBean;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.task.PSDetectPageBorderTask;
import com.elvotia.app.task.PSEstimateImageTask;
import com.elvotia.app.task.PSTransformPageTask;
import com.elvotia.app.task.filter.PSBaseFilterOperation;
import com.elvotia.app.task.filter.PSEnhanceDocumentOperation;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.UIUtil;

import rx.Scheduler;
import rx.schedulers.Schedulers;

public class AutoProcessDocumentController {
    /**
     * Action that receivers register for on LocalBroadcastManager. The processed page travels in
     * the "page" extra.
     */
    public static String AUTO_PROCESS_DOCUMENT_MANAGER_PROCESS_PAGE_COMPLETED = "AUTO_PROCESS_DOCUMENT_MANAGER_PROCESS_PAGE_COMPLETED";
    private static AutoProcessDocumentController sharedAutoProcessDocumentController = null;

    /**
     * Creates the instance on the first call and returns it afterwards. The class has no instance
     * fields, so any instance behaves the same.
     */
    public static AutoProcessDocumentController sharedInstance() {
        if (sharedAutoProcessDocumentController == null) {
            sharedAutoProcessDocumentController = new AutoProcessDocumentController();
        }
        return sharedAutoProcessDocumentController;
    }

    /**
     * The computation scheduler is RxJava's shared pool sized to the CPU cores. Separate
     * addPageToProcess calls run their chains side by side, so completion broadcasts can arrive in
     * a different order from the pages added.
     */
    private Scheduler sharedProcessOperationQueue() {
        return Schedulers.computation();
    }

    private void pageProcessCompleted(PSPage page, Bitmap filteredBitmap) {
        try {
            //save filter
            Bitmap finalBitmap = UIUtil.createFinalImageWithPage(page, filteredBitmap);
            // The image is persisted before the broadcast is sent, so a receiver reacting to it
            // can find the final image stored.
            PSPersistenceService.sharedInstance().persistFinalImage(finalBitmap, page);

            Intent intent = new Intent(AUTO_PROCESS_DOCUMENT_MANAGER_PROCESS_PAGE_COMPLETED);
            intent.putExtra("page", page);

            LocalBroadcastManager.getInstance(PSApplication.getAppContext()).sendBroadcast(intent);
        } catch (Exception e) {
            // Any rendering or persistence error is only printed, and the broadcast for that page
            // is never sent.
            e.printStackTrace();
        }
    }

    public void addPageToProcess(PSPage page) {
        // Built first but not started here. It runs only from the detection task's success
        // callback below, after detection has filled in the page.
        PSTransformPageTask transformPageTask = new PSTransformPageTask(page, null, new PSTransformPageTask.PSTransformPageTaskListenner() {
            @Override
            public void onSucceed(Bitmap result) {
                // The setting is read when the transform finishes, not when the page was added, so
                // a change made in between affects pages already in flight.
                if (PSSettings.sharedInstance().enhanceInAutoProcessDocument) {
                    //estimate bitmap differences
                    final Bitmap transformBitmap = result;
                    PSEstimateImageTask estimateImageTask = new PSEstimateImageTask(transformBitmap, new PSEstimateImageTask.PSEstimateImageTaskListenner() {
                        @Override
                        public void onSucceed(PSImageEstimationInfoBean result) {
                            // Enhancement works on the transformed bitmap with the default enhance
                            // type and colour mode from settings. The estimation result is not
                            // passed in; enhancement only starts once estimation succeeds.
                            PSEnhanceDocumentOperation enhanceDocumentOperation = new PSEnhanceDocumentOperation(transformBitmap, PSSettings.sharedInstance().defaultDocumentEnhanceType, PSSettings.sharedInstance().defaultColorMode, new PSBaseFilterOperation.PSFilterListenner() {
                                @Override
                                public void onSucceed(Bitmap result) {
                                    pageProcessCompleted(page, result);
                                }

                                // An empty failure handler ends the chain here: the page keeps no
                                // final image and no broadcast is sent. The same holds for the
                                // estimate and transform failure handlers.
                                @Override
                                public void onFailed(PSException e) {
                                }
                            });

                            enhanceDocumentOperation.goWithScheduler(sharedProcessOperationQueue());
                        }

                        @Override
                        public void onFailed(PSException e) {
                        }
                    });
                    estimateImageTask.goWithScheduler(sharedProcessOperationQueue());
                } else {
                    // With enhancement off, the transformed bitmap itself becomes the final image.
                    pageProcessCompleted(page, result);
                }
            }

            @Override
            public void onFailed(PSException e) {
            }
        });

        // Detection stores its result on the page, then the transform reads it from there.
        PSDetectPageBorderTask detectPageBorderTask = new PSDetectPageBorderTask(page, null, new PSDetectPageBorderTask.PSDetectPageBorderOperationListenner() {
            @Override
            public void onSucceed(PSDocumentProcessInfo result) {
                PSGlobal.PSLog(result + "");
                transformPageTask.goWithScheduler(sharedProcessOperationQueue());
            }

            @Override
            public void onFailed(PSException e) {
                e.printStackTrace();
            }
        });

        // Only detection is started here and the method returns at once; every later stage is
        // launched from a callback.
        detectPageBorderTask.goWithScheduler(sharedProcessOperationQueue());
    }

}
