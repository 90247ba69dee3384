package com.nortetix.sync;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Walks the records a node returns for a query.
 */
public interface SyncObjectStream<T> {

    boolean isReverseCreationOrder();

    boolean isNextItemBuffered() throws IOException, SQLException;

    boolean hasNext() throws IOException, SQLException, AbortException;

    SyncObject<T> next() throws IOException, SQLException, AbortException;

    /** The number of records, or -1 if unknown. */
    Integer getCount();

    void close() throws IOException;
}
