package com.nortetix.sync;

/** Stops a sync run. */
public class AbortException extends Exception {

    public AbortException(String message) {
        super(message);
    }

    public AbortException(String message, Throwable cause) {
        super(message, cause);
    }

    public AbortException(Throwable cause) {
        super(cause);
    }
}
