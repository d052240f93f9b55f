/*
 * Snapshot of a PDF crop job that holds the document ID, page ID, WorkManager state and an extra
 * string, all set by the static factory newInstance.
 */
package com.elvotia.app.task.pdf;

import androidx.work.WorkInfo;

public class PdfCropStatus extends PdfStatus {

    private int document;
    private int page;
    private String extra;

    public static PdfCropStatus newInstance(int documentId,  int pageId, WorkInfo.State state, String extra) {
        PdfCropStatus status = new PdfCropStatus();
        status.document = documentId;
        status.page = pageId;
        status.state = state;
        status.extra = extra;
        return status;
    }

    public int getDocument() {
        return document;
    }

    public int getPage() {
        return page;
    }

    public String getExtra() {
        return extra;
    }
}
