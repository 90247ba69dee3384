package com.nortetix.fmpjdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nortetix.fmcaldav.SampleFiles;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/**
 * The FileMaker SQL that the CalDAV and sync code send, as the stand-in driver runs it.
 */
public class FmSqlTest {

    @Test
    public void scriptCallsRecidDateLiteralsAndEmptyTimes() throws Exception {
        Connection conn = SampleFiles.open(SampleFiles.newCopyOfSample());
        try {
            // deleteEvent: the pre-delete script call is a predicate with its own parameter
            PreparedStatement ps = conn.prepareStatement("SELECT \"PK\" FROM \"Events\" WHERE \"UUID\"=? AND -script LIKE ? AND \"Deleted\" != 1");
            ps.setString(1, "9d3e0b7a-1c2f-4e5a-8b6c-000000000001");
            ps.setString(2, "Zulu_PreDelete");
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            String pk = rs.getString(1);
            assertSame(conn, rs.getStatement().getConnection());

            // sync: RECID, unquoted MM/dd/yyyy dates, found count and modification count
            FmResultSet ids = (FmResultSet) conn.prepareStatement("SELECT \"PK\",RECID FROM \"Events\" WHERE \"StartDate\" > 01/02/2000 AND \"StartDate\" < 12/31/2999").executeQuery();
            assertEquals(5, ids.getFoundCount());
            List<Long> recids = new ArrayList<Long>();
            while (ids.next()) recids.add(ids.getLong(2));
            PreparedStatement update = conn.prepareStatement("UPDATE \"Events\" SET \"StartTime\"='', \"Summary\"=?, \"-script\"=? WHERE \"PK\"=?");
            update.setString(1, "Moved");
            update.setString(2, "Zulu_PostEdit");
            update.setString(3, pk);
            assertEquals(1, update.executeUpdate());
            FmResultSet row = (FmResultSet) conn.prepareStatement("SELECT \"StartTime\", RECID AS \"MirrorSync_InsertOrder\" FROM \"Events\" WHERE RECID IN ("
                    + recids.get(0) + ")").executeQuery();
            assertTrue(row.next());
            assertNull(row.getTime(1));
            assertEquals(1L, row.getModCount());
        } finally {
            conn.close();
        }
    }

    @Test
    public void namesInAnyCaseAndTheFileList() throws Exception {
        Connection conn = SampleFiles.open("zulu");
        try {
            ResultSet rs = conn.createStatement().executeQuery("SELECT zulu_databasename, \"ZULU_DISPLAYNAME\" FROM zulucalendarlist");
            assertTrue(rs.next());
            assertEquals("Zulu", rs.getString("zulu_databaseName"));
        } finally {
            conn.close();
        }
        FmXmlRequest request = new FmXmlRequest("http", "127.0.0.1", "/fmi/xml/FMPXMLRESULT.xml?-dbnames", 80, null, null, 1.0f);
        request.doRequest(null);
        List<String> names = new ArrayList<String>();
        for (Iterator<FmRecord> it = request.getRecordIterator(); it.hasNext(); ) names.add(it.next().getString(0, 1));
        assertTrue(names.toString(), names.contains("Zulu"));
    }
}
