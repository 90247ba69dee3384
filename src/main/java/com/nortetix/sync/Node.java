package com.nortetix.sync;

import java.io.IOException;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One side of a sync: a table, calendar or folder whose records are read and written in batches.
 */
public interface Node<T> {

    /** Records changed since the given time, or every record for 0. */
    SyncObjectStream<T> getModificationsSince(long timestampInMillis, boolean includeEtag, boolean includeData) throws IOException, SQLException, AbortException;

    /** Fills the value for each id in the map; a record that is gone is left null. */
    void getSyncObjects(LinkedHashMap<String, SyncObject> nodeIDs, boolean includeData, boolean applyFilter) throws IOException, SQLException, AbortException;

    void insert(List<WriteOperation> writeOperations, OperationCallback callback, boolean skipWritebackValue) throws AbortException;

    void update(List<WriteOperation> writeOperations, OperationCallback callback) throws AbortException;

    void delete(List<DeleteOperation> deleteOperations, OperationCallback callback) throws AbortException;

    int getMaxBatchInsertSize();

    int getMaxBatchUpdateSize();

    int getMaxBatchNotifyChangeSize();

    int getMaxBatchDeleteSize();

    int getMaxGetSyncObjectsSize();

    /** A key for this node that stays the same between runs; names its sync state. */
    String getClientId();

    String getName();

    void deleteAll() throws AbortException;

    boolean isEmpty();

    /** A key that is equal for records with the same content, used to pair records in an initial merge. */
    String hashForDataObject(T data, int modstampDataColumn);

    /** Releases what the node holds once a sync is over. */
    default void close() throws IOException {
    }
}
