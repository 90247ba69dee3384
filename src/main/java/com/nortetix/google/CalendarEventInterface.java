package com.nortetix.google;

import java.util.List;

/**
 * What the admin pages show of a synced event.
 */
public interface CalendarEventInterface {

    String getSummary();

    List<String> getAlarmTypes();
}
