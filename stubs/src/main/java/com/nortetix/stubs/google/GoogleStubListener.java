// Starts the stand-in for Google's Calendar v3 API server (GoogleCalendarStub) with the web app
// when -Dzulu.stubs=true, on 127.0.0.1 port stubs.google.port (default 8091), and points the app's
// Google client at it unless zulu.google.rootUrl is already set.
package com.nortetix.stubs.google;

import com.nortetix.stubs.LoopbackStub;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.annotation.WebListener;

@WebListener
public class GoogleStubListener extends LoopbackStub.Listener {

    public GoogleStubListener() {
        super("Google Calendar");
    }

    protected LoopbackStub start() throws IOException {
        GoogleCalendarStub stub = GoogleCalendarStub.start(Integer.getInteger("stubs.google.port", 8091));
        if (System.getProperty("zulu.google.rootUrl") == null) {
            System.setProperty("zulu.google.rootUrl", "http://127.0.0.1:" + stub.getPort() + "/");
        }
        Logger.getLogger(getClass().getName()).info("Google Calendar stand-in listening on 127.0.0.1:" + stub.getPort());
        return stub;
    }
}
