package com.nortetix.webdav;

/**
 * An If-Match or similar condition does not hold: answered with 412 Precondition Failed.
 */
public class PreconditionFailedException extends Exception {
    public PreconditionFailedException(String message) {
        super(message);
    }
}
