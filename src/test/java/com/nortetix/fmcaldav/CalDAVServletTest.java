/*
 * Drives the CalDAV endpoints over HTTP against the running web app and checks both the responses
 * and the rows they leave in copies of the sample file. Read-only tests share one copy made once
 * per class, while each test that writes makes its own copy, so its changes cannot reach other
 * tests. Requests go through send from the base class, and the database side is read back or
 * changed with SampleFiles.sql. One test calls EventResource directly, wrapping a JDBC ResultSet
 * in a proxy so that a second read runs in the middle of the first.
 */
package com.nortetix.fmcaldav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nortetix.caldav.CalDAVRegistration;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The CalDAV jobs, sent to CalDAVServlet as web.xml maps it, on copies of the sample file.
 */
public class CalDAVServletTest extends ZuluServerTestBase {
    /**
     * REPORT body asking for the ETag and calendar data of exactly one href, which String.format
     * fills in with the event's path.
     */
    private static final String MULTIGET = "<C:calendar-multiget xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\">"
            + "<D:prop><D:getetag/><C:calendar-data/></D:prop><D:href>%s</D:href></C:calendar-multiget>";
    /**
     * REPORT body selecting VEVENTs inside a time range; the two %s take UTC date-times in the
     * yyyyMMdd'T'HHmmss'Z' form built in the test.
     */
    private static final String QUERY = "<C:calendar-query xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\">"
            + "<D:prop><C:calendar-data/></D:prop><C:filter><C:comp-filter name=\"VCALENDAR\"><C:comp-filter name=\"VEVENT\">"
            + "<C:time-range start=\"%s\" end=\"%s\"/></C:comp-filter></C:comp-filter></C:filter></C:calendar-query>";

    /** A copy of the sample that the tests only read. */
    private static String file;

    @BeforeClass
    public static void copySample() throws Exception {
        // Copied once before any test of this class runs; tests that write must make their own
        // copy, because the other tests expect the sample's own rows here.
        file = SampleFiles.newCopyOfSample();
    }

    /**
     * The parameter shadows the static field, so callers pass either the shared copy or their own;
     * for example, a file named Zulu gives /zulu/caldav/Zulu/.
     */
    private static String dav(String file) {
        return "/zulu/caldav/" + file + "/";
    }

    @Test
    public void optionsAdvertiseCalendarAccess() throws Exception {
        HttpResponse<String> response = send("OPTIONS", dav(file), null);
        assertEquals(200, response.statusCode());
        // get() on the Optional fails the test with an exception if the DAV header is missing,
        // before contains is reached.
        assertTrue(response.headers().firstValue("DAV").get().contains("calendar-access"));
    }

    @Test
    public void propfindListsCalendarsAndTheirEvents() throws Exception {
        // Depth 1 on the file root lists its calendars one level down, with display name, colour
        // and ctag.
        String calendars = send("PROPFIND", dav(file), null, "Depth", "1").body();
        assertTrue(calendars.contains("<D:displayname>Work</D:displayname>"));
        assertTrue(calendars.contains(">#2FA84FFF</A:calendar-color>"));
        assertTrue(calendars.contains("getctag"));
        HttpResponse<String> events = send("PROPFIND", dav(file) + WORK + "/", null, "Depth", "1");
        assertEquals(207, events.statusCode());
        assertTrue(events.body().contains(WORK + "/" + EVENT1 + ".ics</D:href>"));
        assertTrue(events.body().contains("<D:getetag>\""));
        // The assertion message marks the sample event ending in 000000000005 as deleted; a
        // deleted row must not appear in the listing.
        assertFalse("deleted event", events.body().contains("000000000005.ics"));
    }

