/*
 * Tests the legacy sync account pages against an accounts list stored under CONTEXT. saveAccount
 * stores one account pairing a zulu/zulu database login with a Google account whose calendar is
 * on, and points the list at a new copy of the sample file. The edit page, opened by the account's
 * uuid, must refuse a wrong password and save the right one. The delete page must remove the
 * ticked local calendar folders and the chosen Google calendar, while keeping the contact folder
 * and the account itself.
 */
package com.nortetix.fmcaldav.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.api.services.calendar.model.Calendar;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.nortetix.fmcaldav.AccountsList;
import com.nortetix.fmcaldav.SampleFiles;
import com.nortetix.fmcaldav.SyncAccount;
import com.nortetix.google.Account;
import com.nortetix.google.GoogleOAuth;
import com.nortetix.google.GoogleTokenStore;

import java.io.File;

import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.util.tester.FormTester;
import org.junit.Test;
import org.junit.ClassRule;
import org.junit.rules.ExternalResource;
import com.nortetix.mirror.config.server.SyncJobs;

/** Job: the legacy sync account page (account/edit?uuid=) and deleting sync data. */
public class LegacyAccountTest extends AdminTestBase {

    private static final String CONTEXT = "/context"; // the context path of WicketTester's requests
    @ClassRule
    public static final ExternalResource GOOGLE = SyncJobs.googleStandIn();

    /**
     * The Google account uses token store "local-legacy". The delete test reuses this name to
     * reach the same calendars through the GOOGLE rule.
     */
    private SyncAccount saveAccount() throws Exception {
        AccountsList list = new AccountsList();
        Account googleAccount = new Account("Google1", new GoogleTokenStore("local-legacy"));
        googleAccount.setCalendar(true);
        SyncAccount account = new SyncAccount(new Account("zulu", "zulu"), googleAccount);
        list.addOrReplace(account);
        list.setCalendarDatabaseName(SampleFiles.newCopyOfSample());
        // Saved under CONTEXT, the same key AccountsList.load uses below to read the result back.
        list.save(CONTEXT);
        return account;
    }

    @Test
    public void pageOpensChecksTheFileMakerAccountAndSavesToPreferences() throws Exception {
        SyncAccount account = saveAccount();
        logIn("admin", "admin");
        // The uuid page parameter selects which stored account the page edits.
        tester.startPage(SyncAccountEditPage.class, new PageParameters().add("uuid", account.uuid));
        tester.assertRenderedPage(SyncAccountEditPage.class);
        tester.assertContains("FM User Account: zulu");
        tester.assertContains("Google1");

        // The password field is only filled after changeButton is submitted.
        tester.newFormTester("form").submit("fmAccountDetails:changeButton");
        FormTester form = tester.newFormTester("form");
        form.setValue("fmAccountDetails:password", "bad");
        form.submit("save");
        tester.assertRenderedPage(SyncAccountEditPage.class); // the FileMaker login is checked

        form = tester.newFormTester("form");
        form.setValue("fmAccountDetails:password", "zulu");
        form.submit("save");
        tester.assertRenderedPage(SyncAdminPage.class);
        // Loaded again from storage, so the assertions check what was written and not the
        // in-memory account.
        SyncAccount saved = AccountsList.load(CONTEXT).getSyncAccounts().get(account.uuid);
        assertEquals("zulu", saved.fmAccount.getPassword());
        assertTrue(saved.googleAccounts.get(0).getCalendar());
    }

    @Test
    public void deleteSyncDataRemovesTheChosenLocalDataAndGoogleCalendars() throws Exception {
        SyncAccount account = saveAccount();
        // Same token store name as saveAccount, so the calendar created here belongs to the
        // account the delete page lists.
        com.google.api.services.calendar.Calendar service =
                GoogleOAuth.getSharedInstance().getServiceFromAccessTokens(new GoogleTokenStore("local-legacy"));
        Calendar created = service.calendars().insert(new Calendar().setSummary("Old Zulu calendar")).execute();
        // Added to the calendar list as well, since the final check looks the calendar up in that
        // list.
        service.calendarList().insert(new CalendarListEntry().setId(created.getId())).execute();
        File base = SyncAdminPage.getBaseDir(CONTEXT);
        // Two calendar folders and one contact folder are created, so the result shows that only
        // the ticked data kind was removed.
        new File(base, "ZuluCalendarList").mkdirs();
        new File(base, "127.0.0.1_Zulu").mkdirs();
        new File(base, "ZuluContactConfig").mkdirs();

        logIn("admin", "admin");
        tester.clickLink("deleteSyncData");
        tester.assertRenderedPage(DeleteSyncData.class);
        tester.assertContains("Google1");
        tester.assertContains("Old Zulu calendar");

        FormTester form = tester.newFormTester("form");
        form.setValue("calendars", true);
        // Option 0 of allCals, together with the calendars tick, is the choice under which the
        // assertions expect the one Google calendar to be removed.
        form.select("allCals", 0);
        form.submit("delete");
        tester.assertRenderedPage(SyncAdminPage.class);
        tester.assertContains("Calendar sync data was deleted");
        tester.assertContains("1 Google calendars were deleted successfully");
        assertFalse(new File(base, "ZuluCalendarList").exists());
        assertFalse(new File(base, "127.0.0.1_Zulu").exists());
        assertTrue(new File(base, "ZuluContactConfig").exists()); // contacts were not ticked
        assertTrue(service.calendarList().list().execute().getItems().stream()
                .noneMatch(e -> created.getId().equals(e.getId())));
        // Deleting sync data must leave the stored account in place.
        assertTrue(AccountsList.load(CONTEXT).getSyncAccounts().containsKey(account.uuid));
    }
}
