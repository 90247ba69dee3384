// Shared part of the loopback HTTP stand-ins for outside servers (GoogleCalendarStub for Google's
// Calendar API, ExchangeStub for Exchange Web Services): the server on 127.0.0.1, and the listener
// base that starts one with the web app when -Dzulu.stubs=true and stops it with the app.
package com.nortetix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public abstract class LoopbackStub {

    protected final HttpServer server;

    protected LoopbackStub(int port, String path, final String threadName) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(path, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // The server drops a connection idle for 30 s, which a client keeping it for
                // reuse finds only when its next request fails; so no connection is kept.
                ex.getResponseHeaders().set("Connection", "close");
                LoopbackStub.this.handle(ex);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, threadName);
                t.setDaemon(true);
                return t;
            }
        }));
    }

    protected abstract void handle(HttpExchange ex) throws IOException;

    /** Answers with the status and the body of the given content type. */
    protected static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public abstract static class Listener implements ServletContextListener {

        private final String name;
        private LoopbackStub stub;

        protected Listener(String name) {
            this.name = name;
        }

        /** Starts the stand-in and logs where it listens. */
        protected abstract LoopbackStub start() throws IOException;

        public void contextInitialized(ServletContextEvent sce) {
            if (!Boolean.getBoolean("zulu.stubs")) {
                return;
            }
            try {
                stub = start();
            } catch (IOException e) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not start the " + name + " stand-in", e);
            }
        }

        public void contextDestroyed(ServletContextEvent sce) {
            if (stub != null) {
                stub.stop();
            }
        }
    }
}
