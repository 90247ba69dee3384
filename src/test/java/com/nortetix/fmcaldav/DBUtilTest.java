package com.nortetix.fmcaldav;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

public class DBUtilTest {

    @Test
    public void readsTheSampleCalendarList() throws Exception {
        Connection conn = SampleFiles.open("Zulu");
        try {
            List<List<Object>> rows = DBUtil.queryToRecords(conn, "SELECT zulu_displayName, zulu_properties FROM ZuluCalendarList WHERE "
                    + DBUtil.quoteColumnName("zulu_databaseName") + "=? AND zulu_layoutname=? ORDER BY zulu_displayName", "Zulu", "Events");
            assertEquals(2, rows.size());
            assertEquals(Arrays.asList("Home", "Work"), Arrays.asList(rows.get(0).get(0), rows.get(1).get(0)));
            FieldMap map = FieldMap.fromSerialized((String) rows.get(1).get(1));
            assertEquals("\"Modified\"", map.getModifiedColumnQuoted());
            assertEquals("StartDate", map.columnNameNotQuotedForProperty(EventProperty.START_DATE));
        } finally {
            conn.close();
        }
    }

    @Test
    public void fieldMapWrittenAsPublisherDoesComesBackEqual() throws Exception {
        List<FieldMapping> mappings = new LinkedList<FieldMapping>();
        mappings.add(new FieldMapping(EventProperty.PKEVENT, "PK"));
        mappings.add(new FieldMapping(EventProperty.SUMMARY, "Summary"));
        mappings.add(new FieldMapping(EventProperty.CUSTOM, "Calendar", "X-CALENDAR"));
        mappings.get(1).setReadOnly(true);
        FieldMap map = new FieldMap(mappings, 13.0f);
        Connection conn = SampleFiles.open(SampleFiles.newCopyOfSample());
        try {
            assertEquals(1, DBUtil.doUpdate(conn,
                    "INSERT INTO ZuluCalendarList (zulu_uuid, zulu_properties, zulu_displayName, zulu_databaseName, zulu_layoutName) VALUES (?, ?, ?, ?, ?)",
                    "cal-1", map.toSerialized(), "Events", "Zulu", "Events"));
            List<List<Object>> rows = DBUtil.queryToRecords(conn, "SELECT zulu_properties FROM ZuluCalendarList WHERE zulu_uuid=?", "cal-1");
            FieldMap back = FieldMap.fromSerialized((String) rows.get(0).get(0));
            assertEquals(map.getFieldMappings().toString(), back.getFieldMappings().toString());
            assertEquals(13.0f, back.getFmVersion(), 0f);
            assertEquals("X-CALENDAR", back.getFieldMappings().get(2).getIcalName());
        } finally {
            conn.close();
        }
    }
}
