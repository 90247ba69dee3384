package com.nortetix.mirror.config.server;

import com.nortetix.mirror.model.DatabaseProperties;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What can be asked of the server behind a database (its databases, tables or calendars).
 */
public abstract class ServerInfo implements Serializable {
    private DatabaseProperties databaseProperties;

    protected ServerInfo(DatabaseProperties databaseProperties) {
        this.databaseProperties = databaseProperties;
    }

    public DatabaseProperties getDatabaseProperties() {
        return databaseProperties;
    }

    /** For a calendar service: its calendar names, a new list each call. */
    public List<String> getTableNames() throws SQLException {
        try {
            return new ArrayList<String>(getCalendarIds().keySet());
        } catch (RuntimeException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /** For a calendar service: calendar name -> calendar id, read from the service on each call. */
    public Map<String, String> getCalendarIds() {
        throw new UnsupportedOperationException();
    }
}
