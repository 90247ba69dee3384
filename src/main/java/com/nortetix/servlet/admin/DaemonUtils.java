package com.nortetix.servlet.admin;

import java.io.File;

/**
 * Where the daemon and its applications keep their files. The system property 360directory,
 * which the web application also reads, overrides the platform default.
 */
public class DaemonUtils {

    public static File getMac360dir() {
        return new File(System.getProperty("360directory", "/Library/360Works"));
    }

    public static File getWindows360dir() {
        return new File(System.getProperty("360directory", "C:\\Program Files\\360Works"));
    }
}
