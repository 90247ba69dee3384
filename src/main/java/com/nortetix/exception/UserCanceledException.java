package com.nortetix.exception;

/**
 * The user canceled a dialog or an operation.
 */
public class UserCanceledException extends Exception {
    public UserCanceledException() {
        super("Canceled by the user");
    }
}
