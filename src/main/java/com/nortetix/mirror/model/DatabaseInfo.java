/*
 * Names one database on a server; toString returns that name so the object can be shown directly
 * in a list of choices.
 */
package com.nortetix.mirror.model;

import java.io.Serializable;

/**
 * A database hosted on a server.
 */
public class DatabaseInfo implements Serializable {
    private final String dbName;

    public DatabaseInfo(String dbName) {
        this.dbName = dbName;
    }

    public String getDbName() {
        return dbName;
    }

    @Override
    public String toString() {
        return dbName;
    }
}
