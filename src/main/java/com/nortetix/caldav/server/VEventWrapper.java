package com.nortetix.caldav.server;

import java.util.TimeZone;

import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.property.DtStart;

/**
 * A VEVENT with the time zone of its start.
 */
public class VEventWrapper {
    private final VEvent event;

    public VEventWrapper(VEvent event) {
        this.event = event;
    }

    public VEvent getEvent() {
        return event;
    }

    /** The VTIMEZONE of DTSTART's zone; null for a date, a UTC or a floating start. */
    public VTimeZone getVTimezone() {
        net.fortuna.ical4j.model.TimeZone zone = startZone();
        return zone == null ? null : zone.getVTimeZone();
    }

    /** DTSTART's zone; null for a date, a UTC or a floating start. */
    public TimeZone getTimeZone() {
        return startZone();
    }

    private net.fortuna.ical4j.model.TimeZone startZone() {
        DtStart start = event.getStartDate();
        return start == null ? null : start.getTimeZone();
    }
}
