package com.nortetix.fmcaldav;

import com.nortetix.caldav.CalDAVRegistration;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.BeforeClass;

/**
 * Serves src/main/webapp (and the stand-ins' pages in stubs/) with its real web.xml at /zulu on a free
 * loopback port, once for all tests, and sends requests to it. The FileMaker files are copies of the stand-in's sample.
 */
public abstract class ZuluServerTestBase {
    protected static final String WORK = "4f1c2a60-5b7e-4c1d-9a0e-0c6a1b2c3d01";
    protected static final String HOME = "4f1c2a60-5b7e-4c1d-9a0e-0c6a1b2c3d02";
    protected static final String EVENT1 = "9d3e0b7a-1c2f-4e5a-8b6c-000000000001";

    private static Server server;
    private static int port;
    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeClass
    public static void startServer() throws Exception {
        if (server != null) {
            return;
        }
        if (System.getProperty("360directory") == null) {
            System.setProperty("360directory", new File("target/test-data").getAbsolutePath());
        }
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext app = new WebAppContext();
        app.setContextPath("/zulu");
        app.setBaseResource(new ResourceCollection(new String[] {"src/main/webapp", "stubs/src/main/webapp"}));
        app.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        app.setParentLoaderPriority(true);
        app.setThrowUnavailableOnStartupException(true);
        server.setHandler(app);
        server.start();
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** Stops the shared server; the next test class starts a new one. */
    protected static void stopServer() throws Exception {
        Server running = server;
        server = null;
        running.stop();
    }

    protected static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the request; headers are name, value pairs. */
    protected static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(path)))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Posts the licence form. */
    protected static String register(String form) throws Exception {
        return send("POST", "/zulu/register", form, "Content-Type", "application/x-www-form-urlencoded").body();
    }

    /** Back to the demo after each test: no key, no company. */
    @After
    public void backToTheDemo() {
        CalDAVRegistration.sharedInstance("/zulu").setLicenseKey(null);
        CalDAVRegistration.sharedInstance("/zulu").setCompanyName(null);
    }

    protected static String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    /** A VCALENDAR with one timed event of an hour, days from now. */
    protected static String ics(String uid, String summary, int days) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HH0000'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long start = System.currentTimeMillis() + days * 86400000L;
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:" + uid
                + "\r\nDTSTAMP:20260101T000000Z\r\nDTSTART:" + format.format(new Date(start))
                + "\r\nDTEND:" + format.format(new Date(start + 3600000L)) + "\r\nSUMMARY:" + summary
                + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
    }
}
