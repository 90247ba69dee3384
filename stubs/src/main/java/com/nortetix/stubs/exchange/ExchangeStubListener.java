// Starts the stand-in for an Exchange server's Web Services endpoint (ExchangeStub) with the web app
// when -Dzulu.stubs=true, on 127.0.0.1 port stubs.exchange.port (default 8092), with the accounts in
// stubs.exchange.accounts (default zulu@example.com:zulu). The wizard reaches it through the manual
// Exchange panel: host 127.0.0.1:8092, SSL off.
package com.nortetix.stubs.exchange;

import com.nortetix.stubs.LoopbackStub;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.annotation.WebListener;

@WebListener
public class ExchangeStubListener extends LoopbackStub.Listener {

    public ExchangeStubListener() {
        super("Exchange");
    }

    protected LoopbackStub start() throws IOException {
        ExchangeStub stub = ExchangeStub.start(Integer.getInteger("stubs.exchange.port", 8092),
                System.getProperty("stubs.exchange.accounts", "zulu@example.com:zulu"));
        Logger.getLogger(getClass().getName()).info("Exchange Web Services stand-in listening on http://127.0.0.1:" + stub.getPort() + "/EWS/Exchange.asmx");
        return stub;
    }
}