    @Test
    public void reportsAnswerMultigetAndTimeRange() throws Exception {
        String calendar = dav(file) + WORK + "/";
        String multiget = send("REPORT", calendar, String.format(MULTIGET, calendar + EVENT1 + ".ics"), "Depth", "1").body();
        assertTrue(multiget.contains("SUMMARY:Team meeting"));
        assertTrue(multiget.contains("<D:getetag>"));

        // The pattern puts a literal Z after the time, so the zone must be UTC for the text to be
        // true.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Milliseconds in a day: 24 * 60 * 60 * 1000.
        long day = 86400000L;
        // The window runs from two to five days from now, so the test expects Project review
        // inside it and Team meeting outside it.
        String query = String.format(QUERY, format.format(new Date(System.currentTimeMillis() + 2 * day)),
                format.format(new Date(System.currentTimeMillis() + 5 * day)));
        HttpResponse<String> response = send("REPORT", calendar, query, "Depth", "1");
        assertEquals(207, response.statusCode());
        assertTrue(response.body().contains("SUMMARY:Project review"));
        assertFalse(response.body().contains("Team meeting"));
    }

    @Test
    public void getGivesOneEventOrTheWholeCalendar() throws Exception {
        HttpResponse<String> event = send("GET", dav(file) + WORK + "/" + EVENT1 + ".ics", null);
        assertEquals(200, event.statusCode());
        assertTrue(event.headers().firstValue("ETag").isPresent());
        // split counts occurrences: n markers give n + 1 pieces, because the body starts with
        // BEGIN:VCALENDAR, so length - 1 is the number of VEVENTs, here exactly one.
        assertEquals(1, event.body().split("BEGIN:VEVENT").length - 1);
        // GET on a calendar collection returns the whole calendar as one VCALENDAR holding both of
        // its events.
        String calendar = send("GET", dav(file) + HOME + "/", null).body();
        assertEquals(1, calendar.split("BEGIN:VCALENDAR").length - 1);
        assertTrue(calendar.contains("SUMMARY:Dentist") && calendar.contains("SUMMARY:Holiday"));
        assertEquals(2, calendar.split("BEGIN:VEVENT").length - 1);
    }

    @Test
    public void putIfMatchMoveAndDeleteChangeTheRow() throws Exception {
        // Own copy, since this test creates, changes, moves and deletes rows.
        String copy = SampleFiles.newCopyOfSample();
        String event = dav(copy) + WORK + "/put-1.ics";
        // A PUT to a new name creates the row and answers 201; the event has UID put-1 and starts
        // four days from now.
        assertEquals(201, send("PUT", event, ics("put-1", "Written", 4)).statusCode());
        assertEquals("Written", SampleFiles.sql(copy, "SELECT \"Summary\" FROM \"Events\" WHERE \"UUID\"=?", "put-1"));

        // The ETag of the stored row is the one the next conditional PUT must match.
        String etag = send("GET", event, null).headers().firstValue("ETag").get();
        assertEquals(204, send("PUT", event, ics("put-1", "Changed", 4), "If-Match", etag).statusCode());
        assertEquals("Changed", SampleFiles.sql(copy, "SELECT \"Summary\" FROM \"Events\" WHERE \"UUID\"=?", "put-1"));
        // After the change the old ETag no longer matches, so the server answers 412 and, as the
        // next check shows, leaves the summary as it was.
        assertEquals("stale If-Match", 412, send("PUT", event, ics("put-1", "Lost", 4), "If-Match", etag).statusCode());
        assertEquals("Changed", SampleFiles.sql(copy, "SELECT \"Summary\" FROM \"Events\" WHERE \"UUID\"=?", "put-1"));
        // Without If-Match the PUT overwrites whatever ETag the event has now.
        assertEquals(204, send("PUT", event, ics("put-1", "Unconditional", 4)).statusCode());

        String moved = dav(copy) + HOME + "/put-1.ics";
        // MOVE needs an absolute Destination URL, built with url; within one file the move shows
        // up as the row's Calendar column becoming Home.
        assertEquals(204, send("MOVE", event, null, "Destination", url(moved)).statusCode());
        assertEquals("Home", SampleFiles.sql(copy, "SELECT \"Calendar\" FROM \"Events\" WHERE \"UUID\"=?", "put-1"));

        // An If-Match that is not the event's ETag gets 412 and deletes nothing.
        assertEquals(412, send("DELETE", moved, null, "If-Match", "\"12345\"").statusCode());
        assertEquals(204, send("DELETE", moved, null).statusCode());
        // DELETE flags the row with Deleted = 1 instead of removing it, and the flagged event then
        // drops out of the PROPFIND listing.
        assertEquals("flagged, as DELETED is mapped", 1, SampleFiles.sql(copy, "SELECT \"Deleted\" FROM \"Events\" WHERE \"UUID\"=?", "put-1"));
        assertFalse(send("PROPFIND", dav(copy) + HOME + "/", null, "Depth", "1").body().contains("put-1.ics"));
    }

