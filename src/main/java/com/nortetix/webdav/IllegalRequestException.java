package com.nortetix.webdav;

/**
 * The request is not allowed on this resource: answered with 400 Bad Request.
 */
public class IllegalRequestException extends Exception {
    public IllegalRequestException(String message) {
        super(message);
    }

    public IllegalRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
