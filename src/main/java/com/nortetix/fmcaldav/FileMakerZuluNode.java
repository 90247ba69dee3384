/*
 * Syncs calendar events kept in a FileMaker table by wrapping an SqlSyncHelper whose overrides
 * adapt reads and writes to that table. The constructor reads this table's field map from its
 * ZuluCalendarList row and finds where each event property falls among the synced columns. Those
 * index fields are shared by the helper's overrides and by hashForDataObject. Reads, inserts and
 * updates go through the helper. Deletes mark the configured deleted column instead of removing
 * rows. connect prepares the statement that close closes, so close needs an earlier connect.
 */
package com.nortetix.fmcaldav;

import com.nortetix.database.JDBCUtils;
import com.nortetix.db.DatabaseWriter;
import com.nortetix.fmpjdbc.ErrorCodes;
import com.nortetix.fmpjdbc.FileMakerException;
import com.nortetix.fmpjdbc.FmResultSet;
import com.nortetix.google.GoogleCalendar;
import com.nortetix.mirror.config.server.AbstractMirrorNode;
import com.nortetix.mirror.config.server.SqlSyncHelper;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.FMServerProperties;
import com.nortetix.mirror.model.ForeignKeyInfo;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.sync.AbortException;
import com.nortetix.sync.DeleteOperation;
import com.nortetix.sync.DeleteResult;
import com.nortetix.sync.DeleteScanningNode;
import com.nortetix.sync.DidNotWriteRecordException;
import com.nortetix.sync.NodeIdIterator;
import com.nortetix.sync.OperationCallback;
import com.nortetix.sync.SyncObject;
import com.nortetix.sync.SyncObjectStream;
import com.nortetix.sync.WriteOperation;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
    Mirror node that syncs calendar events stored in a FileMaker table.
 */
public class FileMakerZuluNode extends AbstractMirrorNode implements DeleteScanningNode<Object[]> {

    private static final Logger log = Logger.getLogger(FileMakerZuluNode.class.getName());

    /**
     * Column order of every record's Object[] data; each of the index fields below is a position
     * in this list.
     */
    private final ArrayList<ColumnInfo> dataColumnsInSyncOrder;

    /**
     * Name of the hub's database properties, used as one part of getClientId.
     */
    private final String hubDatabasePropertiesName;

    private SqlSyncHelper sqlHelper; // handles JDBC (pure & not Web Publishing Engine)

    private final TableConfig tableConfig;
    private final MirrorConfig mainConfig;
    private final ZuluDatabase db;

    /**
     * Reported to the helper through isFakeQueryNeeded.
     */
    private boolean filteredByAccessPrivileges;

    /**
     * Write connection of the database; the constructor uses it to read the field map and hands it
     * to the helper for both reading and writing, and the node's own queries and deletes run on
     * it.
     */
    private Connection xmlConnection;

    /**
     * Prepared by connect and closed by close.
     */
    private PreparedStatement callServer;

    /**
     * Field name and value taken from the custom WHERE clause, both still wrapped in their quote
     * characters; both stay null when the clause has no usable second part.
     */
    private String filterKey;
    private String filterValue;

    /**
     * Maps each EventProperty to the name of the table column holding it, as read from
     * ZuluCalendarList.
     */
    private FieldMap map;

    private final float fmVersion;

    /**
     * Positions in dataColumnsInSyncOrder of the mapped event columns; each stays -1 when its
     * mapped column is not among the synced columns.
     */
    private int optionalAttendeesIndex = -1;
    private int requiredAttendeesIndex = -1;
    private int startTimeIndex = -1;
    private int endTimeIndex = -1;
    private int startDateIndex = -1;
    private int endDateIndex = -1;
    private int summaryIndex = -1;
    private int descriptionIndex = -1;

    /**
     * Casts the server's database properties to the FileMaker type; getClientId reads the hostname
     * from it.
     */
    private FMServerProperties getProperties() {

        return (FMServerProperties) getDatabase().getServerInfo().getDatabaseProperties();

    }

