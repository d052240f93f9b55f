/*
 * Runs the storage layout upgrade once at start-up, after making sure the database exists; any
 * failure is reported as a PSException.
 */
package com.elvotia.app.patch;

import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.util.PSException;

/**
 * Brings the default storage to the current layout version (PSStorage.updateStorageToCurrentVersion:
 * 0 -> 1 gives every old document and page id a random 10-digit id and writes .version).
 */
public class PatchStorage extends APatch {

    public PatchStorage() {
    }

    @Override
    public void main() throws PSException {
        try {
            PSStorage storage = PSStorage.defaultStorage();
            // The upgrade copies app.db first, so the database file must exist (a fresh install
            // creates it only on first use).
            storage.dbService().getDbHelper().getWritableDatabase();
            // When the storage is already at the current version, the patch does nothing and still
            // completes.
            if (storage.needUpdate()) {
                storage.updateStorageToCurrentVersion();
            }
        } catch (PSException e) {
            // A PSException is rethrown as it is, so it is not wrapped a second time by the catch
            // below.
            throw e;
        } catch (Exception e) {
            // Any other failure is wrapped, so under IPatch's contract every error leaves the
            // patch not done.
            throw new PSException(e);
        }
    }
}
