package com.nortetix.fmcaldav;

import com.nortetix.servlet.ServletUtil;

import java.util.TimeZone;

import javax.servlet.ServletContext;

/**
 * The web app's FileMaker settings, read from the context parameters.
 */
public class Config {
    /** The FileMaker JDBC driver (jdbc:fmp360). */
    static final String DRIVER_CLASS = "com.nortetix.fmpjdbc.FmDriver";

    private final String dbHost;
    private final boolean dbSsl;
    private final String defaultUsername;
    private final String defaultPassword;
    private final TimeZone defaultTimeZone;

    /**
     * @throws ClassNotFoundException when the FileMaker JDBC driver is not on the classpath
     */
    public Config(ServletContext context) throws ClassNotFoundException {
        Class.forName(DRIVER_CLASS);
        dbHost = ServletUtil.configValueForKey(context, "jdbc.host");
        dbSsl = Boolean.parseBoolean(ServletUtil.configValueForKey(context, "jdbc.ssl"));
        defaultUsername = ServletUtil.configValueForKey(context, "zulu.defaultUsername");
        defaultPassword = ServletUtil.configValueForKey(context, "zulu.defaultPassword");
        String timeZone = ServletUtil.configValueForKey(context, "zulu.timezone");
        defaultTimeZone = timeZone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone);
    }

    /** FileMaker Server host (context param jdbc.host); null when not set. */
    public String getDbHost() {
        return dbHost;
    }

    public boolean isDbSsl() {
        return dbSsl;
    }

    /** FileMaker account used when a request has no credentials (zulu.defaultUsername). */
    public String getDefaultUsername() {
        return defaultUsername;
    }

    public String getDefaultPassword() {
        return defaultPassword;
    }

    /** Time zone of the calendars (zulu.timezone), else the JVM's. */
    public TimeZone getDefaultTimeZone() {
        return defaultTimeZone;
    }
}
