/*
 * Static JDBC helpers: quoting identifiers, closing statements without throwing, taking an event
 * UUID from an href, and running parameterised queries and updates. queryToRecords and doUpdate
 * both go through prepare, which binds the parameters and closes the statement if binding fails;
 * they then close it themselves once the result is read or the update has run.
 */
package com.nortetix.fmcaldav;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Small JDBC helpers for the FileMaker tables.
 */
public class DBUtil {
    private static final Logger log = Logger.getLogger(DBUtil.class.getName());

    public static String quoteTableName(String tableName) {
        return quote(tableName);
    }

    public static String quoteColumnName(String columnName) {
        return quote(columnName);
    }

    /**
     * Wraps the name in double quotes and doubles any inner quote, so my"cal becomes "my""cal"; a
     * null name throws NullPointerException.
     */
    private static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    public static void closeQuietly(Statement statement) {
        // A null statement is accepted so callers can close in finally even when creating it
        // failed.
        if (statement == null) {
            return;
        }
        try {
            statement.close();
        } catch (SQLException e) {
            // A failed close is only logged at FINE level and otherwise ignored.
            log.log(Level.FINE, "Could not close statement", e);
        }
    }

    /**
     * The event's UUID in an href: its last path segment without ".ics", e.g. "/zulu/caldav/Zulu/cal/abc.ics" gives "abc".
     */
    public static String eventUUIDForHref(String href) {
        // With no slash lastIndexOf gives -1, so the whole string is kept.
        String name = href.substring(href.lastIndexOf('/') + 1);
        return name.endsWith(".ics") ? name.substring(0, name.length() - 4) : name;
    }

    /**
     * Every row of the query, each as its column values in order.
     */
    public static List<List<Object>> queryToRecords(Connection connection, String sql, Object... params) throws SQLException {
        PreparedStatement ps = prepare(connection, sql, params);
        try {
            ResultSet rs = ps.executeQuery();
            // Column indexes are 1-based, so a 3-column result reads getObject(1) through
            // getObject(3).
            int columns = rs.getMetaData().getColumnCount();
            List<List<Object>> result = new ArrayList<List<Object>>();
            while (rs.next()) {
                List<Object> row = new ArrayList<Object>(columns);
                for (int i = 1; i <= columns; i++) {
                    row.add(rs.getObject(i));
                }
                result.add(row);
            }
            return result;
        } finally {
            ps.close();
        }
    }

    /**
     * Runs an INSERT, UPDATE or DELETE and gives the number of rows it changed.
     */
    public static int doUpdate(Connection connection, String sql, Object... params) throws SQLException {
        PreparedStatement ps = prepare(connection, sql, params);
        try {
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are 1-based, so params[0] binds to the first question mark.
                ps.setObject(i + 1, params[i]);
            }
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
        return ps;
    }
}
