/*
 * Schedules, cancels and queries the background sync job that PSSyncWorker runs. startSync
 * enqueues one unique work request that needs a network connection and carries forceSync as input
 * data. The unique name and the tag are the same string, so cancelSyncWorker and both status
 * checks reach the job that startSync created. The status checks block while they wait on
 * WorkManager's future.
 */
package com.elvotia.app.sync.workers;

import android.Manifest;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.elvotia.app.PSApplication;
import com.elvotia.app.google.PSGoogleAuthManager;
import com.elvotia.app.util.VersionUtil;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import pub.devrel.easypermissions.EasyPermissions;

public class PSWorkerUtils {

    /**
     * True only when the Google auth manager reports a Drive sign-in.
     */
    public static boolean isSyncAccountConnect() {
        if( PSGoogleAuthManager.sharedInstance().isDriveSignedIn() ) {
            return true;
        }
        return false;
    }

    /**
     * On versions where storage permission applies, this returns without scheduling anything if
     * WRITE_EXTERNAL_STORAGE is not granted, and the caller gets no sign that nothing was queued.
     */
    public static void startSync(long delayInSeconds, boolean forceSync)
    {
        if (VersionUtil.isSupportedStoragePermission()) {
            if ( !EasyPermissions.hasPermissions(PSApplication.getAppContext(),  Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                return;
            }
        }

        WorkManager workManager = WorkManager.getInstance(PSApplication.getAppContext());

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data.Builder builder = new Data.Builder();
        builder.putBoolean( "forceSync", forceSync );
        Data inputData = builder.build();

        // A retry from PSSyncWorker waits 30 seconds at first and the wait then doubles, so the
        // waits run 30, 60 and 120 seconds.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PSSyncWorker.class)
                .setConstraints(constraints)
                .addTag("SYNC_WORKER")
                .setInputData( inputData )
                .setInitialDelay(delayInSeconds, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL,
                        30,
                        TimeUnit.SECONDS)
                .build();

        // REPLACE cancels any pending or running job with this name and queues the new one, so
        // repeated calls restart the delay instead of stacking jobs. For example, calling with 60
        // and then 10 seconds leaves only the 10-second request.
        workManager.enqueueUniqueWork( "SYNC_WORKER", ExistingWorkPolicy.REPLACE, request );
    }

    public static void cancelSyncWorker()
    {
        WorkManager.getInstance(PSApplication.getAppContext() ).cancelUniqueWork("SYNC_WORKER");
    }

    // reports whether any work info with the sync tag is running
    public static boolean isSyncRunning() {
        ListenableFuture<List<WorkInfo>> statuses = WorkManager.getInstance(PSApplication.getAppContext()).getWorkInfosByTag("SYNC_WORKER");
        try {
            boolean running = false;
            // get blocks the calling thread until WorkManager returns the list.
            List<WorkInfo> workInfoList = statuses.get();
            // An empty list gives false. The list can include finished work carrying the same
            // tag, which must not hide a running one.
            for (WorkInfo workInfo : workInfoList) {
                WorkInfo.State state = workInfo.getState();
                running |= (state == WorkInfo.State.RUNNING);
            }
            return running;
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    // reports whether any work info with the sync tag is enqueued
    public static boolean isSyncWorkerEnQueued() {
        ListenableFuture<List<WorkInfo>> statuses = WorkManager.getInstance(PSApplication.getAppContext()).getWorkInfosByTag("SYNC_WORKER");
        try {
            boolean enqueued = false;
            List<WorkInfo> workInfoList = statuses.get();
            for (WorkInfo workInfo : workInfoList) {
                WorkInfo.State state = workInfo.getState();
                // A job waiting out its initial delay or a retry backoff is in the ENQUEUED state,
                // so it counts here.
                enqueued |= (state == WorkInfo.State.ENQUEUED);
            }
            return enqueued;
        } catch (ExecutionException e) {
            // As in isSyncRunning, a failure to fetch the list is printed and reported as false.
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return false;
    }

}
