package com.nortetix.sync;

/**
 * The outcome of an update: the record's new etag.
 */
public class UpdateResult extends WriteResult {
    private final WriteOperation operation;
    private final String etag;

    /** The third and last arguments are not used. */
    public UpdateResult(WriteOperation operation, String etag, Object unused1, boolean success, Object unused2) {
        super(success, null);
        this.operation = operation;
        this.etag = etag;
    }

    public UpdateResult(WriteOperation operation, DidNotWriteRecordException error) {
        super(false, error);
        this.operation = operation;
        this.etag = null;
    }

    @Override
    public WriteOperation getOperation() {
        return operation;
    }

    public String getEtag() {
        return etag;
    }
}
