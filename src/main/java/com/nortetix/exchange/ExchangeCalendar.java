/*
 * Registers Exchange as a database type: createDatabase casts the given properties to
 * ExchangeProperties and builds an ExchangeDatabase from them.
 */
package com.nortetix.exchange;

import com.nortetix.mirror.config.server.MirrorSyncDatabase;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.DatabaseType;

/**
 * The Exchange calendar database type.
 */
public class ExchangeCalendar extends DatabaseType {

    @Override
    public MirrorSyncDatabase createDatabase(DatabaseProperties properties) {
        return new ExchangeDatabase((ExchangeProperties) properties);
    }
}
