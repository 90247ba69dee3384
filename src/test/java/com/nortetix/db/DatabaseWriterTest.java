package com.nortetix.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nortetix.fmcaldav.SampleFiles;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.Test;

public class DatabaseWriterTest {

    @Test
    public void insertGivesKeyAndModificationTimestampWhichMovesOnEveryUpdate() throws Exception {
        Connection conn = SampleFiles.open(SampleFiles.newCopyOfSample());
        try {
            DatabaseWriter insert = new DatabaseWriter("\"", DatabaseWriter.OperationType.Insert, "Events", false, new String[]{"PK"});
            insert.setString("Summary", "Lunch");
            insert.setDate("StartDate", java.sql.Date.valueOf("2030-05-06"), false);
            insert.setString("StartTime", "", false); // all-day: '' into a TIME field
            insert.setString("-script", "Zulu_PostEdit");
            Statement st = insert.execute(conn);
            ResultSet keys = st.getGeneratedKeys();
            assertTrue(keys.next());
            String pk = keys.getString("PK");
            Timestamp modified = keys.getTimestamp("Modified");
            st.close();

            ResultSet row = conn.createStatement().executeQuery("SELECT \"Summary\", \"StartTime\", \"Modified\" FROM \"Events\" WHERE \"PK\"='" + pk + "'");
            assertTrue(row.next());
            assertEquals("Lunch", row.getString(1));
            assertNull(row.getTime(2));
            assertEquals(modified, row.getTimestamp(3));

            // The modification timestamp is the ETag: an update that matches it moves it on, so a
            // second update with the same one finds nothing.
            for (int expected : new int[]{1, 0}) {
                DatabaseWriter update = new DatabaseWriter("\"", DatabaseWriter.OperationType.Update, "\"Events\"", false, new String[]{"PK"});
                update.setString("Summary", "Lunch");
                update.setString("-script", "Zulu_PostEdit");
                update.where("PK", pk, Types.VARCHAR);
                update.where("Modified", modified, Types.TIMESTAMP);
                update.execute(conn);
                update.close();
                assertEquals(expected, update.getUpdateCount());
            }
        } finally {
            conn.close();
        }
    }
}
