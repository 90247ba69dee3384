package com.nortetix.webdav;

/**
 * The resource is locked by someone else: answered with 423 Locked.
 */
public class AlreadyLockedException extends Exception {
    public AlreadyLockedException() {
        super("The resource is locked");
    }
}
