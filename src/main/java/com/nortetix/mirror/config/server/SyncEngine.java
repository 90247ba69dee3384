/*
 * Reconciles the records of each configured hub and spoke table pair. sync opens the hub database
 * from the configuration and walks the hub and spoke table lists by matching index. For each pair
 * it opens two nodes, runs a TableSync, and gathers that run's warnings and counts into a
 * SyncResult; finally blocks close the spoke node, the hub node and the hub database even when a
 * pair throws. TableSync loads State and reads both sides with readAll, then plans delete, update
 * and insert operations against the stored pairs and sends them in batches. The write and delete
 * callbacks edit State, which is saved in a finally block so the results of completed batches are
 * remembered.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.sync.ConflictResolver;
import com.nortetix.sync.DeleteOperation;
import com.nortetix.sync.DeleteResult;
import com.nortetix.sync.DidNotWriteRecordException;
import com.nortetix.sync.InitialSyncMode;
import com.nortetix.sync.InsertResult;
import com.nortetix.sync.Node;
import com.nortetix.sync.OperationCallback;
import com.nortetix.sync.SyncDirection;
import com.nortetix.sync.SyncObject;
import com.nortetix.sync.SyncObjectStream;
import com.nortetix.sync.UpdateResult;
import com.nortetix.sync.WriteOperation;
import com.nortetix.sync.WriteResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One sync run of a configuration: each table pair (FileMaker hub, calendar spoke) is read in full
 * on both sides and compared with the state kept from the last run in
 * {@code <dataDir>/<configId>/<hub client id>.state} (which hub record is paired with which spoke
 * record, and the etag each had), which tells inserts, updates and deletes apart.
 * <ul>
 * <li>A record with no pair is inserted on the other side; on the first run it is first paired
 * with an unpaired record of equal {@code hub.hashForDataObject} ({@link InitialSyncMode#mergeRecords},
 * the only mode).</li>
 * <li>A changed etag is an update; changed on both sides, the ConflictResolver picks the winner
 * (read-only: the spoke, write-only strict: the hub).</li>
 * <li>A paired record missing on one side is deleted on the other, unless the other changed (the
 * update wins) or the direction does not carry it; the survivor is then copied over again.</li>
 * <li>readOnly moves changes spoke to hub only; writeOnly* hub to spoke only, writeOnlyStrict also
 * overwriting changes made on the spoke; noSync skips the pair.</li>
 * <li>A record that could not be written is a warning; it is tried again next run if its
 * DidNotWriteRecordException says retry, otherwise skipped until it changes.</li>
 * </ul>
 */
public final class SyncEngine {

    private static final Logger log = Logger.getLogger(SyncEngine.class.getName());

    private SyncEngine() {
    }

