/*
 * Maps one table's rows to SyncObjects over JDBC for a node. A SELECT is built from the key,
 * timestamp and data columns, optionally narrowed by the custom clause and a modification time,
 * and each row becomes a SyncObject carrying data, timestamps, id, etag and insert order. Writes
 * run one operation at a time through DatabaseWriter on the write connection. A written record is
 * read back by id on the read connection for its etag, and every outcome, success or failure, is
 * passed to the callback.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.database.JDBCUtils;
import com.nortetix.db.DatabaseWriter;
import com.nortetix.mirror.config.server.http.FileMakerDatabase;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.ForeignKeyInfo;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.sync.AbortException;
import com.nortetix.sync.DidNotWriteRecordException;
import com.nortetix.sync.InsertResult;
import com.nortetix.sync.Node;
import com.nortetix.sync.OperationCallback;
import com.nortetix.sync.SyncObject;
import com.nortetix.sync.SyncObjectCollection;
import com.nortetix.sync.SyncObjectStream;
import com.nortetix.sync.UpdateResult;
import com.nortetix.sync.WriteOperation;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads and writes the records of one table over JDBC for a node: the rows with their ids,
 * timestamps and etags, and inserts and updates built with DatabaseWriter. Subclasses adjust the
 * SQL through the protected hooks.
 */
public class SqlSyncHelper {

    /**
     * Failed writes are logged at INFO, and statement-close failures at FINE.
     */
    private static final Logger log = Logger.getLogger(SqlSyncHelper.class.getName());

    private final Connection readConnection;
    private final Connection writeConnection;
    private final TableConfig tableConfig;
    private final List<ColumnInfo> dataColumns;
    /**
     * Identifier quote character wrapped around table and column names; a null argument gives the
     * double quote.
     */
    private final String quote;

    public SqlSyncHelper(Connection readConnection, Connection writeConnection, TableConfig tableConfig, List<ColumnInfo> dataColumns,
                         MirrorConfig mainConfig, FileMakerDatabase database, ForeignKeyInfo[] foreignKeys, Node node, String quote) throws SQLException {
        // Both connections are checked before any field is set, so no object exists without them.
        if (readConnection == null || writeConnection == null) {
            throw new SQLException("No connection to " + tableConfig.getTableOccurrenceName());
        }
        this.readConnection = readConnection;
        this.writeConnection = writeConnection;
        this.tableConfig = tableConfig;
        this.dataColumns = dataColumns;
        this.quote = quote == null ? "\"" : quote;
    }

    /** Appends the table's custom clause (which starts with WHERE), if it has one. */
    public void appendCustomFilter(StringBuilder sql) {
        if (tableConfig.getCustomWhereClause() != null) {
            // The clause is appended verbatim after a space, so it must begin with WHERE itself.
            sql.append(" ").append(tableConfig.getCustomWhereClause());
        }
    }

    /** The rows changed after the given time, or every row for 0, through the custom filter. */
    public SyncObjectStream<Object[]> getModificationsSince(long timestampInMillis, boolean includeEtag, boolean includeData) throws SQLException {
        StringBuilder sql = selectClause();
        appendCustomFilter(sql);
        ColumnInfo mod = tableConfig.getModTimestampColumn();
        // The time filter applies only with a positive time and a configured modification column;
        // otherwise the whole table, through the custom clause, is returned.
        boolean since = timestampInMillis > 0 && mod != null;
        if (since) {
            // Picks AND when a WHERE already appears anywhere in the SQL, as from the custom
            // clause. For example, "WHERE active=1" becomes "WHERE active=1 AND "mod" > ?".
            sql.append(sql.toString().toUpperCase().contains(" WHERE ") ? " AND " : " WHERE ").append(quote(mod.getName())).append(" > ?");
        }
        PreparedStatement ps = readConnection.prepareStatement(sql.toString());
        try {
            if (since) {
                // The comparison is strict, so rows modified exactly at the given millisecond are
                // left out.
                ps.setTimestamp(1, new Timestamp(timestampInMillis));
            }
            List<SyncObject<Object[]>> result = new ArrayList<SyncObject<Object[]>>();
            ResultSet rs = ps.executeQuery();
            try {
                while (rs.next()) {
                    result.add(recordForStatement(rs, includeData, includeEtag));
                }
            } finally {
                rs.close();
            }
            // Every row is held in a list before returning, so the statement can be closed; memory
            // grows with the number of rows.
            return new SyncObjectCollection<Object[]>(result, null, null);
        } finally {
            ps.close();
        }
    }

