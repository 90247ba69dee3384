/*
 * Covers the admin login rules: pages redirect to LoginPage until the right password is given,
 * usernames match without case, and signing out requires a new login. A changed password is
 * written to .zulu_properties and used by later sessions. Context parameters take precedence over
 * the file and a plain password among them is hashed. With no login configured at all, everyone is
 * refused with a hint.
 */
package com.nortetix.fmcaldav.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.wicket.util.tester.FormTester;
import org.junit.Test;

/** Jobs: log in, change admin password, log out; rules of the admin login. */
public class LoginTest extends AdminTestBase {

    @Test
    public void adminPagesAskForTheLoginAndOnlyTheRightPasswordOpensThem() {
        // Opened before any login, so the request must land on LoginPage.
        tester.startPage(SyncAdminPage.class);
        tester.assertRenderedPage(LoginPage.class);

        logIn("admin", "wrong");
        tester.assertRenderedPage(LoginPage.class);
        tester.assertContains("Invalid username and/or password");

        logIn("ADMIN", "admin"); // the username is matched without case
        tester.assertRenderedPage(SyncAdminPage.class);
        tester.assertComponent("form:configurations", NoConfigurationsPanel.class);
    }

    @Test
    public void signingOutInTheSameSessionAsksForTheLoginAgain() {
        logIn("admin", "admin");
        tester.assertRenderedPage(SyncAdminPage.class);
        ((ZuluAdminSession) tester.getSession()).signOut();
        tester.startPage(SyncAdminPage.class);
        tester.assertRenderedPage(LoginPage.class);
    }

    @Test
    public void changedPasswordIsWrittenWhereTheLoginReadsItAndLogsInAfterLogout() throws Exception {
        logIn("admin", "admin");
        tester.clickLink("adminPassword");
        tester.assertRenderedPage(AdminPasswordPage.class);

        FormTester form = tester.newFormTester("changePasswordForm");
        form.setValue("adminPassword", "secret2");
        form.setValue("adminPasswordVerify", "other");
        form.submit("save");
        tester.assertRenderedPage(AdminPasswordPage.class); // the two entries must match

        form = tester.newFormTester("changePasswordForm");
        form.setValue("adminPassword", "secret2");
        form.setValue("adminPasswordVerify", "secret2");
        form.submit("save");
        tester.assertRenderedPage(SyncAdminPage.class);
        tester.assertContains("The admin password has been updated.");

        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(new File(dataDir, ".zulu_properties"))) {
            saved.load(in);
        }
        // Pins the exact value stored under adminpassword after the change. Only a hash is ever
        // stored, never the typed text.
        assertEquals("5Ul2HqN1bS9ZnesW6llikB==", saved.getProperty("adminpassword"));

        tester.clickLink("logout");
        // A new session checks against the credentials the application holds after the change.
        ZuluAdminSession next = new ZuluAdminSession(tester.getRequestCycle().getRequest());
        assertFalse(next.authenticate("admin", "admin"));
        assertTrue(next.authenticate("admin", "secret2"));
    }

    @Test
    public void contextParamsComeBeforeTheFileAndAPlainPasswordIsHashed() {
        // The cast works because AdminTestBase built the application on a MockServletContext.
        org.apache.wicket.protocol.http.mock.MockServletContext context =
                (org.apache.wicket.protocol.http.mock.MockServletContext) app.getServletContext();
        context.addInitParameter("zulu.adminUsername", "boss");
        context.addInitParameter("zulu.adminPassword", "admin");
        // Called again because these init parameters were added after the application had started.
        app.loadAdminCredentials();
        assertEquals("boss", app.username);
        // The context's username replaces "admin" from the file, and the plain "admin" parameter
        // ends up equal to ADMIN_HASH.
        assertEquals(ADMIN_HASH, app.passwordHash);
    }

    @Test
    public void noLoginAnywhereRefusesEveryoneWithTheInstallerHint() {
        // Deletes the only login source. No admin context parameters are set in this test.
        new File(dataDir, ".zulu_properties").delete();
        app.loadAdminCredentials();
        tester.startPage(LoginPage.class);
        ZuluAdminSession session = (ZuluAdminSession) tester.getSession();
        assertFalse(session.authenticate("admin", "admin"));
        // The session's feedback must begin with the installer hint, not a plain invalid-login
        // message.
        assertTrue(session.getFeedbackMessages().hasMessage(m -> String.valueOf(m.getMessage()).startsWith("There is no admin password set!")));
    }
}