    /**
     * Runs one table pair at a time in list order; an exception from any pair stops the run and
     * reaches the caller after the nodes and hub database are closed, so no SyncResult is built
     * for it.
     */
    public static SyncResult sync(File dataDir, MirrorConfig config, MirrorSyncDatabase spoke, ConflictResolver resolver,
                                  InitialSyncMode initialSyncMode, UserInfo userInfo) throws Exception {
        // The hub database is made here from the configuration's own properties, while the caller
        // passes in the spoke database; only the hub database is closed by this method.
        MirrorSyncDatabase hubDb = config.getHubDatabaseProperties().getType().createDatabase(config.getHubDatabaseProperties());
        List<Exception> warnings = new ArrayList<Exception>();
        StringBuilder summary = new StringBuilder();
        try {
            // Hub and spoke tables are paired by position: index i of getHubTables goes with index
            // i of getSpokeTables.
            for (int i = 0; i < config.getHubTables().size(); i++) {
                TableConfig hubTable = config.getHubTables().get(i);
                TableConfig spokeTable = config.getSpokeTables().get(i);
                // The hub table's direction wins, then the spoke table's, and readWrite applies
                // when neither is set.
                SyncDirection direction = hubTable.getSyncDirection() != null ? hubTable.getSyncDirection()
                        : spokeTable.getSyncDirection() != null ? spokeTable.getSyncDirection() : SyncDirection.readWrite;
                if (direction == SyncDirection.noSync) {
                    continue;
                }
                Node<Object[]> hub = node(hubDb, config, hubTable, userInfo);
                try {
                    Node<Object[]> spokeNode = node(spoke, config, spokeTable, userInfo);
                    try {
                        // Each table pair keeps its own state file, named from the hub node's
                        // client id with every character outside letters, digits, underscore, dot
                        // and dash turned into an underscore, so "a b/c" becomes "a_b_c.state".
                        File stateFile = new File(new File(dataDir, config.getId().toString()),
                                hub.getClientId().replaceAll("[^A-Za-z0-9_.-]", "_") + ".state");
                        TableSync run = new TableSync(hub, spokeNode, hubTable, direction, resolver, stateFile);
                        run.run();
                        warnings.addAll(run.warnings);
                        // Each pair adds one line of counts prefixed with the hub table name; a
                        // newline goes before every line but the first.
                        summary.append(summary.length() == 0 ? "" : "\n").append(hubTable.getTableName()).append(": ").append(run.summary());
                    } finally {
                        spokeNode.close();
                    }
                } finally {
                    hub.close();
                }
            }
        } finally {
            hubDb.close();
        }
        // The message stays null only when no pair reported a warning; with three warnings it
        // reads "Sync completed with 3 warning(s)".
        return new SyncResult(warnings.isEmpty() ? null : "Sync completed with " + warnings.size() + " warning(s)", summary.toString(), warnings);
    }

    /**
     * The unchecked cast assumes every node this engine opens carries Object[] record data.
     */
    @SuppressWarnings("unchecked")
    private static Node<Object[]> node(MirrorSyncDatabase db, MirrorConfig config, TableConfig table, UserInfo userInfo) throws Exception {
        return (Node<Object[]>) db.createConnectedNode(config, table, userInfo);
    }

    /** What a table pair's sync remembers between runs. */
    static final class State implements Serializable {
        private static final long serialVersionUID = 1L;
        /** hub id -> its pair. */
        final Map<String, Pair> pairs = new LinkedHashMap<String, Pair>();
        /** "h:"/"s:" + id -> etag of a version not to write again (DidNotWriteRecordException without retry). */
        final Map<String, String> skipped = new HashMap<String, String>();
    }

    /**
     * One remembered pairing: the spoke record id, plus the etags both records had when last read
     * or written. A difference from these etags is what marks a record as changed on the next run;
     * the write callbacks update them in place.
     */
    static final class Pair implements Serializable {
        private static final long serialVersionUID = 1L;
        final String spokeId;
        String hubEtag;
        String spokeEtag;

        Pair(String spokeId, String hubEtag, String spokeEtag) {
            this.spokeId = spokeId;
            this.hubEtag = hubEtag;
            this.spokeEtag = spokeEtag;
        }
    }

    /** The sync of one table pair. */
    static final class TableSync {
        final Node<Object[]> hub;
        final Node<Object[]> spoke;
        final TableConfig hubTable;
        final SyncDirection direction;
        final ConflictResolver resolver;
        final File stateFile;
        /**
         * Warnings from failed writes and deletes; they do not stop the run, and sync passes them
         * on to the SyncResult.
         */
        final List<Exception> warnings = new ArrayList<Exception>();
        final int[] counts = new int[6]; // to spoke: inserted, updated, deleted; to hub: the same
        /**
         * state and the two row maps are set only by run, so the helper methods depend on run
         * having set them first.
         */
        State state;
        /**
         * All readable records of each side, keyed by node id, as read at the start of run; write
         * looks up the source record here to store its etag.
         */
        Map<String, SyncObject<Object[]>> hubRows;
        Map<String, SyncObject<Object[]>> spokeRows;

