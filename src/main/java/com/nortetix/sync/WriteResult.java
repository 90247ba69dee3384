package com.nortetix.sync;

/**
 * The outcome of one operation on a node.
 */
public abstract class WriteResult {
    private final boolean success;
    private final DidNotWriteRecordException error;

    protected WriteResult(boolean success, DidNotWriteRecordException error) {
        this.success = success && error == null;
        this.error = error;
    }

    public abstract Object getOperation();

    public boolean isSuccess() {
        return success;
    }

    /** Why the record was not written, or null. */
    public DidNotWriteRecordException getError() {
        return error;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + getOperation() + (error != null ? " failed: " + error.getMessage() : "");
    }
}
