// Starts the stand-in for Google's Calendar v3 API server (GoogleCalendarStub) with the web app
// when -Dzulu.stubs=true, on 127.0.0.1 port stubs.google.port (default 8091), and points the app's
// Google client at it unless zulu.google.rootUrl is already set.
package com.nortetix.stubs.google;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

@WebListener
public class GoogleStubListener implements ServletContextListener {

    private static final Logger log = Logger.getLogger(GoogleStubListener.class.getName());

    private GoogleCalendarStub stub;

    public void contextInitialized(ServletContextEvent sce) {
        if (!Boolean.getBoolean("zulu.stubs")) {
            return;
        }
        try {
            stub = GoogleCalendarStub.start(Integer.getInteger("stubs.google.port", 8091));
            if (System.getProperty("zulu.google.rootUrl") == null) {
                System.setProperty("zulu.google.rootUrl", "http://127.0.0.1:" + stub.getPort() + "/");
            }
            log.info("Google Calendar stand-in listening on 127.0.0.1:" + stub.getPort());
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not start the Google Calendar stand-in", e);
        }
    }

    public void contextDestroyed(ServletContextEvent sce) {
        if (stub != null) {
            stub.stop();
        }
    }
}
