package com.nortetix.windows;

import java.io.IOException;

/**
 * The Windows registry could not be read or written.
 */
public class WindowsRegistryAccessException extends IOException {
    public WindowsRegistryAccessException(String message) {
        super(message);
    }
}
