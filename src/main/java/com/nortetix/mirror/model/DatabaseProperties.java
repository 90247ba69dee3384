/*
 * Base settings for one database: the DatabaseType that builds its database object, and an id.
 * getName gives the id as text unless a subclass overrides it.
 */
package com.nortetix.mirror.model;

import java.io.Serializable;
import java.util.UUID;

/**
 * Settings for one database of a configuration.
 */
public class DatabaseProperties implements Serializable {
    private final DatabaseType type;
    private final UUID id;

    public DatabaseProperties(DatabaseType type, UUID id) {
        this.type = type;
        this.id = id;
    }

    public DatabaseType getType() {
        return type;
    }

    public String getName() {
        // String.valueOf turns a null id into "null" instead of throwing.
        return String.valueOf(id);
    }
}
