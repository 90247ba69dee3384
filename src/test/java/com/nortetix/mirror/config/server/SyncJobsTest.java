/*
 * Runs end-to-end syncs between the Work calendar of a fresh copy of the sample file and a Google
 * calendar served locally by the GOOGLE class rule. setUp creates a SyncServer instance under a
 * new context name and temporary data folder and copies the sample file. configure builds the
 * configuration through SyncJobs.configure, and syncNow runs it. The helpers read or change events
 * through the Google API service on one side and through SQL on the file on the other. The tests
 * check event summaries, etags, sync summaries and failure messages after one or more runs.
 */
package com.nortetix.mirror.config.server;

import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;
import com.nortetix.caldav.CalDAVRegistration;
import com.nortetix.fmcaldav.SampleFiles;
import com.nortetix.google.GoogleOAuth;
import com.nortetix.google.GoogleProperties;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.sync.SyncDirection;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;
import java.util.TreeMap;
import java.util.prefs.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.ClassRule;
import org.junit.rules.ExternalResource;

import static com.nortetix.mirror.config.server.SyncJobs.fileMakerSummaries;
import static com.nortetix.mirror.config.server.SyncJobs.fileMakerUpdate;
import static com.nortetix.mirror.config.server.SyncJobs.syncNow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The sync jobs: the sample FileMaker file's "Work" calendar paired with a Google calendar on
 * the stand-in, configured as the wizard's finish does it and synced as "Sync now" does it.
 */
public class SyncJobsTest {

    @ClassRule
    public static final ExternalResource GOOGLE = SyncJobs.googleStandIn();
    private String context;
    private String file;

    @Before
    public void setUp() throws Exception {
        // The hex of nanoTime gives each test its own context, so preference keys built from it,
        // like the demo start key below, start out unset.
        context = "synctest" + Long.toHexString(System.nanoTime());
        SyncServer.createInstance(context, Files.createTempDirectory("zulusync").toFile());
        // readOnlyAndWriteOnlyMoveChangesOneWay replaces this copy partway through, so the helpers
        // always read the current field.
        file = SampleFiles.newCopyOfSample();
    }

    private MirrorConfig configure(SyncDirection direction) throws Exception {
        return SyncJobs.configure(file, "Work", SyncJobs.googleSpoke("Work sync"), direction);
    }

    private static Calendar service(MirrorConfig config) throws Exception {
        // Each call builds a new service from the access tokens of the configuration's Google
        // account.
        return GoogleOAuth.getSharedInstance().getServiceFromAccessTokens(
                ((GoogleProperties) config.getSpokesDatabasePropertiesFirst()).getAccount().getAccessTokens());
    }

    /** Summary -> event of the live events of the configuration's Google calendar. */
    private static TreeMap<String, Event> googleEvents(MirrorConfig config) throws Exception {
        TreeMap<String, Event> result = new TreeMap<String, Event>();
        // The first spoke table's occurrence name is used as the Google calendar id.
        List<Event> items = service(config).events().list(config.getSpokeTables().get(0).getTableOccurrenceName()).execute().getItems();
        for (Event each : items) {
            // Keyed by summary, so two events with the same summary would collapse into one entry.
            result.put(each.getSummary(), each);
        }
        return result;
    }

    private static void googleRename(MirrorConfig config, Event event, String summary) throws Exception {
        service(config).events().update(config.getSpokeTables().get(0).getTableOccurrenceName(), event.getId(), event.setSummary(summary)).execute();
    }

