package com.elvotia.app.task.io;

import android.graphics.BitmapFactory;
import android.net.Uri;

import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.R;
import com.elvotia.app.util.PSException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * PSStreamLoadingTask provide async copy of a list of uris to a list of files, each copy must be a decodable image
 */
public class PSStreamLoadingTask {

    /**
     * Callbacks run on the Android main thread. onNext fires once per copied and validated file,
     * before onSucceed.
     */
    public interface PSStreamLoadingTaskListenner {

        /**
         * once task has been completed progress by 1, value will contain index progress
         *
         * @param value
         */
        public void onNext(int value);

        /**
         * once task ahs been completed succssfully, all files of fileOutList have been written
         */
        public void onSucceed();

        /**
         * once task has been completed with failure, exception will describe problems that cause fail
         *
         * @param exception
         */
        public void onFailed(PSException exception);
    }

    private ArrayList<Uri> uriList;
    /**
     * Files are paired with uriList by index, so this list must hold a file for every index of
     * uriList.
     */
    private ArrayList<File> fileOutList;
    private PSStreamLoadingTaskListenner listener;

    /**
     * init with uriList, fileOutList(stream out)
     * listener callback to caller once task has been completed with/without success, failure
     *
     * @param uriList
     * @param fileOutList
     * @param listener
     */
    public PSStreamLoadingTask(ArrayList<Uri> uriList, ArrayList<File> fileOutList, PSStreamLoadingTaskListenner listener) {
        this.uriList = uriList;
        this.fileOutList = fileOutList;
        this.listener = listener;
    }

    /**
     * Uses the io scheduler because the work is blocking stream copying.
     */
    public Subscription go() {
        return goWithScheduler(Schedulers.io());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {

        return Observable.<Integer>create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {

                try {

                    //loop copy resource

                    for (int i = 0; i < uriList.size(); i++) {
                        Uri uri = uriList.get(i);

                        File fileOut = fileOutList.get(i);

                        // The first failing uri stops the loop. Files copied earlier stay on disk,
                        // and onFailed is called instead of onSucceed.
                        syncGo(uri, fileOut);

                        // Emits the zero-based index of the file just finished. With 3 uris the
                        // listener sees 0, 1, 2, then onSucceed.
                        subscriber.onNext(i);
                    }

                    subscriber.onCompleted();
                } catch (PSException exception) {
                    subscriber.onError(exception);
                }


            }
        })

                //schedule excute at background thread
                .subscribeOn(scheduler)

                //set the result will be posted to androidUI thread
                .observeOn(AndroidSchedulers.mainThread())

                .subscribe(new Observer<Integer>() {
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

                    @Override
                    public void onNext(Integer index) {
                        if (listener != null) {
                            listener.onNext(index);
                        }
                    }
                });

    }

    //main logic for copy stream
    //directly copy to file stream
    //once copy completed, process on copied file to see ifr it's acceptable or not

    public static void syncGo(Uri uri, File fileOut) throws PSException {

        InputStream is = null;
        OutputStream os = null;

        try {

            is = PSApplication.getAppContext().getContentResolver()
                    .openInputStream(uri);

            // Creates the file, or truncates an existing one, before any bytes are read.
            os = new FileOutputStream(fileOut);

            IOUtils.copy(is, os);

            //test again by try to load image info

            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Only the header is decoded to read the dimensions, so no pixel memory is allocated.
            opt.inJustDecodeBounds = true;
            // Decodes the copied file rather than the uri, so the check covers exactly what was
            // written.
            BitmapFactory.decodeFile(fileOut.getAbsolutePath(), opt);

            // BitmapFactory leaves the dimensions at -1 when it cannot read the image header. The
            // copied file is not removed when rejected.
            if (opt.outWidth == -1 || opt.outHeight == -1) {
                throw new PSException("Unsupported file type");
            }

        } catch (Exception e) {

            // The PSException is rethrown as-is so its message is not replaced by the localized
            // loading message. Any other failure, such as an unreadable uri or an I/O error, gets
            // that localized message with the cause attached.
            if (e instanceof PSException) {
                throw (PSException) e;
            }
            else
                throw new PSException(PSGlobal.PSLocalizedString(R.string.IMAGE_LOADING_FAILED), e);
        }

        finally {

            // Close failures are swallowed so they never replace the result or exception of the
            // copy.
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);

        }
    }
}
