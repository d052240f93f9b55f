/*
 * Exports the finished pages of one or more documents as JPEG files into a temporary share folder
 * on a background scheduler. It then reports the list of written files to an optional listener on
 * the Android main thread. goWithScheduler first clears expired share folders and gives the
 * documents output base names. For each processed page it then either copies the result image
 * unchanged or recompresses it. The fileList field is filled on the worker thread and read in
 * onCompleted, and the first failure stops the export and is reported as a PSException.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.bean.PSShareDocumentBean;
import com.elvotia.app.model.bean.PSShareObject;
import com.elvotia.app.util.ExportUtil;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSJPGGenerateTask {
    private PSShareObject shareObject;
    private File pathForTempShareFolder;
    /**
     * Rebuilt at the start of each run; it holds only files that were written successfully.
     */
    private ArrayList<File> fileList;
    private PSJPGGenerateTaskListenner listener;

    public PSJPGGenerateTask(PSShareObject shareObject, File pathForTempShareFolder, PSJPGGenerateTaskListenner listener) {
        this.shareObject = shareObject;
        this.pathForTempShareFolder = pathForTempShareFolder;
        this.listener = listener;
    }

    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    FileUtil.deleteExpiredShareFolder(60, pathForTempShareFolder);

                    ArrayList<PSShareDocumentBean> documentBeanList = shareObject.shareDocumentBeanList;
                    fileList = new ArrayList<>();
                    for (PSShareDocumentBean documentBean : shareObject.shareDocumentBeanList) {
                        // The call takes the whole document list, so base names are set with all
                        // documents in view before this document's pages are named.
                        FileUtil.createUniqueDocumentOutputFileNameWithOutExtention(documentBeanList);
                        for (PSPage page : documentBean.pageList) {
                            // Pages whose processing is not complete are skipped and produce no
                            // file.
                            if (!page.isProcessCompleted) {
                                continue;
                            }

                            // pageIndex is 1-based, e.g. pageIndex 1 of "Report" gives
                            // "Report_1.jpg".
                            String fileName = documentBean.outputFileNameWithOutExtention + "_" + page.pageIndex + ".jpg";
                            File exportFile = new File(pathForTempShareFolder, fileName);
                            // Without overwrite, a counter is appended until a free name is found:
                            // with Report_1.jpg taken, the next tries are Report_1_1.jpg, then
                            // Report_1_2.jpg. With overwrite, the first name is reused.
                            if (!shareObject.overwriteExistingFile) {
                                int index = 0;
                                while (exportFile.exists()) {
                                    exportFile = new File(pathForTempShareFolder, documentBean.outputFileNameWithOutExtention + "_" + page.pageIndex + "_" + (++index) + ".jpg");
                                }
                            }

                            try {
                                // Actual size copies the result image as it is; any other size
                                // recompresses it with a level computed from the share size and
                                // the page's own jpgQuality.
                                if (shareObject.shareFileSize == PSGlobal.PSShareFileSize.kPSShareFileSizeActual) {
                                    FileUtils.copyFile(page.absoluteResultImagePath(), exportFile);
                                } else {
                                    ExportUtil.compressJPG(page.absoluteResultImagePath(), exportFile, ExportUtil.getImageCompressionLevel(shareObject.shareFileSize, page.jpgQuality));
                                }

                                fileList.add(exportFile);
                            } catch (PSException e) {
                                throw e;
                            } catch (Exception e) {
                                throw new PSException(e);
                            }
                        }
                    }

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
                    public void onCompleted() {
                        if (listener != null) {
                            listener.onSucceed(fileList);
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


    public interface PSJPGGenerateTaskListenner {
        void onSucceed(ArrayList<File> fileList);

        void onFailed(PSException e);
    }
}
