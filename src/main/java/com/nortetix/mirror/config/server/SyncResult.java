/*
 * Carries the outcome of a sync run to its caller: a message that is null on a clean run, plus a
 * Summary holding the per-table counts text and the warnings.
 */
package com.nortetix.mirror.config.server;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of one sync run.
 */
public class SyncResult {
    private final String message;
    private final Summary summary;

    /** message null means the sync completed. */
    public SyncResult(String message, String summaryText, List<? extends Exception> warnings) {
        this.message = message;
        this.summary = new Summary(summaryText, warnings);
    }

    public String getMessage() {
        return message;
    }

    public Summary getSummary() {
        return summary;
    }

    public static class Summary {
        private final String summary;
        private final List<Exception> syncWarnings;

        public Summary(String summary, List<? extends Exception> syncWarnings) {
            // Null text becomes empty and the warning list is copied, so later changes to the
            // caller's list do not reach it.
            this.summary = summary == null ? "" : summary;
            this.syncWarnings = syncWarnings == null ? new ArrayList<Exception>() : new ArrayList<Exception>(syncWarnings);
        }

        public String getSummary() {
            return summary;
        }

        public List<Exception> getSyncWarnings() {
            return syncWarnings;
        }
    }
}
