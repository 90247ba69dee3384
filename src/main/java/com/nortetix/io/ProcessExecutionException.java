package com.nortetix.io;

/**
 * A shell command ended with a non-zero exit code.
 */
public class ProcessExecutionException extends Exception {
    public ProcessExecutionException(String message, int exitCode, String output) {
        super(message + " (exit code " + exitCode + ")" + (output == null || output.isEmpty() ? "" : ": " + output));
    }
}
