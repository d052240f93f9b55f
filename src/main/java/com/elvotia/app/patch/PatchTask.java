/*
 * Runs one-time data patches and remembers which have finished. The shared instance registers
 * PatchStorage, Patch1 and Patch2 in that order. It reads each patch's done flag from a private
 * preferences file keyed by patch id. goWithScheduler runs the pending patches on a background
 * scheduler and writes the flags back whether the run succeeds or fails. It then reports the
 * outcome to the listener on the Android main thread.
 */
package com.elvotia.app.patch;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvotia.app.PSApplication;
import com.elvotia.app.util.PSException;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PatchTask {

    /**
     * Name of the SharedPreferences file that holds one boolean per patch id; load and save both
     * use it.
     */
    private static String patchsPrefName = "patchs_pref";

    private static PatchTask instance;

    /**
     * Synchronized so only one instance is built. Registration order is the order syncGo runs the
     * patches in. load must come after registration, because it reads flags only for patches
     * already in the list.
     */
    public static synchronized PatchTask sharedInstance() {
        if (instance == null) {
            instance = new PatchTask();
            instance.patchs.add(new PatchStorage());
            instance.patchs.add(new Patch1());
            instance.patchs.add(new Patch2());
            instance.load();
        }

        return instance;
    }

    private List<IPatch> patchs = new ArrayList<>();
    private PatchTaskListener listener;
    /**
     * Set and cleared on the scheduler thread inside the observable. It only reports state and
     * does not stop a second go call from starting another run.
     */
    private boolean running = false;

    public void setListener(PatchTaskListener listener) {
        this.listener = listener;
    }

    private void load() {
        SharedPreferences prefs = PSApplication.getAppContext().getSharedPreferences(patchsPrefName, Context.MODE_PRIVATE);
        for (IPatch patch : patchs) {
            boolean patchDone = prefs.getBoolean(patch.getId(), false);
            patch.setDone(patchDone);
        }
    }

    private void save() {
        SharedPreferences prefs = PSApplication.getAppContext().getSharedPreferences(patchsPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        for (IPatch patch : patchs) {
            prefsEditor.putBoolean(patch.getId(), patch.isDone());
        }

        // commit writes synchronously; during go it runs on the scheduler thread, not the main
        // thread.
        prefsEditor.commit();
    }

    /**
     * True only when every registered patch is done. For example, flags true, false, true give
     * false, and an empty list gives true.
     */
    public boolean allDone() {
        boolean allDone = true;
        for (IPatch patch : patchs) {
            if (!allDone || !patch.isDone()) {
                allDone = false;
            }
        }

        return allDone;
    }

    public boolean isRunning() {
        return running;
    }

    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {

        Observable<Void> patchObservable = Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber subscriber) {
                try {
                    running = true;
                    PatchTask.syncGo(patchs);
                    // Stores the flags of the patches that finished in this run, so they are
                    // skipped next time.
                    PatchTask.this.save();
                    running = false;
                    subscriber.onCompleted();
                } catch (Exception e) {
                    // Also saved on failure, so patches that finished before the exception are not
                    // run again by the next go.
                    PatchTask.this.save();
                    running = false;
                    // Other exceptions are wrapped, so everything this observable emits is a
                    // PSException and the cast in onError below holds.
                    if (e instanceof PSException) {
                        subscriber.onError(e);
                    } else {
                        subscriber.onError(new PSException(e));
                    }
                }
            }
        });

        return patchObservable.subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                        // The listener is read when the result arrives, so one set after go starts
                        // still gets the callback.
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
                    public void onNext(Void aVoid) {
                    }
                });
    }

    /**
     * Skips patches already done. A patch whose main throws PSException stays not done and the
     * loop moves on, so it is retried on a later run. Any other exception leaves the loop, so the
     * remaining patches are not tried in this run.
     */
    public static void syncGo(List<IPatch> patches) throws PSException {
        for (IPatch patch : patches) {
            if (patch.isDone()) {
                continue;
            }
            try {
                patch.main();
                patch.setDone(true);
            } catch (PSException e) {
            }
        }
    }

    public static interface PatchTaskListener {
        public void onSucceed();

        public void onFailed(PSException exception);
    }
}