        TableSync(Node<Object[]> hub, Node<Object[]> spoke, TableConfig hubTable, SyncDirection direction,
                  ConflictResolver resolver, File stateFile) {
            this.hub = hub;
            this.spoke = spoke;
            this.hubTable = hubTable;
            this.direction = direction;
            this.resolver = resolver;
            this.stateFile = stateFile;
        }

        /**
         * Uses the nodes' string forms to name the two sides; the order of the numbers follows the
         * counts array.
         */
        String summary() {
            return counts[0] + " added, " + counts[1] + " updated, " + counts[2] + " deleted in " + spoke + "; "
                    + counts[3] + " added, " + counts[4] + " updated, " + counts[5] + " deleted in " + hub;
        }

        void run() throws Exception {
            // A missing state file means nothing is paired yet, which also turns on content
            // pairing below; deleting the state file therefore makes the next run an initial one.
            boolean firstRun = !stateFile.exists();
            state = firstRun ? new State() : load(stateFile);
            hubRows = readAll(hub);
            spokeRows = readAll(spoke);
            // noSync never reaches here, so toSpoke is true for readWrite and both write-only
            // modes, and toHub only for readWrite and readOnly.
            boolean toSpoke = direction != SyncDirection.readOnly;
            boolean toHub = direction == SyncDirection.readWrite || direction == SyncDirection.readOnly;

            List<WriteOperation> insertSpoke = new ArrayList<WriteOperation>(), updateSpoke = new ArrayList<WriteOperation>();
            List<WriteOperation> insertHub = new ArrayList<WriteOperation>(), updateHub = new ArrayList<WriteOperation>();
            List<DeleteOperation> deleteSpoke = new ArrayList<DeleteOperation>(), deleteHub = new ArrayList<DeleteOperation>();
            // Working copies: each stored pair removes its records from them, so what remains
            // after the loop are the records with no pair, which are the insert candidates.
            Map<String, SyncObject<Object[]>> newHub = new LinkedHashMap<String, SyncObject<Object[]>>(hubRows);
            Map<String, SyncObject<Object[]>> newSpoke = new LinkedHashMap<String, SyncObject<Object[]>>(spokeRows);

            for (Iterator<Map.Entry<String, Pair>> it = state.pairs.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Pair> entry = it.next();
                String h = entry.getKey();
                Pair p = entry.getValue();
                // Removing both ids here, even for a record that is later deleted or queued again,
                // keeps a paired record from also being inserted as new.
                SyncObject<Object[]> ho = newHub.remove(h);
                SyncObject<Object[]> so = newSpoke.remove(p.spokeId);
                // A record counts as changed only if it exists, its etag differs from the stored
                // one, and it is not on the skip list at its current etag.
                boolean hc = ho != null && changed("h:" + h, ho, p.hubEtag);
                boolean sc = so != null && changed("s:" + p.spokeId, so, p.spokeEtag);
                // Gone on both sides: nothing is left to do but forget the pair.
                if (ho == null && so == null) {
                    it.remove();
                } else if (ho == null) {
                    // Hub record gone: the spoke copy is deleted unless changes cannot flow to the
                    // spoke, or unless the spoke copy changed and can flow back to the hub. In
                    // those cases the pair is dropped and the spoke record goes back into
                    // newSpoke, so with toHub it is inserted into the hub as a new record. For
                    // example, under readWrite, a hub delete plus a spoke edit gives a hub insert,
                    // not a spoke delete.
                    if (toSpoke && !(sc && toHub)) {
                        // DeleteOperation takes the source id first and the target id second, so
                        // here the hub id is the source; delete relies on this order to find the
                        // pair.
                        deleteSpoke.add(new DeleteOperation(h, p.spokeId));
                    } else {
                        it.remove();
                        newSpoke.put(p.spokeId, so);
                    }
                } else if (so == null) {
                    // The mirror case: with the spoke record gone, the hub copy is deleted unless
                    // the hub changed and can still be written to the spoke; a kept hub record is
                    // queued again as an insert into the spoke.
                    if (toHub && !(hc && toSpoke)) {
                        // Here the spoke id is the source and the hub id the target.
                        deleteHub.add(new DeleteOperation(p.spokeId, h));
                    } else {
                        it.remove();
                        newHub.put(h, ho);
                    }
                } else if (hc || sc) {
                    SyncObject<Object[]> winner;
                    if (hc && sc) {
                        // When both sides changed, readOnly always keeps the spoke version and
                        // writeOnlyStrict the hub version, and other directions ask the resolver.
                        // The winner is then told apart by identity with ho and so, so a resolver
                        // result that is neither object writes nothing.
                        winner = direction == SyncDirection.readOnly ? so
                                : direction == SyncDirection.writeOnlyStrict ? ho : resolver.resolve(hubTable, ho, so);
                    } else {
                        winner = hc ? ho : so;
                    }
                    // && binds tighter than ||. The spoke gets the hub data when the hub won and
                    // the spoke may be written, or when the spoke won under writeOnlyStrict, which
                    // undoes the spoke edit. A spoke win under readWrite or readOnly updates the
                    // hub. Any other case, such as a spoke-only change under writeOnly, writes
                    // nothing and leaves the pair's etags as they were.
                    if (winner == ho && toSpoke || winner == so && direction == SyncDirection.writeOnlyStrict) {
                        updateSpoke.add(new WriteOperation(h, p.spokeId, ho.getData()));
                    } else if (winner == so && toHub) {
                        updateHub.add(new WriteOperation(p.spokeId, h, so.getData()));
                    }
                }
            }

            // Content pairing runs only while no pair exists yet, so records already present on
            // both sides are paired instead of being inserted twice.
            if (firstRun) {
                pairByHash(newHub, newSpoke);
            }
            // Each unpaired hub record becomes a spoke insert with a null target id, unless it was
            // skipped at its current etag.
            if (toSpoke) {
                for (SyncObject<Object[]> each : newHub.values()) {
                    if (!isSkipped("h:" + each.getNodeID(), each)) {
                        insertSpoke.add(new WriteOperation(each.getNodeID(), null, each.getData()));
                    }
                }
            }
            if (toHub) {
                for (SyncObject<Object[]> each : newSpoke.values()) {
                    if (!isSkipped("s:" + each.getNodeID(), each)) {
                        insertHub.add(new WriteOperation(each.getNodeID(), null, each.getData()));
                    }
                }
            }

            // Deletes go first, then updates, then inserts, each spoke before hub. save runs even
            // when a batch throws, so the pairs and skips recorded by callbacks that did run are
            // kept and not written again next run.
            try {
                delete(spoke, deleteSpoke, true);
                delete(hub, deleteHub, false);
                write(spoke, updateSpoke, false, true);
                write(hub, updateHub, false, false);
                write(spoke, insertSpoke, true, true);
                write(hub, insertHub, true, false);
            } finally {
                save(stateFile, state);
            }
        }

