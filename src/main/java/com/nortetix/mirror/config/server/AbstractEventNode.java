package com.nortetix.mirror.config.server;

import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.sync.Node;

import java.sql.Time;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Base of a node over one calendar of a calendar service (Google, Exchange): a row holds the values
 * of the data columns in sync order, named as the wizard names them, a date as a java.sql.Date at
 * 00:00 UTC of the day. Local dates and times are in the systemTimeZone zone, else the JVM's.
 */
public abstract class AbstractEventNode implements Node<Object[]> {

    protected static final int BATCH = 50;

    protected final TableConfig tableConfig;
    protected final List<String> columns = new ArrayList<String>();

    protected AbstractEventNode(TableConfig tableConfig, List<ColumnInfo> dataColumns) {
        this.tableConfig = tableConfig;
        for (ColumnInfo each : dataColumns) {
            columns.add(each.getName());
        }
    }

    public String getCalendarName() {
        return tableConfig.getTableName();
    }

    public int getMaxBatchInsertSize() {
        return BATCH;
    }

    public int getMaxBatchUpdateSize() {
        return BATCH;
    }

    public int getMaxBatchNotifyChangeSize() {
        return BATCH;
    }

    public int getMaxBatchDeleteSize() {
        return BATCH;
    }

    public int getMaxGetSyncObjectsSize() {
        return BATCH;
    }

    public String getName() {
        return getCalendarName();
    }

    public boolean isEmpty() {
        return false;
    }

    public String hashForDataObject(Object[] data, int modstampDataColumn) {
        List<Object> values = new ArrayList<Object>(Arrays.asList(data));
        if (modstampDataColumn >= 0) {
            values.remove(modstampDataColumn);
        }
        return String.valueOf(values.hashCode());
    }

    protected static ZoneId zone() {
        String tzid = System.getProperty("systemTimeZone");
        return tzid != null ? TimeZone.getTimeZone(tzid).toZoneId() : TimeZone.getDefault().toZoneId();
    }

    /** The addresses in a column's text: split at line breaks, commas and semicolons, blanks left out. */
    protected static List<String> emails(String text) {
        List<String> result = new ArrayList<String>();
        if (text != null) {
            for (String each : text.split("[\n\r,;]+")) {
                if (!each.trim().isEmpty()) {
                    result.add(each.trim());
                }
            }
        }
        return result;
    }

    /** The values one a line, or null for none. */
    protected static String lines(List<String> values) {
        return values.isEmpty() ? null : String.join("\n", values);
    }

    /** Minutes given as a number or as its text; null for none. */
    protected static Integer minutes(Object value) {
        return value == null ? null : value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(value.toString().trim());
    }

    protected static String text(Object value) {
        return value == null ? null : value.toString();
    }

    /** The day as the sync's rows carry it: a java.sql.Date at 00:00 UTC of that day. */
    protected static java.sql.Date sqlDate(LocalDate day) {
        return new java.sql.Date(day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
    }

    protected static LocalDate localDate(Object value) {
        if (value instanceof java.sql.Date) {
            return Instant.ofEpochMilli(((java.sql.Date) value).getTime()).atZone(ZoneOffset.UTC).toLocalDate();
        }
        return value instanceof Date ? ((Date) value).toInstant().atZone(zone()).toLocalDate() : null;
    }

    protected static LocalTime localTime(Object value) {
        if (value instanceof Time) {
            return ((Time) value).toLocalTime();
        }
        return value instanceof Date ? ((Date) value).toInstant().atZone(zone()).toLocalTime() : null;
    }
}
