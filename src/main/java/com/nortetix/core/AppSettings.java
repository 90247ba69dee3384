package com.nortetix.core;

import java.util.Properties;

/**
 * Application-wide settings, set at start by the web application and read where needed.
 */
public class AppSettings {
    private static AppSettings sharedInstance;

    private final Properties properties = new Properties();

    /** Starts with empty settings and makes them the shared instance. */
    public static synchronized AppSettings init() {
        sharedInstance = new AppSettings();
        return sharedInstance;
    }

    /** The shared settings; empty ones when init() was not called yet. */
    public static synchronized AppSettings getSharedInstance() {
        if (sharedInstance == null) sharedInstance = new AppSettings();
        return sharedInstance;
    }

    /** A null value removes the key. */
    public void setProperty(String key, String value) {
        if (value == null) properties.remove(key);
        else properties.setProperty(key, value);
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }
}
