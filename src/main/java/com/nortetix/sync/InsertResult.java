/*
 * Holds what a node reports for one insert: the new record's id, its etag and a creation
 * timestamp. The error constructor sets the id and etag to null, the timestamp to -1 and success
 * to false.
 */
package com.nortetix.sync;

/**
 * The outcome of an insert: the new record's id and etag.
 */
public class InsertResult extends WriteResult {
    private final WriteOperation operation;
    private final String newNodeId;
    private final String etag;
    private final long creationTimestamp;

    /** The fourth, fifth and last arguments are not used. */
    public InsertResult(WriteOperation operation, String newNodeId, String etag, Object unused1, Object unused2, long creationTimestamp, boolean success, Object unused3) {
        // No error is passed, so isSuccess returns exactly the success argument.
        super(success, null);
        this.operation = operation;
        this.newNodeId = newNodeId;
        this.etag = etag;
        this.creationTimestamp = creationTimestamp;
    }

    public InsertResult(WriteOperation operation, DidNotWriteRecordException error) {
        super(false, error);
        this.operation = operation;
        this.newNodeId = null;
        this.etag = null;
        // -1 marks a result that has no created record.
        this.creationTimestamp = -1;
    }

    @Override
    public WriteOperation getOperation() {
        return operation;
    }

    public String getNewNodeId() {
        return newNodeId;
    }

    public String getEtag() {
        return etag;
    }
}
