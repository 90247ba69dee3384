/*
 * Drives the admin pages that create and manage sync configurations through WicketTester.
 * createGoogleConfiguration walks the whole wizard: nickname, database account, calendar choice,
 * sync type with Google sign-in, and calendar mapping. It returns the first MirrorConfig that
 * SyncServer then holds, and several tests build on it by clicking that configuration's row in the
 * list. Other tests set configurations up directly through SyncJobs on the shared sample copy or a
 * fresh one, then check sync summaries, Run test messages or the rendered page. The GOOGLE class
 * rule and the file copied in copySample are shared by every test in the class.
 */
package com.nortetix.fmcaldav.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nortetix.exchange.ExchangeAccount;
import com.nortetix.exchange.ExchangeCalendar;
import com.nortetix.exchange.ExchangeProperties;
import com.nortetix.fmcaldav.EventProperty;
import com.nortetix.fmcaldav.FieldMap;
import com.nortetix.fmcaldav.FieldMapping;
import com.nortetix.fmcaldav.SampleFiles;
import com.nortetix.fmcaldav.admin.wizard.NewConfigurationWizard;
import com.nortetix.fmcaldav.admin.wizard.WizardModel;
import com.nortetix.fmcaldav.admin.wizard.panels.ExchangeAuthPanel;
import com.nortetix.fmcaldav.admin.wizard.panels.GoogleAuthPanel;
import com.nortetix.fmcaldav.admin.wizard.steps.AccountSetupStep;
import com.nortetix.fmcaldav.admin.wizard.steps.CalendarMappingStep;
import com.nortetix.fmcaldav.admin.wizard.steps.FileMakerValidationStep;
import com.nortetix.fmcaldav.admin.wizard.steps.SyncTypeStep;
import com.nortetix.fmcaldav.admin.wizard.steps.WelcomeStep;
import com.nortetix.mirror.config.server.SyncJobs;
import com.nortetix.mirror.config.server.SyncServer;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.stubs.exchange.ExchangeStub;
import com.nortetix.sync.SyncDirection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.ajax.AbstractAjaxTimerBehavior;
import org.apache.wicket.extensions.ajax.markup.html.autocomplete.AutoCompleteBehavior;
import org.apache.wicket.feedback.FeedbackMessage;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.visit.IVisit;
import org.apache.wicket.util.visit.IVisitor;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.ClassRule;
import org.junit.rules.ExternalResource;

/** Jobs: the new-configuration wizard (Google through the stand-in), the row buttons and Run test. */
public class ConfigurationTest extends AdminTestBase {

    /**
     * Page-relative path of the wizard form. paths() strips it, plus the colon, so its results can
     * be passed to a FormTester created on this form.
     */
    private static final String WIZARD = "configwizard:form";
    /**
     * A class rule from SyncJobs wraps every test here. The Google sign-in and calendar calls in
     * the wizard and in syncs depend on it.
     */
    @ClassRule
    public static final ExternalResource GOOGLE = SyncJobs.googleStandIn();
    /**
     * Copied once before any test runs. Tests that change database rows make a copy of their own
     * instead, so this one keeps the sample's rows.
     */
    private static String file;

    @BeforeClass
    public static void copySample() throws Exception {
        file = SampleFiles.newCopyOfSample();
    }

    private FormTester wizard() {
        return tester.newFormTester(WIZARD);
    }

    /** Paths (below the wizard form) of the form components with this id on the current step. */
    private List<String> paths(String id) {
        // Row components share an id, so every matching form component is collected. Its
        // page-relative path loses the WIZARD prefix: "configwizard:form:view:x" becomes "view:x".
        List<String> result = new ArrayList<String>();
        ((MarkupContainer) tester.getComponentFromLastRenderedPage(WIZARD)).visitChildren(FormComponent.class,
                new IVisitor<Component, Void>() {
                    public void component(Component c, IVisit<Void> visit) {
                        if (c.getId().equals(id)) {
                            result.add(c.getPageRelativePath().substring(WIZARD.length() + 1));
                        }
                    }
                });
        return result;
    }