    /** Fills in the record for each id in the map, with its data; an id with no row maps to null. */
    public void getSyncObjects(LinkedHashMap nodeIDs, boolean applyFilter) throws SQLException {
        ColumnInfo pk = tableConfig.getPrimaryKey1();
        // One prepared statement is reused for every id, giving one query per id.
        PreparedStatement ps = readConnection.prepareStatement(selectClause().append(" WHERE ").append(quote(pk.getName())).append("=?").toString());
        try {
            // Iterates over a copy of the keys so the map can be filled inside the loop. Keys must
            // be Strings because of the cast below.
            for (Object id : new ArrayList<Object>(nodeIDs.keySet())) {
                // The id text is converted to the key column's JDBC type before binding, so a
                // numeric key is compared as a number.
                ps.setObject(1, JDBCUtils.convertObjectToDataType((String) id, pk.getDataType(), false), pk.getDataType());
                ResultSet rs = ps.executeQuery();
                try {
                    // Only the first matching row is used; no row stores null for that id.
                    nodeIDs.put(id, rs.next() ? recordForStatement(rs, true, true) : null);
                } finally {
                    rs.close();
                }
            }
        } finally {
            ps.close();
        }
    }

    /** Inserts each operation's data; with a writeback column the source record's id goes there too. */
    public void insert(List<WriteOperation> operations, OperationCallback callback, boolean skipWritebackValue, boolean readBackEtag) throws AbortException {
        int i = 0;
        for (WriteOperation op : operations) {
            // Each operation gets its own writer and statement, so one failure does not stop the
            // rest of the batch.
            DatabaseWriter writer = createWriter(DatabaseWriter.OperationType.Insert, tableConfig.isUUID());
            try {
                ColumnInfo writeback = tableConfig.getWriteback();
                if (writeback != null && !skipWritebackValue) {
                    // The writeback column receives the source node's id as text, unless the
                    // caller asks to skip it.
                    writer.setObject(writeback.getName(), op.getSourceNodeId(), false, Types.VARCHAR);
                }
                addWriteObject(writer, op, i++);
                Statement st = writer.execute(writeConnection);
                String newId = null;
                // The new id is read from the generated keys under the primary key's name. When no
                // key row comes back, newId stays null and no read-back happens.
                ResultSet keys = st.getGeneratedKeys();
                try {
                    if (keys.next()) {
                        newId = keys.getString(tableConfig.getPrimaryKey1().getName());
                    }
                } finally {
                    keys.close();
                }
                SyncObject<Object[]> written = newId == null ? null : readBack(newId);
                // Without a read-back, the creation time is the current time and the boolean
                // passed is false; it is true only when a key came back.
                callback.operationDidExecute(new InsertResult(op, newId, written == null ? null : written.getEtag(), null, null,
                        written == null ? System.currentTimeMillis() : written.getCreationTimestamp(), newId != null, null));
            } catch (Exception e) {
                // Any exception becomes a failed result for that operation, so the loop continues
                // with the next one.
                callback.operationDidExecute(new InsertResult(op, failure("insert a record from " + op.getSourceNodeId(), writer, e)));
            } finally {
                // The writer is closed on both paths.
                closeQuietly(writer);
            }
        }
    }

