/*
 * Finds a page's document border in its original image and stores it as the page's process info,
 * both on the page object and as JSON on disk. syncGo does the work: it shrinks the image, runs
 * native OpenCV detection on the small copy while also passing the original size and a scale
 * ratio, then unpacks the returned flat float arrays into a corner quad and four lists of
 * candidate edge lines. Each call replaces page.documentProcessInfo with a new object, so settings
 * held on the previous object do not carry over. The instance form runs syncGo on a worker and
 * reports the new info to the listener on the main thread.
 */
package com.elvotia.app.task;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.elvotia.app.PSApplication;
import com.elvotia.app.PSOpenCV;
import com.elvotia.app.PSSettings;
import com.elvotia.app.model.PSDocumentProcessInfo;
import com.elvotia.app.model.PSLine;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.PSPoint;
import com.elvotia.app.model.PSRect;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSDetectPageBorderTask {
    /**
     * Data
     */
    private PSPage page;
    /**
     * When null, syncGo decodes the page's original image file itself.
     */
    private Bitmap optionalOriginalBitmap;
    private PSDetectPageBorderOperationListenner listener;

    /**
     * Flat float arrays from the native detector. The rect array holds eight values, an x and y
     * pair for topLeft, topRight, bottomLeft and bottomRight in that order. Each line array holds
     * four values per line: both endpoints as x then y.
     */
    public static class TransformDetectBorderInfo {
        public float[] jAutoDetectRects;
        public float[] jTopPSLines;
        public float[] jLeftPSLines;
        public float[] jBottomPSLines;
        public float[] jRightPSLines;
    }

    /**
     * Subcribers
     */
    public interface PSDetectPageBorderOperationListenner {
        void onSucceed(PSDocumentProcessInfo documentProcessInfo);
        void onFailed(PSException e);
    }

    /**
     * Constructions
     */

    public PSDetectPageBorderTask(PSPage page, Bitmap optionalOriginalBitmap, PSDetectPageBorderOperationListenner listener)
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
                .create(new Observable.OnSubscribe<Bitmap>() {
                    @Override
                    public void call(Subscriber subscriber) {

                        try {

                            // Nothing is emitted; completion alone signals success, and the
                            // listener then gets the info that syncGo stored on the page.
                            PSDetectPageBorderTask.syncGo(page, optionalOriginalBitmap);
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
                .subscribe(new Observer<Bitmap>() {
                    @Override
                    public void onNext(Bitmap result) {

                    }

                    @Override
                    public void onCompleted() {
                        if (listener != null) {
                            // This is the object syncGo created on the worker, read here on the
                            // main thread after the worker finished.
                            listener.onSucceed(page.documentProcessInfo);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (listener != null) {
                            // The cast holds for errors raised in call, because those are wrapped
                            // into PSException before being passed on.
                            listener.onFailed((PSException) e);
                        }
                    }
                });
    }

    public static void syncGo(PSPage page, Bitmap optionalOriginalBitmap) throws Exception{
        //Build original bitmap
        boolean flagRecycled = false;
        Bitmap originalBitmap = optionalOriginalBitmap;

        // Only a bitmap decoded here is owned by this method and recycled by it; a supplied bitmap
        // is left for the caller to free.
        if (originalBitmap == null) {
            originalBitmap = PSImageUtil.decodeBitmapFile(page.absoluteOriginalImagePath().getAbsolutePath(), 100000);
            flagRecycled = true;
        }

        // Detection works on this resized copy, which is made with limits of 640 by 640, not on
        // the full-size image.
        Bitmap resizeBitmap = PSImageUtil.resizeImage(originalBitmap, 640, 640);

        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();

        int resizeWidth = resizeBitmap.getWidth();
        int resizeHeight = resizeBitmap.getHeight();

        // The decoded original is freed as soon as its size has been read, because only its width
        // and height are used after this point.
        if (flagRecycled) {
            PSImageUtil.safeRecycledBitmap(originalBitmap);
        }

        // Both ratios divide by the longer original side, and the ratio for that side is chosen,
        // giving the resized long side over the original long side. For example, a 4000x3000
        // original resized to 640x480 gives widthRatio 640/4000 = 0.16, which is chosen because
        // the width is longer. A square image takes heightRatio.
        float widthRatio = (float)resizeWidth/(float)(originalWidth>originalHeight?originalWidth:originalHeight);
        float heightRatio = (float)resizeHeight/(float)(originalWidth>originalHeight?originalWidth:originalHeight);
        float scaleRatio = originalWidth > originalHeight?widthRatio:heightRatio;

        Mat srcMat = new Mat();
        Utils.bitmapToMat(resizeBitmap, srcMat);

        TransformDetectBorderInfo transformDetectBorderInfo = PSOpenCV.detectPageBorder(PSApplication.getAppContext(), srcMat.getNativeObjAddr(), originalWidth, originalHeight, scaleRatio);
        // Released right after the native call, since the returned float arrays hold everything
        // still needed.
        srcMat.release();

        //Save to document
        page.documentProcessInfo = new PSDocumentProcessInfo();
        // The new info starts as a cropped page: its size is that of the original image, not the
        // resized copy, and its colour comes from the app's default setting.
        page.documentProcessInfo.fixToFitImage = false;
        page.documentProcessInfo.width = originalWidth;
        page.documentProcessInfo.height = originalHeight;
        page.documentProcessInfo.colorType = PSSettings.sharedInstance().defaultColorMode;

        PSRect autoDetectRect = new PSRect();
        autoDetectRect.topLeft = new PSPoint( transformDetectBorderInfo.jAutoDetectRects[0], transformDetectBorderInfo.jAutoDetectRects[1]);
        autoDetectRect.topRight = new PSPoint( transformDetectBorderInfo.jAutoDetectRects[2], transformDetectBorderInfo.jAutoDetectRects[3]);
        autoDetectRect.bottomLeft = new PSPoint( transformDetectBorderInfo.jAutoDetectRects[4], transformDetectBorderInfo.jAutoDetectRects[5]);
        autoDetectRect.bottomRight = new PSPoint( transformDetectBorderInfo.jAutoDetectRects[6], transformDetectBorderInfo.jAutoDetectRects[7]);
        page.documentProcessInfo.autoDetectRect = autoDetectRect;

        // Built from separate PSPoint objects with the same values, so later edits to the user's
        // selection leave autoDetectRect unchanged.
        PSRect userSelectRect = new PSRect();
        userSelectRect.topLeft = new PSPoint( transformDetectBorderInfo.jAutoDetectRects[0], transformDetectBorderInfo.jAutoDetectRects[1]);
        userSelectRect.topRight = new PSPoint( transformDetectBorderInfo.jAutoDetectRects[2], transformDetectBorderInfo.jAutoDetectRects[3]);
        userSelectRect.bottomLeft = new PSPoint( transformDetectBorderInfo.jAutoDetectRects[4], transformDetectBorderInfo.jAutoDetectRects[5]);
        userSelectRect.bottomRight = new PSPoint( transformDetectBorderInfo.jAutoDetectRects[6], transformDetectBorderInfo.jAutoDetectRects[7]);
        page.documentProcessInfo.userSelectRect = userSelectRect;

        //Top
        page.documentProcessInfo.topLines = new ArrayList<PSLine>();

        // Each step of four reads one line, so an array length that is not a multiple of four
        // would read past the end and throw. An empty array gives an empty list.
        for (int i = 0; i < transformDetectBorderInfo.jTopPSLines.length; i += 4) {
            PSLine psline = new PSLine(new PSPoint(transformDetectBorderInfo.jTopPSLines[i], transformDetectBorderInfo.jTopPSLines[i + 1]),
                                       new PSPoint(transformDetectBorderInfo.jTopPSLines[i + 2], transformDetectBorderInfo.jTopPSLines[i + 3]));

            page.documentProcessInfo.topLines.add(psline);
        }

        //Left
        page.documentProcessInfo.leftLines = new ArrayList<PSLine>();

        for (int i = 0; i < transformDetectBorderInfo.jLeftPSLines.length; i += 4) {
            PSLine psline = new PSLine(new PSPoint(transformDetectBorderInfo.jLeftPSLines[i], transformDetectBorderInfo.jLeftPSLines[i + 1]),
                    new PSPoint(transformDetectBorderInfo.jLeftPSLines[i + 2], transformDetectBorderInfo.jLeftPSLines[i + 3]));

            page.documentProcessInfo.leftLines.add(psline);
        }

        //Bottom
        page.documentProcessInfo.bottomLines = new ArrayList<PSLine>();

        for (int i = 0; i < transformDetectBorderInfo.jBottomPSLines.length; i += 4) {
            PSLine psline = new PSLine(new PSPoint(transformDetectBorderInfo.jBottomPSLines[i], transformDetectBorderInfo.jBottomPSLines[i + 1]),
                    new PSPoint(transformDetectBorderInfo.jBottomPSLines[i + 2], transformDetectBorderInfo.jBottomPSLines[i + 3]));

            page.documentProcessInfo.bottomLines.add(psline);
        }

        //Right
        page.documentProcessInfo.rightLines = new ArrayList<PSLine>();

        for (int i = 0; i < transformDetectBorderInfo.jRightPSLines.length; i += 4) {
            PSLine psline = new PSLine(new PSPoint(transformDetectBorderInfo.jRightPSLines[i], transformDetectBorderInfo.jRightPSLines[i + 1]),
                    new PSPoint(transformDetectBorderInfo.jRightPSLines[i + 2], transformDetectBorderInfo.jRightPSLines[i + 3]));

            page.documentProcessInfo.rightLines.add(psline);
        }

        // Written only when the page has a border-info path. Opening the FileOutputStream this way
        // overwrites any existing file, and the finally block closes the stream even if the write
        // fails.
        if (page.absoluteDetectBorderInfoPath() != null) {
            Gson gson = new Gson();
            String serializedJson = gson.toJson(page.documentProcessInfo);
            FileOutputStream fos = new FileOutputStream(page.absoluteDetectBorderInfoPath().getAbsolutePath());
            try {
                // String.getBytes() encodes with the platform's default charset.
                fos.write(serializedJson.getBytes());
            } finally {
                fos.close();
            }
        }
    }
}
