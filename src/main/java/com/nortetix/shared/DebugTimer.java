package com.nortetix.shared;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs how long the steps of a task take (at FINE).
 */
public class DebugTimer {
    private static final Logger log = Logger.getLogger(DebugTimer.class.getName());

    private final String name;
    private final long start;
    private long last;

    public DebugTimer(String name) {
        this.name = name;
        this.start = this.last = System.nanoTime();
    }

    /** Logs the time since the previous mark, then starts timing the named step. */
    public void markTime(String step) {
        long now = System.nanoTime();
        log.log(Level.FINE, "{0}: {1} ms; next: {2}", new Object[] {name, (now - last) / 1000000, step});
        last = now;
    }

    public void stop() {
        log.log(Level.FINE, "{0}: finished in {1} ms", new Object[] {name, (System.nanoTime() - start) / 1000000});
    }
}