    @Test
    public void fileMakerEventsAppearInGoogleAndASecondRunWritesNothing() throws Exception {
        MirrorConfig config = configure(SyncDirection.readWrite);
        SyncResult result = syncNow(config);
        // A null message means the run did not fail; the warnings are printed only if the
        // assertion fails.
        assertNull(result.getSummary().getSyncWarnings().toString(), result.getMessage());
        TreeMap<String, Event> events = googleEvents(config);
        assertEquals("[Project review, Team meeting]", events.keySet().toString());
        // The start is compared as a local time in the JVM's default zone, and 10:00 is expected.
        assertEquals(LocalTime.of(10, 0), Instant.ofEpochMilli(events.get("Team meeting").getStart().getDateTime().getValue())
                .atZone(ZoneId.systemDefault()).toLocalTime());
        Event review = events.get("Project review");
        assertEquals("Quarterly review", review.getDescription());
        // The emails are sorted so the order in which Google returns attendees does not matter.
        assertEquals("[ann@example.com, carl@example.com]", review.getAttendees().stream().map(a -> a.getEmail()).sorted().toList().toString());
        assertEquals(15, (int) review.getReminders().getOverrides().get(0).getMinutes());

        SyncResult second = syncNow(config);
        // The summary expected from a run that changes nothing in either direction.
        String nothing = "Work: 0 added, 0 updated, 0 deleted in Google Events (Work sync, Work); 0 added, 0 updated, 0 deleted in FileMaker table Work";
        assertEquals(nothing, second.getSummary().getSummary());
        // An unchanged etag shows that the second run did not rewrite the event.
        assertEquals(review.getEtag(), googleEvents(config).get("Project review").getEtag());

        SyncServer.getInstance().removeSyncData(config.getId().toString()); // "Reset": the next run pairs by content
        assertEquals(nothing, syncNow(config).getSummary().getSummary());
        // Pairing by content has to match both events rather than add copies.
        assertEquals(2, googleEvents(config).size());
    }

    @Test
    public void aGoogleChangeComesBackAndDeletesFollowBothWays() throws Exception {
        MirrorConfig config = configure(SyncDirection.readWrite);
        syncNow(config);
        TreeMap<String, Event> events = googleEvents(config);
        googleRename(config, events.get("Team meeting"), "Team meeting (moved)");
        service(config).events().delete(config.getSpokeTables().get(0).getTableOccurrenceName(), events.get("Project review").getId()).execute();
        syncNow(config);
        // The rename came back and the delete followed into the file; fileMakerSummaries counts
        // only records with Deleted = 0.
        assertEquals("[Team meeting (moved)]", fileMakerSummaries(file).toString());

        // Setting Deleted to 1 is how the file side deletes, and the next run has to remove the
        // event from Google.
        fileMakerUpdate(file, "UPDATE \"Events\" SET \"Deleted\" = 1 WHERE \"Summary\" = ?", "Team meeting (moved)");
        syncNow(config);
        assertTrue(googleEvents(config).isEmpty());
    }

    @Test
    public void readOnlyAndWriteOnlyMoveChangesOneWay() throws Exception {
        MirrorConfig readOnly = configure(SyncDirection.readOnly);
        syncNow(readOnly);
        // With readOnly, events from the file are not written to Google.
        assertTrue(googleEvents(readOnly).isEmpty());
        // An all-day event whose end date is the day after its start date.
        service(readOnly).events().insert(readOnly.getSpokeTables().get(0).getTableOccurrenceName(), new Event().setSummary("From Google")
                .setStart(new EventDateTime().setDate(new DateTime("2030-01-02")))
                .setEnd(new EventDateTime().setDate(new DateTime("2030-01-03")))).execute();
        syncNow(readOnly);
        assertEquals("[From Google, Project review, Team meeting]", fileMakerSummaries(file).toString());
        assertEquals("[From Google]", googleEvents(readOnly).keySet().toString());
        try (Connection c = SampleFiles.open(file); ResultSet rs = c.createStatement().executeQuery("SELECT \"StartDate\", \"EndDate\" FROM \"Events\" WHERE \"Summary\" = 'From Google'")) {
            rs.next();
            // The file stores the end as 2030-01-02, one day before the end date given to Google.
            assertEquals("2030-01-02 2030-01-02", rs.getDate(1) + " " + rs.getDate(2));
        }

        // A new copy of the sample, so the writeOnlyRelaxed configuration pairs from scratch.
        file = SampleFiles.newCopyOfSample();
        MirrorConfig writeOnly = configure(SyncDirection.writeOnlyRelaxed);
        syncNow(writeOnly);
        googleRename(writeOnly, googleEvents(writeOnly).get("Team meeting"), "Renamed in Google");
        fileMakerUpdate(file, "UPDATE \"Events\" SET \"Summary\" = 'Review (FM)' WHERE \"Summary\" = 'Project review'");
        syncNow(writeOnly);
        assertEquals("[Review (FM), Team meeting]", fileMakerSummaries(file).toString());
        // Under writeOnlyRelaxed, the file's rename reaches Google, while Google's rename stays in
        // Google and does not come back to the file.
        assertEquals("[Renamed in Google, Review (FM)]", googleEvents(writeOnly).keySet().toString());
    }

