/*
 * Turns iCalendar text into a wrapped event and back. Reading builds a Calendar with
 * CalendarBuilder and keeps only the first VEVENT. Writing puts the event, and optionally its
 * start zone's VTIMEZONE, into a new calendar, stamps it through configureCalendar, and prints it
 * with CalendarOutputter. Errors are narrowed to ParserException on reading and IOException on
 * writing.
 */
package com.nortetix.caldav.server.util;

import com.nortetix.caldav.server.VEventWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ValidationException;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Version;

/**
 * Reading and writing single events as iCalendar text.
 */
public class ICalUtil {

    /** Sets PRODID (with the version of this program), VERSION 2.0 and CALSCALE. */
    public static void configureCalendar(Calendar calendar, String version) {
        // The old PRODID, VERSION and CALSCALE are removed first, so a calendar passed in twice
        // ends with exactly one of each.
        calendar.getProperties().remove(calendar.getProperty("PRODID"));
        calendar.getProperties().remove(calendar.getProperty("VERSION"));
        calendar.getProperties().remove(calendar.getProperty("CALSCALE"));
        calendar.getProperties().add(new ProdId("-//Nortetix//Zulu " + version + "//EN"));
        calendar.getProperties().add(Version.VERSION_2_0);
        calendar.getProperties().add(CalScale.GREGORIAN);
    }

    /** The first VEVENT of the calendar read; null when it has none. */
    public static VEventWrapper icalEventForInputStream(InputStream in) throws ParserException, IOException {
        // Only the first VEVENT is used; any further events in the stream are ignored.
        Calendar calendar = new CalendarBuilder().build(in);
        Component event = calendar.getComponent(Component.VEVENT);
        return event == null ? null : new VEventWrapper((VEvent) event);
    }

    public static VEventWrapper icalEventForString(String ics) throws ParserException {
        try {
            Calendar calendar = new CalendarBuilder().build(new StringReader(ics));
            Component event = calendar.getComponent(Component.VEVENT);
            return event == null ? null : new VEventWrapper((VEvent) event);
        } catch (IOException e) {
            throw new ParserException(e.getMessage(), 0, e);
        }
    }

    /**
     * One VCALENDAR holding the event, with its VTIMEZONE when includeTimeZone is true (text served
     * to clients); without it for the text stored in the database.
     */
    public static String stringForVEvent(VEventWrapper wrapper, boolean validate, String version, boolean includeTimeZone) throws IOException {
        Calendar calendar = new Calendar();
        configureCalendar(calendar, version);
        // The VTIMEZONE is looked up before the decision below; it is null for a date, a UTC time
        // or a floating start, and then it is left out even when includeTimeZone is true.
        VTimeZone timeZone = wrapper.getVTimezone();
        if (includeTimeZone && timeZone != null) {
            calendar.getComponents().add(timeZone);
        }
        // The event goes after its VTIMEZONE, so the zone definition comes before the event that
        // refers to it.
        calendar.getComponents().add(wrapper.getEvent());
        StringWriter out = new StringWriter();
        try {
            // With validate false, no validation runs; with true, a ValidationException is wrapped
            // in an IOException so callers catch one type.
            new CalendarOutputter(validate).output(calendar, out);
        } catch (ValidationException e) {
            throw new IOException("Invalid event: " + e.getMessage(), e);
        }
        return out.toString();
    }

    /**
     * Moves the time to midnight in the calendar's own zone and leaves the date fields alone, e.g.
     * 14:35:12.500 on a day becomes 00:00:00.000 on that same day.
     */
    public static void setTimeToFirstSecondOfDay(java.util.Calendar calendar) {
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
        calendar.set(java.util.Calendar.MINUTE, 0);
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
    }
}
