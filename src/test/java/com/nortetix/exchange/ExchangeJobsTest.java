package com.nortetix.exchange;

import com.nortetix.fmcaldav.SampleFiles;
import com.nortetix.fmcaldav.admin.wizard.panels.ExchangeManualAuthPanel;
import com.nortetix.mirror.config.server.SyncJobs;
import com.nortetix.mirror.config.server.SyncResult;
import com.nortetix.mirror.config.server.SyncServer;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.stubs.exchange.ExchangeStub;
import com.nortetix.sync.SyncDirection;

import java.net.URI;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.enumeration.service.SendInvitationsMode;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.search.ItemView;

import org.apache.wicket.feedback.FeedbackMessage;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.nortetix.mirror.config.server.SyncJobs.fileMakerSummaries;
import static com.nortetix.mirror.config.server.SyncJobs.fileMakerUpdate;
import static com.nortetix.mirror.config.server.SyncJobs.syncNow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The Exchange jobs: the sample FileMaker file's "Work" calendar paired, as the wizard's finish
 * pairs it, with a calendar folder on the Exchange stand-in, synced as "Sync now" does it; and the
 * manual sign-in panel with a wrong password.
 */
public class ExchangeJobsTest {

    private ExchangeStub exchange;
    private String file;

    @Before
    public void setUp() throws Exception {
        // Port 0 gives a free port; service() and the panel test use the same user and password
        // given here.
        exchange = ExchangeStub.start(0, "zulu@example.com:zulu");
        // A hex nanoTime suffix gives each test a new SyncServer name.
        SyncServer.createInstance("exchangetest" + Long.toHexString(System.nanoTime()), Files.createTempDirectory("zulusync").toFile());
        file = SampleFiles.newCopyOfSample();
    }

    @After
    public void tearDown() {
        exchange.stop();
    }

    private MirrorConfig configure(String calendar) throws Exception {
        // Each call creates a new pairing, so two calls with one calendar name give two Exchange
        // folders, as the second test shows.
        return SyncJobs.configure(file, calendar, SyncJobs.exchangeSpoke(exchange.getPort(), "zulu"), SyncDirection.readWrite);
    }

    private ExchangeService service() throws Exception {
        ExchangeService service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
        service.setCredentials(new WebCredentials("zulu@example.com", "zulu"));
        service.setUrl(new URI("http://127.0.0.1:" + exchange.getPort() + "/EWS/Exchange.asmx"));
        return service;
    }

    /** Subject -> appointment of the configuration's Exchange folder. */
    private TreeMap<String, Appointment> appointments(MirrorConfig config) throws Exception {
        TreeMap<String, Appointment> result = new TreeMap<String, Appointment>();
        // The spoke table occurrence name holds the Exchange folder id. ItemView(100) caps the
        // read at 100 items.
        for (Item each : service().findItems(new FolderId(config.getSpokeTables().get(0).getTableOccurrenceName()), new ItemView(100))) {
            // Each found item is bound again by id, so subject, attendees and reminder are loaded
            // for the assertions.
            Appointment appointment = Appointment.bind(service(), each.getId());
            // Keyed by subject, so of two appointments with the same subject only the later one is
            // kept. TreeMap ordering gives the sorted key lists the assertions expect.
            result.put(appointment.getSubject(), appointment);
        }
        return result;
    }

    @Test
    public void eventsGoBothWaysAndChangesAndDeletesFollow() throws Exception {
        MirrorConfig config = configure("Work");
        SyncResult result = syncNow(config);
        // A null message means the sync succeeded; the warnings are shown only if it did not.
        assertNull(result.getSummary().getSyncWarnings().toString(), result.getMessage());
        TreeMap<String, Appointment> appointments = appointments(config);
        assertEquals("[Project review, Team meeting]", appointments.keySet().toString());
        Appointment review = appointments.get("Project review");
        // One string joins the first required attendee, the first optional attendee and the
        // reminder minutes, so a single assertion covers all three.
        assertEquals("ann@example.com carl@example.com 15", review.getRequiredAttendees().getItems().get(0).getAddress() + " "
                + review.getOptionalAttendees().getItems().get(0).getAddress() + " " + review.getReminderMinutesBeforeStart());

        Appointment meeting = appointments.get("Team meeting");
        // A rename, a hard delete and an add are made on the Exchange side; the next sync must
        // carry all three into the sample file.
        meeting.setSubject("Team meeting (moved)");
        meeting.update(ConflictResolutionMode.AlwaysOverwrite);
        review.delete(DeleteMode.HardDelete);
        Appointment added = new Appointment(service());
        added.setSubject("From Exchange");
        // The new appointment runs from 24 h to 25 h from now: 86,400,000 ms is one day and
        // 90,000,000 ms is one day plus one hour.
        added.setStart(new Date(System.currentTimeMillis() + 86400000L));
        added.setEnd(new Date(System.currentTimeMillis() + 90000000L));
        added.save(new FolderId(config.getSpokeTables().get(0).getTableOccurrenceName()), SendInvitationsMode.SendToNone);
        syncNow(config);
        assertEquals("[From Exchange, Team meeting (moved)]", fileMakerSummaries(file).toString());

        // One row is marked through its Deleted flag rather than removed, and the other is
        // renamed; after the sync only the renamed appointment remains on Exchange.
        fileMakerUpdate(file, "UPDATE \"Events\" SET \"Deleted\" = 1 WHERE \"Summary\" = ?", "Team meeting (moved)");
        fileMakerUpdate(file, "UPDATE \"Events\" SET \"Summary\" = 'Renamed in FileMaker' WHERE \"Summary\" = ?", "From Exchange");
        syncNow(config);
        assertEquals("[Renamed in FileMaker]", appointments(config).keySet().toString());
    }

