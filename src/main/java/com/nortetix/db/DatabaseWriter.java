/*
 * Collects column values, then builds one parameterized INSERT or UPDATE and runs it in execute.
 * The values list gives both the column order in the SQL and the order in which the parameters are
 * bound. For an update, the where list is appended after it, so SQL placeholders and parameters
 * stay aligned. The writer owns the last PreparedStatement it prepared and closes it before
 * preparing a new one. It records the SQL text, with the parameter values, for logging.
 */
package com.nortetix.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Builds and runs one INSERT or UPDATE of a table from column values, with the values as
 * parameters. An insert keeps the generated keys of the new row (Statement.getGeneratedKeys()).
 * The boolean passed with a value is omitIfNull: when true, a null value leaves the column out.
 */
public class DatabaseWriter {

    public enum OperationType {Insert, Update}

    /**
     * Empty means names are not quoted; otherwise it is the trimmed quote string used on both
     * sides of every name.
     */
    private final String quote;
    private final OperationType operationType;
    private final String table;
    private final boolean uuidKey;
    private final String[] keyColumns;
    /**
     * Kept in the order the setters were called; this is the SQL column order and the first part
     * of the parameter order.
     */
    private final List<Value> values = new ArrayList<Value>();
    /**
     * Read only for an update; an insert ignores it.
     */
    private final List<Value> where = new ArrayList<Value>();
    private PreparedStatement statement;
    /**
     * Holds -1 until an execute has run.
     */
    private int updateCount = -1;
    /**
     * Holds the bare SQL while the statement is being prepared, then the SQL followed by its
     * parameter values.
     */
    private String lastSqlString;

    /**
     * @param quote      the identifier quote of the connection
     * @param table      table name, quoted or not
     * @param uuidKey    an insert without a value for the first key column gives it a random UUID
     * @param keyColumns the table's primary key columns
     */
    public DatabaseWriter(String quote, OperationType operationType, String table, boolean uuidKey, String[] keyColumns) {
        this.quote = quote == null || quote.trim().isEmpty() ? "" : quote.trim();
        this.operationType = operationType;
        this.table = table;
        this.uuidKey = uuidKey;
        this.keyColumns = keyColumns;
    }

    private static final class Value {
        final String column;
        final Object value;
        final int sqlType;
        final Calendar calendar;

        Value(String column, Object value, int sqlType, Calendar calendar) {
            this.column = column;
            this.value = value;
            this.sqlType = sqlType;
            this.calendar = calendar;
        }
    }

    /**
     * A null value is recorded as a SQL NULL unless omitIfNull is true. In that case the column is
     * left out of the statement entirely, so an insert takes the column default and an update
     * leaves the column unchanged.
     */
    private void set(String column, Object value, int sqlType, Calendar calendar, boolean omitIfNull) {
        if (value != null || !omitIfNull) {
            values.add(new Value(column, value, sqlType, calendar));
        }
    }

    public void setString(String column, String value) {
        setString(column, value, false);
    }

    public void setString(String column, String value, boolean omitIfNull) {
        set(column, value, Types.VARCHAR, null, omitIfNull);
    }

    /**
     * An int is never null, so this column is always written.
     */
    public void setInt(String column, int value) {
        set(column, value, Types.INTEGER, null, false);
    }

    public void setDate(String column, java.sql.Date value) {
        setDate(column, value, false);
    }

    public void setDate(String column, java.sql.Date value, boolean omitIfNull) {
        set(column, value, Types.DATE, null, omitIfNull);
    }

    public void setTime(String column, Time value, boolean omitIfNull) {
        set(column, value, Types.TIME, null, omitIfNull);
    }

    public void setTime(String column, Time value, Calendar calendar, boolean omitIfNull) {
        set(column, value, Types.TIME, calendar, omitIfNull);
    }

    public void setTimestamp(String column, Timestamp value, Calendar calendar, boolean omitIfNull) {
        set(column, value, Types.TIMESTAMP, calendar, omitIfNull);
    }

    public void setObject(String column, Object value, boolean omitIfNull, int sqlType) {
        set(column, value, sqlType, null, omitIfNull);
    }

    /** Adds column = value (IS NULL for null) to the WHERE clause of an update. */
    public void where(String column, Object value, int sqlType) {
        where.add(new Value(column, value, sqlType, null));
    }

