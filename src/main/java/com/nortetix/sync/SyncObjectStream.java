package com.nortetix.sync;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Walks the records a node returns for a query.
 */
public interface SyncObjectStream<T> {

    boolean hasNext() throws IOException, SQLException, AbortException;

    SyncObject<T> next() throws IOException, SQLException, AbortException;

    void close() throws IOException;
}
