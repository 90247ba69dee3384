/*
 * Lists, for the admin side, the calendars the configured Google account can write to. Each call
 * signs in with the account's stored access tokens, reads the whole calendar list through
 * GoogleCalendarNode.calendarListEntries, and keeps the entries whose access role is owner or
 * writer.
 */
package com.nortetix.google;

import com.google.api.services.calendar.model.CalendarListEntry;
import com.nortetix.mirror.config.server.ServerInfo;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The calendars of the configuration's Google account that it may write to.
 */
public class GoogleCalendarInfo extends ServerInfo {

    public GoogleCalendarInfo(GoogleProperties properties) {
        super(properties);
    }

    /** Calendar name -> calendar id, read from Google on each call. */
    public Map<String, String> getCalendarIds() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        try {
            com.google.api.services.calendar.Calendar service = GoogleOAuth.getSharedInstance()
                    .getServiceFromAccessTokens(((GoogleProperties) getDatabaseProperties()).getAccount().getAccessTokens());
            for (CalendarListEntry entry : GoogleCalendarNode.calendarListEntries(service)) {
                // Readers and free/busy-only calendars are left out. Calendars sharing a summary
                // collapse to one key, where the later entry's id wins, and LinkedHashMap keeps
                // Google's list order.
                if ("owner".equals(entry.getAccessRole()) || "writer".equals(entry.getAccessRole())) {
                    result.put(entry.getSummary(), entry.getId());
                }
            }
        } catch (IOException e) {
            // The IOException is wrapped unchecked because the method declares no checked
            // exception.
            throw new RuntimeException("Could not read the Google calendar list: " + e.getMessage(), e);
        }
        return result;
    }
}
