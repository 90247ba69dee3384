package com.nortetix.servlet.admin;

/**
 * The daemon could not deploy or list an application.
 */
public class ApplicationException extends Exception {
    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
