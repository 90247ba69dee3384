/*
 * Keeps a bounded in-memory log. publish formats each loggable record and appends it to a deque,
 * dropping the oldest entries once more than max are held, and getText joins what is left, oldest
 * first. Every access to the deque synchronizes on it, so logging threads and readers can
 * interleave; close empties the buffer.
 */
package com.nortetix.infrastructure;

import java.util.ArrayDeque;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Keeps the last N formatted log records in memory.
 */
public class StringLogHandler extends Handler {
    /**
     * Cap on the number of retained records; with 0 each record is dropped right after it is
     * added.
     */
    private final int max;
    private final ArrayDeque<String> lines = new ArrayDeque<String>();

    public StringLogHandler(int max) {
        this.max = max;
        setFormatter(new SimpleFormatter());
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) return;
        String text;
        try {
            text = getFormatter().format(record);
        } catch (RuntimeException e) {
            text = String.valueOf(record.getMessage()) + System.lineSeparator();
        }
        // Trimming happens under the same lock as the append. For example, with max 3 a fourth
        // record evicts the first.
        synchronized (lines) {
            lines.addLast(text);
            while (lines.size() > max) lines.removeFirst();
        }
    }

    /** The buffered records, oldest first. */
    public String getText() {
        StringBuilder sb = new StringBuilder();
        synchronized (lines) {
            for (String line : lines) sb.append(line);
        }
        return sb.toString();
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
        synchronized (lines) {
            lines.clear();
        }
    }
}
