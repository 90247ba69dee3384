/*
 * Holds the insert, update and delete results of one sync for one node, in three separate lists.
 */
package com.nortetix.sync;

import java.util.ArrayList;
import java.util.List;

/**
 * What one sync did to one node.
 */
public class OperationsForNode {
    /**
     * The getters return these lists themselves; OperationsBatch.aggregate fills a new instance by
     * adding to them.
     */
    private final List<InsertResult> inserts = new ArrayList<InsertResult>();
    private final List<UpdateResult> updates = new ArrayList<UpdateResult>();
    private final List<DeleteResult> deletions = new ArrayList<DeleteResult>();

    public List<InsertResult> getInserts() {
        return inserts;
    }

    public List<UpdateResult> getUpdates() {
        return updates;
    }

    public List<DeleteResult> getDeletions() {
        return deletions;
    }
}