    /**
     * Each assertion pins the step a click must land on, so a changed step order fails here first.
     * The result is get(0) of SyncServer's list, which assumes no configuration existed before
     * this call.
     */
    private MirrorConfig createGoogleConfiguration(String nickname) {
        logIn("admin", "admin");
        tester.newFormTester("form").submit("addAccountButton");
        tester.assertRenderedPage(CreateSyncConfigurationPage.class);

        // Next with no nickname must fail validation and leave the wizard on the welcome step.
        wizard().submit("buttons:next");
        tester.assertErrorMessages("'nickname' is required.");
        wizard().setValue("view:nickname", nickname).submit("buttons:next");
        tester.assertComponent(WIZARD + ":view", AccountSetupStep.class);

        // The database field's Ajax autocomplete is driven by hand. The q parameter carries the
        // first three characters of the copied file name, and the response must offer the full
        // name.
        AutoCompleteBehavior<?> autocomplete = tester.getComponentFromLastRenderedPage(WIZARD + ":view:database")
                .getBehaviors(AutoCompleteBehavior.class).get(0);
        tester.getRequest().setParameter("q", file.substring(0, 3));
        tester.executeBehavior(autocomplete);
        assertTrue(tester.getLastResponseAsString(), tester.getLastResponseAsString().contains(file));
        // Renders the wizard page again. After executing the behaviour, the last response is the
        // autocomplete output, not a page that a FormTester can fill.
        tester.startPage(tester.getLastRenderedPage());

        // The bad password is tried first so the account step's login check is exercised before
        // the correct one is entered.
        wizard().setValue("view:fmAccountDetails:username", "zulu").setValue("view:fmAccountDetails:password", "bad")
                .setValue("view:database", file).submit("buttons:next");
        tester.assertComponent(WIZARD + ":view", AccountSetupStep.class); // a wrong password stays
        assertTrue(tester.getMessages(FeedbackMessage.ERROR).toString().contains("Incorrect username/password"));
        wizard().setValue("view:fmAccountDetails:password", "zulu").submit("buttons:next");
        tester.assertComponent(WIZARD + ":view", FileMakerValidationStep.class);
        tester.assertContains("Work");
        tester.assertContains("Home");

        // Each row's tick box is found through paths("shouldSync") because row ids are not fixed.
        // With every box unticked, Next must be refused.
        FormTester none = wizard();
        for (String row : paths("shouldSync")) {
            none.setValue(row, false);
        }
        none.submit("buttons:next");
        tester.assertErrorMessages("Please select at least one valid calendar to sync");
        FormTester both = wizard();
        for (String row : paths("shouldSync")) {
            both.setValue(row, true);
        }
        both.submit("buttons:next");
        tester.assertComponent(WIZARD + ":view", SyncTypeStep.class);

        // Selecting option 0 alone does not swap the panel. The change event on googleChoice makes
        // the step show GoogleAuthPanel.
        wizard().select("view:syncType", 0);
        tester.executeAjaxEvent(WIZARD + ":view:syncType:googleChoice", "change");
        String panel = WIZARD + ":view:panelContainer:authPanel";
        tester.assertComponent(panel, GoogleAuthPanel.class);
        tester.executeAjaxEvent(panel + ":authenticateGoogle", "click"); // off to sign in ...
        tester.startPage(CreateSyncConfigurationPage.class);              // ... and back at account/auth
        // The timer is looked up on the page just started, because starting the page again
        // replaced the panel's earlier components.
        AbstractAjaxTimerBehavior timer = tester.getComponentFromLastRenderedPage(panel)
                .getBehaviors(AbstractAjaxTimerBehavior.class).get(0);
        tester.executeBehavior(timer); // sees the token: the account is set
        tester.executeBehavior(timer); // sees the account: shows "Authenticated!"
        tester.assertVisible(panel + ":authenticated");

        wizard().submit("buttons:next");
        tester.assertComponent(WIZARD + ":view", CalendarMappingStep.class);
        wizard().submit(paths("syncDirection").get(0)); // read/write -> the next direction
        wizard().submit("buttons:finish");
        tester.assertRenderedPage(SyncAdminPage.class);
        tester.assertComponent("form:configurations", ConfigurationList.class);
        tester.assertContains(nickname);

        // Two hub and two spoke tables correspond to the two calendars ticked on the validation
        // step.
        MirrorConfig config = SyncServer.getInstance().getConfigurations().get(0);
        assertEquals(2, config.getHubTables().size());
        assertEquals(2, config.getSpokeTables().size());
        return config;
    }

