/*
 * Maps the os.name system property to an operating system family once, when the class loads, by
 * matching a lower-case prefix; a missing or unknown name gives other.
 */
package com.nortetix;

/**
 * The operating system family this JVM runs on.
 */
public enum Platform {
    mac, windows, linux, other;

    public static final Platform current = fromOsName(System.getProperty("os.name", ""));

    static Platform fromOsName(String osName) {
        String name = osName.toLowerCase();
        // A prefix match is used, so "Mac OS X" and "Darwin" both give mac.
        if (name.startsWith("mac") || name.startsWith("darwin")) return mac;
        if (name.startsWith("windows")) return windows;
        if (name.startsWith("linux")) return linux;
        return other;
    }

    public static boolean isWin() {
        return current == windows;
    }
}
