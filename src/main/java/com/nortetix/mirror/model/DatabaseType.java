package com.nortetix.mirror.model;

import com.nortetix.mirror.config.server.MirrorSyncDatabase;

import java.io.Serializable;

/**
 * The kind of database a DatabaseProperties describes (FileMaker, Google Calendar, Exchange);
 * makes the database object for those properties.
 */
public abstract class DatabaseType implements Serializable {

    public abstract MirrorSyncDatabase createDatabase(DatabaseProperties properties);
}
