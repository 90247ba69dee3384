/*
 * Holds what a node over one FileMaker table shares: the table's configuration, the database it
 * works against, and whether it is the hub side of the sync. The fields are set once in the
 * constructor and never change.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.mirror.config.server.http.FileMakerDatabase;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.sync.Node;

/**
 * Base of a node over one table of a FileMaker database.
 */
public abstract class AbstractMirrorNode implements Node<Object[]> {

    private final TableConfig tableConfig;
    private final FileMakerDatabase database;
    private final boolean hub;

    protected AbstractMirrorNode(TableConfig tableConfig, FileMakerDatabase database, boolean hub) {
        this.tableConfig = tableConfig;
        this.database = database;
        this.hub = hub;
    }

    public FileMakerDatabase getDatabase() {
        return database;
    }

    public boolean isHub() {
        return hub;
    }

    @Override
    public String toString() {
        // Only the table name identifies the node in log text.
        return "FileMaker table " + tableConfig.getTableName();
    }
}
