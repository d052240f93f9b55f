/*
 * Checked exception with a fixed message that keeps the underlying cause for logging.
 */
package com.elvotia.app.sync.exception;

/**
 * Access to the remote store was revoked or the user is not signed in. The single constructor
 * takes the cause, which may be null.
 */
public class RemoteSyncPermissionException extends Exception {

    public RemoteSyncPermissionException(Throwable cause) {
        super("Remote sync permission denied", cause);
    }
}
