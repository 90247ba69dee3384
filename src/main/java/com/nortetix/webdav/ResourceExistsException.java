package com.nortetix.webdav;

/**
 * The target exists and may not be overwritten: answered with 412 Precondition Failed.
 */
public class ResourceExistsException extends PreconditionFailedException {
    public ResourceExistsException(String href) {
        super("Resource exists: " + href);
    }
}