    @Test
    public void wizardCreatesAGoogleConfigurationWithItsCalendars() {
        MirrorConfig config = createGoogleConfiguration("Office");
        assertEquals("Office", config.getNickname());
        // The hub's direction reads readOnly because of the single click on the first row's
        // direction button during mapping.
        assertEquals(SyncDirection.readOnly, config.getHubTables().get(0).getSyncDirection());
        assertEquals("Work", config.getSpokeTables().get(0).getTableName()); // created for it in Google
    }

    @Test
    public void validationStepClosesItsConnectionAndRefreshReadsTheCalendarsAgain() throws Exception {
        // Uses its own copy because the test renames a calendar row in the database.
        String copy = SampleFiles.newCopyOfSample();
        logIn("admin", "admin");
        tester.newFormTester("form").submit("addAccountButton");
        wizard().setValue("view:nickname", "Fresh").submit("buttons:next");
        wizard().setValue("view:fmAccountDetails:username", "zulu").setValue("view:fmAccountDetails:password", "zulu")
                .setValue("view:database", copy).submit("buttons:next");
        tester.assertComponent(WIZARD + ":view", FileMakerValidationStep.class);
        // The count runs in the copied database itself. A value of 1 both before and after refresh
        // shows that the wizard keeps no session open while the validation step is shown.
        String sessions = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS";
        assertEquals(1L, ((Number) SampleFiles.sql(copy, sessions)).longValue()); // the count's own

        // Renaming Home directly in the database shows whether refresh reads the calendar list
        // again rather than reusing what it read first.
        SampleFiles.sql(copy, "UPDATE ZuluCalendarList SET zulu_displayName = 'Family' WHERE zulu_displayName = 'Home'");
        wizard().submit("view:refresh"); // as after a re-publish
        tester.assertContains("Family");
        assertEquals(1L, ((Number) SampleFiles.sql(copy, sessions)).longValue());
    }

    @Test
    public void finishSelectsTheRecordsWithoutADeletedFieldAndThoseWithAnEmptyFilterField() throws Exception {
        String copy = SampleFiles.newCopyOfSample();
        // Reads Work's serialized field map and drops every mapping to DELETED. It then writes the
        // map back with the calendar renamed Plain, so the sync that follows has no field marking
        // records deleted.
        FieldMap map = FieldMap.fromSerialized((String) SampleFiles.sql(copy, "SELECT zulu_properties FROM ZuluCalendarList WHERE zulu_displayName = 'Work'"));
        List<FieldMapping> withoutDeleted = new ArrayList<FieldMapping>();
        for (FieldMapping each : map.getFieldMappings()) {
            if (each.getProperty() != EventProperty.DELETED) {
                withoutDeleted.add(each);
            }
        }
        SampleFiles.sql(copy, "UPDATE ZuluCalendarList SET zulu_displayName = 'Plain', zulu_properties = ? WHERE zulu_displayName = 'Work'",
                new FieldMap(withoutDeleted, map.getFmVersion()).toSerialized());
        // Configures the Plain calendar against a Google spoke and syncs it at once. The summary
        // text begins with the calendar's name and its count of added events.
        String summary = SyncJobs.syncNow(SyncJobs.configure(copy, "Plain", SyncJobs.googleSpoke("Plain"), SyncDirection.readWrite)).getSummary().getSummary();
        assertTrue(summary, summary.startsWith("Plain: 3 added")); // the cancelled call too: no field marks it deleted

        // Clearing the filter value and the Dentist event's Calendar field checks that an empty
        // filter picks the records whose filter field is empty. Exactly one such record is
        // expected.
        SampleFiles.sql(copy, "UPDATE ZuluCalendarList SET zulu_displayName = 'Unfiled', zulu_filterValue = NULL WHERE zulu_displayName = 'Home'");
        SampleFiles.sql(copy, "UPDATE \"Events\" SET \"Calendar\" = NULL WHERE \"Summary\" = 'Dentist'");
        summary = SyncJobs.syncNow(SyncJobs.configure(copy, "Unfiled", SyncJobs.googleSpoke("Unfiled"), SyncDirection.readWrite)).getSummary().getSummary();
        assertTrue(summary, summary.startsWith("Unfiled: 1 added"));
    }