    /**
     * A name already wrapped in the quote is used as it is, e.g. "Orders" with quote " stays
     * "Orders". Otherwise quote characters inside the name are doubled and the name is wrapped,
     * e.g. My"T becomes "My""T". The length check keeps a lone quote character from counting as
     * already quoted.
     */
    private String quoted(String name) {
        if (!quote.isEmpty() && name.length() > 1 && name.startsWith(quote) && name.endsWith(quote)) {
            return name;
        }
        return quote + (quote.isEmpty() ? name : name.replace(quote, quote + quote)) + quote;
    }

    /**
     * Runs the statement; the caller may read its generated keys and should close it.
     */
    public Statement execute(Connection connection) throws SQLException {
        // The generated UUID is added to values, the stored column list, so it becomes the last
        // inserted column. A second execute then finds it through hasValue and reuses the same
        // UUID.
        if (operationType == OperationType.Insert && uuidKey && keyColumns != null && keyColumns.length > 0 && !hasValue(keyColumns[0])) {
            setString(keyColumns[0], UUID.randomUUID().toString());
        }
        StringBuilder sql = new StringBuilder();
        // This is a copy so that the WHERE parameters can follow the SET parameters without
        // changing values.
        List<Value> parameters = new ArrayList<Value>(values);
        if (operationType == OperationType.Insert) {
            // E.g. values a and b with quote " give INSERT INTO "t" ("a", "b") VALUES (?, ?); the
            // marks builder doubles as the first-column test.
            sql.append("INSERT INTO ").append(quoted(table)).append(" (");
            StringBuilder marks = new StringBuilder();
            for (Value each : values) {
                sql.append(marks.length() == 0 ? "" : ", ").append(quoted(each.column));
                marks.append(marks.length() == 0 ? "?" : ", ?");
            }
            sql.append(") VALUES (").append(marks).append(")");
        } else {
            sql.append("UPDATE ").append(quoted(table)).append(" SET ");
            String delimiter = "";
            for (Value each : values) {
                sql.append(delimiter).append(quoted(each.column)).append("=?");
                delimiter = ", ";
            }
            delimiter = " WHERE ";
            for (Value each : where) {
                // A null condition becomes IS NULL with no placeholder and no parameter, which
                // keeps the parameter indexes in line with the ? marks. E.g. where(id, 5) and
                // where(deleted, null) give WHERE "id"=? AND "deleted" IS NULL with one parameter.
                sql.append(delimiter).append(quoted(each.column)).append(each.value == null ? " IS NULL" : "=?");
                delimiter = " AND ";
                if (each.value != null) {
                    parameters.add(each);
                }
            }
        }
        lastSqlString = sql.toString();
        StringBuilder logged = new StringBuilder(lastSqlString).append(" ; values:");
        // Closes any statement left from an earlier execute before its field is replaced.
        close();
        // Only an insert asks for generated keys, so the caller can read the new row's keys from
        // the returned statement.
        statement = operationType == OperationType.Insert
                ? connection.prepareStatement(lastSqlString, Statement.RETURN_GENERATED_KEYS)
                : connection.prepareStatement(lastSqlString);
        // JDBC parameter indexes start at 1, so the counter is raised before each use.
        int i = 0;
        for (Value each : parameters) {
            i++;
            logged.append(' ').append(each.value);
            // A null is bound with its declared SQL type, which some drivers need in order to type
            // the placeholder.
            if (each.value == null) {
                statement.setNull(i, each.sqlType);
            } else if (each.calendar != null && each.value instanceof Time) {
                statement.setTime(i, (Time) each.value, each.calendar);
            } else if (each.calendar != null && each.value instanceof Timestamp) {
                statement.setTimestamp(i, (Timestamp) each.value, each.calendar);
            } else {
                statement.setObject(i, each.value, each.sqlType);
            }
        }
        // From here on, lastSqlString holds the SQL with its values, even if executeUpdate below
        // throws.
        lastSqlString = logged.toString();
        updateCount = statement.executeUpdate();
        return statement;
    }

    /**
     * The match ignores case, so a value set under "ID" counts for the key column "id".
     */
    private boolean hasValue(String column) {
        for (Value each : values) {
            if (each.column.equalsIgnoreCase(column)) {
                return true;
            }
        }
        return false;
    }

    /** Rows changed by the last execute, or -1 before it. */
    public int getUpdateCount() {
        return updateCount;
    }

    /** The SQL of the last execute, with its parameter values. */
    public String getLastSqlString() {
        return lastSqlString;
    }

    /**
     * Can be called more than once; the field is cleared so that a later close does nothing.
     */
    public void close() throws SQLException {
        if (statement != null) {
            statement.close();
            statement = null;
        }
    }
}
