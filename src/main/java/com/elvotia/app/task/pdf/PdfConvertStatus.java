/*
 * Snapshot of a PDF page-conversion job that holds its page number, WorkManager state and file
 * path, all set by the static factory newInstance.
 */
package com.elvotia.app.task.pdf;

import androidx.work.WorkInfo;

public class PdfConvertStatus extends PdfStatus {

    private int page;
    private String file;

    public static PdfConvertStatus newInstance(int page,  WorkInfo.State state, String filePath) {
        PdfConvertStatus status = new PdfConvertStatus();
        status.page = page;
        status.state = state;
        status.file = filePath;
        return status;
    }

    public int getPage() {
        return page;
    }

    public String getFile() {
        return file;
    }
}