    @Test
    public void createForMeMakesTheFolderAndASecondOfTheSameNameGetsASuffix() throws Exception {
        MirrorConfig first = configure("Work");
        MirrorConfig second = configure("Work");
        String name = second.getSpokeTables().get(0).getTableName();
        // "Work" is already taken by the first pairing, so the second folder gets the name, a
        // space and a number that may be negative.
        assertTrue(name, name.matches("Work -?\\d+"));
        ExchangeProperties props = (ExchangeProperties) second.getSpokesDatabasePropertiesFirst();
        // The account lists the default Calendar, the first pairing's Work, then the suffixed
        // folder.
        assertEquals("[Calendar, Work, " + name + "]", new ExchangeCalendarInfo(props).getTableNames().toString());
        assertEquals(new ExchangeCalendarInfo(props).getCalendarIds().get(name), second.getSpokeTables().get(0).getTableOccurrenceName());
        // Distinct folder ids show that a second folder was made rather than the first one reused.
        assertNotEquals(first.getSpokeTables().get(0).getTableOccurrenceName(), second.getSpokeTables().get(0).getTableOccurrenceName());
    }

    @Test
    public void anAllDayEventKeepsItsLastDayAndAResetPairsEventsByContent() throws Exception {
        MirrorConfig config = configure("Home");
        syncNow(config);
        Appointment holiday = appointments(config).get("Holiday");
        assertTrue(holiday.getIsAllDayEvent());
        // The start and end dates, read in the system zone, must be today plus 14 and today plus
        // 17, so the end date survives the round trip without a shift.
        assertEquals(LocalDate.now().plusDays(14) + " " + LocalDate.now().plusDays(17), holiday.getStart().toInstant().atZone(ZoneId.systemDefault())
                .toLocalDate() + " " + holiday.getEnd().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
        SyncServer.getInstance().removeSyncData(config.getId().toString()); // "Reset": the next run is an initial merge
        // Every count is zero after the reset, so the initial merge paired each event with its
        // existing copy by content instead of adding it again.
        assertEquals("Home: 0 added, 0 updated, 0 deleted in Exchange Appointments (zulu@example.com, Home); 0 added, 0 updated, "
                + "0 deleted in FileMaker table Home", syncNow(config).getSummary().getSummary());
    }

    @Test
    public void aWrongPasswordShowsThePanelsFailureAndTheRightOneSignsIn() {
        // WicketTester provides the test application; it is destroyed in finally even when an
        // assertion fails.
        WicketTester tester = new WicketTester();
        try {
            ExchangeAccount account = new ExchangeAccount();
            tester.startComponentInPage(new ExchangeManualAuthPanel("authPanel", new CompoundPropertyModel<ExchangeAccount>(account)));
            // The wrong password and then the right one are tried on the same panel, with feedback
            // cleared first so each round sees only its own messages.
            for (String password : new String[] {"wrong", "zulu"}) {
                tester.clearFeedbackMessages();
                FormTester form = tester.newFormTester("authPanel:formContainer:exchangeAuthForm");
                form.setValue("username", "zulu@example.com");
                form.setValue("password", password);
                form.setValue("host", "127.0.0.1:" + exchange.getPort());
                tester.executeAjaxEvent("authPanel:formContainer:exchangeAuthForm:authenticateExchange", "click");
                List<java.io.Serializable> errors = tester.getMessages(FeedbackMessage.ERROR);
                if (password.equals("wrong")) {
                    assertTrue(errors.toString(), errors.toString().contains("(401)Unauthorized"));
                } else {
                    assertTrue(errors.toString(), errors.isEmpty());
                    // A successful sign-in leaves no errors and makes the authenticated component
                    // visible.
                    tester.assertVisible("authPanel:formContainer:exchangeAuthForm:authenticated");
                }
            }
        } finally {
            tester.destroy();
        }
    }
}
