package com.nortetix.windows;

/**
 * The registry key or value does not exist (always so on a machine other than Windows).
 */
public class NoSuchRegistryEntryException extends WindowsRegistryAccessException {
    public NoSuchRegistryEntryException(String message) {
        super(message);
    }
}
