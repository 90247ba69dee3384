/*
 * Checks the page that sends the log to support. After login, the emailLog link opens EmailLog,
 * and sending requires the from field. A successful send returns to SyncAdminPage and leaves one
 * report file in the data directory's bugreports folder holding the sender, the problem text and
 * lines logged earlier. Cancel must leave without validating, and a plain file occupying the
 * folder's name must keep the page open with the failure shown.
 */
package com.nortetix.fmcaldav.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.apache.wicket.util.tester.FormTester;
import org.junit.Test;

/** Job: e-mail the log to support (the report stand-in keeps it in the data dir). */
public class EmailLogTest extends AdminTestBase {

    @Test
    public void reportWithTheLogTextReachesTheSupportStandIn() throws Exception {
        logIn("admin", "admin");
        // Logged after login and before the page opens, so the report's log text can be checked
        // for this line.
        Logger.getLogger("com.nortetix.test").info("marker line for the report");
        tester.clickLink("emailLog");
        tester.assertRenderedPage(EmailLog.class);

        FormTester form = tester.newFormTester("form");
        form.setValue("name", "Pat");
        form.submit("send");
        tester.assertRenderedPage(EmailLog.class); // the e-mail address is required
        tester.assertErrorMessages("'from' is required.");

        form = tester.newFormTester("form");
        form.setValue("name", "Pat");
        form.setValue("from", "pat@example.com");
        form.setValue("problem", "sync stops");
        form.submit("send");
        tester.assertRenderedPage(SyncAdminPage.class);
        tester.assertContains("Log file was e-mailed successfully");

        // listFiles gives null when the folder is absent, so the test also fails if no folder was
        // created.
        File[] reports = new File(dataDir, "bugreports").listFiles();
        assertEquals(1, reports.length);
        // Read as UTF-8, matching the charset used for the checks on the sender, the problem and
        // the marker line.
        String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("pat@example.com") && report.contains("sync stops"));
        assertTrue(report, report.contains("marker line for the report"));
    }

    @Test
    public void cancelLeavesWithoutTheRequiredFields() {
        logIn("admin", "admin");
        tester.startPage(EmailLog.class);
        tester.newFormTester("form").submit("cancel");
        tester.assertRenderedPage(SyncAdminPage.class);
    }

    @Test
    public void aReportThatCannotBeKeptShowsTheFailure() throws Exception {
        logIn("admin", "admin");
        // An empty file named bugreports makes creating the folder of that name fail.
        Files.write(new File(dataDir, "bugreports").toPath(), new byte[0]); // a file where the folder goes
        tester.startPage(EmailLog.class);
        FormTester form = tester.newFormTester("form");
        form.setValue("from", "pat@example.com");
        form.submit("send");
        tester.assertRenderedPage(EmailLog.class);
        tester.assertContains("Could not create the report folder");
    }
}
