package com.nortetix.mirror.model;

import com.nortetix.sync.SyncDirection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * One side of a synced table pair: the table (or calendar), its key, timestamp and data columns,
 * and how it syncs.
 */
public class TableConfig implements Serializable {
    private String tableName;
    private String tableOccurrenceName;
    private String customWhereClause;
    private boolean hub;
    private SyncDirection syncDirection;
    private ConflictStrategy conflictStrategy;
    private boolean autoMergeEnabled;
    private ColumnInfo primaryKey1;
    private ColumnInfo deletedColumn;
    private ColumnInfo modTimestampColumn;
    private ColumnInfo creationTimestampColumn;
    private ColumnInfo writeback;
    private final ArrayList<ColumnInfo> dataColumns = new ArrayList<ColumnInfo>();
    private Date minStartDate;

    /** The FileMaker table's display name, or the spoke calendar's name. */
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /** The FileMaker layout, or the spoke calendar's id. */
    public String getTableOccurrenceName() {
        return tableOccurrenceName;
    }

    public void setTableOccurrenceName(String tableOccurrenceName) {
        this.tableOccurrenceName = tableOccurrenceName;
    }

    /** A clause starting with WHERE, or null. */
    public String getCustomWhereClause() {
        return customWhereClause;
    }

    public void setCustomWhereClause(String customWhereClause) {
        this.customWhereClause = customWhereClause;
    }

    public boolean isHub() {
        return hub;
    }

    public void setHub(boolean hub) {
        this.hub = hub;
    }

    public SyncDirection getSyncDirection() {
        return syncDirection;
    }

    public void setSyncDirection(SyncDirection syncDirection) {
        this.syncDirection = syncDirection;
    }

    public void setConflictStrategy(ConflictStrategy conflictStrategy) {
        this.conflictStrategy = conflictStrategy;
    }

    public void setAutoMergeEnabled(boolean autoMergeEnabled) {
        this.autoMergeEnabled = autoMergeEnabled;
    }

    public ColumnInfo getPrimaryKey1() {
        return primaryKey1;
    }

    public void setPrimaryKey1(ColumnInfo primaryKey1) {
        this.primaryKey1 = primaryKey1;
    }

    public List<ColumnInfo> getPrimaryKeys() {
        return primaryKey1 == null ? Collections.<ColumnInfo>emptyList() : Collections.singletonList(primaryKey1);
    }

    /** Whether the primary key is a UUID the record fills in itself. */
    public boolean isUUID() {
        return primaryKey1 != null && primaryKey1.getAutoEnter() == AutoEnter.UUID;
    }

    public ColumnInfo getDeletedColumn() {
        return deletedColumn;
    }

    public void setDeletedColumn(ColumnInfo deletedColumn) {
        this.deletedColumn = deletedColumn;
    }

    public ColumnInfo getModTimestampColumn() {
        return modTimestampColumn;
    }

    public void setModTimestampColumn(ColumnInfo modTimestampColumn) {
        this.modTimestampColumn = modTimestampColumn;
    }

    public ColumnInfo getCreationTimestampColumn() {
        return creationTimestampColumn;
    }

    public void setCreationTimestampColumn(ColumnInfo creationTimestampColumn) {
        this.creationTimestampColumn = creationTimestampColumn;
    }

    /** The column that receives the other side's id of a record copied over. */
    public ColumnInfo getWriteback() {
        return writeback;
    }

    public void setWriteback(ColumnInfo writeback) {
        this.writeback = writeback;
    }

    public List<ColumnInfo> getDataColumns() {
        return dataColumns;
    }

    public void addDataColumn(ColumnInfo column) {
        dataColumns.add(column);
    }

    /** The earliest start date synced on the spoke, or null. */
    public Date getMinStartDate() {
        return minStartDate;
    }

    public void setMinStartDate(Date minStartDate) {
        this.minStartDate = minStartDate;
    }

    @Override
    public String toString() {
        return tableName;
    }
}
