package com.nortetix.sync;

/**
 * An insert or update to carry out on a node: the data to write and, for an update, the id of the
 * record to write it to.
 */
public class WriteOperation {
    private final String sourceNodeId;
    private final String targetNodeId;
    private final Object data;

    /** targetNodeId is null for an insert. */
    public WriteOperation(String sourceNodeId, String targetNodeId, Object data) {
        this.sourceNodeId = sourceNodeId;
        this.targetNodeId = targetNodeId;
        this.data = data;
    }

    /** The id of the record on the other side this operation copies. */
    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public String getTargetNodeId() {
        return targetNodeId;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return (targetNodeId == null ? "insert of " : "update of " + targetNodeId + " from ") + sourceNodeId;
    }
}
