package com.nortetix.io;

/**
 * A shell command ended with a non-zero exit code.
 */
public class ProcessExecutionException extends Exception {
    private final int exitCode;
    private final String output;

    public ProcessExecutionException(String message, int exitCode, String output) {
        super(message + " (exit code " + exitCode + ")" + (output == null || output.isEmpty() ? "" : ": " + output));
        this.exitCode = exitCode;
        this.output = output;
    }

    public int getExitCode() {
        return exitCode;
    }

    public String getOutput() {
        return output;
    }
}
