/*
 * Stream and file helpers built on one copy loop, writeInputToOutput, which the string readers and
 * the file copy reuse. copyDirectory walks a tree recursively and creates target folders through
 * ensureDirectoryIsReady. deleteRecursive removes children before their parent. The temp-folder
 * lookup falls back to the user's home folder.
 */
package com.nortetix.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Small stream and file helpers.
 */
public class IOUtils {

    /**
     * Copies until read returns -1, then flushes. Neither stream is closed here; the caller owns
     * both.
     */
    public static void writeInputToOutput(InputStream in, OutputStream out, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }

    /** Reads the whole stream as UTF-8 and closes it. */
    public static String inputStreamAsString(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeInputToOutput(in, out, 8192);
            // Decoding happens only after all bytes are collected, so a multi-byte UTF-8 character
            // split across two reads still decodes correctly.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    public static String urlConnectionAsString(URLConnection connection) throws IOException {
        // getInputStream opens the connection if needed. For an HTTP error status,
        // HttpURLConnection throws IOException here instead of returning a body.
        return inputStreamAsString(connection.getInputStream());
    }

    public static void copyFile(File source, File destination) throws IOException {
        // Nested try blocks close each stream even when the other fails, including when the output
        // file cannot be opened.
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(destination);
            try {
                writeInputToOutput(in, out, 8192);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // The timestamp is set after both streams are closed so the copy carries the source's
        // modification time. The boolean result is not checked.
        destination.setLastModified(source.lastModified());
    }

    /** Copies a file, or a folder and everything in it, to destination. */
    public static void copyDirectory(File source, File destination) throws IOException {
        if (source.isDirectory()) {
            ensureDirectoryIsReady(destination);
            File[] children = source.listFiles();
            // listFiles returns null on an I/O error or missing permission, which is turned into
            // an exception here.
            if (children == null) throw new IOException("Could not list " + source);
            for (File child : children) {
                copyDirectory(child, new File(destination, child.getName()));
            }
        } else {
            // Making the path absolute first gives even a bare relative name a parent folder, the
            // working directory.
            File parent = destination.getAbsoluteFile().getParentFile();
            if (parent != null) ensureDirectoryIsReady(parent);
            copyFile(source, destination);
        }
    }

    /** Creates dir if needed; throws when it is not a writable folder afterwards. */
    public static void ensureDirectoryIsReady(File dir) throws FileNotFoundException {
        // The second isDirectory check covers another process creating the folder between the
        // first check and mkdirs.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new FileNotFoundException("Could not create directory " + dir.getAbsolutePath());
        }
        if (!dir.canWrite()) {
            throw new FileNotFoundException("Directory is not writable: " + dir.getAbsolutePath());
        }
    }

    /** Deletes a file or folder tree. Returns true when nothing is left at that path. */
    public static boolean deleteRecursive(File file) {
        // A symbolic link to a folder is not descended into; only the link itself is deleted
        // below.
        if (file.isDirectory() && !java.nio.file.Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        // Returns true when the path is gone, including when it never existed. A folder with an
        // undeletable child fails delete and stays, so the result is false.
        return file.delete() || !file.exists();
    }

    /** The JVM temp folder if it can be written, else the user's home. */
    public static File findWriteableTempDirectory() {
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        if (tmp.isDirectory() && tmp.canWrite()) return tmp;
        return new File(System.getProperty("user.home"));
    }
}
