package com.nortetix.mirror.config.server;

import com.nortetix.mirror.config.server.http.FileMakerDatabase;
import com.nortetix.mirror.model.DatabaseInfo;
import com.nortetix.mirror.model.SqlProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Lists the databases and tables of a FileMaker Server through the fmp360 JDBC driver.
 */
public class FileMakerServerInfo extends ServerInfo {
    private final FileMakerDatabase database;

    public FileMakerServerInfo(SqlProperties properties, FileMakerDatabase database) {
        super(properties);
        this.database = database;
    }

    public FileMakerDatabase getDatabase() {
        return database;
    }

    /** Every database on the server; needs no account. */
    public List<DatabaseInfo> getDatabaseNames() throws SQLException {
        List<DatabaseInfo> result = new ArrayList<DatabaseInfo>();
        try (Connection connection = DriverManager.getConnection(FileMakerDatabase.jdbcUrl(getProperties().getHostname(), ""), new Properties());
             ResultSet rs = connection.getMetaData().getCatalogs()) {
            while (rs.next()) {
                result.add(new DatabaseInfo(rs.getString(1)));
            }
        }
        return result;
    }

    /** The tables of the configured database, with the configured account. */
    public List<String> getTableNames() throws SQLException {
        List<String> result = new ArrayList<String>();
        try (Connection connection = FileMakerDatabase.connect(getProperties());
             ResultSet rs = connection.getMetaData().getTables(null, null, "%", null)) {
            while (rs.next()) {
                result.add(rs.getString("TABLE_NAME"));
            }
        }
        return result;
    }

    private SqlProperties getProperties() {
        return (SqlProperties) getDatabaseProperties();
    }
}
