/*
 * Adds a JDBC host, database name and account to the base properties; FileMakerDatabase.connect
 * reads all four to build its URL and driver properties. getName is overridden to return the
 * database name instead of the id, so it stays null until setDatabase is called.
 */
package com.nortetix.mirror.model;

import java.util.UUID;

/**
 * Settings for a database reached over JDBC.
 */
public class SqlProperties extends DatabaseProperties {
    private String hostname;
    private String database;
    private String username;
    private String password;

    public SqlProperties(DatabaseType type, UUID id) {
        super(type, id);
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    @Override
    public String getName() {
        return database;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