    @Test
    public void aConflictGoesToTheMostRecentChange() throws Exception {
        MirrorConfig config = configure(SyncDirection.readWrite);
        syncNow(config);
        fileMakerUpdate(file, "UPDATE \"Events\" SET \"Summary\" = 'Earlier in FileMaker' WHERE \"Summary\" = 'Team meeting'");
        // The pause makes the Google rename clearly later than the file edit, so the more recent
        // change wins.
        Thread.sleep(20);
        googleRename(config, googleEvents(config).get("Team meeting"), "Later in Google");
        syncNow(config);
        assertEquals("[Later in Google, Project review]", fileMakerSummaries(file).toString());
        assertEquals("[Later in Google, Project review]", googleEvents(config).keySet().toString());
    }

    @Test
    public void aScheduleRunsTheSyncByItself() throws Exception {
        MirrorConfig config = configure(SyncDirection.readWrite);
        // The schedule runs every 1000 ms; the loop polls every 200 ms for up to 15 s until both
        // events arrive.
        SyncServer.getInstance().scheduleConfiguration(config.getId(), 1000);
        long deadline = System.currentTimeMillis() + 15000;
        while (googleEvents(config).size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        // The schedule is removed before the assertion, so no further run can start under the
        // test.
        SyncServer.getInstance().removeScheduleSync(config.getId());
        assertEquals("[Project review, Team meeting]", googleEvents(config).keySet().toString());
    }

    @Test
    public void aLicenceRefusalStopsTheRun() throws Exception {
        MirrorConfig config = configure(SyncDirection.readWrite);
        // The demo start is set 31 days back, one day past the 30-day period that the message
        // names.
        Preferences.userNodeForPackage(CalDAVRegistration.class).putLong("/" + context + "/demoStart",
                System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
        SyncResult result = syncNow(config);
        assertEquals("Sync failed: The 30 day demo period is over. Please enter a licence key on the register page.", result.getMessage());
        // The refused run must not write anything to Google.
        assertTrue(googleEvents(config).isEmpty());
    }

    // The FileMaker side's node (FileMakerZuluNode).

    @Test
    public void fileMakerShowDaysInFutureKeepsLaterEventsOutOfGoogle() throws Exception {
        // The field is changed before configure reads the calendar record, and only Team meeting
        // is expected within the two days.
        fileMakerUpdate(file, "UPDATE \"ZuluCalendarList\" SET \"zulu_showDaysInFuture\" = 2 WHERE \"zulu_displayName\" = 'Work'");
        MirrorConfig config = configure(SyncDirection.readWrite);
        SyncResult result = syncNow(config);
        assertNull(result.getMessage());
        assertEquals("[Team meeting]", googleEvents(config).keySet().toString());
    }

    @Test
    public void fileMakerFieldMapThatCannotBeReadFailsTheSyncWithItsCause() throws Exception {
        MirrorConfig config = configure(SyncDirection.readWrite);
        // The field map is emptied after configuring, so the failure comes from the sync reading
        // it again from the file.
        fileMakerUpdate(file, "UPDATE \"ZuluCalendarList\" SET \"zulu_properties\" = '' WHERE \"zulu_displayName\" = 'Work'");
        SyncResult result = syncNow(config);
        assertTrue(result.getMessage(), result.getMessage().startsWith("Sync failed: Couldn't read the field map of Work from ZuluCalendarList"));
        assertTrue(googleEvents(config).isEmpty());
        // After renaming the calendar record, no record is named Work, so the run fails with a
        // different message.
        fileMakerUpdate(file, "UPDATE \"ZuluCalendarList\" SET \"zulu_displayName\" = 'Work (renamed)' WHERE \"zulu_displayName\" = 'Work'");
        result = syncNow(config);
        assertTrue(result.getMessage(), result.getMessage().startsWith("Sync failed: ZuluCalendarList has no record for Work"));
    }
}
