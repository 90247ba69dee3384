package com.nortetix.webdav;

/**
 * The collection a resource is written into does not exist: answered with 409 Conflict.
 */
public class NoSuchParentException extends IllegalRequestException {
    public NoSuchParentException(String href) {
        super("No such collection: " + href);
    }
}
