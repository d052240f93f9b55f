/*
 * Runs one sync pass as a WorkManager job. It reads forceSync from the input data and returns
 * success if the shared PSSyncStorageTask is already in progress. Otherwise it points the task at
 * Google Drive storage and starts it.
 */
package com.elvotia.app.sync.workers;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.elvotia.app.sync.PSFileSyncUtil;
import com.elvotia.app.sync.storage.PSGoogleDriveSyncableStorage;
import com.elvotia.app.task.io.PSSyncStorageTask;

public class PSSyncWorker extends Worker {

    public PSSyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        boolean forceSync = getInputData().getBoolean( "forceSync", false);
        PSSyncStorageTask syncTask = PSSyncStorageTask.sharedInstance();
        if( syncTask.isInprogress() ) {
            return Result.success();
        }
        if( !PSFileSyncUtil.isMeetsSyncCriteria(forceSync) ) {
            // Retry lets WorkManager run the job again after the exponential backoff set in
            // PSWorkerUtils.startSync.
            return Result.retry();
        }

        syncTask.setSyncableStorage(new PSGoogleDriveSyncableStorage( "ElvotiaData" ));
        syncTask.setForceSync(forceSync);

        syncTask.go();

        return Result.success();
    }

}
