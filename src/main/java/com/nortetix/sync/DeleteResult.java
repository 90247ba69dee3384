package com.nortetix.sync;

/**
 * The outcome of a deletion.
 */
public class DeleteResult extends WriteResult {
    private final DeleteOperation operation;
    private final boolean recordWasMissing;

    public DeleteResult(DeleteOperation operation) {
        this(operation, false);
    }

    /** recordWasMissing: there was no such record to delete, which counts as deleted. */
    public DeleteResult(DeleteOperation operation, boolean recordWasMissing) {
        super(true, null);
        this.operation = operation;
        this.recordWasMissing = recordWasMissing;
    }

    public DeleteResult(DeleteOperation operation, DidNotWriteRecordException error) {
        super(false, error);
        this.operation = operation;
        this.recordWasMissing = false;
    }

    @Override
    public DeleteOperation getOperation() {
        return operation;
    }
}
