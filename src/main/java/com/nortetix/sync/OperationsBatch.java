package com.nortetix.sync;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The results of a sync, per node, with the records that could not be written.
 */
public class OperationsBatch {
    private final Map<Node, OperationsForNode> operationsForNodes = new LinkedHashMap<Node, OperationsForNode>();
    private final List<DidNotWriteRecordException> warnings = new ArrayList<DidNotWriteRecordException>();

    /** Files a result under its node; a failed one also counts as a warning. */
    public void add(Node node, WriteResult result) {
        if (result.getError() != null) {
            warnings.add(result.getError());
        }
        if (!result.isSuccess()) {
            return;
        }
        OperationsForNode ops = operationsForNodes.get(node);
        if (ops == null) {
            ops = new OperationsForNode();
            operationsForNodes.put(node, ops);
        }
        if (result instanceof InsertResult) {
            ops.getInserts().add((InsertResult) result);
        } else if (result instanceof UpdateResult) {
            ops.getUpdates().add((UpdateResult) result);
        } else if (result instanceof DeleteResult) {
            ops.getDeletions().add((DeleteResult) result);
        }
    }

    /** One batch holding everything in the given batches; null gives an empty batch. */
    public static OperationsBatch aggregate(List<OperationsBatch> batches) {
        OperationsBatch result = new OperationsBatch();
        if (batches == null) {
            return result;
        }
        for (OperationsBatch batch : batches) {
            if (batch == null) {
                continue;
            }
            result.warnings.addAll(batch.warnings);
            for (Map.Entry<Node, OperationsForNode> entry : batch.operationsForNodes.entrySet()) {
                OperationsForNode ops = result.operationsForNodes.get(entry.getKey());
                if (ops == null) {
                    ops = new OperationsForNode();
                    result.operationsForNodes.put(entry.getKey(), ops);
                }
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
