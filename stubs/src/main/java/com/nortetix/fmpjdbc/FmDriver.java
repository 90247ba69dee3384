/*
 * Stand-in for the FileMaker JDBC driver: accepts jdbc:fmp360://HOST[:PORT]/FILE with properties
 * user, password (and ssl, accepted and ignored: the stand-in runs in this JVM). Only loopback hosts
 * are served; the files are embedded H2 databases (see FmFiles), shared by everything in the JVM.
 */
package com.nortetix.fmpjdbc;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Loading the class registers a driver with DriverManager. connect cuts the URL at the first slash
 * into host and file, drops anything after '?', refuses non-loopback hosts with SQLState 08001,
 * URL-decodes the file name and opens it through FmFiles with the user and password properties.
 */
public class FmDriver implements Driver {
    private static final String PREFIX = "jdbc:fmp360://";

    static {
        try {
            DriverManager.registerDriver(new FmDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String rest = url.substring(PREFIX.length());
        int slash = rest.indexOf('/');
        String host = slash < 0 ? rest : rest.substring(0, slash);
        String file = slash < 0 ? "" : rest.substring(slash + 1);
        if (file.indexOf('?') >= 0) {
            file = file.substring(0, file.indexOf('?'));
        }
        checkHost(host);
        try {
            file = URLDecoder.decode(file, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return FmJdbc.connection(FmFiles.open(file, info.getProperty("user"), info.getProperty("password")));
    }

    /** host[:port]; only this machine hosts the stand-in's files. */
    static void checkHost(String hostAndPort) throws SQLException {
        String host = hostAndPort.replaceFirst(":\\d*$", "").replace("[", "").replace("]", "");
        if (!(host.isEmpty() || host.equalsIgnoreCase("localhost") || host.startsWith("127.") || host.equals("::1"))) {
            throw new SQLException("There does not seem to be a web server running on " + hostAndPort
                    + " (the FileMaker stand-in serves only 127.0.0.1)", "08001");
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
