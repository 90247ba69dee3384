/*
 * Exercises the publish URL that maps calendar fields. Its query string names the file and layout
 * with underscore parameters and pairs each event property with a column. The tests check the
 * redirect and its list of calendars, the field map stored in ZuluCalendarList, the error page for
 * an unknown property, and that a contact layout is saved to ZuluContactConfig.
 */
package com.nortetix.fmcaldav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The publish URL a FileMaker script calls, as web.xml maps it.
 */
public class PublisherTest extends ZuluServerTestBase {

    @Test
    public void publishStoresTheFieldMapAndRedirectsWithTheCalendars() throws Exception {
        String file = SampleFiles.newCopyOfSample();
        // X-ROOM names a custom property, here mapped to the Location column, which the map read
        // below stores as CUSTOM.
        HttpResponse<String> response = send("GET", "/zulu/publish?_filename=" + file + "&_layout=Events&_version=1&_fmVersion=12"
                + "&PKEVENT=PK&UUID=UUID&SUMMARY=Summary&START_DATE=StartDate&START_TIME=StartTime&END_DATE=EndDate&END_TIME=EndTime"
                + "&MODIFICATION_TIMESTAMP=Modified&X-ROOM=Location&SUMMARY.READONLY=1", null);
        assertEquals(302, response.statusCode());
        String location = response.headers().firstValue("Location").get();
        // The redirect goes to published.html with the file name, and its calendars parameter
        // carries a JSON list that includes the new calendar's uuid.
        assertTrue(location, location.startsWith(url("/zulu/published.html?filename=" + file + "&url=")));

        String uuid = (String) SampleFiles.sql(file, "SELECT \"zulu_uuid\" FROM \"ZuluCalendarList\" WHERE \"zulu_databaseName\"=?", file);
        assertTrue(location, location.contains("calendars=[{") && location.contains("\"uuid\":\"" + uuid + "\""));
        // The serialized map is read back and turned into property-to-column pairs; with only one
        // CUSTOM property the HashMap holds a single entry for it.
        FieldMap map = FieldMap.fromSerialized((String) SampleFiles.sql(file, "SELECT \"zulu_properties\" FROM \"ZuluCalendarList\" WHERE \"zulu_uuid\"=?", uuid));
        Map<EventProperty, String> columns = new HashMap<EventProperty, String>();
        for (FieldMapping each : map.getFieldMappings()) {
            columns.put(each.getProperty(), each.getColumnName());
        }
        assertEquals("Summary", columns.get(EventProperty.SUMMARY));
        assertEquals("Location", columns.get(EventProperty.CUSTOM));

        assertTrue(send("GET", "/zulu/published.html", null).body().contains("Calendar Published"));
        // The published calendar is then reachable over CalDAV under its uuid.
        assertEquals(207, send("PROPFIND", "/zulu/caldav/" + file + "/" + uuid + "/", null, "Depth", "1").statusCode());
    }

    @Test
    public void unknownPropertyShowsTheErrorPage() throws Exception {
        // The unknown property name is escaped in the error page, its quotes becoming &#39;.
        String body = send("GET", "/zulu/publish?_filename=Zulu&_layout=Events&_version=1&NOPE=Summary", null).body();
        assertTrue(body.contains("<h1>Calendar Publishing Error</h1>"));
        assertTrue(body.contains("unknown property &#39;NOPE&#39;"));
    }

    @Test
    public void contactLayoutIsStoredInZuluContactConfig() throws Exception {
        String file = SampleFiles.newCopyOfSample();
        // _type=contact switches to contacts; this request sends basic credentials and answers 200
        // with a page instead of a redirect, and ZuluContactGroups is stored as the group layout
        // though the request names none.
        HttpResponse<String> response = send("GET", "/zulu/publish?_filename=" + file + "&_layout=Contacts&_version=1&_type=contact", null,
                "Authorization", basic("zulu", "zulu"));
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("Contacts Published"));
        assertEquals("ZuluContactGroups", SampleFiles.sql(file, "SELECT \"zulu_groupLayoutName\" FROM \"ZuluContactConfig\" WHERE \"zulu_layoutName\"=?", "Contacts"));
    }
}
