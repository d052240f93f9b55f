/*
 * Holds a one-way cancel flag for a long-running job.
 */
package com.elvotia.app.util;

/**
 * Cancel flag shared between the thread that starts a long job (backup, restore, merge) and the
 * worker that runs it. Written on the main thread, read on the worker, hence volatile.
 */
public class WaitingHandler {

    public volatile boolean runCanceled = false;

    public WaitingHandler() {
    }

    public boolean isRunCanceled() {
        return runCanceled;
    }

    /**
     * No method here clears the flag, so one handler serves one job.
     */
    public void setRunCanceled() {
        runCanceled = true;
    }
}
