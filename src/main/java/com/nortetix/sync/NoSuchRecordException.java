package com.nortetix.sync;

/** A record asked for by id does not exist. */
public class NoSuchRecordException extends Exception {

    public NoSuchRecordException(String message) {
        super(message);
    }

    public NoSuchRecordException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoSuchRecordException(Throwable cause) {
        super(cause);
    }
}
