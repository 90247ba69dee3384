package com.nortetix.fmcaldav;

import java.sql.Date;
import java.util.TimeZone;

/**
 * Subclass of <code>java.sql.Date</code> that also carries a time zone.
 */
public final class DateAndTimeZone extends Date {

    /**
     * The time zone associated with this date.
     */
    private final TimeZone timeZone;

    public DateAndTimeZone(java.util.Date date, TimeZone timeZone) {
        this(date.getTime(), timeZone);
    }

    public DateAndTimeZone(long time, TimeZone timeZone) {
        super(time);
        this.timeZone = timeZone;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }
}