    @Test
    public void proppatchRenamesAndRecolours() throws Exception {
        String copy = SampleFiles.newCopyOfSample();
        // One PROPPATCH sets colour, display name and getetag; getetag alone is refused with 403
        // inside the 207 multistatus, while the other two are written to ZuluCalendarList.
        String body = "<D:propertyupdate xmlns:D=\"DAV:\" xmlns:A=\"http://apple.com/ns/ical/\"><D:set><D:prop>"
                + "<A:calendar-color>#FF0000FF</A:calendar-color><D:displayname>Family</D:displayname><D:getetag>x</D:getetag>"
                + "</D:prop></D:set></D:propertyupdate>";
        HttpResponse<String> response = send("PROPPATCH", dav(copy) + HOME + "/", body);
        assertEquals(207, response.statusCode());
        assertTrue(response.body().contains("<D:getetag /></D:prop><D:status>HTTP/1.1 403 Forbidden"));
        assertEquals("Family", SampleFiles.sql(copy, "SELECT \"zulu_displayName\" FROM \"ZuluCalendarList\" WHERE \"zulu_uuid\"=?", HOME));
        assertEquals("#FF0000FF", SampleFiles.sql(copy, "SELECT \"zulu_color\" FROM \"ZuluCalendarList\" WHERE \"zulu_uuid\"=?", HOME));
        // Creating a calendar over CalDAV is refused with 403.
        assertEquals(403, send("MKCALENDAR", dav(copy) + "new/", null).statusCode());
    }

    @Test
    public void wrongPasswordAsksForLoginAndNoHeaderUsesTheDefaultAccount() throws Exception {
        // A wrong password gives 401 with a basic challenge for realm Zulu; the right password
        // passes, and so does a request with no Authorization header at all.
        HttpResponse<String> refused = send("PROPFIND", dav(file), null, "Depth", "1", "Authorization", basic("zulu", "wrong"));
        assertEquals(401, refused.statusCode());
        assertEquals("basic realm=\"Zulu\"", refused.headers().firstValue("WWW-Authenticate").get());
        assertEquals(207, send("PROPFIND", dav(file), null, "Depth", "1", "Authorization", basic("zulu", "zulu")).statusCode());
        assertEquals(207, send("PROPFIND", dav(file), null, "Depth", "1").statusCode());
    }

    @Test
    public void refusedLicenceReachesTheClient() throws Exception {
        // Posting a key makes the registration verify it; the key is refused, so the CalDAV GET is
        // answered 403 with the verification message. The @After of the base class clears the key
        // again.
        register("license=KEY-1&registeredTo=Example");
        HttpResponse<String> response = send("GET", dav(file) + WORK + "/", null);
        assertEquals(403, response.statusCode());
        assertTrue(response.body().contains("could not be verified"));
    }

