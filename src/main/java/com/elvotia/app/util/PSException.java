/*
 * Checked exception whose message is meant for the user, built from a plain message, a cause, or
 * both.
 */
package com.elvotia.app.util;

/**
 * The app's checked exception. Every task hands its failure to its listener as a PSException; the
 * message is what PSGlobal.PSExceptionDialog shows.
 */
public class PSException extends Exception {

    public PSException(String message) {
        super(message);
    }

    /**
     * The message is the cause's own message (or its class name when it has none), so the dialog
     * shows the reason rather than "java.io.IOException: ...".
     */
    public PSException(Throwable cause) {
        super(messageOf(cause), cause);
    }

    public PSException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Example: an IOException created without a message yields "IOException", and a null cause
     * yields a null message.
     */
    private static String messageOf(Throwable cause) {
        if (cause == null) {
            return null;
        }
        String message = cause.getLocalizedMessage();
        return message != null ? message : cause.getClass().getSimpleName();
    }
}
