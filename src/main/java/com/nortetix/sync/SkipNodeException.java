package com.nortetix.sync;

/** Skips the rest of a node for this run. */
public class SkipNodeException extends Exception {

    public SkipNodeException(String message) {
        super(message);
    }

    public SkipNodeException(String message, Throwable cause) {
        super(message, cause);
    }

    public SkipNodeException(Throwable cause) {
        super(cause);
    }
}