    @Test
    public void rowButtonsSyncScheduleEditResetAndRemove() {
        MirrorConfig config = createGoogleConfiguration("Rows");
        UUID id = config.getId();
        // The row prefix is rebuilt after every render because rowIndex changes. substring(5)
        // drops "form:" for FormTester paths on "form", while executeAjaxEvent needs the full page
        // path.
        String row = "form:configurations:configList:" + rowIndex();

        tester.newFormTester("form").submit(row.substring(5) + ":syncNowButton");
        tester.assertContains("SyncComplete");
        tester.assertContains("2 added"); // the two events of each sample calendar reach Google

        row = "form:configurations:configList:" + rowIndex();
        FormTester seconds = tester.newFormTester("form");
        // A non-digit entry leaves the schedule at -1, which is also the value after the box is
        // unticked below.
        seconds.setValue(row.substring(5) + ":autoSyncSeconds", "abc");
        tester.executeAjaxEvent(row + ":autoSyncSeconds", "change");
        assertEquals(Integer.valueOf(-1), SyncServer.getInstance().getSchedules().get(id)); // digits only
        seconds = tester.newFormTester("form");
        seconds.setValue(row.substring(5) + ":autoSyncSeconds", "90");
        tester.executeAjaxEvent(row + ":autoSyncSeconds", "change");
        // 90 seconds is held as 90000, that is 90 × 1000 milliseconds.
        assertEquals(Integer.valueOf(90000), SyncServer.getInstance().getSchedules().get(id));
        tester.startPage(SyncAdminPage.class);
        row = "form:configurations:configList:" + rowIndex();
        // After a fresh render the field shows seconds again ("90"), not the stored 90000.
        tester.assertModelValue(row + ":autoSyncSeconds", "90");
        FormTester untick = tester.newFormTester("form");
        untick.setValue(row.substring(5) + ":autoSyncBox", false);
        tester.executeAjaxEvent(row + ":autoSyncBox", "change");
        assertEquals(Integer.valueOf(-1), SyncServer.getInstance().getSchedules().get(id));

        tester.startPage(SyncAdminPage.class);
        // No "form:" prefix here, because this path is used only with a FormTester on "form".
        row = "configurations:configList:" + rowIndex();
        tester.newFormTester("form").submit(row + ":edit");
        tester.assertRenderedPage(CreateSyncConfigurationPage.class);
        tester.assertModelValue(WIZARD + ":view:nickname", "Rows");
        wizard().submit("buttons:cancel");
        tester.assertRenderedPage(SyncAdminPage.class);

        row = "configurations:configList:" + rowIndex();
        // Reset must report success by nickname and leave the configuration listed, since the row
        // is still found below.
        tester.newFormTester("form").submit(row + ":reset");
        tester.assertInfoMessages("Successfully reset sync data for configuration: Rows");

        tester.startPage(SyncAdminPage.class);
        // Removing the only configuration swaps the list for NoConfigurationsPanel and empties
        // SyncServer.
        tester.newFormTester("form").submit("configurations:configList:" + rowIndex() + ":remove");
        tester.assertRenderedPage(SyncAdminPage.class);
        tester.assertComponent("form:configurations", NoConfigurationsPanel.class);
        assertTrue(SyncServer.getInstance().getConfigurations().isEmpty());
    }

    @Test
    public void theWizardHearsACancelOnce() {
        // A one-element array lets the anonymous subclass count the calls.
        final int[] cancels = {0};
        MirrorConfig config = new MirrorConfig();
        WizardModel model = new WizardModel(new WelcomeStep(new CompoundPropertyModel<MirrorConfig>(config)), config);
        tester.startComponentInPage(new NewConfigurationWizard("configwizard", model, true) {
            @Override
            public void onCancel() {
                cancels[0]++;
            }
        });
        // Cancelling on the model must reach onCancel exactly once. A second notification would
        // make the count 2.
        model.cancel();
        assertEquals(1, cancels[0]);
    }

