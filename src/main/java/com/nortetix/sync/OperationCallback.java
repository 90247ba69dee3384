package com.nortetix.sync;

/**
 * Told the outcome of each operation a node carries out.
 */
public interface OperationCallback {

    void operationDidExecute(WriteResult result);
}
