/*
 * Holds one sync configuration: an id, a nickname, the hub's database properties, the spokes'
 * properties and two parallel table lists. addTablesToSync and removeAllTablesToSync change both
 * lists together, so the hub table at index i stays paired with the spoke table at index i. The
 * getters hand out the live lists, so adding to just one of them breaks that pairing.
 * setSpokesDatabaseProperties stores a copy instead of the caller's list.
 */
package com.nortetix.mirror.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A sync configuration: the FileMaker (hub) database, the calendar service (spoke), and the
 * table pairs to sync, hub and spoke tables paired by index.
 */
public class MirrorConfig implements Serializable {
    /**
     * Set once per instance and never reassigned; serialization carries it along with the rest of
     * the config.
     */
    private final UUID id = UUID.randomUUID();
    private String nickname;
    private boolean brandNew = true;
    private boolean offersDownload;
    /**
     * A Float rather than a float, so it can be null when no version has been set.
     */
    private Float fmVersion;
    private DatabaseProperties hubDatabaseProperties;
    private List<DatabaseProperties> spokesDatabaseProperties = new ArrayList<DatabaseProperties>();
    private final List<TableConfig> hubTables = new ArrayList<TableConfig>();
    private final List<TableConfig> spokeTables = new ArrayList<TableConfig>();

    public UUID getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /** True until the configuration is first saved. */
    public boolean isBrandNew() {
        return brandNew;
    }

    public void setBrandNew(boolean brandNew) {
        this.brandNew = brandNew;
    }

    public void setOffersDownload(boolean offersDownload) {
        this.offersDownload = offersDownload;
    }

    public Float getFmVersion() {
        return fmVersion;
    }

    public void setFmVersion(Float fmVersion) {
        this.fmVersion = fmVersion;
    }

    public DatabaseProperties getHubDatabaseProperties() {
        return hubDatabaseProperties;
    }

    public void setHubDatabaseProperties(DatabaseProperties hubDatabaseProperties) {
        this.hubDatabaseProperties = hubDatabaseProperties;
    }

    public List<DatabaseProperties> getSpokesDatabaseProperties() {
        return spokesDatabaseProperties;
    }

    public void setSpokesDatabaseProperties(List<DatabaseProperties> spokesDatabaseProperties) {
        // Copies the list, so later changes to the caller's list do not reach this config; a null
        // argument throws NullPointerException.
        this.spokesDatabaseProperties = new ArrayList<DatabaseProperties>(spokesDatabaseProperties);
    }

    /** The first spoke's properties, or null if there is none. */
    public DatabaseProperties getSpokesDatabasePropertiesFirst() {
        return spokesDatabaseProperties.isEmpty() ? null : spokesDatabaseProperties.get(0);
    }

    public List<TableConfig> getHubTables() {
        return hubTables;
    }

    public List<TableConfig> getSpokeTables() {
        return spokeTables;
    }

    public void addTablesToSync(TableConfig hubTable, TableConfig spokeTable) {
        // Adding to both lists in one call keeps their sizes equal and each index naming one
        // hub/spoke pair.
        hubTables.add(hubTable);
        spokeTables.add(spokeTable);
    }

    public void removeAllTablesToSync() {
        hubTables.clear();
        spokeTables.clear();
    }

    public boolean isHub(TableConfig table) {
        // Decided by the table's own hub flag, not by whether it sits in hubTables.
        return table.isHub();
    }

    public ArrayList<ColumnInfo> getDataColumnsInSyncOrder(TableConfig table) {
        // A new list in the table's column order; changing it leaves the table's columns
        // untouched.
        return new ArrayList<ColumnInfo>(table.getDataColumns());
    }

    @Override
    public String toString() {
        return nickname;
    }
}