    @Test
    public void theListRenderedAgainHasOnePageLoadCallPerRow() throws Exception {
        // Configured before login so the admin page lists exactly one row.
        SyncJobs.configure(file, "Work", SyncJobs.googleSpoke("Office"), SyncDirection.readWrite);
        logIn("admin", "admin");
        tester.startPage(tester.getLastRenderedPage()); // the same page again, as after "Sync now"
        String page = tester.getLastResponseAsString();
        // The limit of -1 keeps trailing empty pieces, so pieces minus one equals the number of
        // matches. One "e":"load" yields two pieces, and 2 − 1 = 1.
        assertEquals(page, 1, page.split("\"e\":\"(load|domready)\"", -1).length - 1);
    }

    @Test
    public void editingAnExchangeConfigurationReachesItsSignIn() {
        MirrorConfig config = createGoogleConfiguration("Mail");
        ExchangeAccount account = new ExchangeAccount();
        account.setUsername("zulu@example.com");
        account.setHost("127.0.0.1:1"); // nothing listens: the stored account does not authenticate
        ExchangeProperties exchange = new ExchangeProperties(new ExchangeCalendar(), UUID.randomUUID());
        exchange.setAccount(account);
        config.setSpokesDatabaseProperties(Collections.singletonList(exchange));

        tester.startPage(SyncAdminPage.class);
        tester.newFormTester("form").submit("configurations:configList:" + rowIndex() + ":edit");
        for (int step = 0; step < 3; step++) { // nickname, FileMaker account, calendars: all kept
            wizard().submit("buttons:next");
        }
        tester.assertComponent(WIZARD + ":view", SyncTypeStep.class);
        tester.assertComponent(WIZARD + ":view:panelContainer:authPanel", ExchangeAuthPanel.class);
    }

    @Test
    public void runTestConnectsEachConfigurationAndShowsARefusal() throws Exception {
        ExchangeStub exchange = ExchangeStub.start(0, "zulu@example.com:zulu");
        try {
            SyncJobs.configure(file, "Work", SyncJobs.googleSpoke("Office"), SyncDirection.readWrite);
            MirrorConfig config = SyncJobs.configure(file, "Home", SyncJobs.exchangeSpoke(exchange.getPort(), "zulu"), SyncDirection.readWrite);
            // With a nickname the messages carry "Mail". The configuration without one is labelled
            // "Work sync" in the assertion below.
            config.setNickname("Mail");

            logIn("admin", "admin");
            tester.clickLink("runtest");
            String info = tester.getMessages(FeedbackMessage.INFO).toString();
            assertTrue(info, info.contains("Work sync: connected to [FileMaker table Work and Google Events (Office, Work)]")
                    && info.contains("Mail: connected to [FileMaker table Home and Exchange Appointments (zulu@example.com, Home)]"));

            ((ExchangeProperties) config.getSpokesDatabasePropertiesFirst()).getAccount().setPassword("wrong");
            // Cleared so the second run's messages are checked on their own.
            tester.clearFeedbackMessages();
            tester.clickLink("runtest");
            info = tester.getMessages(FeedbackMessage.INFO).toString();
            assertTrue(info, info.contains("Work sync: connected") && !info.contains("Mail"));
            String error = tester.getMessages(FeedbackMessage.ERROR).toString();
            // The configuration whose login fails is reported as an error under its nickname with
            // HTTP status 401, while the other configuration still connects.
            assertTrue(error, error.startsWith("[Mail: ") && error.contains("(401)"));
        } finally {
            exchange.stop();
        }
    }

    /** The RefreshingView numbers its rows anew on each render: the index of the (only) row. */
    private String rowIndex() {
        // iterator().next() throws when the list has no row, so this is called only while exactly
        // one configuration is listed.
        MarkupContainer view = (MarkupContainer) tester.getComponentFromLastRenderedPage("form:configurations:configList");
        return view.iterator().next().getId();
    }
}