    /**
     * Reads this table's field map from ZuluCalendarList, finds the positions of the event fields
     * among the synced columns, parses the custom filter and builds the JDBC helper.
     * showDaysInPast and showDaysInFuture bound the start dates read, in days from today; 0 or
     * less means no bound. It throws when the field map cannot be read or the helper cannot be
     * built.
     */
    public FileMakerZuluNode(ZuluDatabase db, MirrorConfig mainConfig, @NotNull TableConfig tableConfig, int showDaysInPast, int showDaysInFuture) throws IOException, SQLException {

        super(tableConfig, db, mainConfig.isHub(tableConfig));

        this.tableConfig = tableConfig;
        this.mainConfig = mainConfig;
        fmVersion = this.mainConfig.getFmVersion();
        this.db = db;

        // Calculate the indices we need for the columns needed for saving attendees, etc.
        dataColumnsInSyncOrder = mainConfig.getDataColumnsInSyncOrder(tableConfig);
        hubDatabasePropertiesName = mainConfig.getHubDatabaseProperties().getName();

        // The same connection is later shared with the helper, so the field map query and all sync
        // traffic use one connection.
        xmlConnection = getDatabase().getWriteConnection();

        // The row is looked up by display name equal to the table name, and only its serialized
        // field map is read.
        String sql = "SELECT \"zulu_properties\" FROM ZuluCalendarList WHERE zulu_displayName=?";
        ResultSet rs = null;
        PreparedStatement ps = null;

        try {
            ps = xmlConnection.prepareStatement(sql);
            ps.setString(1, tableConfig.getTableName());
            rs = ps.executeQuery();
            String value = null;
            // If several ZuluCalendarList rows share the display name, the last one read wins.
            // With no row, there is no field map to read.
            while( rs.next() ) {
                value = rs.getString("zulu_properties");
            }
            if (value == null) {
                throw new IOException("ZuluCalendarList has no record for " + tableConfig.getTableName());
            }
            // Both a failed read and an unknown class in the serialized map become an IOException
            // naming the table, so the constructor fails either way.
            try {
                map = FieldMap.fromSerialized(value);
            } catch (IOException e) {
                log.log(Level.WARNING, "Couldn't fetch field map from ZuluCalendarList", e);
                throw new IOException("Couldn't read the field map of " + tableConfig.getTableName() + " from ZuluCalendarList: " + e, e);
            }
            catch (ClassNotFoundException e) {
                log.log(Level.WARNING, "Couldn't fetch field map from ZuluCalendarList", e);
                throw new IOException("Couldn't read the field map of " + tableConfig.getTableName() + " from ZuluCalendarList: " + e, e);
            }
        }
        catch (SQLException e) {
            // Database errors are logged and rethrown unchanged, so callers still see the
            // SQLException type.
            log.log(Level.WARNING, "Couldn't fetch field map from ZuluCalendarList", e);
            throw e;

        }
        finally {
            // Closing problems are only logged, so they never replace an exception already thrown
            // from the try block.
            try {
                if (ps != null) {
                    ps.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                log.log(Level.WARNING, "Couldn't close db connection to FileMakerServer", e);
            }
        }
        String fmRequiredAttendees;
        String fmOptionalAttendees;

        // The attendee properties depend on the first spoke's type: a GoogleCalendar spoke uses
        // the G attendee properties, any other spoke the E ones.
        if (mainConfig.getSpokesDatabasePropertiesFirst().getType() instanceof GoogleCalendar) {
            fmRequiredAttendees = map.columnNameNotQuotedForProperty(EventProperty.GREQUIREDATTENDEES);
            fmOptionalAttendees = map.columnNameNotQuotedForProperty(EventProperty.GOPTIONALATTENDEES);
        }
        else {
            fmRequiredAttendees = map.columnNameNotQuotedForProperty(EventProperty.EREQUIREDATTENDEES);
            fmOptionalAttendees = map.columnNameNotQuotedForProperty(EventProperty.EOPTIONALATTENDEES);
        }
        String fmStartTimeColumn = map.columnNameNotQuotedForProperty(EventProperty.START_TIME);
        String fmEndTimeColumn = map.columnNameNotQuotedForProperty(EventProperty.END_TIME);


        // Each synced column name is compared against every mapped property name. If a name occurs
        // twice in the list, the later position wins. For example, columns [Summary, StartDate,
        // Notes] with START_DATE mapped to StartDate give startDateIndex 1. Properties whose
        // column isn't synced keep -1.
        for (int i = 0; i < dataColumnsInSyncOrder.size(); i++) {
            if (dataColumnsInSyncOrder.get(i).getName().equals(fmRequiredAttendees)) {
                requiredAttendeesIndex = i;
            }
            if (dataColumnsInSyncOrder.get(i).getName().equals(fmOptionalAttendees)) {
                optionalAttendeesIndex = i;
            }
            if (dataColumnsInSyncOrder.get(i).getName().equals(fmStartTimeColumn)) {
                startTimeIndex = i;
            }
            if (dataColumnsInSyncOrder.get(i).getName().equals(fmEndTimeColumn)) {
                endTimeIndex = i;
            }
            if (dataColumnsInSyncOrder.get(i).getName().equals(map.columnNameNotQuotedForProperty(EventProperty.START_DATE))) {
                startDateIndex = i;
            }
            if (dataColumnsInSyncOrder.get(i).getName().equals(map.columnNameNotQuotedForProperty(EventProperty.END_DATE))) {
                endDateIndex = i;
            }
            if (dataColumnsInSyncOrder.get(i).getName().equals(map.columnNameNotQuotedForProperty(EventProperty.SUMMARY))) {
                summaryIndex = i;
            }
            if (dataColumnsInSyncOrder.get(i).getName().equals(map.columnNameNotQuotedForProperty(EventProperty.DESCRIPTION))) {
                descriptionIndex = i;
            }
        }
        // Only the second piece of the clause split on the case-sensitive text AND is used, and
        // only if it has an equals sign. For example, "deleted" = 0 AND "Calendar" = 'Work' gives
        // filterKey "Calendar" and filterValue 'Work', quotes kept. A clause with no AND leaves
        // both fields null.
        String filter = tableConfig.getCustomWhereClause();
        if (filter != null) {
            String list[] = filter.split("AND");
            String kv;
            if (list.length == 1) {
                kv = null;
            }
            else {
                kv = list[1].trim();
            }
            if ((kv != null) && kv.contains("=")) {
                list = kv.split("=");
                filterKey = list[0] == null ? null : list[0].trim();
                filterValue = list[1] == null ? "" : list[1].trim();
            }
        }

                // If building the helper fails, the field is cleared, the failure is logged and
                // the exception ends construction, so a constructed node always has a helper.
                try {
                    // The same connection serves as both read and write connection for the helper.
                    // An SQLException ends the construction.
                    sqlHelper = new SqlSyncHelper(xmlConnection, xmlConnection, tableConfig, dataColumnsInSyncOrder, mainConfig, db, new ForeignKeyInfo[dataColumnsInSyncOrder.size()], this, db.getIdentifierQuoteString()) {

                        // Adds start date bounds after the helper's own filter. Each bound is used
                        // only when its day count is above 0 and a start date column was found.
                        // getNodeIds calls this as well, so the ID scan and the helper's reads
                        // apply the same bounds.
                        @Override
                        public void appendCustomFilter(StringBuilder sbFileMakerSQL) {
                            // we have an override for the filter if we have showDaysInPast defined and startDateIndex
                            // not -1 so this is our override functionality.
                            super.appendCustomFilter(sbFileMakerSQL);
                            log.log(Level.INFO, "StartDateIndex for showDays is " + startDateIndex);
                            if ((showDaysInPast > 0) && (startDateIndex != -1)) {
                                    // get calendar for today
                                TimeZone tz;
                                String tzid;

                                // A systemTimeZone system property names the zone used for
                                // "today"; without it the JVM default zone applies. Java's
                                // TimeZone.getTimeZone returns GMT for an ID it does not
                                // recognize.
                                if ((tzid = System.getProperty("systemTimeZone")) != null) {
                                    tz = TimeZone.getTimeZone(tzid);
                                } else {
                                    tz = Calendar.getInstance().getTimeZone();
                                }
                                Calendar cal = Calendar.getInstance();
                                cal.setTimeZone(tz);
                                // apply the adjustment for showDays
                                cal.add(Calendar.DAY_OF_YEAR, (showDaysInPast * -1));
                                // format the date for the query
                                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                                df.setTimeZone(tz);
                                // get the date as a date to turn into the query
                                Date theDate = cal.getTime();
                                // The date is appended as an SQL DATE 'yyyy-MM-dd' literal after
                                // the helper's own filter.
                                sbFileMakerSQL.append(" AND \""+dataColumnsInSyncOrder.get(startDateIndex).getName()+"\" > DATE '"+df.format(theDate)+"'");
                            }
                            // The upper bound is today plus showDaysInFuture days, also strict.
                            // With 14, events starting exactly 14 days ahead are left out.
                            if ((showDaysInFuture > 0) && (startDateIndex != -1)) {
                                // get calendar for today
                                TimeZone tz;
                                String tzid;

                                if ((tzid = System.getProperty("systemTimeZone")) != null) {
                                    tz = TimeZone.getTimeZone(tzid);
                                } else {
                                    tz = Calendar.getInstance().getTimeZone();
                                }
                                Calendar cal = Calendar.getInstance();
                                cal.setTimeZone(tz);
                                // apply the adjustment for showDays
                                cal.add(Calendar.DAY_OF_YEAR, (showDaysInFuture));
                                // format the date for the query
                                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                                df.setTimeZone(tz);
                                // get the date as a date to turn into the query
                                Date theDate = cal.getTime();
                                sbFileMakerSQL.append(" AND \""+dataColumnsInSyncOrder.get(startDateIndex).getName()+"\" < DATE '"+df.format(theDate)+"'");
                            }
                        }



                        // Runs for each write before the helper adds the record's own values. When
                        // a custom filter exists, its field is set to its value, so written
                        // records match the filter. The first and last characters of key and value
                        // are dropped to remove their quotes: "Calendar" becomes Calendar and
                        // 'Work' becomes Work.
                        @Override
                        protected void addWriteObject(DatabaseWriter writer, WriteOperation write, int i) throws SQLException, IOException, AbortException {
                            if (filterKey != null) {
                                writer.setObject(
                                        filterKey.substring(
                                                1,
                                                filterKey.length() - 1),
                                        filterValue.substring(1,
                                                filterValue.length()-1),
                                        false,
                                        Types.VARCHAR);
                            }

                            writer.setString("-script", "Zulu_PostEdit", false);

                            // The write's own data array is changed in place, so the normalized
                            // dates below are the values the helper writes.
                            Object[] object = (Object[]) write.getData();
                            // if the startDate is null, it will crash, set it to today's date
                            if (object[startDateIndex] == null) {
                                log.log(Level.WARNING, "event with summary " + object[summaryIndex] + " has a null start date. The start date will be set to today's date.");
                                object[startDateIndex] = new java.sql.Date(System.currentTimeMillis());
                                if (endDateIndex != -1) {
                                    object[endDateIndex] = new java.sql.Date(System.currentTimeMillis());
                                }
                            }

                            // With no end date column, the end date is taken from the start date.
                            java.sql.Date endDate = (endDateIndex != -1) ? (java.sql.Date) object[endDateIndex] : (java.sql.Date) object[startDateIndex];
                            java.sql.Date startDate = (java.sql.Date) object[startDateIndex];
                            if (startDate != null) {

                                // If all day event, then must be same day - start and end dates
                                if (endDate == null) {
                                    endDate = startDate;
                                }

                                // Zone chosen as in the filter: systemTimeZone property first, JVM
                                // default otherwise.
                                TimeZone tz;
                                String tzid;

                                if ((tzid = System.getProperty("systemTimeZone")) != null) {
                                    tz = TimeZone.getTimeZone(tzid);
                                } else {
                                    tz = Calendar.getInstance().getTimeZone();
                                }
                                // Each date's year, month and day are read in GMT and rebuilt as
                                // midnight of that same day in the working zone. For example, a
                                // date at midnight GMT, seen from a zone five hours behind, falls
                                // on the evening before. Reading its fields in GMT keeps the
                                // intended day, and the result is local midnight of that day.
                                GregorianCalendar utcCal =  new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                                GregorianCalendar workingCal = new GregorianCalendar(tz);
                                utcCal.setTime(endDate);
                                workingCal.set(utcCal.get(Calendar.YEAR),utcCal.get(Calendar.MONTH),utcCal.get(Calendar.DAY_OF_MONTH),0,0,0);
                                workingCal.set(Calendar.MILLISECOND,0);
                                endDate = new java.sql.Date(workingCal.getTimeInMillis());

                                utcCal.setTime(startDate);
                                workingCal.set(utcCal.get(Calendar.YEAR),utcCal.get(Calendar.MONTH),utcCal.get(Calendar.DAY_OF_MONTH),0,0,0);
                                workingCal.set(Calendar.MILLISECOND,0);
                                startDate = new java.sql.Date(workingCal.getTimeInMillis());

                                // The end date is stored back only when the table has an end date
                                // column; the start date is always stored back.
                                if (endDateIndex != -1) {
                                    object[endDateIndex] = endDate;
                                }
                                object[startDateIndex] = startDate;


                            }


                            // The helper then writes all columns, including the adjusted dates,
                            // into the writer.
                            super.addWriteObject(writer, write, i);
                        }

                        // Wraps the helper's record for a result row. It fills a missing end date
                        // and swaps in an etag built from the row's modification count. All other
                        // values of the helper's object are kept.
                        @Override
                        @NotNull
                        protected SyncObject<Object[]> recordForStatement(ResultSet rs, boolean includeData, boolean includeEtag) throws SQLException {
                            SyncObject<Object[]> defaultObj = super.recordForStatement(rs, includeData, includeEtag);

                            Object[] data = defaultObj.getData();
                            // Without data there is no end date to fill, and the helper's etag is
                            // kept as it is.
                            if (data == null) {
                                return defaultObj;
                            }
                            // A null end date falls back to the start date
                            if ((endDateIndex != -1) && (data[endDateIndex] == null)) {
                                data[endDateIndex] = data[startDateIndex];
                            }

                            // Replace the etag generated by SqlSyncHelper
                            Long insertOrder = this.getInsertOrder(rs);
                            String etag = this.getETag(rs, insertOrder);

                            return new SyncObject(defaultObj.getData(), defaultObj.getModificationTimestamp(),
                                    defaultObj.getCreationTimestamp(), defaultObj.getNodeID(), etag, defaultObj.getInsertOrder());
                        }

                        // No column holds the etag; etags are derived in getETag instead.
                        @Override
                        protected String getETagColumn() {
                            return null;
                        }

                        // FileMaker's RECID serves as the insert order column.
                        @Override
                        protected @Nullable String getInsertOrderColumn() {
                            return "RECID";
                        }

                        // Validation is decided from the FileMaker error code, using the same test
                        // as delete's error handling.
                        @Override
                        protected boolean isValidationError(SQLException e) {
                            return ErrorCodes.isValidation(e.getErrorCode());
                        }

                        @Override
                        protected boolean isFakeQueryNeeded() {
                            return filteredByAccessPrivileges;
                        }

                        @Override
                        protected boolean isTableAliasSupported() {
                            return false;
                        }

                        // Binary columns are cast to VARCHAR(1000) and aliased back to their own
                        // quoted name, so the result keeps the field name with a text value. Other
                        // columns use the helper's default.
                        @Override
                        protected String getColumnForSelect(@NotNull String prefix, ColumnInfo column) throws SQLException {
                            if (column.isBinary()) {
                                return "CAST(" + prefix + this.quote(column.getName()) + " AS VARCHAR(1000)) AS " + this.quote(column.getName());
                            } else {
                                return super.getColumnForSelect(prefix, column);
                            }
                        }

                        @Override
                        protected String getFilterUserToken() {
                            return "";
                        }

                        @Override
                        protected String getFilterUsername() {
                            return "";
                        }

                        // Reads the MirrorSync_InsertOrder column as text. A value starting with
                        // RID_! gives null. A number such as "1234" gives 1234. Any other text is
                        // logged and gives null.
                        @Override
                        protected Long getInsertOrder(ResultSet rs) throws SQLException {
                            String stringResult = rs.getString("MirrorSync_InsertOrder");
                            if (stringResult.startsWith("RID_!")) {
                                return null;
                            } else {
                                try {
                                    return Long.valueOf(stringResult);
                                } catch (NumberFormatException e) {
                                    log.log(Level.WARNING, "Could not parse '" + stringResult + "' as a Long record id", e);
                                    return null;
                                }
                            }
                        }

                        @Override
                        protected boolean isOnlyLocalTimeSupported(ResultSet rs) {
                            return false;
                        }

                        // The etag is the row's FileMaker modification count in decimal, which
                        // needs the result set to be an FmResultSet. Counts 0 to 3 are interned,
                        // so these common etag strings share one instance. For example, count 2
                        // gives "2".
                        @Override
                        protected String getETag(ResultSet rs, Long insertOrder) throws SQLException {
                            if (insertOrder == null) {
                                return null;
                            } else {
                                String result = String.valueOf(((FmResultSet) rs).getModCount());
                                long modCount = Long.valueOf(result).longValue();
                                if (modCount >= 0L && modCount <= 3L) {
                                    result = result.intern();
                                }

                                return result;
                            }
                        }

                        @Override
                        @NotNull
                        public Object[] dataValuesFromResultSet(ResultSet rs, Long insertOrder) throws SQLException {
                            return super.dataValuesFromResultSet(rs, insertOrder);
                        }
                    };
                } catch (SQLException e) {
                    sqlHelper = null;
                    log.log(Level.WARNING, "Direct JDBC will not be used because of an error trying to create SqlSyncHelper", e);
                    throw e;
                }

    }

    /**
     * Replaces xmlConnection with a fresh write connection. The helper keeps the connection it was
     * built with. Prepares the statement close will close.
     */
    public void connect() throws SQLException {
        xmlConnection = getDatabase().getWriteConnection();
        callServer = xmlConnection.prepareStatement("SELECT zulu_uuid FROM ZuluCalendarList");

    }

    /**
     * Builds a select of every synced column plus RECID, ending in "WHERE RECID IN " for the
     * caller to append an ID list. For columns Summary and binary Photo in table T it gives SELECT
     * "Summary",CAST("Photo" AS VARCHAR) AS "Photo",RECID FROM "T" WHERE RECID IN.
     */
    private StringBuilder createSelectStatement() throws SQLException {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        for (ColumnInfo ci : dataColumnsInSyncOrder) {
            if (ci.isBinary()) {
                sb.append("CAST(\"").append(ci.getName()).append("\" AS VARCHAR) AS \"").append(ci.getName()).append("\",");
            } else sb.append('"').append(ci.getName()).append("\",");
        }
        sb.append("RECID").append(" FROM \"").append(tableConfig.getTableOccurrenceName()).append("\"").append(" WHERE RECID IN ");
        return sb;
    }


    /**
     * Returns a lazy iterator. The first hasNext reads every primary key and RECID matching the
     * custom filter into memory, and later calls only step through that list. bufferCount stays 0,
     * so isNextItemBuffered reports false.
     */
    @Override
    public NodeIdIterator getNodeIds() throws IOException, SQLException, AbortException {
        log.log(Level.INFO, "===Starting getNodeIds for FileMakerZuluNode===");
        return new NodeIdIterator() {
            int bufferCount = 0;
            ResultSet resultSet = null;
            List<RecordInfo> backingList = null;
            Iterator<RecordInfo> it = null;

            public boolean isReverseCreationOrder() {
                return false;
            }

            public boolean isNextItemBuffered() throws IOException, SQLException {
                return bufferCount > 0;
            }

            public boolean hasNext() throws IOException, SQLException, AbortException {
                // Once the list is loaded, hasNext only asks the iterator and never queries again.
                if (it != null) { return it.hasNext(); }
                StringBuilder sql = new StringBuilder();
                sql.append(new StringBuilder()
                        .append("SELECT \"").append(tableConfig.getPrimaryKey1().getName()).append('"')
                        .append(",RECID")
                        .append(" FROM \"").append(tableConfig.getTableOccurrenceName()).append('\"').toString());
                // The helper's filter, including the start date bounds, keeps the ID scan on the
                // same records the helper reads.
                sqlHelper.appendCustomFilter(sql);
                try {
                    PreparedStatement statement = xmlConnection.prepareStatement(sql.toString());
                    try {
                        resultSet = statement.executeQuery();
                        // Every row is copied into the list, so the statement and result set can
                        // be closed before iteration starts.
                        backingList = new ArrayList<RecordInfo>();
                        while (resultSet.next()) {
                            // Each entry pairs the primary key, read as a string, with its RECID.
                            RecordInfo curRec = new RecordInfo(resultSet.getString(1),resultSet.getLong(2));
                            backingList.add(curRec);
                        }
                        it = backingList.iterator();
                        return it.hasNext();
                    } finally {
                        statement.close();
                    }
                }
                finally {
                    if (resultSet != null) {
                        resultSet.close();
                    }
                }

            }

            // Relies on hasNext having loaded the list first.
            public RecordInfo next() throws IOException {
                return it.next();
            }

            /**
             * Return an estimated count of records to process.
             *
             * @return This method will return -1 if count unknown.
             */
            public Integer getCount() {
                // Gives -1 before the first hasNext and after close, and the number of loaded IDs
                // otherwise.
                if (backingList!= null) {
                    return backingList.size();
                }
                return -1;
            }

            // Dropping the iterator means a later hasNext runs the query again.
            public void close() throws IOException {
                it = null;
                backingList = null;
            }
        };

    }


    /**
     * Delegates to the helper. Any SQLException is wrapped in an unchecked RuntimeException, and
     * other exceptions pass through.
     */
    @Override
    public SyncObjectStream<Object[]> getModificationsSince(long timestampInMillis, boolean includeEtag, boolean includeData) throws IOException, SQLException, AbortException {
        log.log(Level.INFO, "===Starting getModificationsSince for FileMakerZuluNode===");
        try {
            return sqlHelper.getModificationsSince(timestampInMillis, includeEtag, includeData);

        } catch (SQLException e) {
            log.log(Level.WARNING, "Fetching using pure JDBC failed; will fall back to XML Web Publishing Engine", e);
            throw new RuntimeException("JDBC query failed", e);
        }

    }

    /**
     * The helper fills the given nodeIDs map with the matching objects.
     */
    @Override
    public void getSyncObjects(LinkedHashMap<String, SyncObject> nodeIDs, boolean includeData, boolean applyFilter) throws IOException, SQLException, AbortException, UnsupportedOperationException {
        log.log(Level.INFO, "===Starting getSyncObjects for FileMakerZuluNode===");
        sqlHelper.getSyncObjects(nodeIDs, false);

    }

    /**
     * All five batch limits are 250 operations.
     */
    @Override
    public int getMaxBatchInsertSize() {
        return 250;
    }

    @Override
    public int getMaxBatchUpdateSize() {
        return 250;
    }

    @Override
    public int getMaxBatchNotifyChangeSize() {
        return 250;
    }

    @Override
    public int getMaxBatchDeleteSize() {
        return 250;
    }

    @Override
    public int getMaxGetSyncObjectsSize() {
        return 250;
    }

    /**
     * Insert and update go straight to the helper, so the addWriteObject override applies to both.
     */
    @Override
    public void insert(List<WriteOperation> writeOperations, OperationCallback objectOperationCallback, boolean skipWritebackValue) throws AbortException, UnsupportedOperationException {
        sqlHelper.insert(writeOperations, objectOperationCallback, skipWritebackValue, true);
    }

    @Override
    public void update(List<WriteOperation> writeOperations, OperationCallback objectOperationCallback) throws AbortException, UnsupportedOperationException {
        sqlHelper.update(writeOperations, objectOperationCallback);

    }

    /**
     * Each delete is an update that sets the deleted column to "1" for the matching primary key
     * and names the Zulu_PreDelete script. One changed row reports success. Zero changed rows are
     * only logged, with no callback. Every failure, including more than one changed row, reaches
     * the callback as an error.
     */
    @Override
    public void delete(List<DeleteOperation> deleteOperations, OperationCallback objectOperationCallback) throws AbortException, UnsupportedOperationException {
        List deleteQueries = new ArrayList(deleteOperations.size());
        HashMap<String, SyncObject<Object[]>> itemsToDelete = new LinkedHashMap<>(deleteOperations.size());
        for (DeleteOperation deleteOperation : deleteOperations) {
            try {
                DatabaseWriter writer = sqlHelper.createWriter(DatabaseWriter.OperationType.Update, this.tableConfig.isUUID());
                writer.setObject(this.tableConfig.getDeletedColumn().getName(), "1", false, Types.VARCHAR);
                writer.setString("-script", "Zulu_PreDelete");

                // Only the first primary key column is used to match the record.
                ColumnInfo pkColumn = this.tableConfig.getPrimaryKeys().iterator().next();

                // The target node ID is converted to the key column's data type before it goes
                // into the WHERE condition.
                Object convertedValue = JDBCUtils.convertObjectToDataType(deleteOperation.getTargetNodeId(), pkColumn.getDataType(), false);
                String column = pkColumn.getName();
                writer.where(column, convertedValue, pkColumn.getDataType());

                Statement ps = null;
                try {
                    ps = writer.execute(xmlConnection);

                    int updateCount = writer.getUpdateCount();
                    if (updateCount > 1) {
                        throw new IllegalStateException("Delete affected " + updateCount + " rows instead of 1 for " + this + ", are there duplicate primary keys in this table?");
                    } else if (updateCount == 0) {
                        log.info("Expected to delete record " + deleteOperation.getTargetNodeId() + " in " + this + ", but that record was not found.");
                    } else {
                        objectOperationCallback.operationDidExecute(new DeleteResult(deleteOperation, true));
                    }

                } catch (SQLException e) {
                    // Temporary FileMaker errors such as a record in use are reported as
                    // retriable. Validation errors are reported as not retriable until the record
                    // changes. Any other SQLException is logged with its SQL and rethrown to the
                    // outer catch.
                    boolean isFileMakerException = e instanceof FileMakerException;
                    if (isFileMakerException && ErrorCodes.isTemporary(e.getErrorCode())) {
                        String message = "Could not delete a record in " + this + " because it is in use. This will be retried on the next sync. Record id: " + deleteOperation.getTargetNodeId();
                        log.log(Level.INFO, message, e);
                        objectOperationCallback.operationDidExecute(new DeleteResult(deleteOperation, new DidNotWriteRecordException(message, true, Integer.valueOf(e.getErrorCode()), e)));
                    } else if (isFileMakerException && ErrorCodes.isValidation(e.getErrorCode())) {
                        String message = "Could not modify a record in " + this + " because of a validation error " + e.getErrorCode() + " (" + ErrorCodes.getMessage(Integer.valueOf(e.getErrorCode())) + "). This will NOT be retried until the record is modified. Record id: " + deleteOperation.getTargetNodeId();
                        log.log(Level.INFO, message, e);
                        objectOperationCallback.operationDidExecute(new DeleteResult(deleteOperation, new DidNotWriteRecordException(message, false, Integer.valueOf(e.getErrorCode()), e)));
                    } else {
                        String lastSqlString = writer.getLastSqlString();
                        log.warning("Last SQL command failed:\n" + lastSqlString);
                        throw e;
                    }
                } finally {
                    if (ps != null) {
                        ps.close();
                    }
                    writer.close();
                }

                itemsToDelete.put(deleteOperation.getTargetNodeId(), null);
            } catch (Exception e) {
                objectOperationCallback.operationDidExecute(new DeleteResult(deleteOperation, new DidNotWriteRecordException(e, true)));
            }
        }
    }

    /**
     * Joins hostname, hub name, table name and role with underscores, then lowercases. For
     * example, host FM1, hub Hub, table Events on a spoke gives fm1_hub_events_spoke.
     */
    @Override
    public String getClientId() {
        String clientId = this.getProperties().getHostname() + "_" + this.hubDatabasePropertiesName + "_" + this.tableConfig.getTableName() + "_" + (this.isHub() ? "hub" : "spoke");
        return clientId.toLowerCase();
    }

    @Override
    public String getName() {
        return tableConfig.getTableName();
    }

    @Override
    public void deleteAll() throws UnsupportedOperationException, AbortException {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    /**
     * Always reports the table as non-empty.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    /**
     * A close failure of the prepared statement comes back as an IOException wrapping the
     * SQLException.
     */
    public void close() throws IOException {
        try {
            callServer.close();
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /**
     * Builds the hash by joining decimal hash codes: start date, then summary, then description if
     * mapped, then start time if present. A null value adds the hash of "", which is 0. For
     * example, start date hash 123 and summary hash -45 with nothing else give "123-45".
     */
    @Override
    public String hashForDataObject(Object[] data, int modstampDataColumn) {
        int hashValue = 0;
        int i = -1;
        int index;
        String hashString = String.valueOf(((data[startDateIndex] != null) ? data[startDateIndex].hashCode() : "".hashCode())) +
                String.valueOf((data[summaryIndex] != null) ? data[summaryIndex].hashCode() : "".hashCode());
        if (descriptionIndex != -1) {
            hashString += String.valueOf((data[descriptionIndex] != null) ? data[descriptionIndex].hashCode() : "".hashCode());
        }
        // The time is formatted as HH:mm:ss in GMT, so the text depends only on the stored time
        // value and not on the JVM's zone.
        if ((startTimeIndex != -1) && (data[startTimeIndex] != null)) {
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            String startTimeString = df.format((Time) data[startTimeIndex]);
            hashString += String.valueOf(startTimeString.hashCode());
        }
        for (Object eachValue : data) {
            index = ++i;
            if ((index != modstampDataColumn) &&
                (index != requiredAttendeesIndex) &&
                (index != optionalAttendeesIndex)) {
                if ((index == startTimeIndex) || (index == endTimeIndex)) {
                    if (eachValue != null) {
                        hashValue = hashValue + eachValue.toString().hashCode();
                    }
                }
                else {
                    if (eachValue != null) {
                        hashValue = hashValue + eachValue.hashCode();
                    }
                }
            }
        }
        return hashString;
    }

}
