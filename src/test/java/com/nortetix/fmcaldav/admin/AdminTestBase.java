/*
 * Gives each admin test a running Application under WicketTester with a data directory of its own.
 * startApplication points the 360directory system property at a new folder under target/test-admin
 * and writes the admin login into its ZuluSync subfolder. Only after that does it build the
 * Application and a mock servlet context carrying the JDBC and default-account init parameters.
 * Subclasses call logIn to submit the login form and may call writeLogin again to replace the
 * stored credentials. stopApplication destroys the tester after each test.
 */
package com.nortetix.fmcaldav.admin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.wicket.protocol.http.mock.MockServletContext;
import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.After;
import org.junit.Before;

/** Starts the real Application in WicketTester with web.xml's context params and a fresh data dir. */
public abstract class AdminTestBase {
    protected static final String ADMIN_HASH = "ISMvKXpXpadDiUoOSoAfww=="; // Base64(MD5("admin"))

    protected File dataDir;
    protected WicketTester tester;
    protected Application app;

    @Before
    public void startApplication() throws IOException {
        // The nanoTime suffix gives every test instance a folder of its own, so files left by
        // earlier tests or runs are never picked up.
        File base = new File("target/test-admin/" + getClass().getSimpleName() + System.nanoTime()).getAbsoluteFile();
        // Set before the Application is constructed, so anything read while it starts sees this
        // test's folder.
        System.setProperty("360directory", base.getPath());
        dataDir = new File(base, "ZuluSync");
        dataDir.mkdirs();
        // Written before new Application(), so the login already exists on disk when the
        // application starts.
        writeLogin("admin", ADMIN_HASH);
        app = new Application();
        MockServletContext context = new MockServletContext(app, null) {
            // Requests render under /zulu, the same context path StartTest deploys the real
            // web.xml at.
            @Override public String getContextPath() { return "/zulu"; }
        };
        context.addInitParameter("jdbc.host", "127.0.0.1");
        context.addInitParameter("jdbc.ssl", "false");
        context.addInitParameter("zulu.defaultUsername", "zulu");
        context.addInitParameter("zulu.defaultPassword", "zulu");
        tester = new WicketTester(app, context);
    }

    @After
    public void stopApplication() {
        tester.destroy();
    }

    /**
     * Replaces .zulu_properties with just these two keys. The hash must already be in the stored
     * form, like ADMIN_HASH, and not a plain password.
     */
    protected void writeLogin(String username, String hash) throws IOException {
        Properties props = new Properties();
        props.put("adminusername", username);
        props.put("adminpassword", hash);
        try (OutputStream out = new FileOutputStream(new File(dataDir, ".zulu_properties"))) {
            props.store(out, null);
        }
    }

    /**
     * Always starts a fresh LoginPage before submitting, so it works from any current page. The
     * caller asserts which page results: the admin page on success, the login page with an error
     * otherwise.
     */
    protected void logIn(String username, String password) {
        tester.startPage(LoginPage.class);
        FormTester form = tester.newFormTester("loginform");
        form.setValue("username", username);
        form.setValue("password", password);
        form.submit();
    }
}