        /**
         * isSkipped may clear a stale skip entry as a side effect of this check.
         */
        private boolean changed(String key, SyncObject<Object[]> current, String storedEtag) {
            return !Objects.equals(current.getEtag(), storedEtag) && !isSkipped(key, current);
        }

        /**
         * A skip entry holds only while the record keeps the etag it failed at. For example, if it
         * was skipped at "e1", a current etag of "e1" returns true; a current etag of "e2" removes
         * the entry and returns false, so the new version is tried.
         */
        private boolean isSkipped(String key, SyncObject<Object[]> current) {
            String etag = state.skipped.get(key);
            if (etag != null && !etag.equals(current.getEtag())) {
                state.skipped.remove(key);
                return false;
            }
            return etag != null;
        }

        /** First run: pairs unpaired records whose content hashes alike, without writing them. */
        private void pairByHash(Map<String, SyncObject<Object[]>> newHub, Map<String, SyncObject<Object[]>> newSpoke) {
            // Spoke records are grouped by a hash that the hub node computes, so both sides are
            // hashed the same way; a list per hash keeps duplicates apart.
            Map<String, List<SyncObject<Object[]>>> byHash = new HashMap<String, List<SyncObject<Object[]>>>();
            try {
                for (SyncObject<Object[]> each : newSpoke.values()) {
                    String hash = hub.hashForDataObject(each.getData(), -1);
                    List<SyncObject<Object[]>> sameHash = byHash.get(hash);
                    if (sameHash == null) {
                        sameHash = new ArrayList<SyncObject<Object[]>>();
                        byHash.put(hash, sameHash);
                    }
                    sameHash.add(each);
                }
                for (Iterator<SyncObject<Object[]>> it = newHub.values().iterator(); it.hasNext(); ) {
                    SyncObject<Object[]> ho = it.next();
                    // Each hub record takes the first remaining spoke record with an equal hash.
                    // Two identical hub records and two identical spoke records therefore pair one
                    // to one in read order.
                    List<SyncObject<Object[]>> candidates = byHash.get(hub.hashForDataObject(ho.getData(), -1));
                    if (candidates != null && !candidates.isEmpty()) {
                        SyncObject<Object[]> so = candidates.remove(0);
                        // The pair takes the current etags, so neither record looks changed next
                        // run.
                        state.pairs.put(ho.getNodeID(), new Pair(so.getNodeID(), ho.getEtag(), so.getEtag()));
                        // Matched records leave both maps, which is what keeps them from being
                        // inserted.
                        newSpoke.remove(so.getNodeID());
                        it.remove();
                    }
                }
            } catch (RuntimeException e) {
                log.log(Level.WARNING, "Could not pair existing records of " + hub.getName() + " by content; they will be copied", e);
            }
        }

