package com.nortetix.webdav;

/**
 * Answered with 405 Method Not Allowed.
 */
public class UnsupportedMethodException extends Exception {
    public UnsupportedMethodException(String message) {
        super(message);
    }
}
