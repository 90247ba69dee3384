package com.nortetix.webdav;

/**
 * The user may not do this: answered with 403 Forbidden.
 */
public class ActionUnauthorizedException extends Exception {
    public ActionUnauthorizedException(String message) {
        super(message);
    }

    public ActionUnauthorizedException(String message, Throwable cause) {
        super(message, cause);
    }

    public ActionUnauthorizedException(Throwable cause) {
        super(cause);
    }
}
