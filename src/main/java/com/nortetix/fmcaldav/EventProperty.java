package com.nortetix.fmcaldav;

/**
 * The event values a calendar layout can map to its fields. The names are the parameter names of
 * the publish request and are stored in the serialized field map, so they must not change.
 */
public enum EventProperty {
    PKEVENT,
    UUID,
    ICAL_DATA,
    SUMMARY,
    DESCRIPTION,
    LOCATION,
    URL,
    START_DATE,
    START_TIME,
    END_DATE,
    END_TIME,
    TIMEZONE,
    CREATION_TIMESTAMP,
    MODIFICATION_TIMESTAMP,
    DELETED,
    ALARM_TYPE,
    ALARM_TRIGGER_MINUTES,
    ALARM_TRIGGER_TIMESTAMP,
    ALARM_EMAIL_RECIPIENTS,
    CUSTOM,
    GREQUIREDATTENDEES,
    GOPTIONALATTENDEES,
    EREQUIREDATTENDEES,
    EOPTIONALATTENDEES
}
