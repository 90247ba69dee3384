/*
 * Signals a missing resource and names its href in the message.
 */
package com.nortetix.webdav;

/**
 * Answered with 404 Not Found.
 */
public class NoSuchResourceException extends Exception {
    public NoSuchResourceException(String href) {
        super("No such resource: " + href);
    }
}
