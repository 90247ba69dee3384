/*
 * Collects sync results per node together with the records that could not be written. aggregate
 * builds a new batch from a list of batches: warnings are appended in batch order, and results for
 * the same node are merged into one OperationsForNode. Both the map and the warnings list are
 * returned as they are, so callers fill a batch by adding to them.
 */
package com.nortetix.sync;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The results of a sync, per node, with the records that could not be written.
 */
public class OperationsBatch {
    /**
     * Keyed by node using its equals and hashCode; a LinkedHashMap keeps the order in which nodes
     * were first added.
     */
    private final Map<Node, OperationsForNode> operationsForNodes = new LinkedHashMap<Node, OperationsForNode>();
    private final List<DidNotWriteRecordException> warnings = new ArrayList<DidNotWriteRecordException>();

    /** One batch holding everything in the given batches; null gives an empty batch. */
    public static OperationsBatch aggregate(List<OperationsBatch> batches) {
        OperationsBatch result = new OperationsBatch();
        // A null list gives an empty batch, and null entries in the list are skipped.
        if (batches == null) {
            return result;
        }
        for (OperationsBatch batch : batches) {
            if (batch == null) {
                continue;
            }
            result.warnings.addAll(batch.warnings);
            for (Map.Entry<Node, OperationsForNode> entry : batch.operationsForNodes.entrySet()) {
                // A node found in several batches gets one entry; for example, two batches with
                // two and three inserts for the same node give five inserts, in batch order.
                OperationsForNode ops = result.operationsForNodes.get(entry.getKey());
                if (ops == null) {
                    ops = new OperationsForNode();
                    result.operationsForNodes.put(entry.getKey(), ops);
                }
                // The results are copied into the new lists, so the input batches' lists are left
                // unchanged.
                ops.getInserts().addAll(entry.getValue().getInserts());
                ops.getUpdates().addAll(entry.getValue().getUpdates());
                ops.getDeletions().addAll(entry.getValue().getDeletions());
            }
        }
        return result;
    }

    public List<DidNotWriteRecordException> getWarnings() {
        return warnings;
    }

    public Map<Node, OperationsForNode> getOperationsForNodes() {
        return operationsForNodes;
    }
}
