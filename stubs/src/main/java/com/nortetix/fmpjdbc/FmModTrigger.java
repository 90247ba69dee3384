/*
 * Stand-in for the FileMaker JDBC driver (jdbc:fmp360): H2 trigger that keeps FileMaker's
 * per-record modification count and makes auto-entered modification timestamps move on every write.
 */
package com.nortetix.fmpjdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.h2.api.Trigger;

public class FmModTrigger implements Trigger {
    private int modCount = -1;
    private final List<Integer> modTimestamps = new ArrayList<Integer>();

    @Override
    public void init(Connection conn, String schema, String trigger, String table, boolean before, int type) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("SELECT COLUMN_NAME, DATA_TYPE, COLUMN_ON_UPDATE FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_SCHEMA=? AND TABLE_NAME=? ORDER BY ORDINAL_POSITION");
        try {
            ps.setString(1, schema);
            ps.setString(2, table);
            ResultSet rs = ps.executeQuery();
            for (int i = 0; rs.next(); i++) {
                if (FmFiles.MOD_COUNT.equals(rs.getString(1))) {
                    modCount = i;
                } else if (rs.getString(2).startsWith("TIMESTAMP") && rs.getString(3) != null) {
                    modTimestamps.add(i);
                }
            }
        } finally {
            ps.close();
        }
    }

    @Override
    public void fire(Connection conn, Object[] oldRow, Object[] newRow) {
        if (oldRow == null || newRow == null) {
            return;
        }
        if (modCount >= 0) {
            newRow[modCount] = ((Number) oldRow[modCount]).longValue() + 1;
        }
        for (int i : modTimestamps) {
            LocalDateTime was = localDateTime(oldRow[i]);
            LocalDateTime now = localDateTime(newRow[i]);
            // A modification timestamp that would not move forward is set one millisecond past its
            // old value, so writes in the same instant still differ; FileMaker itself records the
            // time of the write.
            if (was != null && (now == null || !now.isAfter(was))) {
                newRow[i] = was.plusNanos(1000000);
            }
        }
    }

    private static LocalDateTime localDateTime(Object value) {
        return value instanceof Timestamp ? ((Timestamp) value).toLocalDateTime() : (LocalDateTime) value;
    }
}
