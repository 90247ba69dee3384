package com.nortetix.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Runs external commands.
 */
public class ProcessUtils {

    /**
     * Runs the command in dir (null = current folder), feeding it input (may be null), and returns its output
     * (stdout and stderr merged). A non-zero exit code throws ProcessExecutionException.
     */
    public static byte[] doShellCommand(String[] command, byte[] input, File dir) throws IOException, ProcessExecutionException {
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        if (dir != null) pb.directory(dir);
        Process process = pb.start();
        if (input != null) process.getOutputStream().write(input);
        process.getOutputStream().close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        IOUtils.writeInputToOutput(in, out, 8192);
        in.close();
        int exit;
        try {
            exit = process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while running " + Arrays.toString(command), e);
        }
        byte[] bytes = out.toByteArray();
        if (exit != 0) {
            throw new ProcessExecutionException("Command failed: " + Arrays.toString(command), exit, new String(bytes).trim());
        }
        return bytes;
    }
}
