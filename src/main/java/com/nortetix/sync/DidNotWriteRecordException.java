package com.nortetix.sync;

/**
 * A record could not be written. With retry it is tried again on the next sync, otherwise it is
 * skipped until it changes again.
 */
public class DidNotWriteRecordException extends Exception {
    private final boolean retry;
    private final Integer errorCode;

    public DidNotWriteRecordException(String message, boolean retry, Integer errorCode, Throwable cause) {
        super(message, cause);
        this.retry = retry;
        this.errorCode = errorCode;
    }

    public DidNotWriteRecordException(Exception cause, boolean retry) {
        this(String.valueOf(cause.getMessage()), retry, null, cause);
    }

    public boolean isRetry() {
        return retry;
    }
}