        private void delete(Node<Object[]> target, List<DeleteOperation> ops, boolean toSpoke) throws Exception {
            // Failures arrive through the callback keyed by the operation object the node reports,
            // and are matched back to ops afterwards.
            final Map<DeleteOperation, DidNotWriteRecordException> failed = new HashMap<DeleteOperation, DidNotWriteRecordException>();
            for (List<DeleteOperation> batch : batches(ops, target.getMaxBatchDeleteSize())) {
                target.delete(batch, new OperationCallback() {
                    public void operationDidExecute(WriteResult result) {
                        if (result.getError() != null) {
                            failed.put(((DeleteResult) result).getOperation(), result.getError());
                        }
                    }
                });
            }
            // Both a success and a failure without retry drop the pair and count as a delete. Only
            // a retry failure keeps the pair, so the same delete is planned again next run while
            // the record stays gone on the other side.
            for (DeleteOperation op : ops) {
                DidNotWriteRecordException error = failed.get(op);
                if (error != null) {
                    warnings.add(error);
                    if (error.isRetry()) {
                        continue;
                    }
                }
                // The hub id keys the pair: it is the source of spoke deletes and the target of
                // hub deletes.
                state.pairs.remove(toSpoke ? op.getSourceNodeId() : op.getTargetNodeId());
                // Index 2 counts spoke deletes and index 5 hub deletes.
                counts[toSpoke ? 2 : 5]++;
            }
        }

