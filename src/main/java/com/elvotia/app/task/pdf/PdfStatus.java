/*
 * Base status holding the WorkManager state for PDF job snapshots.
 */
package com.elvotia.app.task.pdf;

import androidx.work.WorkInfo;

public class PdfStatus {

    protected WorkInfo.State state;

    public WorkInfo.State getState() {
        return state;
    }
}