    @Test
    public void moreCalendarsThanTheLicenceAllowsAreRefused() throws Exception {
        String copy = SampleFiles.newCopyOfSample();
        // Adds DEMO_LIMIT extra calendars by copying the Work row's properties; with the sample's
        // own Work and Home rows the file then holds DEMO_LIMIT + 2 calendars, past the limit, so
        // the listing gets 403.
        for (int i = 0; i < CalDAVRegistration.DEMO_LIMIT; i++) {
            SampleFiles.sql(copy, "INSERT INTO \"ZuluCalendarList\" (\"zulu_uuid\", \"zulu_displayName\", \"zulu_properties\", \"zulu_layoutName\")"
                    + " SELECT ?, 'Extra', \"zulu_properties\", 'Events' FROM \"ZuluCalendarList\" WHERE \"zulu_uuid\"=?", "extra" + i, WORK);
        }
        assertEquals(403, send("PROPFIND", dav(copy), null, "Depth", "1").statusCode());
    }

    @Test
    public void errorsMapToTheirStatus() throws Exception {
        // Each check pairs a bad request with its status: GET on the file root, which is a
        // collection of calendars, gives 500; a missing event 404; a PUT into an unknown calendar
        // 409.
        assertEquals("collection of calendars", 500, send("GET", dav(file), null).statusCode());
        assertEquals(404, send("GET", dav(file) + WORK + "/missing.ics", null).statusCode());
        assertEquals("no such calendar", 409, send("PUT", dav(file) + "nocalendar/x.ics", ics("x", "x", 1)).statusCode());
        // Unparsable XML gets 400, as does a path with four segments below the file, deeper than
        // calendar and event.
        assertEquals(400, send("PROPFIND", dav(file), "<not xml", "Depth", "0").statusCode());
        assertEquals(400, send("PROPFIND", dav(file) + "a/b/c/d", null, "Depth", "0").statusCode());
        // A sync-collection REPORT is refused with 403.
        assertEquals(403, send("REPORT", dav(file) + WORK + "/", "<D:sync-collection xmlns:D=\"DAV:\"/>").statusCode());
        HttpResponse<String> lock = send("LOCK", dav(file) + WORK + "/", null);
        // An unsupported method gets 405 with an Allow header that lists the supported methods,
        // PROPFIND among them.
        assertEquals(405, lock.statusCode());
        assertTrue(lock.headers().firstValue("Allow").get().contains("PROPFIND"));
    }

    // Events: alarms, UIDs, modification dates and zones (EventResource, FieldMapping).

    /** A VCALENDAR of ics(uid, summary, 4) whose event carries this alarm (VALARM content lines). */
    private static String withAlarm(String uid, String summary, String alarm) {
        // Inserts the VALARM just before END:VEVENT; the alarm lines must each end with CRLF
        // themselves, as every caller's do.
        return ics(uid, summary, 4).replace("END:VEVENT", "BEGIN:VALARM\r\n" + alarm + "END:VALARM\r\nEND:VEVENT");
    }

    @Test
    public void eventAlarmAfterTheStartWithHoursAndMinutesIsStoredAsTheComplementOfTheDay() throws Exception {
        String copy = SampleFiles.newCopyOfSample();
        assertEquals(201, send("PUT", dav(copy) + WORK + "/alarm-1.ics",
                withAlarm("alarm-1", "Alarm after start", "ACTION:DISPLAY\r\nDESCRIPTION:x\r\nTRIGGER:PT1H15M\r\n")).statusCode());
        // TRIGGER:PT1H15M is 75 minutes after the start, and the stored value is the day's
        // complement: (24 - 1) * 60 - 15 = 1440 - 75 = 1365.
        assertEquals((24 - 1) * 60 - 15, SampleFiles.sql(copy, "SELECT \"AlarmMinutes\" FROM \"Events\" WHERE \"UUID\"=?", "alarm-1"));
    }

