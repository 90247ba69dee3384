package com.nortetix.sync;

import java.io.IOException;
import java.sql.SQLException;

/**
 * A node that finds deletions by listing every live record id.
 */
public interface DeleteScanningNode<T> extends Node<T> {

    NodeIdIterator getNodeIds() throws IOException, SQLException, AbortException;
}
