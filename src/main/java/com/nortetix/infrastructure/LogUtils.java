/*
 * Sets up logging output and builds a diagnostic text. enableTempLogging sends the root logger's
 * records to a file in the JVM temp folder, and getSystemInfo gathers OS, JVM, user, folder and
 * memory figures into one multi-line string. The two methods are independent and keep no state
 * between calls.
 */
package com.nortetix.infrastructure;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.LogManager;
import java.util.logging.SimpleFormatter;

/**
 * Logging set-up for the installers.
 */
public class LogUtils {

    /** Adds a handler to the root logger writing to fileName in the temp folder. */
    public static void enableTempLogging(String fileName) throws IOException {
        File file = new File(System.getProperty("java.io.tmpdir"), fileName);
        // The false append flag truncates any earlier file of that name, so each call starts a
        // fresh log.
        FileHandler handler = new FileHandler(file.getAbsolutePath(), false);
        handler.setFormatter(new SimpleFormatter());
        // The root logger is named "", so every logger that passes records up to the root also
        // writes here. The handler is never removed or closed in this class.
        LogManager.getLogManager().getLogger("").addHandler(handler);
    }

    /** OS, Java, user, working folder and memory; with includeClassPath also the class path. */
    public static String getSystemInfo(boolean includeClassPath) {
        Runtime rt = Runtime.getRuntime();
        StringBuilder sb = new StringBuilder("System info:");
        sb.append("\n  OS: ").append(System.getProperty("os.name")).append(' ').append(System.getProperty("os.version"))
                .append(" (").append(System.getProperty("os.arch")).append(')');
        sb.append("\n  Java: ").append(System.getProperty("java.version")).append(", ").append(System.getProperty("java.vendor"))
                .append(", ").append(System.getProperty("java.home"));
        sb.append("\n  User: ").append(System.getProperty("user.name"));
        // A File with an empty path made absolute resolves to the current working directory.
        sb.append("\n  Working directory: ").append(new File("").getAbsolutePath());
        // Integer division gives whole megabytes, rounded down; for example 1,572,864 bytes shows
        // as 1 MB.
        sb.append("\n  Memory: ").append(rt.totalMemory() / (1024 * 1024)).append(" MB total, ")
                .append(rt.freeMemory() / (1024 * 1024)).append(" MB free, ")
                .append(rt.maxMemory() / (1024 * 1024)).append(" MB max");
        if (includeClassPath) {
            sb.append("\n  Class path: ").append(System.getProperty("java.class.path"));
        }
        return sb.toString();
    }
}