    @Test
    public void eventRowWithoutUuidIsServedWithTheUidWrittenBack() throws Exception {
        String copy = SampleFiles.newCopyOfSample();
        // A row inserted straight into the table has no UUID; serving the calendar must create
        // one, write it into the row and use it as the event's UID.
        SampleFiles.sql(copy, "INSERT INTO \"Events\" (\"Calendar\", \"Summary\", \"StartDate\", \"StartTime\", \"EndDate\", \"EndTime\")"
                + " VALUES ('Work', 'Entered in FileMaker', CURRENT_DATE, TIME '08:00:00', CURRENT_DATE, TIME '09:00:00')");
        String calendar = send("GET", dav(copy) + WORK + "/", null).body();
        // Read after the GET, so this is the UUID the server wrote back.
        String uuid = (String) SampleFiles.sql(copy, "SELECT \"UUID\" FROM \"Events\" WHERE \"Summary\"=?", "Entered in FileMaker");
        assertTrue(calendar, calendar.contains("UID:" + uuid + "\r\n"));
    }

    @Test
    public void eventLastModifiedIsTheRowsModificationTime() throws Exception {
        String copy = SampleFiles.newCopyOfSample();
        // Sets a known modification time; Last-Modified must be that time in HTTP date form, in
        // GMT with US English day and month names.
        SampleFiles.sql(copy, "UPDATE \"Events\" SET \"Modified\" = TIMESTAMP '2030-01-02 03:04:05' WHERE \"UUID\"=?", EVENT1);
        // The value is read back instead of built here, so the expected header follows however the
        // driver turns the timestamp into a Date.
        Date modified = (Date) SampleFiles.sql(copy, "SELECT \"Modified\" FROM \"Events\" WHERE \"UUID\"=?", EVENT1);
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        HttpResponse<String> event = send("GET", dav(copy) + WORK + "/" + EVENT1 + ".ics", null);
        assertEquals(http.format(modified), event.headers().firstValue("Last-Modified").get());
    }

    @Test
    public void eventEmailAlarmTakesTheTimestampTheRowGivesItInsteadOfItsStoredDuration() throws Exception {
        String copy = SampleFiles.newCopyOfSample();
        // Adds a column for raw iCalendar data, which the publish call below maps with ICAL_DATA.
        SampleFiles.sql(copy, "ALTER TABLE \"Events\" ADD \"ICal\" VARCHAR(1000000)");
        // Publishing with the alarm and ICal mappings creates a calendar entry for this file,
        // whose uuid is looked up next; publish answers with a 302 redirect.
        assertEquals(302, send("GET", "/zulu/publish?_filename=" + copy + "&_layout=Events&_version=1&_fmVersion=12&PKEVENT=PK&UUID=UUID"
                + "&SUMMARY=Summary&START_DATE=StartDate&START_TIME=StartTime&END_DATE=EndDate&END_TIME=EndTime&MODIFICATION_TIMESTAMP=Modified"
                + "&ALARM_TYPE=AlarmType&ALARM_TRIGGER_MINUTES=AlarmMinutes&ALARM_TRIGGER_TIMESTAMP=AlarmTimestamp&ALARM_EMAIL_RECIPIENTS=AlarmEmail"
                + "&ICAL_DATA=ICal", null).statusCode());
        String calendar = (String) SampleFiles.sql(copy, "SELECT \"zulu_uuid\" FROM \"ZuluCalendarList\" WHERE \"zulu_databaseName\"=?", copy);
        String event = dav(copy) + calendar + "/mail-1.ics";
        // The PUT stores an email alarm whose trigger is a duration of 15 minutes before the
        // start.
        assertEquals(201, send("PUT", event, withAlarm("mail-1", "Mailed", "ACTION:EMAIL\r\nSUMMARY:s\r\nDESCRIPTION:d\r\n"
                + "TRIGGER:-PT15M\r\nATTENDEE:mailto:ann@example.com\r\n")).statusCode());
        // The row then loses its minutes and gets an absolute alarm time; the served event must
        // carry a DATE-TIME trigger and no PT15M, so the row's timestamp wins over the duration.
        SampleFiles.sql(copy, "UPDATE \"Events\" SET \"AlarmMinutes\" = NULL, \"AlarmTimestamp\" = TIMESTAMP '2030-01-02 08:00:00' WHERE \"UUID\"=?", "mail-1");
        String body = send("GET", event, null).body();
        assertTrue(body, body.contains("TRIGGER;VALUE=DATE-TIME:"));
        assertFalse(body, body.contains("PT15M"));
    }

