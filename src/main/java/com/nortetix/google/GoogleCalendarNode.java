/*
 * Reads and manages the calendar list of one Google account, and maps colours onto Google's
 * calendar palette. The API service is built from the account's access tokens: connect sets it,
 * disconnect clears it, and service() reconnects on demand, so calls after disconnect still work.
 * calendarListEntries follows page tokens until none is left and is also used by
 * GoogleCalendarInfo. The static colour helpers do not use the connection.
 */
package com.nortetix.google;

import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.nortetix.sync.SyncObject;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The calendar list of a Google account.
 */
public class GoogleCalendarNode {

    /** Google's calendar colours; colour id n is entry n-1. */
    private static final int[] GOOGLE_COLORS = {
            0xac725e, 0xd06b64, 0xf83a22, 0xfa573c, 0xff7537, 0xffad46, 0x42d692, 0x16a765,
            0x7bd148, 0xb3dc6c, 0xfbe983, 0xfad165, 0x92e1c0, 0x9fe1e7, 0x9fc6e7, 0x4986e7,
            0x9a9cff, 0xb99aff, 0xc2c2c2, 0xcabdbf, 0xcca6ac, 0xf691b2, 0xcd74e6, 0xa47ae2};

    private final Account account;
    /**
     * Left out of any serialized form; it stays null until connect and is rebuilt by service()
     * when needed.
     */
    private transient com.google.api.services.calendar.Calendar service;

    public GoogleCalendarNode(Account account, boolean unused) {
        this.account = account;
    }

    /** Signs in with the account's tokens and checks that its calendar list can be read. */
    public void connect() throws IOException {
        service = GoogleOAuth.getSharedInstance().getServiceFromAccessTokens(account.getAccessTokens());
        // A one-item list request makes bad or expired tokens fail here rather than on the first
        // real call.
        service.calendarList().list().setMaxResults(1).execute();
    }

    public void disconnect() {
        service = null;
    }

    /** The calendars the account owns, each with its id as node id. */
    public List<SyncObject<SyncCalendar>> getZuluCalendars() throws IOException {
        List<SyncObject<SyncCalendar>> result = new ArrayList<SyncObject<SyncCalendar>>();
        for (CalendarListEntry entry : calendarListEntries(service())) {
            // Only owned calendars are offered, which is narrower than GoogleCalendarInfo, where
            // writer access also counts. The two zeros stand where GoogleEventNode passes the
            // updated and created times.
            if ("owner".equals(entry.getAccessRole())) {
                result.add(new SyncObject<SyncCalendar>(new SyncCalendar(entry.getSummary()), 0, 0, entry.getId(), entry.getEtag(), null));
            }
        }
        return result;
    }

    /** Every entry of the account's calendar list, page by page. */
    static List<CalendarListEntry> calendarListEntries(com.google.api.services.calendar.Calendar service) throws IOException {
        List<CalendarListEntry> result = new ArrayList<CalendarListEntry>();
        String pageToken = null;
        do {
            CalendarList list = service.calendarList().list().setPageToken(pageToken).execute();
            // A page with no calendars has null items, and addAll(null) would throw.
            if (list.getItems() != null) {
                result.addAll(list.getItems());
            }
            // The first request sends a null token to get the first page, and a null next token
            // ends the loop.
            pageToken = list.getNextPageToken();
        } while (pageToken != null);
        return result;
    }

    public void deleteCalendar(String calendarId) throws IOException {
        service().calendars().delete(calendarId).execute();
    }

    public String getUsername() {
        return account.getUsername();
    }

    private com.google.api.services.calendar.Calendar service() throws IOException {
        if (service == null) {
            connect();
        }
        return service;
    }

    /** "#RRGGBB" or "#RRGGBBAA" (alpha ignored); throws NumberFormatException for anything else. */
    public static Color decode(String color) {
        // Example: "#FF8000" becomes "FF8000" and Color 0xFF8000, while "FF800080" keeps only its
        // first six digits. Non-hex digits make Integer.parseInt throw NumberFormatException.
        String hex = color.startsWith("#") ? color.substring(1) : color;
        if (hex.length() != 6 && hex.length() != 8) {
            throw new NumberFormatException("Not a colour: " + color);
        }
        return new Color(Integer.parseInt(hex.substring(0, 6), 16));
    }

    /** The id (1-24) of the Google calendar colour nearest to the given one. */
    public static int getClosestGoogleColor(Color color) {
        // Squared RGB distance is compared, so no square root is needed. The first entry always
        // replaces the start values because every distance is below Long.MAX_VALUE. Strict < keeps
        // the earlier of two equal distances, so ties go to the lower id, and an exact palette
        // match (distance 0) returns that entry's index plus one.
        int best = 1;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < GOOGLE_COLORS.length; i++) {
            Color c = new Color(GOOGLE_COLORS[i]);
            long dr = c.getRed() - color.getRed(), dg = c.getGreen() - color.getGreen(), db = c.getBlue() - color.getBlue();
            long distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i + 1;
            }
        }
        return best;
    }

    @Override
    public String toString() {
        return "Google calendar list of " + getUsername();
    }
}
