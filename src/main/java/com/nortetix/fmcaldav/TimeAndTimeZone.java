package com.nortetix.fmcaldav;

import java.sql.Time;
import java.util.TimeZone;

/**
 * Subclass of <code>java.sql.Time</code> that also carries a time zone.
 */
public final class TimeAndTimeZone extends Time {

    /**
     * The time zone associated with this time.
     */
    private final TimeZone timeZone;

    public TimeAndTimeZone(long time, TimeZone timeZone) {
        super(time);
        this.timeZone = timeZone;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }
    
}