    @Test
    public void eventRowsReadAtTheSameTimeKeepTheirOwnZone() throws Exception {
        // Uses the shared read-only copy and calls EventResource directly on one connection, with
        // the field map stored for the Work calendar.
        final Connection connection = SampleFiles.open(file);
        try {
            final FieldMap map = FieldMap.fromSerialized((String) SampleFiles.sql(file, "SELECT \"zulu_properties\" FROM \"ZuluCalendarList\" WHERE \"zulu_uuid\"=?", WORK));
            final String query = EventResource.createEventQuery("WHERE \"UUID\" = ?", map, "Events");
            TimeZone tokyo = TimeZone.getTimeZone("Asia/Tokyo");
            // Reading EVENT1 in Tokyo time alone gives the reference start.
            long alone = readEvent1(connection, query, map, tokyo, null).getStartDate().getTime();
            // a second request reads the row in its own zone while the first is reading it
            Runnable other = new Runnable() {
                public void run() {
                    try {
                        readEvent1(connection, query, map, TimeZone.getTimeZone("America/Phoenix"), null);
                    } catch (Exception e) {
                        // Wrapped unchecked because Runnable.run cannot throw checked exceptions.
                        throw new IllegalStateException(e);
                    }
                }
            };
            // The interrupted Tokyo read must give the same start as the lone one.
            assertEquals(alone, readEvent1(connection, query, map, tokyo, other).getStartDate().getTime());
        } finally {
            connection.close();
        }
    }

