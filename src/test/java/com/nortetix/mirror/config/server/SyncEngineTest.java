/*
 * Drives SyncEngine.TableSync between two MemNode instances, one as hub and one as spoke, with the
 * pair's sync state in a temporary file. setUp builds fresh nodes for each test. paired gets both
 * sides holding one synced record and zeroes the write counters. A test then changes data or sets
 * failWith and runs sync again, checking warnings, write counts, the spoke's values and the state
 * file.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.mirror.model.TableConfig;
import com.nortetix.sync.DefaultConflictResolver;
import com.nortetix.sync.DeleteOperation;
import com.nortetix.sync.DeleteResult;
import com.nortetix.sync.DidNotWriteRecordException;
import com.nortetix.sync.InsertResult;
import com.nortetix.sync.Node;
import com.nortetix.sync.OperationCallback;
import com.nortetix.sync.SyncDirection;
import com.nortetix.sync.SyncObject;
import com.nortetix.sync.SyncObjectCollection;
import com.nortetix.sync.SyncObjectStream;
import com.nortetix.sync.UpdateResult;
import com.nortetix.sync.WriteOperation;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules of one table pair's sync, over two in-memory nodes.
 */
public class SyncEngineTest {

    /**
     * Shared by both nodes and never reset, so every put gets a later time than any put before it,
     * even across tests; only the order of the values matters.
     */
    private static long clock;

    /** Records in memory; every write gives a new etag and a later modification time. */
    static class MemNode implements Node<Object[]> {
        final String prefix;
        /**
         * A TreeMap, so rows and values() come out sorted by id.
         */
        final Map<String, String> rows = new TreeMap<String, String>();
        final Map<String, Long> modified = new LinkedHashMap<String, Long>();
        int writes;
        /**
         * While set, insert and update report this exception for each operation and store nothing.
         */
        DidNotWriteRecordException failWith;

        MemNode(String prefix) {
            this.prefix = prefix;
        }

        String put(String id, String value) {
            rows.put(id, value);
            modified.put(id, ++clock);
            return id;
        }

        /**
         * All three arguments are ignored and every row is listed on each call, so the engine has
         * to use its saved state to tell unchanged records apart.
         */
        public SyncObjectStream<Object[]> getModificationsSince(long since, boolean etag, boolean data) {
            List<SyncObject<Object[]>> result = new ArrayList<SyncObject<Object[]>>();
            for (Map.Entry<String, String> e : rows.entrySet()) {
                long mod = modified.get(e.getKey());
                // The etag is "e" plus the modification time, so any rewrite gives a new etag.
                result.add(new SyncObject<Object[]>(new Object[]{e.getValue()}, mod, 0, e.getKey(), "e" + mod, null));
            }
            return new SyncObjectCollection<Object[]>(result, null, null);
        }

        public void getSyncObjects(LinkedHashMap<String, SyncObject> ids, boolean data, boolean filter) {
            throw new UnsupportedOperationException();
        }

        public void insert(List<WriteOperation> ops, OperationCallback callback, boolean skip) {
            for (WriteOperation op : ops) {
                writes++;
                // The id is built before put increments clock. For an empty spoke with clock at 5,
                // the id is "s0-5", its time becomes 6 and its etag "e6".
                String id = failWith == null ? put(prefix + rows.size() + "-" + clock, (String) ((Object[]) op.getData())[0]) : null;
                callback.operationDidExecute(failWith != null ? new InsertResult(op, failWith) : new InsertResult(op, id, "e" + modified.get(id), null, null, 0, true, null));
            }
        }

        public void update(List<WriteOperation> ops, OperationCallback callback) {
            for (WriteOperation op : ops) {
                writes++;
                if (failWith == null) {
                    put(op.getTargetNodeId(), (String) ((Object[]) op.getData())[0]);
                }
                // On success, the etag reported is the one for the time that put just stored for
                // the target id.
                callback.operationDidExecute(failWith != null ? new UpdateResult(op, failWith) : new UpdateResult(op, "e" + modified.get(op.getTargetNodeId()), null, true, null));
            }
        }

        public void delete(List<DeleteOperation> ops, OperationCallback callback) {
            for (DeleteOperation op : ops) {
                writes++;
                // Delete ignores failWith, and the modified entry stays behind.
                rows.remove(op.getTargetNodeId());
                callback.operationDidExecute(new DeleteResult(op));
            }
        }

        /**
         * A batch size of 1 makes the engine send each operation in its own call.
         */
        public int getMaxBatchInsertSize() { return 1; }
        public int getMaxBatchUpdateSize() { return 1; }
        public int getMaxBatchNotifyChangeSize() { return 1; }
        public int getMaxBatchDeleteSize() { return 1; }
        public int getMaxGetSyncObjectsSize() { return 1; }
        public String getClientId() { return prefix; }
        public String getName() { return prefix; }
        public void deleteAll() { rows.clear(); }
        public boolean isEmpty() { return rows.isEmpty(); }

        /**
         * The hash is just the printed array, e.g. "[a]", whatever the modstamp column is.
         */
        public String hashForDataObject(Object[] data, int modstampColumn) {
            return Arrays.toString(data);
        }

        String values() {
            return new ArrayList<String>(rows.values()).toString();
        }
    }

    private MemNode hub;
    private MemNode spoke;
    private File stateFile;

    @Before
    public void setUp() throws Exception {
        hub = new MemNode("h");
        spoke = new MemNode("s");
        // A new temporary directory for each test, so no sync state carries over from another
        // test.
        stateFile = new File(Files.createTempDirectory("syncstate").toFile(), "pair.state");
    }

    private SyncEngine.TableSync sync(SyncDirection direction) throws Exception {
        // Each call builds a new TableSync over the same nodes, so anything remembered between
        // runs has to come from stateFile.
        SyncEngine.TableSync run = new SyncEngine.TableSync(hub, spoke, new TableConfig(), direction, new DefaultConflictResolver(), stateFile);
        run.run();
        return run;
    }

    /** Both sides holding "a" (hub h1, spoke s1) and synced once. */
    private void paired(SyncDirection direction) throws Exception {
        hub.put("h1", "a");
        sync(direction);
        // Zeroing the counters after pairing means later assertions count only the writes made
        // after the first sync.
        spoke.writes = 0;
        hub.writes = 0;
    }

    @Test
    public void aFailedWriteIsAWarningAndRetriedOnlyIfItSaysSo() throws Exception {
        paired(SyncDirection.readWrite);
        hub.put("h1", "b");
        // The spoke fails the update of b; the first warning has to carry the exception's message.
        spoke.failWith = new DidNotWriteRecordException("busy", true, 301, null);
        assertEquals("busy", sync(SyncDirection.readWrite).warnings.get(0).getMessage());
        spoke.failWith = new DidNotWriteRecordException("invalid", false, 500, null);
        // A failure marked for retry is attempted again on the next run, which now fails with
        // "invalid".
        assertEquals(1, sync(SyncDirection.readWrite).warnings.size());
        spoke.failWith = null;
        spoke.writes = 0;
        assertTrue(sync(SyncDirection.readWrite).warnings.isEmpty());
        // After a failure not marked for retry, the same change is not attempted again: there are
        // no warnings and no spoke writes, although the hub still holds b.
        assertEquals(0, spoke.writes);
        hub.put("h1", "c");
        sync(SyncDirection.readWrite);
        // A newer hub change is written again, so the spoke ends up holding only c.
        assertEquals("[c]", spoke.values());
        // The run has to leave the pair's state written to the file.
        assertFalse(stateFile.length() == 0);
    }
}
