/*
 * Starts the real web application in an embedded Jetty server from src/main/webapp and its
 * web.xml, after writing a login file in the same layout as AdminTestBase. fetch makes plain HTTP
 * calls returning the status and body. A default CookieManager carries the session from the login
 * page to the form post. loginAction pulls the form's target out of the login page so the post can
 * follow it. The test checks that the login page renders, that the posted login reaches the admin
 * home, and that caldav/ is not served the login form.
 */
package com.nortetix.fmcaldav.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/** Job: the admin site starts from the real web.xml with the login the installer writes, and logs in over HTTP. */
public class StartTest {

    /**
     * GET when form is null, otherwise a urlencoded POST of form. Returns e.g. "200 <html>…".
     * Bodies are read from the error stream for status 400 and above, and a null stream yields an
     * empty body.
     */
    private static String fetch(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Asking for the response code sends the request, so the stream is chosen only after the
        // status is known.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return c.getResponseCode() + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static String loginAction(String page) {
        // Takes the first form's action attribute, unescapes &amp; and drops a leading "./", so
        // "./login?a&amp;b" becomes "login?a&b", which is appended to root.
        Matcher m = Pattern.compile("<form[^>]*action=\"([^\"]+)\"").matcher(page);
        assertTrue(page, m.find());
        return m.group(1).replace("&amp;", "&").replaceFirst("^\\./", "");
    }

    @Test
    public void startsFromWebXmlAndLogsInWithTheFileTheInstallerWrites() throws Exception {
        File base = new File("target/test-admin/start" + System.nanoTime()).getAbsoluteFile();
        new File(base, "ZuluSync").mkdirs();
        // The same two keys that AdminTestBase.writeLogin stores, with the stored hash form of the
        // password.
        Files.write(new File(base, "ZuluSync/.zulu_properties").toPath(),
                ("adminusername=admin\nadminpassword=" + AdminTestBase.ADMIN_HASH + "\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("360directory", base.getPath());

        // Port 0 makes Jetty pick a free port, read back from the first connector.
        Server server = new Server(0);
        WebAppContext webapp = new WebAppContext();
        webapp.setContextPath("/zulu");
        webapp.setResourceBase("src/main/webapp");
        webapp.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        // The web application loads classes through the test's class path first.
        webapp.setParentLoaderPriority(true);
        // A failing startup makes server.start() throw, instead of leaving the context unavailable
        // while the test continues.
        webapp.setThrowUnavailableOnStartupException(true);
        server.setHandler(webapp);
        // The JVM-wide cookie handler is saved here and restored in finally, so the CookieManager
        // does not outlive this test.
        CookieHandler before = CookieHandler.getDefault();
        CookieHandler.setDefault(new CookieManager());
        server.start();
        try {
            String root = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/zulu/";
            String login = fetch(root, null);
            assertTrue(login, login.startsWith("200 ") && login.contains("name=\"username\""));

            String home = fetch(root + loginAction(login), "username=admin&password=admin");
            // Only reached with the session cookie from the first fetch, because the form action
            // belongs to that session.
            assertTrue(home, home.contains("There are no sync configurations yet"));

            assertEquals(false, fetch(root + "caldav/", null).contains("name=\"username\"")); // left to CalDAVServlet
        } finally {
            // Stopped in finally so the port and threads are released even when an assertion
            // fails.
            server.stop();
            CookieHandler.setDefault(before);
        }
    }
}