    /** Reads EVENT1 in the zone as a request does; meanwhile, when given, runs as the first date is read. */
    private static EventResource readEvent1(Connection connection, String query, FieldMap map, TimeZone zone, final Runnable meanwhile) throws Exception {
        // Closing ps in finally also closes its ResultSet under JDBC, so everything needed is read
        // inside fromResultSet.
        PreparedStatement ps = connection.prepareStatement(query);
        try {
            ps.setString(1, EVENT1);
            final ResultSet rs = ps.executeQuery();
            // Moves to the single row that the UUID selects; the return value is not checked.
            rs.next();
            // A dynamic proxy over ResultSet forwards every call to rs, so fromResultSet sees an
            // ordinary result set.
            ResultSet row = (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] {ResultSet.class}, new InvocationHandler() {
                private Runnable pending = meanwhile;

                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // Fires once: pending is cleared before running, so the first getDate call
                    // triggers meanwhile and later calls only forward.
                    if (pending != null && method.getName().equals("getDate")) {
                        Runnable now = pending;
                        pending = null;
                        now.run();
                    }
                    try {
                        return method.invoke(rs, args);
                    } catch (InvocationTargetException e) {
                        // Rethrows the target's own exception, such as an SQLException, instead of
                        // the reflection wrapper.
                        throw e.getCause();
                    }
                }
            });
            return EventResource.fromResultSet(row, zone, map, "/", "Events");
        } finally {
            ps.close();
        }
    }

    /** Waits up to 5 s for the file to have no session open but the one asking, and gives the count of the others. */
    private static long otherSessions(String file) throws Exception {
        // Polls up to 50 times at 100 ms; the count includes the session this query opens, hence
        // the minus 1. For example, 2 sessions means one other is still open, so it waits and asks
        // again.
        long others = 0;
        for (int i = 0; i < 50; i++) {
            others = ((Number) SampleFiles.sql(file, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")).longValue() - 1;
            if (others == 0) {
                break;
            }
            Thread.sleep(100);
        }
        return others;
    }

    @Test
    public void everyRequestClosesTheConnectionsItOpened() throws Exception {
        // After each kind of request the file must drop back to no other sessions; a request that
        // leaves a connection open shows up as a nonzero count at its own step, named by the
        // message.
        String copy = SampleFiles.newCopyOfSample();
        String calendar = dav(copy) + WORK + "/";
        assertEquals(207, send("PROPFIND", calendar, null, "Depth", "1").statusCode());
        assertEquals("PROPFIND", 0, otherSessions(copy));
        assertEquals(404, send("GET", calendar + "missing.ics", null).statusCode());
        assertEquals("GET of a missing event", 0, otherSessions(copy));
        assertEquals(201, send("PUT", calendar + "c-1.ics", ics("c-1", "Closed", 2)).statusCode());
        assertEquals("PUT", 0, otherSessions(copy));
        assertEquals(207, send("REPORT", calendar, String.format(MULTIGET, calendar + "c-1.ics"), "Depth", "1").statusCode());
        assertEquals("multiget", 0, otherSessions(copy));
        assertEquals(204, send("MOVE", calendar + "c-1.ics", null, "Destination", url(dav(copy) + HOME + "/c-1.ics")).statusCode());
        assertEquals("MOVE", 0, otherSessions(copy));
        assertEquals(204, send("DELETE", dav(copy) + HOME + "/c-1.ics", null).statusCode());
        assertEquals("DELETE", 0, otherSessions(copy));
    }

    @Test
    public void moveToAnotherFileKeepsTheEventWhenTheTargetRefusesIt() throws Exception {
        String source = SampleFiles.newCopyOfSample();
        String target = SampleFiles.newCopyOfSample();
        // the target file's Description field takes no empty value (FileMaker's validation "not empty")
        SampleFiles.sql(target, "ALTER TABLE \"Events\" ADD CONSTRAINT \"NotEmpty\" CHECK (\"Description\" IS NOT NULL) NOCHECK");
        String event = dav(source) + WORK + "/m-1.ics";
        assertEquals(201, send("PUT", event, ics("m-1", "No description", 2)).statusCode());
        // The target refuses the event because its description is empty; the MOVE fails with 500,
        // and the source row stays undeleted and listed, so the event is not lost.
        assertEquals(500, send("MOVE", event, null, "Destination", url(dav(target) + WORK + "/m-1.ics")).statusCode());
        assertEquals(0, SampleFiles.sql(source, "SELECT \"Deleted\" FROM \"Events\" WHERE \"UUID\"=?", "m-1"));
        assertTrue(send("PROPFIND", dav(source) + WORK + "/", null, "Depth", "1").body().contains("m-1.ics"));

        SampleFiles.sql(target, "ALTER TABLE \"Events\" DROP CONSTRAINT \"NotEmpty\"");
        // With the constraint gone the same MOVE succeeds with 201, a new resource in the other
        // file; the row is written to the target and flagged deleted in the source.
        assertEquals(201, send("MOVE", event, null, "Destination", url(dav(target) + WORK + "/m-1.ics")).statusCode());
        assertEquals("No description", SampleFiles.sql(target, "SELECT \"Summary\" FROM \"Events\" WHERE \"UUID\"=?", "m-1"));
        assertEquals(1, SampleFiles.sql(source, "SELECT \"Deleted\" FROM \"Events\" WHERE \"UUID\"=?", "m-1"));
    }

    @Test
    public void ifMatchWildcardMatchesTheEvent() throws Exception {
        String copy = SampleFiles.newCopyOfSample();
        String event = dav(copy) + WORK + "/w-1.ics";
        assertEquals(201, send("PUT", event, ics("w-1", "Written", 2)).statusCode());
        // If-Match * matches whatever ETag the event has, for PUT here and for DELETE below.
        assertEquals(204, send("PUT", event, ics("w-1", "Changed", 2), "If-Match", "*").statusCode());
        assertEquals("Changed", SampleFiles.sql(copy, "SELECT \"Summary\" FROM \"Events\" WHERE \"UUID\"=?", "w-1"));
        assertEquals(204, send("DELETE", event, null, "If-Match", "*").statusCode());
        assertEquals(1, SampleFiles.sql(copy, "SELECT \"Deleted\" FROM \"Events\" WHERE \"UUID\"=?", "w-1"));
    }
}
