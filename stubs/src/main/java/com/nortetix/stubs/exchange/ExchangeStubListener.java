// Starts the stand-in for an Exchange server's Web Services endpoint (ExchangeStub) with the web app
// when -Dzulu.stubs=true, on 127.0.0.1 port stubs.exchange.port (default 8092), with the accounts in
// stubs.exchange.accounts (default zulu@example.com:zulu). The wizard reaches it through the manual
// Exchange panel: host 127.0.0.1:8092, SSL off.
package com.nortetix.stubs.exchange;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

@WebListener
public class ExchangeStubListener implements ServletContextListener {

    private static final Logger log = Logger.getLogger(ExchangeStubListener.class.getName());

    private ExchangeStub stub;

    public void contextInitialized(ServletContextEvent sce) {
        if (!Boolean.getBoolean("zulu.stubs")) {
            return;
        }
        try {
            stub = ExchangeStub.start(Integer.getInteger("stubs.exchange.port", 8092),
                    System.getProperty("stubs.exchange.accounts", "zulu@example.com:zulu"));
            log.info("Exchange Web Services stand-in listening on http://127.0.0.1:" + stub.getPort() + "/EWS/Exchange.asmx");
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not start the Exchange stand-in", e);
        }
    }

    public void contextDestroyed(ServletContextEvent sce) {
        if (stub != null) {
            stub.stop();
        }
    }
}
