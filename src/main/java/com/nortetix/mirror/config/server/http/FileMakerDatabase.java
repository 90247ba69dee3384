/*
 * Opens and holds a single JDBC connection to a FileMaker database for subclasses that supply the
 * server info. connect builds the URL through jdbcUrl and passes only the account fields that are
 * set as driver properties. establishConnection calls connect lazily with the server info's
 * properties, and both getters hand out that one connection, so reads and writes share a session.
 * establishConnection must run before the getters return anything but null, and close ends the
 * connection for both.
 */
package com.nortetix.mirror.config.server.http;

import com.nortetix.mirror.config.server.MirrorSyncDatabase;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.SqlProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * A FileMaker database reached through the fmp360 JDBC driver.
 */
public abstract class FileMakerDatabase extends MirrorSyncDatabase {
    /**
     * Transient, so a deserialized instance starts with null here and establishConnection opens a
     * new connection.
     */
    private transient Connection connection;

    public static String jdbcUrl(String hostname, String database) {
        return "jdbc:fmp360://" + (hostname == null ? "localhost" : hostname) + "/" + (database == null ? "" : database);
    }

    /** Opens a connection to the database with the account in the properties. */
    public static Connection connect(SqlProperties properties) throws SQLException {
        Properties info = new Properties();
        if (properties.getUsername() != null) {
            info.put("user", properties.getUsername());
        }
        if (properties.getPassword() != null) {
            info.put("password", properties.getPassword());
        }
        return DriverManager.getConnection(jdbcUrl(properties.getHostname(), properties.getDatabase()), info);
    }

    /** Connects once; reads and writes share the connection. */
    protected void establishConnection(MirrorConfig mainConfig, boolean hub) throws SQLException {
        // Also reconnects after close, since isClosed then reports true.
        if (connection == null || connection.isClosed()) {
            // The cast requires the server info's properties to be SqlProperties; any other kind
            // throws ClassCastException.
            connection = connect((SqlProperties) getServerInfo().getDatabaseProperties());
        }
    }

    public Connection getReadConnection() {
        return connection;
    }

    public Connection getWriteConnection() {
        return connection;
    }

    @Override
    public void close() throws SQLException {
        // Closing before any connection was opened does nothing.
        if (connection != null) {
            connection.close();
        }
    }
}
