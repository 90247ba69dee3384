package com.nortetix.webdav;

/**
 * The request cannot be understood: answered with 400 Bad Request.
 */
public class BadRequestException extends Exception {
    public BadRequestException(String message) {
        super(message);
    }

    public BadRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
