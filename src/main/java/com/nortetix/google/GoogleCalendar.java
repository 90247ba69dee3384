/*
 * Registers Google Calendar as a database type by turning a configuration's properties into a
 * GoogleDatabase.
 */
package com.nortetix.google;

import com.nortetix.mirror.config.server.MirrorSyncDatabase;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.DatabaseType;

/**
 * The Google Calendar database type.
 */
public class GoogleCalendar extends DatabaseType {

    @Override
    public MirrorSyncDatabase createDatabase(DatabaseProperties properties) {
        // The cast assumes the properties were made for this type; any other DatabaseProperties
        // subclass throws ClassCastException here.
        return new GoogleDatabase((GoogleProperties) properties);
    }
}
