package com.nortetix.sync;

/**
 * A deletion to carry out on a node.
 */
public class DeleteOperation {
    private final String sourceNodeId;
    private final String targetNodeId;

    public DeleteOperation(String sourceNodeId, String targetNodeId) {
        this.sourceNodeId = sourceNodeId;
        this.targetNodeId = targetNodeId;
    }

    /** The id of the deleted record on the other side, or null. */
    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public String getTargetNodeId() {
        return targetNodeId;
    }

    @Override
    public String toString() {
        return "delete of " + targetNodeId;
    }
}
