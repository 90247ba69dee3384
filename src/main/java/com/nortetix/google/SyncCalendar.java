package com.nortetix.google;

import java.io.Serializable;

/**
 * A calendar of a Google account, as listed for the admin pages.
 */
public class SyncCalendar implements Serializable {
    private final String title;

    public SyncCalendar(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return title;
    }
}
