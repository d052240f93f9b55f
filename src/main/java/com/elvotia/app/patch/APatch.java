/*
 * Supplies the shared bookkeeping of IPatch, so a concrete patch only implements main().
 */
package com.elvotia.app.patch;

import com.elvotia.app.util.PSException;

/**
 * Base of the patches: keeps the done flag; the id is the class name.
 */
public abstract class APatch implements IPatch {

    /**
     * Lives only in memory, starting false on each new instance.
     */
    private boolean done = false;

    @Override
    public String getId() {
        // For example, PatchStorage's id is "com.elvotia.app.patch.PatchStorage", so moving or
        // renaming a patch class makes it run again.
        return getClass().getName();
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public void setDone(boolean done) {
        this.done = done;
    }

    @Override
    public abstract void main() throws PSException;
}
