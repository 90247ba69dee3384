/*
 * Holds one record of a node; every field is set once in the constructor and only read afterward.
 * Because the class is Serializable, serializing an instance fails when the data is not null and
 * not serializable.
 */
package com.nortetix.sync;

import java.io.Serializable;

/**
 * One record of a node: its data (may be null when not asked for), timestamps, id and etag.
 */
public class SyncObject<T> implements Serializable {
    private final T data;
    private final long modificationTimestamp;
    private final long creationTimestamp;
    private final String nodeID;
    private final String etag;
    /**
     * Boxed, so it can be null.
     */
    private final Long insertOrder;

    public SyncObject(T data, long modificationTimestamp, long creationTimestamp, String nodeID, String etag, Long insertOrder) {
        this.data = data;
        this.modificationTimestamp = modificationTimestamp;
        this.creationTimestamp = creationTimestamp;
        this.nodeID = nodeID;
        this.etag = etag;
        this.insertOrder = insertOrder;
    }

    public T getData() {
        return data;
    }

    /**
     * DefaultConflictResolver keeps the side with the larger value and gives a tie to the hub.
     */
    public long getModificationTimestamp() {
        return modificationTimestamp;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public String getNodeID() {
        return nodeID;
    }

    public String getEtag() {
        return etag;
    }

    public Long getInsertOrder() {
        return insertOrder;
    }

    @Override
    public String toString() {
        // Only the id and etag are shown; the data is left out.
        return "SyncObject " + nodeID + " (etag " + etag + ")";
    }
}
