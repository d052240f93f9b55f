/*
 * Contract between a start-up patch and its runner: an id that keys the stored done flag, the flag
 * itself, and main for the work.
 */
package com.elvotia.app.patch;

import com.elvotia.app.util.PSException;

/**
 * A one-time start-up patch run by PatchTask. Its done flag is kept in "patchs_pref" under getId().
 */
public interface IPatch {

    /**
     * The preferences key of the done flag; a patch whose id changes runs again.
     */
    String getId();

    /**
     * Reports the flag last set through setDone.
     */
    boolean isDone();

    void setDone(boolean done);

    /**
     * Does the work. A PSException leaves the patch not done, so it is retried on the next start.
     */
    void main() throws PSException;
}
