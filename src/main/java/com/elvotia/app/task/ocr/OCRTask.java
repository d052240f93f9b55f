/*
 * Runs on-device text recognition over a list of pages and saves the recognized text and the
 * recognition time on each page, reporting the result to a listener on the main thread. When the
 * recognizer is not operational, the failure is attributed to low storage first, then to a missing
 * network, then to a generic message. Each page's result image is decoded and passed to the
 * recognizer. getText then rebuilds reading order from line bounding boxes: lines are sorted top
 * to bottom and grouped into rows, and rows are joined with newlines, with an extra blank line
 * wherever the vertical gap is large.
 */
package com.elvotia.app.task.ocr;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.Line;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.R;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.NetworkUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class OCRTask {
    private List<PSPage> pageList = null;
    private OCRTaskListenner listener = null;

    public OCRTask(List<PSPage> pageList, OCRTaskListenner listener) {
        this.pageList = pageList;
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
                    Context context = PSApplication.getAppContext();
                    TextRecognizer recognizer = new TextRecognizer.Builder(context).build();
                    if (!recognizer.isOperational()) {
                        boolean lowStorage = false;
                        IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
                        // registerReceiver with a null receiver returns the current sticky
                        // broadcast, so a non-null result means the storage-low state is active.
                        if (context.registerReceiver(null, lowStorageFilter) != null) {
                            lowStorage = true;
                        }

                        // Released before throwing, because this path never uses the recognizer.
                        recognizer.release();

                        if (lowStorage) {
                            throw new PSException("Low Storage");
                        } else {
                            if (!NetworkUtil.isNetworkAvailable()) {
                                throw new PSException(PSGlobal.PSLocalizedString(R.string.NO_INTERNET_CONNECTION));
                            } else {
                                throw new PSException("Text recognizer could not be set up on your device.");
                            }
                        }
                    } else {
                        DBService dbService = PSStorage.defaultStorage().dbService();
                        // The recognizer is released also when a page fails partway.
                        try {
                            // Pages are saved one at a time; a failure stops the loop, leaving
                            // earlier pages saved and later ones untouched.
                            for (PSPage page : pageList) {
                                Bitmap bitmap = PSImageUtil.decodeBitmapFile(page.absoluteResultImagePath().toString(), 4096);
                                Frame frame = new Frame.Builder().setBitmap(bitmap).build();
                                SparseArray<TextBlock> items = recognizer.detect(frame);
                                // The bitmap is handed back once detection returns, since the
                                // frame is not used afterwards.
                                PSImageUtil.safeRecycledBitmap(bitmap);

                                List<TextBlock> textBlocks = new ArrayList<>();
                                // The SparseArray is walked by index through keyAt, so blocks come
                                // in key order rather than position on the page.
                                for (int i = 0; i < items.size(); ++i) {
                                    TextBlock item = items.get(items.keyAt(i));
                                    textBlocks.add(item);
                                }

                                page.ocr = getText(textBlocks);
                                page.dateOCR = new Date();

                                dbService.updatePSPage(page, true);
                            }
                        } finally {
                            recognizer.release();
                        }

                        subscriber.onCompleted();
                    }
                } catch (Exception ex) {
                    if (ex instanceof PSException) {
                        subscriber.onError(ex);
                    } else {
                        subscriber.onError(new PSException(ex));
                    }
                }
            }
        }).subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Void>() {
            @Override
            public void onCompleted() {
                if (listener != null) {
                    listener.onSucceed();
                }
            }

            @Override
            public void onError(Throwable e) {
                if (listener != null) {
                    // The cast relies on call wrapping every exception it raises into a
                    // PSException.
                    listener.onFailed((PSException) e);
                }
            }

            @Override
            public void onNext(Void s) {
            }
        });
    }

    private String getText(List<TextBlock> blocks) {
        if (blocks == null || blocks.size() == 0) {
            return "";
        }

        List<DLine> dLines = new ArrayList<DLine>();
        for (TextBlock block : blocks) {
            // Components are cast through a raw List, so each one is taken to be a Line with a
            // bounding box and a value.
            for (Line line : (List<Line>) (List) block.getComponents()) {
                DLine dLine = new DLine();
                dLine.rect = line.getBoundingBox();
                dLine.text = line.getValue();
                dLines.add(dLine);
            }
        }

        float sH = 0;
        for (DLine dLine : dLines) {
            Rect r = dLine.rect;
            sH += r.bottom - r.top;
        }
        float avgH = sH / dLines.size();
        // The gap threshold for inserting a blank line equals the average line height; with
        // heights 18 and 22 it is 20.
        float mHLine = 1.0f * avgH;
        System.out.println("xxx:" + avgH);
        Comparator<DLine> tCmp = new Comparator<DLine>() {
            public int compare(DLine o1, DLine o2) {
                Rect r1 = o1.rect;
                Rect r2 = o2.rect;
                return r1.top - r2.top;
            }
        };
        Comparator<DLine> lCmp = new Comparator<DLine>() {
            public int compare(DLine o1, DLine o2) {
                Rect r1 = o1.rect;
                Rect r2 = o2.rect;
                return r1.left - r2.left;
            }
        };

        // Sorting by top lets the row scan below move only downward from each starting line.
        Collections.sort(dLines, tCmp);

        // Group lines into rows: a following line joins the row if it does not
        // overlap horizontally with any line of the row but overlaps vertically.
        List<List<DLine>> arr = new ArrayList<List<DLine>>();
        int total = dLines.size();
        for (int i = 0; i < total; ++i) {
            DLine dLine = dLines.get(i);

            List<DLine> al = new ArrayList<DLine>();
            al.add(dLine);
            arr.add(al);

            // Only lines directly after the row's start are tried; the first line that overlaps
            // horizontally or fails to overlap vertically ends the row.
            for (int j = i + 1; j < total; ++j) {
                DLine dLine2 = dLines.get(j);
                Rect r2 = dLine2.rect;
                boolean overlapX = false;
                for (DLine d : al) {
                    Rect r3 = d.rect;
                    // Overlap is strict, so touching edges do not count: a row line spanning 0 to
                    // 100 and a candidate starting at 100 do not overlap.
                    if (r2.left < r3.left) {
                        if (r2.right > r3.left) {
                            overlapX = true;
                            break;
                        }
                    } else {
                        if (r3.right > r2.left) {
                            overlapX = true;
                            break;
                        }
                    }
                }

                boolean overlapY = false;
                if (overlapX) {
                    break;
                } else {
                    for (DLine d : al) {
                        Rect r3 = d.rect;
                        if (r2.top < r3.top) {
                            if (r2.bottom > r3.top) {
                                overlapY = true;
                                break;
                            }
                        } else {
                            if (r3.bottom > r2.top) {
                                overlapY = true;
                                break;
                            }
                        }
                    }

                    if (overlapY) {
                        al.add(dLine2);
                        // The row is re-sorted by left so its words join left to right.
                        Collections.sort(al, lCmp);
                        // Advances the outer index past the line just absorbed, so it does not
                        // start a row of its own.
                        ++i;
                    } else {
                        break;
                    }
                }
            }
        }

        StringBuilder content = new StringBuilder();
        for (int i = 0; i < arr.size(); ++i) {
            List<DLine> al = arr.get(i);

            if (i > 0) {
                List<DLine> alPrevious = arr.get(i - 1);
                DLine dLine = alPrevious.get(0);

                DLine dLine1 = al.get(0);
                // Compares the current row with the previous row's leftmost line: with a bottom of
                // 120 and a threshold of 20, a top of 145 exceeds 140 and adds a blank line.
                if (dLine1.rect.top > (dLine.rect.bottom + mHLine)) {
                    content.append("\n");
                }
            }

            String line = "";
            for (int j = 0; j < al.size(); ++j) {
                DLine dLine = al.get(j);
                line += dLine.text;
                if (j == al.size() - 1) {
                    // The whole joined row, not each line, is passed to fixBug before its newline.
                    line = fixBug(line);
                    line += "\n";
                } else {
                    line += " ";
                }
            }

            content.append(line);
        }

        return content.toString();
    }

    /**
     * Drops a leading Þ, then a trailing Þ only if it is the first Þ left: "ÞabcÞ" gives "abc",
     * but "aÞbÞ" keeps its final Þ.
     */
    private String fixBug(String s) {
        int indexing = s.indexOf("Þ");
        if (indexing == 0) {
            s = s.substring(1);
        }
        if (s != null && s.length() > 0) {
            indexing = s.indexOf("Þ");
            if (indexing == s.length() - 1) {
                s = s.substring(0, s.length() - 1);
            }
        }
        return s;
    }

    public interface OCRTaskListenner {
        void onSucceed();
        void onFailed(PSException ex);
    }

    /**
     * Pairs a recognized line's text with its bounding box so lines can be sorted and grouped by
     * position.
     */
    private static class DLine {
        public Rect rect;
        public String text;
    }
}
