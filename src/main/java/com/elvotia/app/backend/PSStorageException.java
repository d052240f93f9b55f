/*
 * Checked exception for storage-root failures. The cause-only constructor reuses the cause's
 * message as its own, and uses null when the cause is null.
 */
package com.elvotia.app.backend;

/**
 * A storage root that cannot be opened or used (PSStorageManager).
 */
public class PSStorageException extends Exception {

    public PSStorageException(String message) {
        super(message);
    }

    public PSStorageException(Throwable cause) {
        super(cause != null ? cause.getMessage() : null, cause);
    }

    public PSStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
