package com.nortetix.sync;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;

/**
 * Walks the ids of the live records of a node.
 */
public interface NodeIdIterator {

    boolean isReverseCreationOrder();

    boolean isNextItemBuffered() throws IOException, SQLException;

    boolean hasNext() throws IOException, SQLException, AbortException;

    RecordInfo next() throws IOException;

    /** The number of ids, or -1 if unknown. */
    Integer getCount();

    void close() throws IOException;

    class RecordInfo implements Serializable {
        private final String nodeId;
        private final long insertOrder;

        public RecordInfo(String nodeId, long insertOrder) {
            this.nodeId = nodeId;
            this.insertOrder = insertOrder;
        }

        @Override
        public String toString() {
            return nodeId;
        }
    }
}