    /** Writes each operation's data over the record its target id names. */
    public void update(List<WriteOperation> operations, OperationCallback callback) throws AbortException {
        ColumnInfo pk = tableConfig.getPrimaryKey1();
        int i = 0;
        for (WriteOperation op : operations) {
            DatabaseWriter writer = createWriter(DatabaseWriter.OperationType.Update, tableConfig.isUUID());
            try {
                addWriteObject(writer, op, i++);
                writer.where(pk.getName(), JDBCUtils.convertObjectToDataType(op.getTargetNodeId(), pk.getDataType(), false), pk.getDataType());
                writer.execute(writeConnection);
                // Exactly one row must change: 0 (record gone) or several rows both become
                // failures through the catch below.
                if (writer.getUpdateCount() != 1) {
                    throw new SQLException("Updated " + writer.getUpdateCount() + " records instead of 1");
                }
                // Re-reading the record after the write gives the etag that the record now has.
                SyncObject<Object[]> written = readBack(op.getTargetNodeId());
                callback.operationDidExecute(new UpdateResult(op, written == null ? null : written.getEtag(), null, true, null));
            } catch (Exception e) {
                callback.operationDidExecute(new UpdateResult(op, failure("update record " + op.getTargetNodeId(), writer, e)));
            } finally {
                closeQuietly(writer);
            }
        }
    }

    public DatabaseWriter createWriter(DatabaseWriter.OperationType operationType, boolean isUUID) {
        return new DatabaseWriter(quote, operationType, tableConfig.getTableOccurrenceName(), isUUID,
                new String[]{tableConfig.getPrimaryKey1().getName()});
    }

    /**
     * The data columns of the current row: DATE as java.sql.Date at 00:00 UTC of its day (as the
     * spoke gives it and as the FileMaker node writes it), TIME as java.sql.Time.
     */
    public Object[] dataValuesFromResultSet(ResultSet rs, Long insertOrder) throws SQLException {
        // Values come in dataColumns order, the same order addWriteObject expects when writing.
        Object[] result = new Object[dataColumns.size()];
        for (int i = 0; i < result.length; i++) {
            ColumnInfo column = dataColumns.get(i);
            switch (column.getDataType()) {
                case Types.DATE:
                    // Reading with a GMT calendar puts the result at 00:00 UTC of the stored day
                    // whatever the JVM's time zone, matching the form used in the sync.
                    result[i] = rs.getDate(column.getName(), new GregorianCalendar(TimeZone.getTimeZone("GMT")));
                    break;
                case Types.TIME:
                    result[i] = rs.getTime(column.getName());
                    break;
                case Types.TIMESTAMP:
                    result[i] = rs.getTimestamp(column.getName());
                    break;
                case Types.VARCHAR:
                    result[i] = rs.getString(column.getName());
                    break;
                default:
                    result[i] = rs.getObject(column.getName());
            }
        }
        return result;
    }

    /** Sets every data column of the operation on the writer; index is the operation's place in its batch. */
    protected void addWriteObject(DatabaseWriter writer, WriteOperation write, int index) throws SQLException, IOException, AbortException {
        // The data array is indexed by dataColumns position, so it must have at least as many
        // entries as there are data columns.
        Object[] data = (Object[]) write.getData();
        for (int i = 0; i < dataColumns.size(); i++) {
            writer.setObject(dataColumns.get(i).getName(), data[i], false, dataColumns.get(i).getDataType());
        }
    }

    protected SyncObject<Object[]> recordForStatement(ResultSet rs, boolean includeData, boolean includeEtag) throws SQLException {
        // Insert order is read first because both the data and the etag readers take it.
        Long insertOrder = getInsertOrder(rs);
        // A missing column or an SQL NULL gives 0 for either timestamp.
        long modified = timestamp(rs, tableConfig.getModTimestampColumn());
        long created = timestamp(rs, tableConfig.getCreationTimestampColumn());
        return new SyncObject<Object[]>(includeData ? dataValuesFromResultSet(rs, insertOrder) : null, modified, created,
                rs.getString(tableConfig.getPrimaryKey1().getName()), includeEtag ? getETag(rs, insertOrder) : null, insertOrder);
    }

    protected String getETagColumn() {
        return null;
    }

    protected String getInsertOrderColumn() {
        return null;
    }

    protected Long getInsertOrder(ResultSet rs) throws SQLException {
        if (getInsertOrderColumn() == null) {
            return null;
        }
        // Reads the alias that selectClause gives a subclass's insert-order expression; SQL NULL
        // becomes null.
        long value = rs.getLong("MirrorSync_InsertOrder");
        return rs.wasNull() ? null : value;
    }

