/*
 * Checked exception with a fixed message that marks a sync run stopped because its criteria no
 * longer hold.
 */
package com.elvotia.app.sync.exception;

/**
 * Thrown during a sync when the sync criteria (for example wifi-only) are no longer met. It ends
 * the run as failed and is not retried.
 */
public class PSSyncCriteriaException extends Exception {

    public PSSyncCriteriaException() {
        super("Sync criteria not met");
    }
}
