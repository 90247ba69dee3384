/*
 * Checks that stopping the shared web server lets the CalDAV servlet's shutdown finish. One
 * request is served first, then a temporary handler on the servlet's logger collects every message
 * logged while the server stops. The test then requires a keep-alive cache message, a last message
 * about the keep-alive thread, and no sync server instance left behind.
 */
package com.nortetix.fmcaldav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nortetix.mirror.config.server.SyncServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * Stopping the web app runs CalDAVServlet.destroy to its end.
 */
public class CalDAVServletStopTest extends ZuluServerTestBase {

    @Test
    public void stoppingTheServerRunsDestroy() throws Exception {
        // Sending a request before the stop makes sure the CalDAV path has been served once, so
        // the stop shuts down a servlet that has handled traffic.
        assertEquals(200, send("OPTIONS", "/zulu/caldav/Zulu/", null).statusCode());
        // A copy-on-write list, because records may be published from whichever thread runs the
        // shutdown while the test thread reads the list afterwards.
        final List<String> messages = new CopyOnWriteArrayList<String>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { messages.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        Logger log = Logger.getLogger(CalDAVServlet.class.getName());
        log.addHandler(handler);
        try {
            stopServer();
        } finally {
            // Removing the handler in finally keeps it off the shared logger even when stopping
            // throws, so later tests do not add to this list.
            log.removeHandler(handler);
        }
        assertTrue(messages.toString(), messages.contains("Cleared keep-alive cache"));
        // The last recorded message must be about the keep-alive thread, so nothing logged by
        // destroy comes after it.
        assertTrue(messages.toString(), messages.get(messages.size() - 1).startsWith("Keep-alive thread"));
        // A null instance after the stop is taken as the sync server having been shut down.
        assertNull("sync server shut down", SyncServer.getInstance());
    }
}