    /** The etag column's value, or else the modification time. */
    protected String getETag(ResultSet rs, Long insertOrder) throws SQLException {
        if (getETagColumn() != null) {
            return rs.getString(getETagColumn());
        }
        // Without an etag column, the modification millis become the etag as decimal text; with no
        // modification column this is "0".
        return String.valueOf(timestamp(rs, tableConfig.getModTimestampColumn()));
    }

    /**
     * Deciding here that an error is a validation error marks the failure as not to be retried.
     */
    protected boolean isValidationError(SQLException e) {
        return false;
    }

    protected boolean isFakeQueryNeeded() {
        return false;
    }

    protected boolean isTableAliasSupported() {
        return true;
    }

    protected boolean isOnlyLocalTimeSupported(ResultSet rs) {
        return false;
    }

    /**
     * selectClause calls this with an empty prefix for each selected column.
     */
    protected String getColumnForSelect(String prefix, ColumnInfo column) throws SQLException {
        return prefix + quote(column.getName());
    }

    protected String quote(String name) {
        return quote + name + quote;
    }

    protected String getFilterUserToken() {
        return null;
    }

    protected String getFilterUsername() {
        return null;
    }

    private StringBuilder selectClause() throws SQLException {
        // Keyed by lower-cased name so a column that is both key or timestamp and data is selected
        // once. Order is key, modification, creation, then data columns; a repeat keeps its first
        // position.
        Map<String, ColumnInfo> columns = new LinkedHashMap<String, ColumnInfo>();
        for (ColumnInfo each : new ColumnInfo[]{tableConfig.getPrimaryKey1(), tableConfig.getModTimestampColumn(), tableConfig.getCreationTimestampColumn()}) {
            if (each != null) {
                columns.put(each.getName().toLowerCase(), each);
            }
        }
        for (ColumnInfo each : dataColumns) {
            columns.put(each.getName().toLowerCase(), each);
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        for (ColumnInfo each : columns.values()) {
            sql.append(getColumnForSelect("", each)).append(", ");
        }
        if (getETagColumn() != null) {
            sql.append(quote(getETagColumn())).append(", ");
        }
        if (getInsertOrderColumn() != null) {
            sql.append(getInsertOrderColumn()).append(" AS \"MirrorSync_InsertOrder\", ");
        }
        // Removes the trailing ", " left by the last column.
        sql.setLength(sql.length() - 2);
        return sql.append(" FROM ").append(quote(tableConfig.getTableOccurrenceName()));
    }

    private SyncObject<Object[]> readBack(String id) throws SQLException {
        // A one-entry map reuses getSyncObjects for a single lookup by id.
        LinkedHashMap<String, SyncObject> one = new LinkedHashMap<String, SyncObject>();
        one.put(id, null);
        getSyncObjects(one, false);
        return one.get(id);
    }

    private static long timestamp(ResultSet rs, ColumnInfo column) throws SQLException {
        if (column == null) {
            return 0;
        }
        Timestamp ts = rs.getTimestamp(column.getName());
        return ts == null ? 0 : ts.getTime();
    }

    /** Temporary errors are retried on the next sync; validation errors wait until the record changes. */
    private DidNotWriteRecordException failure(String what, DatabaseWriter writer, Exception e) {
        // Only an SQLException can be a validation error, and only as the subclass hook decides;
        // every other error is retried.
        boolean validation = e instanceof SQLException && isValidationError((SQLException) e);
        String message = "Could not " + what + " in " + tableConfig.getTableName() + ": " + e.getMessage()
                + (validation ? ". This will NOT be retried until the record is modified." : ". This will be retried on the next sync.");
        log.log(Level.INFO, message + " SQL: " + writer.getLastSqlString(), e);
        // The retry flag is the inverse of the validation check. The vendor error code is passed
        // only for an SQLException.
        return new DidNotWriteRecordException(message, !validation, e instanceof SQLException ? Integer.valueOf(((SQLException) e).getErrorCode()) : null, e);
    }

    private static void closeQuietly(DatabaseWriter writer) {
        try {
            writer.close();
        } catch (SQLException e) {
            // A close failure is logged and swallowed, so it cannot replace the result already
            // reported for the operation.
            log.log(Level.FINE, "Could not close statement", e);
        }
    }
}
