/*
 * Measures an image's tone: it estimates black and white points and classifies the image as a
 * document or a photo. syncGo samples a 100x100 scaled copy, builds a gray histogram, and counts
 * pixels that look like white paper or like blue-toned paper. It then turns those counts into the
 * two points and an image type. The instance wrapper runs syncGo off the main thread, keeps the
 * bean in a field, and hands it to the listener on completion.
 */
package com.elvotia.app.task;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.model.PSImageEstimationInfoBean;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSEstimateImageTask {
    /**
     * Data
     */
    private Bitmap transformImage;
    private PSEstimateImageTaskListenner listener;
    /**
     * Written in call on the worker thread and read in onCompleted on the main thread.
     */
    private PSImageEstimationInfoBean info;

    /**
     * Subcribers
     */
    public interface PSEstimateImageTaskListenner {
        void onSucceed(PSImageEstimationInfoBean info);
        void onFailed(PSException e);
    }

    /**
     * Constructions
     */

    public PSEstimateImageTask(Bitmap transformImage, PSEstimateImageTaskListenner listener)
    {
        this.transformImage = transformImage;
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
                            info = PSEstimateImageTask.syncGo(transformImage);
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
                            listener.onSucceed(info);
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

    public static PSImageEstimationInfoBean syncGo(Bitmap transformImage) throws Exception{
        // A fixed 100x100 sample means count is always 10,000 whatever the input size, so the
        // percentages and 200-pixel thresholds below are fixed shares. The aspect ratio is not
        // kept.
        Bitmap estimationImage = Bitmap.createScaledBitmap(transformImage, 100, 100, true);

        int[] rawArray = new int[256];
        int[] rArray = new int[256];
        int[] gArray = new int[256];
        int[] bArray = new int[256];
        int count = 0;
        int whiteBoardCount = 0;
        int blueToneCount = 0;

        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                int color = estimationImage.getPixel(x, y);

                int red = Color.red(color);
                int blue = Color.blue(color);
                int green = Color.green(color);
                // Integer mean of the three channels, always 0 to 255; for example (200 + 150 +
                // 100) / 3 = 150.
                int rawGray = (red + green + blue)/3;

                // Whiteboard pixel: each channel is at or above its PSGlobal minimum, red is at
                // most 110 above blue, and green lies between blue - 20 and red + 20.
                if (red >= PSGlobal.WHITE_BOARD_MIN_RED
                        && green >= PSGlobal.WHITE_BOARD_MIN_GREEN
                        && blue >= PSGlobal.WHITE_BOARD_MIN_BLUE
                        && red - blue <= 110
                        && (green >= blue - 20 && green <= red + 20))
                {
                    ++whiteBoardCount;
                }

                // Blue-toned pixel: each channel is at or above its PSGlobal minimum, and red <=
                // green <= blue.
                if ( red >= PSGlobal.WHITE_BOARD_BLUE_TONE_MIN_RED && green >= PSGlobal.WHITE_BOARD_BLUE_TONE_MIN_GREEN && blue >= PSGlobal.WHITE_BOARD_BLUE_TONE_MIN_BLUE &&
                (red <= green && (green <= blue )))
                {
                    ++blueToneCount;
                }

                rArray[red] += 1;
                gArray[green] += 1;
                bArray[blue] += 1;

                rawArray[rawGray] += 1;
                ++count;
            }
        }

        // An immutable 100x100 input comes back from the scaling itself; it stays the caller's.
        if (estimationImage != transformImage) {
            PSImageUtil.safeRecycledBitmap(estimationImage);
        }

        // With count at 10,000, for example 6,500 whiteboard pixels give 65.0.
        float docPercent = (float)whiteBoardCount * 100 / count;
        float bluePercent = (float)blueToneCount * 100 / count;

        // Walks up from gray 0, subtracting bin counts until the 200 darkest pixels (2%) are used
        // up; blackPoint is one past the bin that crossed. For example, empty bins 0 to 9, 150
        // pixels at 10 and 80 at 11 leave 50 after bin 10 and -30 after bin 11, so blackPoint is
        // 12.
        int accumulate = 200;
        int runningGray = 0;

        while (accumulate > 0 && runningGray < 256)
        {
            accumulate -= rawArray[runningGray];
            ++runningGray;
        }
        int blackPoint = runningGray;

        accumulate = 200;
        runningGray = 255;

        // Mirrors the walk from gray 255 downward; whitePoint ends one below the bin holding the
        // 200th brightest pixel and never goes below 0. For example, 250 pixels at 255 give 254.
        while (accumulate > 0 && runningGray > 0)
        {
            accumulate -= rawArray[runningGray];
            --runningGray;
        }
        int whitePoint = runningGray;

        // Document when either share is above 60 percent; a share of exactly 60 still counts as a
        // photo.
        PSGlobal.PSImageType imageType = (docPercent > 60 || bluePercent > 60 ) ? PSGlobal.PSImageType.PSImageTypeDocumentImage:PSGlobal.PSImageType.PSImageTypePhotoImage;

        PSImageEstimationInfoBean imageEstimationInfoBean = new PSImageEstimationInfoBean();
        imageEstimationInfoBean.blackPoint = blackPoint;
        imageEstimationInfoBean.whitePoint = whitePoint;
        imageEstimationInfoBean.imageType = imageType;

        return imageEstimationInfoBean;
    }
}
