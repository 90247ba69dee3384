package com.nortetix.mirror.config.server;

import com.nortetix.mirror.model.DatabaseProperties;

import java.io.Serializable;

/**
 * What can be asked of the server behind a database (its databases, tables or calendars).
 */
public abstract class ServerInfo implements Serializable {
    private DatabaseProperties databaseProperties;

    protected ServerInfo() {
    }

    protected ServerInfo(DatabaseProperties databaseProperties) {
        this.databaseProperties = databaseProperties;
    }

    public DatabaseProperties getDatabaseProperties() {
        return databaseProperties;
    }
}
