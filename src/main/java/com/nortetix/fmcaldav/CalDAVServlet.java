/*
 * Servlet that builds one CalDAV handler around a CalDAVResourceManager at init and passes every
 * request to it along with the servlet context. On destroy it stops the handler and shuts down the
 * RMI setup and any sync server, saving the server's settings first. It then empties the JDK's
 * HTTP keep-alive cache through reflection and waits briefly for the keep-alive timer thread to
 * finish.
 */
package com.nortetix.fmcaldav;

import com.nortetix.mirror.config.server.RmiSetup;
import com.nortetix.mirror.config.server.SyncServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import sun.net.www.http.HttpClient;
import sun.net.www.http.KeepAliveCache;

public class CalDAVServlet extends HttpServlet {
    private static final Logger log = Logger.getLogger(CalDAVServlet.class.getName());

    private CalDAV webdav;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try {
            // A ClassNotFoundException from building the configuration, manager or handler fails
            // init through a ServletException.
            CalDAVResourceManager manager = new CalDAVResourceManager(new Config(config.getServletContext()));
            webdav = new CalDAV(manager, CalDAVResourceManager.VERSION);
        } catch (ClassNotFoundException e) {
            throw new ServletException(e);
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        webdav.service(req, resp, getServletContext());
    }

    @Override
    public void destroy() {
        super.destroy();
        webdav.destroy();

        // Drivers still registered are only logged here; none are deregistered.
        Enumeration<Driver> en = DriverManager.getDrivers();
        while (en.hasMoreElements()) {
            log.info("Driver is still registered: " + en.nextElement());
        }

        RmiSetup.shutdown();

        if (SyncServer.getInstance() != null) {
            // Settings are saved before shutdown.
            SyncServer.getInstance().persistSettings();
            SyncServer.getInstance().shutdown();
        }

        try {
            // Reads the JDK-internal static field kac by reflection. Any failure, such as the
            // field being absent or inaccessible, is logged and shutdown continues.
            Field field = HttpClient.class.getDeclaredField("kac");
            field.setAccessible(true);
            KeepAliveCache kac = (KeepAliveCache) field.get(null);
            kac.clear();
            log.info("Cleared keep-alive cache");
        } catch (Exception e) {
            log.log(Level.WARNING, "Could not clear keepalive cache", e);
        }

        Set<Thread> allThreads = Thread.getAllStackTraces().keySet();

        boolean keepAliveRunning = false;
        for (Thread thread : allThreads) {
            if (thread.getName().startsWith("Keep-Alive-Timer")) {
                keepAliveRunning = true;
                try {
                    // Waits up to 10 seconds for the first thread whose name starts with
                    // Keep-Alive-Timer; the break means any later matching thread is not waited
                    // on.
                    thread.join(10000);
                    if (thread.isAlive()) {
                        log.warning("Keep-alive thread is still running after 10 seconds; exiting anyway. The webapp will leak memory.");
                    } else {
                        log.info("Keep-alive thread was successfully shut down.");
                    }
                } catch (InterruptedException e) {
                    log.log(Level.WARNING, "Interrupted while waiting for keep-alive thread to finish");
                }
                break;
            }
        }

        if (!keepAliveRunning) {
            log.info("Keep-alive thread was not running at the point of shutdown.");
        }
    }
}
