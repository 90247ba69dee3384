/*
 * Checked exception carrying a message and, optionally, the cause that made the installer stop.
 */
package com.nortetix.servlet.installer;

/**
 * A problem that stops the installer.
 */
public class InstallerAbortException extends Exception {
    public InstallerAbortException(String message) {
        super(message);
    }

    public InstallerAbortException(String message, Throwable cause) {
        super(message, cause);
    }
}