        private void write(Node<Object[]> target, List<WriteOperation> ops, final boolean insert, final boolean toSpoke) throws Exception {
            // Source records come from the side opposite the target, as captured at the start of
            // run.
            final Map<String, SyncObject<Object[]>> sources = toSpoke ? hubRows : spokeRows;
            OperationCallback callback = new OperationCallback() {
                public void operationDidExecute(WriteResult result) {
                    WriteOperation op = (WriteOperation) result.getOperation();
                    SyncObject<Object[]> source = sources.get(op.getSourceNodeId());
                    // A failed record is only noted; its pair is left unchanged.
                    if (!result.isSuccess()) {
                        failed(result, (toSpoke ? "h:" : "s:") + op.getSourceNodeId(), source);
                        return;
                    }
                    // Inserts report the id the target gave the new record; updates keep the
                    // planned target id.
                    String etag = insert ? ((InsertResult) result).getEtag() : ((UpdateResult) result).getEtag();
                    String targetId = insert ? ((InsertResult) result).getNewNodeId() : op.getTargetNodeId();
                    Pair p;
                    // The pair is always keyed by hub id: for spoke writes that is the source id,
                    // and for hub writes the target id, so a hub insert creates a pair under the
                    // new hub id. Storing the source's read etag and the target's returned etag
                    // makes both sides look unchanged next run.
                    if (toSpoke) {
                        p = insert ? new Pair(targetId, null, null) : state.pairs.get(op.getSourceNodeId());
                        state.pairs.put(op.getSourceNodeId(), p);
                        p.hubEtag = source.getEtag();
                        p.spokeEtag = etag;
                    } else {
                        p = insert ? new Pair(op.getSourceNodeId(), null, null) : state.pairs.get(targetId);
                        state.pairs.put(targetId, p);
                        p.spokeEtag = source.getEtag();
                        p.hubEtag = etag;
                    }
                    // For example, a successful hub update adds to counts[3 + 1], the hub updated
                    // count.
                    counts[(toSpoke ? 0 : 3) + (insert ? 0 : 1)]++;
                }
            };
            // Batch size is the target's own limit for inserts or for updates.
            for (List<WriteOperation> batch : batches(ops, insert ? target.getMaxBatchInsertSize() : target.getMaxBatchUpdateSize())) {
                if (insert) {
                    target.insert(batch, callback, false);
                } else {
                    target.update(batch, callback);
                }
            }
        }

        private void failed(WriteResult result, String sourceKey, SyncObject<Object[]> source) {
            // A failure without an exception is treated as one to retry, so the record is planned
            // again next run.
            DidNotWriteRecordException error = result.getError() != null ? result.getError()
                    : new DidNotWriteRecordException("Could not write " + result.getOperation(), true, null, null);
            warnings.add(error);
            // Only a non-retry failure of a record with an etag goes on the skip list, keyed "h:"
            // or "s:" plus the source id, so it is not sent again until its etag changes.
            if (!error.isRetry() && source != null && source.getEtag() != null) {
                state.skipped.put(sourceKey, source.getEtag());
            }
        }
    }

    private static <T> List<List<T>> batches(List<T> ops, int size) {
        List<List<T>> result = new ArrayList<List<T>>();
        // A size below 1 is treated as 1. For example, five ops with size 2 give batches of 2, 2
        // and 1; each batch is a copy, not a view of ops.
        int step = Math.max(1, size);
        for (int i = 0; i < ops.size(); i += step) {
            result.add(new ArrayList<T>(ops.subList(i, Math.min(ops.size(), i + step))));
        }
        return result;
    }

    private static Map<String, SyncObject<Object[]>> readAll(Node<Object[]> node) throws Exception {
        Map<String, SyncObject<Object[]>> result = new LinkedHashMap<String, SyncObject<Object[]>>();
        // Reads every record from modification point 0. Records without data are left out, so they
        // count as missing and can cause deletes on the other side.
        SyncObjectStream<Object[]> stream = node.getModificationsSince(0, true, true);
        try {
            while (stream.hasNext()) {
                SyncObject<Object[]> each = stream.next();
                if (each.getData() != null) {
                    // A later record with the same id replaces the earlier one while keeping the
                    // first one's position.
                    result.put(each.getNodeID(), each);
                }
            }
        } finally {
            stream.close();
        }
        return result;
    }

    private static State load(File file) throws IOException, ClassNotFoundException {
        // Expects the file to hold one State object, as TableSync.run saves it.
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            return (State) in.readObject();
        } finally {
            in.close();
        }
    }

    /** Writes the objects in order to a temporary file, then moves it over the file. */
    static void save(File file, Object... objects) throws IOException {
        // Creates the configuration folder on the first save.
        file.getParentFile().mkdirs();
        // The data goes to a sibling .tmp file first, so a failed write leaves any earlier file
        // untouched; the move then replaces it.
        File temp = new File(file.getPath() + ".tmp");
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp));
        try {
            for (Object each : objects) {
                out.writeObject(each);
            }
        } finally {
            out.close();
        }
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
