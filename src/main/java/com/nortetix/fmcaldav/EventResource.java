/*
 * Maps one row of an event table to an iCalendar VEVENT served as a CalDAV resource, and writes
 * such an event back to the table as an insert or an update. fromResultSet reads the columns that
 * createEventQuery selected, by position and in the same field-mapping order. It then builds the
 * event from the stored iCalendar text or from scratch, assigns a UUID when the row has none, and
 * fills in the dates, text fields, alarms and custom X- properties. The ETag is derived from the
 * row's modification timestamp and is refreshed after every write. updateToDatabase can use an
 * If-Match timestamp so that an update only succeeds when the row is unchanged.
 */
package com.nortetix.fmcaldav;

import com.nortetix.caldav.server.VEventWrapper;
import com.nortetix.caldav.server.util.ICalUtil;
import com.nortetix.dav.DOMUtil;
import com.nortetix.db.DatabaseWriter;
import com.nortetix.google.CalendarEventInterface;
import com.nortetix.google.InvalidCalendarDataException;
import com.nortetix.shared.StringUtils;
import com.nortetix.webdav.ActionUnauthorizedException;
import com.nortetix.webdav.NeedLoginException;
import com.nortetix.webdav.PlainResource;
import com.nortetix.webdav.PreconditionFailedException;
import com.nortetix.webdav.PropFind;
import com.nortetix.webdav.ResourceAdaptor;
import com.nortetix.webdav.WebDAV;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyFactoryImpl;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.DateProperty;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Trigger;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.XProperty;

import org.jdom.CDATA;
import org.jdom.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds one VEVENT together with its row key, its UUID and its ETag. The display name passed to
 * the superclass is the summary as it is at construction; later calls to setSummary do not change
 * it.
 */
public class EventResource extends ResourceAdaptor implements PlainResource, CalendarEventInterface {
	private static final Logger log = Logger.getLogger(EventResource.class.getName());
	/**
	 * Shared registry that getIcalTimezone uses to turn Java zone ids into iCalendar zones with
	 * full definitions.
	 */
	private static final TimeZoneRegistry ZONE_REGISTRY = TimeZoneRegistryFactory.getInstance().createRegistry();
	/**
	 * Script name that createEventWriter puts in the "-script" pseudo-column of every insert and
	 * update it builds.
	 */
	private static final String CALLBACK_POST_EDIT = "Zulu_PostEdit";

	/**
	 * The event itself. Every getter and setter reads or changes this object, and
	 * setRecurrence(String[]) replaces it entirely.
	 */
	private VEventWrapper vevent;
	/**
	 * Starts as whatever object the driver returned for the key column; fromResultSet replaces it
	 * with its string form through setPkValue.
	 */
	private Object pkValue;
	/**
	 * Derived from the row's modification timestamp; updateEventUUID, insertToDatabase and
	 * updateToDatabase replace it after writing.
	 */
	private String etag;
    private final String uuid;

	/**
	 * A UID already in the event, for example one parsed from stored iCalendar text, is kept; the
	 * uuid argument is only added when the event has none.
	 */
	EventResource(String href, String uuid, String etag, VEventWrapper wrapper, Object pkValue) throws IOException {
		super(href, propertyValue(wrapper.getEvent().getSummary()));
		this.vevent = wrapper;
		this.pkValue = pkValue;
		this.etag = etag;
        this.uuid = uuid;
            if (uuid != null && wrapper.getEvent().getProperty("UID") == null) {
                wrapper.getEvent().getProperties().add(new Uid(uuid));
            }
    }

    /**
     * Retrieve a single event from the database using the UUID as key
     */
    public static EventResource lookupByUUID(Connection connection, String parentHref, String eventUUID, FieldMap mapping, String eventTableName, TimeZone timeZone) throws SQLException, IOException {
        // The UUID value is bound as a parameter, and only the first matching row is used.
        String hrefColumnName = mapping.getUUIDColumnQuoted();
        // The select list comes from the same mapping that fromResultSet walks, so the column
        // positions line up.
        PreparedStatement ps = connection.prepareStatement(createEventQuery("WHERE " + hrefColumnName + " = ?", mapping, eventTableName));
        try {
            ps.setString(1, eventUUID);
            ResultSet resultSet = ps.executeQuery();
            if (!resultSet.next()) {
                // Returns null when no row matches; fromResultSet can also return null for a row
                // it skips, so callers cannot tell the two cases apart.
                return null;
            }
            return fromResultSet(resultSet, timeZone, mapping, parentHref, eventTableName);
        }
        finally {
            // Under JDBC, closing the statement also closes its result set, so the returned
            // resource must be fully built before this runs.
            DBUtil.closeQuietly(ps);
        }
    }

    /**
     * Lists the mapped columns in getFieldMappings order. The where clause is appended verbatim,
     * so it must include the WHERE keyword, and null selects every row. For example, mappings for
     * columns A and B on table T with "WHERE X = ?" give SELECT A, B FROM T WHERE X = ?, each name
     * quoted by the mapping and DBUtil.
     */
    public static String createEventQuery(String whereClause, FieldMap mapping, String eventTableName) {
        StringBuilder query = new StringBuilder("SELECT ");
        String delim = "";
        for (FieldMapping eachMapping : mapping.getFieldMappings()) {
            query = query.append(delim).append(eachMapping.getColumnNameQuoted());
            delim = ", ";
        }
        query = query.append(" FROM ");
        query = query.append(DBUtil.quoteTableName(eventTableName)).append(" ");
        if (whereClause != null) query = query.append(whereClause);
        return query.toString();
    }

    /**
     * Expects the cursor to be on a row produced by a createEventQuery select with the same
     * mapping. Returns null for rows it cannot use (no key, no start date, no summary and no UUID,
     * a failed UUID write, or an end before the start), but throws when the modification timestamp
     * is missing.
     */
    public static EventResource fromResultSet(ResultSet resultSet, TimeZone timeZoneForCalendar, FieldMap mapping, String parentHref, String eventTableName) throws SQLException, IOException {
        // 1-based JDBC column position; it is advanced before each read, so it stays in step with
        // the select list.
        int i = 0;
        EnumMap<EventProperty, Object> row = new EnumMap<EventProperty, Object>(EventProperty.class);
        List<CustomValue> customValues = new LinkedList<CustomValue>();
        // Each call has its own calendars, since requests read rows at the same time: cal in UTC,
        // zoneCal in the calendar's zone.
        Calendar cal = Calendar.getInstance();
        Calendar zoneCal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        zoneCal.setTimeZone(timeZoneForCalendar);
        // The same date columns read again with the UTC calendar. The all-day branch below uses
        // these, because all-day events are built on UTC midnights.
        java.sql.Date dateStartUTC = null;
        java.sql.Date dateEndUTC = null;
        for (FieldMapping eachFieldMapping : mapping.getFieldMappings()) {
            EventProperty property = eachFieldMapping.getProperty();
            Object value;
            switch (property) {
                case START_DATE:
                    i++;
                    // Under JDBC the calendar argument decides which zone's midnight the stored
                    // date is taken as, so one column yields two instants: one in UTC and one in
                    // the calendar's zone.
                    dateStartUTC = resultSet.getDate(i, cal);
                    value = resultSet.getDate(i, zoneCal);
                    break;
                case END_DATE:
                    i++;
                    dateEndUTC = resultSet.getDate(i, cal);
                    value = resultSet.getDate(i, zoneCal);
                    break;
                case START_TIME:
                    i++;
                    value = resultSet.getTime(i, zoneCal);
                    break;
                case END_TIME:
                    i++;
                    value = resultSet.getTime(i, zoneCal);
                    break;
                default:
                    i++;
                    value = resultSet.getObject(i);
                    break;
            }
            // wasNull refers to the last read of the column, which for date columns is the zoneCal
            // read.
            if (resultSet.wasNull()) {
                value = null;
            }
            // Several CUSTOM mappings can exist, so they are kept in a list. Any other property
            // mapped twice keeps only its last value in the EnumMap.
            if (property == EventProperty.CUSTOM) {
                customValues.add(new CustomValue(eachFieldMapping, value));
            }
            else {
                row.put(property, value);
            }
        }

        // These casts assume the driver returns String, Date, Time, Timestamp and Number objects
        // for the mapped columns; any other type throws ClassCastException.
        String ics = (String) row.get(EventProperty.ICAL_DATA);
        String uuid = (String) row.get(EventProperty.UUID);

        String summary = (String) row.get(EventProperty.SUMMARY);
        Object pkValue = row.get(EventProperty.PKEVENT);
        // A row without a key or without a start date is logged and skipped rather than failing
        // the whole read.
        if (pkValue == null) {
            log.info("Primary key must be supplied; skipping. UUID: " + uuid);
            return null;
        }
        Date dateStart = (Date) row.get(EventProperty.START_DATE);
        if (dateStart == null) {
            log.info("No start date for event with primary key " + pkValue + "; skipping. UUID: " + uuid);
            return null;
        }
        Time timeStart = (Time) row.get(EventProperty.START_TIME);
        Date dateEnd = (Date) row.get(EventProperty.END_DATE);
        Time timeEnd = (Time) row.get(EventProperty.END_TIME);
        Timestamp dateRowModified = (Timestamp) row.get(EventProperty.MODIFICATION_TIMESTAMP);
        Timestamp dateCreated = (Timestamp) row.get(EventProperty.CREATION_TIMESTAMP);
        String description = (String) row.get(EventProperty.DESCRIPTION);
        String location = (String) row.get(EventProperty.LOCATION);
        String url = (String) row.get(EventProperty.URL);

        String alarmType = (String) row.get(EventProperty.ALARM_TYPE);
        Number alarmTriggerMinutes = (Number) row.get(EventProperty.ALARM_TRIGGER_MINUTES);
        Timestamp alarmTriggerTimestamp = (Timestamp) row.get(EventProperty.ALARM_TRIGGER_TIMESTAMP);
        String alarmEmailRecipients = (String) row.get(EventProperty.ALARM_EMAIL_RECIPIENTS);

        // A missing modification timestamp throws instead of skipping the row, because the ETag,
        // and with it the clients' change detection, is built from this value.
        if (dateRowModified == null) {
            throw new IllegalStateException("Sync failed because record ID " + pkValue + " in the event table has an empty modification timestamp. Please do a replace operation in FileMaker to set a modification timestamp on all records.");
        }

        TimeZone timeZoneForEvent = null;
        VEventWrapper eventWrapper;
        // Stored iCalendar text is the starting point and supplies the event's zone. If parsing
        // fails, an empty VEVENT is used and the steps below rebuild the fields from the columns.
        if (ics != null) {
            try {
                eventWrapper = ICalUtil.icalEventForString(ics);
                timeZoneForEvent = eventWrapper.getTimeZone();
            }
            catch (Exception e) {
                log.log(Level.WARNING, "Could not parse eventData for " + uuid, e);
                log.log(Level.CONFIG, "ics data: (" + ics + ")");
                eventWrapper = new VEventWrapper(new VEvent());
            }
        }
        else {
            // With no stored text, a placeholder event dated now is created; setWhen and
            // setSummary overwrite its dates and summary further down.
            eventWrapper = new VEventWrapper(new VEvent(new net.fortuna.ical4j.model.Date(System.currentTimeMillis()), "New Event"));
            if (uuid != null && uuid.length() != 0) {
                eventWrapper.getEvent().getProperties().add(new Uid(uuid));
            }
            timeZoneForEvent = timeZoneForCalendar;
        }

        // A TIMEZONE column value overrides the zone from the iCalendar text or the calendar. Java
        // maps an unknown id to GMT.
        String timeZoneId = (String) row.get(EventProperty.TIMEZONE);
        if (timeZoneId != null) {
            timeZoneForEvent = TimeZone.getTimeZone(timeZoneId);
        }

        VEvent eventData = eventWrapper.getEvent();
        PropertyList propertyList = eventData.getProperties();

        boolean didGenerateUUID = false;
        // A row with no UUID gets a random one, but only if it has a summary; rows that have
        // neither are skipped.
        if (uuid == null || uuid.length() == 0) {
            if (summary == null) {
                log.log(Level.WARNING, "summary is null for event with primary key " + pkValue + ", skipping");
                return null;
            }
            uuid = UUID.randomUUID().toString();
            didGenerateUUID = true;
        }
        // The href is the parent href followed by the UUID and ".ics", so the parent is expected
        // to end with a separator: "/cal/" and "abc" give "/cal/abc.ics".
        EventResource result = new EventResource(parentHref + uuid + ".ics", uuid, CalDAVResourceManager.etagForModifiedDate(dateRowModified), eventWrapper, pkValue);
        if (didGenerateUUID) {
            try {
                // The UUID is written back on the same connection. Because that write changes the
                // row, the modification timestamp is read again so the ETag and LAST-MODIFIED
                // match the stored row.
                dateRowModified = result.updateEventUUID(pkValue, uuid, resultSet.getStatement().getConnection(), mapping, eventTableName);
            }
            catch (Exception e) {
                log.log(Level.WARNING, "Unable to write uuid data " + uuid + " to event with primary key " + pkValue + "; skipping", e);
                return null;
            }
        }

        // Normalizes partial times. A start time with an end date but no end time becomes either a
        // same-day event with a one-hour default (the end date is dropped when it equals the start
        // date) or an all-day span (the start time is dropped when the dates differ). For example,
        // start day D at 09:00 and end day D with no end time gives 09:00 to 10:00.
        if (timeStart != null && dateEnd != null && timeEnd == null) {
            if (dateStart.getTime() == dateEnd.getTime()) {
                dateEnd = null;
            }
            else {
                timeStart = null;
            }
        }
        else if (timeStart == null && dateEnd != null && timeEnd != null) {
            // An end time without a start time cannot form a timed event, so it is dropped and the
            // row becomes all-day.
            timeEnd = null;
        }

        try {
            // All-day DTEND is exclusive, so one day is added to the last day. A single day D
            // gives DTSTART D and DTEND D+1, both at UTC midnight.
            if (timeStart == null) {
                // all day events start at 00 UTC
                if (dateEndUTC == null) {
                    cal.setTime(dateStartUTC);
                } else {
                    cal.setTime(dateEndUTC);
                }
                cal.add(Calendar.DAY_OF_MONTH, 1);

                result.setWhen(dateStartUTC, null, cal.getTime(), null, true);
            }
            else {
                // Timed events join the date and time in the calendar's zone through
                // millisecondsFromDateAndTime; the event's own zone is attached afterwards in
                // setWhen.
                java.util.Date startTimestamp = new java.util.Date(millisecondsFromDateAndTime(dateStart, timeStart, timeZoneForCalendar));

                java.util.Date endTimestamp;
                if (timeEnd == null) {
                    if (dateEnd == null) {
                        // With no end information, the event defaults to one hour after its start.
                        cal.setTime(startTimestamp);
                        cal.add(Calendar.HOUR_OF_DAY, 1);
                        endTimestamp = cal.getTime();
                    }
                    else {
                        if (dateStart.getTime() != dateEnd.getTime()) {
                            throw new IllegalStateException("Programming error; dateStart " + dateStart + " is not the same as date end " + dateEnd);
                        }
                        // dateEnd is the same day as dateStart, so the end timestamp is built from dateStart
                        endTimestamp = new java.util.Date(millisecondsFromDateAndTime(dateStart, timeEnd, timeZoneForCalendar));
                    }
                }
                else {
                    // An end time without an end date is placed on the start day.
                    if (dateEnd == null) {
                        endTimestamp = new java.util.Date(millisecondsFromDateAndTime(dateStart, timeEnd, timeZoneForCalendar));
                    }
                    else {
                        endTimestamp = new java.sql.Date(millisecondsFromDateAndTime(dateEnd, timeEnd, timeZoneForCalendar));
                    }
                }
                // setWhen throws InvalidCalendarDataException when the end comes before the start,
                // and the row is then skipped with null.
                result.setWhen(startTimestamp, timeZoneForEvent, endTimestamp, timeZoneForEvent, false);
            }
        } catch (InvalidCalendarDataException e) {
            log.log(Level.WARNING, "Could not generate calendar data:" + e, e);
            return null;
        }
        // dateRowModified is the value read again after a UUID write, when there was one.
        result.setLastModified(dateRowModified);
        result.setCreatedDate(dateCreated);
        result.setSummary(summary);

        // An empty description is not written, so a description from the stored iCalendar text
        // stays. setUrl and setLocation with null remove the property instead.
        if (description != null && description.length() > 0) {
            result.setDescription(description);
        }
        result.setUrl(url);
        result.setLocation(location);
        // From here on the key is held as a string, which updateToDatabase binds as VARCHAR.
        result.setPkValue(pkValue.toString());

        // The alarm type column may hold several types, one per line. Each is upper-cased and
        // MESSAGE is treated as DISPLAY. For the trigger, minutes take priority over a timestamp,
        // with 10 minutes before the start as the fallback.
        if (alarmType != null && alarmType.length() != 0) {
            for (String eachType : alarmType.split("\n")) {
                eachType = eachType.toUpperCase();
                if ("MESSAGE".equals(eachType)) {
                    eachType = "DISPLAY";
                }
                if ("EMAIL".equalsIgnoreCase(eachType) && alarmEmailRecipients != null) {
                    log.log(Level.INFO, "alarm of type Email for " + result.getUuid());
                    // Recipients are also one per line; _setEmailAlarmRecipients skips blanks and
                    // adds the mailto: prefix.
                    List<String> recipients = Arrays.asList(alarmEmailRecipients.split("\n"));
                    if (alarmTriggerMinutes != null) {
                        // Alarms of the same type share one VALARM through getOrCreateAlarmOfType,
                        // so a repeated type line or an alarm from the stored text has its trigger
                        // overwritten, not duplicated.
                        result.setEmailAlarm(recipients, alarmTriggerMinutes.intValue());
                    }
                    else if (alarmTriggerTimestamp != null) {
                        result.setEmailAlarm(recipients, alarmTriggerTimestamp);
                    }
                    else {
                        result.setEmailAlarm(recipients, 10); // default to 10 minutes before value
                    }
                }
                else if ("DISPLAY".equalsIgnoreCase(eachType)) {
                    log.log(Level.INFO, "alarm of type Display for " + result.getUuid());
                    if (alarmTriggerMinutes != null) {
                        result.setAlertAlarm(alarmTriggerMinutes.intValue());
                    }
                    else if (alarmTriggerTimestamp != null) {
                        result.setAlertAlarm(alarmTriggerTimestamp);
                    }
                    else {
                        result.setAlertAlarm(10); // default to 10 minutes before value
                    }
                }
                else if ("AUDIO".equalsIgnoreCase(eachType)) {
                    log.log(Level.INFO, "alarm of type Audio for " + result.getUuid());
                    if (alarmTriggerMinutes != null) {
                        result.setAudioAlarm(alarmTriggerMinutes.intValue());
                    }
                    else if (alarmTriggerTimestamp != null) {
                        result.setAudioAlarm(alarmTriggerTimestamp);
                    }
                    else {
                        result.setAudioAlarm(10); // default to 10 minutes before value
                    }
                }
                else if ("NONE".equalsIgnoreCase(eachType)) {
                    // no alarm requested
                }
                else if ("PROCEDURE".equalsIgnoreCase(eachType)) {
                    log.info("Ignoring PROCEDURE alarm type; this is not supported by Zulu");
                }
                else {
                    log.warning("Unrecognized alarm type when reading from FileMaker: " + eachType);
                }
            }
        }

        // Each custom column becomes an X- property named by its mapping. The first existing
        // property with that name is removed first, so re-reading a row does not pile up copies.
        for (CustomValue eachCustomValue : customValues) {
            Property oldCustom = propertyList.getProperty(eachCustomValue.fieldMapping.getCustomIcalAttributeName());
            if (oldCustom != null) {
                propertyList.remove(oldCustom);
            }
            propertyList.add(new XProperty(eachCustomValue.fieldMapping.getCustomIcalAttributeName(), (String) eachCustomValue.value));
        }
        return result;
    }
    
    /**
     * Adds the ETag and content type to every property response; the serialized event is only
     * built when calendar-data was requested.
     */
    @Override
    public void readProperties(PropFind propFind, PropFind.FindResponse response, HttpServletRequest request) throws IOException {
        super.readProperties(propFind, response, request);
        response.add(WebDAV.ETAG, new Text(etag));
        response.add(WebDAV.CONTENT_TYPE, new Text("text/calendar; component=vevent"));

        if ( propFind.isQuerying( DOMUtil.CALENDAR_DATA ) ) {
            response.add( DOMUtil.CALENDAR_DATA,
                    new CDATA(ICalUtil.stringForVEvent(vevent, false, CalDAVResourceManager.VERSION, true))) ;
        }
        response.add(WebDAV.SUPPORTED_REPORT_SET, WebDAV.createElement(WebDAV.SUPPORTED_REPORT_SET));
    }

    /**
     * The event is serialized again on every call and encoded as UTF-8; getSize does the same so
     * the reported length matches these bytes.
     */
    public InputStream getInputStream(HttpServletRequest request) throws ActionUnauthorizedException, IOException, NeedLoginException {
        String icsString = ICalUtil.stringForVEvent(vevent, false, CalDAVResourceManager.VERSION, true);
        return new ByteArrayInputStream(icsString.getBytes("utf-8"));
    }

    public long getSize() throws IOException {
        String icsString = ICalUtil.stringForVEvent(vevent, false, CalDAVResourceManager.VERSION, true);
        return icsString.getBytes("utf-8").length;
    }

    public VEventWrapper getEventData() {
        return vevent;
    }

    /**
     * Returns null, not an empty list, when the event has no alarms; otherwise returns one ACTION
     * value per alarm, in order.
     */
    @Override
    public List<String> getAlarmTypes() {
        List<String> result = new ArrayList<String>();
        ComponentList alarms = vevent.getEvent().getAlarms();
        if (alarms == null || alarms.isEmpty()) return null;
        for (Object eachAlarm : alarms) {
            result.add(((VAlarm)eachAlarm).getAction().getValue());
        }
        return result;
    }

    /**
     * Uses the first alarm whose trigger is a duration and returns that whole duration in minutes:
     * -PT1H gives 60 and -P1D gives 1440. Seconds are not counted.
     */
    public Integer getAlarmTriggerMinutes() {
        for (Object o : vevent.getEvent().getAlarms()) {
            VAlarm eachAlarm = (VAlarm)o;
            Dur dur = eachAlarm.getTrigger().getDuration();
            if (dur != null) {
                // Weeks and days become hours and then minutes: P1W2DT3H gives ((1*7+2)*24+3)*60 =
                // 13140. Returns null when no alarm has a duration trigger.
                return ((dur.getWeeks() * 7 + dur.getDays()) * 24 + dur.getHours()) * 60 + dur.getMinutes();
            }
        }
        return null;
    }

    /**
     * Returns the absolute trigger of the first alarm that has one, either a date-time or a date;
     * alarms with a duration trigger are passed over.
     */
    public java.util.Date getAlarmTriggerTimestamp() {
        for (Object o : vevent.getEvent().getAlarms()) {
            VAlarm eachAlarm = (VAlarm) o;
            if (eachAlarm.getTrigger().getDateTime() != null) {
                return eachAlarm.getTrigger().getDateTime();
            }
            else if (eachAlarm.getTrigger().getDate() != null) {
                return eachAlarm.getTrigger().getDate();
            }
        }
        return null;
    }

    /**
     * An empty recipient list removes every email alarm. Otherwise the first email alarm is reused
     * or created, and its trigger set to the given number of minutes before the start.
     */
    public void setEmailAlarm(List<String> alarmRecipients, Integer alarmTriggerMinutes) {
        if (alarmRecipients.isEmpty()) {
            clearEmailAlarm();
        }
        else {
            VAlarm emailAlarm = _setEmailAlarmRecipients(alarmRecipients);
            // Negating the minutes makes the trigger fall before the start: 15 gives a duration of
            // minus 15 minutes.
            Integer minutes = -1 * alarmTriggerMinutes;
            emailAlarm.getTrigger().setDuration(new Dur(0, 0, minutes, 0));
        }
    }

    /**
     * Same as the minutes form but with an absolute trigger time, given to the alarm as a
     * DateTime.
     */
    public void setEmailAlarm(List<String> alarmRecipients, java.util.Date alarmTriggerTimestamp) {
        if (alarmRecipients.isEmpty()) {
            clearEmailAlarm();
        }
        else {
            VAlarm emailAlarm = _setEmailAlarmRecipients(alarmRecipients);
            emailAlarm.getTrigger().setDateTime(new DateTime(alarmTriggerTimestamp));
        }
    }

    public void clearEmailAlarm() {
        removeAlarmsOfType(Action.EMAIL);
    }

    /**
     * Clears and refills the ATTENDEE list of the first email alarm, creating that alarm if none
     * exists.
     */
    private VAlarm _setEmailAlarmRecipients(List<String> alarmRecipients) {
        VAlarm emailAlarm = getOrCreateAlarmOfType(Action.EMAIL);
        // Attendee is actually for people who are invited to the event. Not ideal naming but we can use
        // it here to specify who should receive the email alarm notification.
        emailAlarm.getProperties("ATTENDEE").clear();
        for (String eachRecipient : alarmRecipients) {
            if ( (eachRecipient == null) || (eachRecipient.length() == 0) ) {
                continue;
            }
            // A value without the mailto: prefix (in any case) is reduced to the part between '<'
            // and '>' when it contains '<', then prefixed: "Name <user@host>" becomes
            // "mailto:user@host".
            if (! eachRecipient.toLowerCase().startsWith("mailto:")) {
                if (eachRecipient.indexOf('<') != -1) {
                    eachRecipient = eachRecipient.replaceAll("^.*<", "").replaceAll(">.*$", "");
                }
                eachRecipient = "mailto:" + eachRecipient;
            }
            try {
                emailAlarm.getProperties().add(new Attendee(eachRecipient));
            } catch (URISyntaxException e) {
                log.log(Level.WARNING, "Invalid ALARM_EMAIL_RECIPIENT value of " + eachRecipient);
            }
        }
        return emailAlarm;
    }

    /**
     * Reads the attendees of the first email alarm only; returns an empty list when there is none.
     */
    public List<String> getEmailAlarmRecipients() {
        List<String> result = new ArrayList<String>();
        ComponentList alarms = vevent.getEvent().getAlarms();
        for (Object eachObject : alarms) {
            VAlarm eachAlarm = (VAlarm) eachObject;
            if (eachAlarm.getAction().getValue().equals(Action.EMAIL.getValue())) {
                PropertyList attendeeList = eachAlarm.getProperties("ATTENDEE");
                for (Object attendeeObject : attendeeList) {
                    Attendee eachAttendee = (Attendee) attendeeObject;
                    result.add(eachAttendee.getValue());
                }
                return result;
            }
        }
        return result;
    }

    /**
     * Null removes every display alarm; otherwise the first display alarm gets a relative trigger
     * that many minutes before the start.
     */
    public void setAlertAlarm(Integer alarmTriggerMinutes) {
        log.log(Level.INFO, "Attempting to set alarm alert " + alarmTriggerMinutes + " minutes before event due");
        if (alarmTriggerMinutes != null) {
            VAlarm alarm = getOrCreateAlarmOfType(Action.DISPLAY);
            int minutes = -1 * alarmTriggerMinutes;
            if (alarm == null) {
                log.warning("alarm was null");
            }
            else if (alarm.getTrigger() == null) {
                log.warning("trigger was null");
            }
            alarm.getTrigger().setDuration(new Dur(0, 0, minutes, 0));
        }
        else {
            clearAlertAlarm();
        }
    }

    /**
     * Null removes every display alarm; otherwise the first display alarm gets an absolute trigger
     * time.
     */
    public void setAlertAlarm(java.util.Date alarmTriggerTimestamp) {
        if (alarmTriggerTimestamp != null) {
            VAlarm alarm = getOrCreateAlarmOfType(Action.DISPLAY);
            alarm.getTrigger().setDateTime(new DateTime(alarmTriggerTimestamp));
        }
        else {
            clearAlertAlarm();
        }
    }

    /**
     * Audio counterpart of setAlertAlarm(Integer): null removes all audio alarms, otherwise a
     * trigger that many minutes before the start.
     */
    public void setAudioAlarm(Integer alarmTriggerMinutes) {
        if (alarmTriggerMinutes != null) {
            VAlarm alarm = getOrCreateAlarmOfType(Action.AUDIO);
            int minutes = -1 * alarmTriggerMinutes;
            alarm.getTrigger().setDuration(new Dur(0, 0, minutes, 0));
        }
        else {
            removeAlarmsOfType(Action.AUDIO);
        }
    }

    /**
     * Audio counterpart of setAlertAlarm(Date), using an absolute trigger.
     */
    public void setAudioAlarm(java.util.Date alarmTriggerTimestamp) {
        if (alarmTriggerTimestamp != null) {
            VAlarm alarm = getOrCreateAlarmOfType(Action.AUDIO);
            alarm.getTrigger().setDateTime(new DateTime(alarmTriggerTimestamp));
        }
        else {
            removeAlarmsOfType(Action.AUDIO);
        }
    }

    public void clearAlertAlarm() {
        removeAlarmsOfType(Action.DISPLAY);
    }

    /**
     * Matches alarms by ACTION value and removes each one through the iterator, so the list is not
     * changed under a running loop.
     */
    private void removeAlarmsOfType(Action type) {
        for (ListIterator iterator = vevent.getEvent().getAlarms().listIterator(); iterator.hasNext(); ) {
            VAlarm eachAlarm = (VAlarm) iterator.next();
            if (eachAlarm.getAction().getValue().equals(type.getValue())) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns the first alarm with this action. Otherwise it creates one with the event summary as
     * description (an email alarm gets a reminder text instead) and an empty trigger for the caller
     * to fill.
     */
    private VAlarm getOrCreateAlarmOfType(Action type) {
        // Alarms are matched by ACTION text, so an alarm parsed from stored text matches the
        // library's constant of the same value.
        for (Object o : vevent.getEvent().getAlarms()) {
            VAlarm eachAlarm = (VAlarm) o;
            if (eachAlarm.getAction().getValue().equals(type.getValue())) {
                log.log(Level.INFO, "Found an existing alarm of type: " + type.getName());
                return eachAlarm;
            }
        }
        log.log(Level.INFO, "Didn't find an existing alarm of type: " + type.getName() + ", creating a new one.");
        VAlarm newAlarm = new VAlarm();
        newAlarm.getProperties().add(new Description(getSummary()));
        newAlarm.getProperties().add(type);
        Trigger trigger = new Trigger();
        newAlarm.getProperties().add(trigger);
        vevent.getEvent().getAlarms().add(newAlarm);
        if (type.getValue().equals(Action.EMAIL.getValue())) {
            // an email alarm needs a summary and a description; its description replaces the summary one
            newAlarm.getProperties().remove(newAlarm.getProperty(Property.DESCRIPTION));
            newAlarm.getProperties().add(new Summary("Alarm notification"));
            newAlarm.getProperties().add(new Description("This is an event reminder"));
        }
        log.log(Level.INFO, "New alarm created of type " + newAlarm.getProperties().getProperty("type"));
        return newAlarm;
    }

	/**
	 * Null-safe read of a property's value.
	 */
	private static String propertyValue(Property p) {
		return p == null? null : p.getValue();
	}

    /**
     * Null removes the first property with that name; otherwise the property is created by name
     * when missing and its value set. URI errors from URL-valued properties become
     * MalformedURLException and parse errors become IOException.
     */
    private void setPropertyValue(Component event, String propName, String value) throws IOException {
        Property p = event.getProperty(propName);

        if (value == null) {
            if (p != null) event.getProperties(propName).remove(p);
            return;
        }

        if (p == null) {
            p = PropertyFactoryImpl.getInstance().createProperty(propName);
            event.getProperties().add(p);
        }

        try {
            p.setValue(value);
        } catch (URISyntaxException e) {
            MalformedURLException ex = new MalformedURLException(value + " is not a valid URL. Error message: " + e.getMessage());
            ex.initCause(e);
            throw ex;
        } catch (ParseException e) {
            throw new IOException(e);
        }
    }

    private void setDate(VEvent event, String propName, net.fortuna.ical4j.model.Date date) {
        // DateTime values are stored as UTC; setWhen later switches DTSTART and DTEND to a named
        // zone when one is given. Plain dates are stored unchanged.
        if (date instanceof DateTime) {
            ((DateTime)date).setUtc(true);
        }
        // The property is looked up or created by name and cast to DateProperty, so only
        // date-valued property names work here.
        DateProperty p = (DateProperty) event.getProperty(propName);
        if (p == null) {
            event.getProperties().add(p = (DateProperty) PropertyFactoryImpl.getInstance().createProperty(propName));
        }
        p.setDate(date);
    }

    public void setPkValue(String pkValue) {
        this.pkValue = pkValue;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Null leaves any existing CREATED value as it is.
     */
    public void setCreatedDate(java.util.Date createdDate) {
        if (createdDate != null) {
            setDate(vevent.getEvent(), "CREATED", new DateTime(createdDate));
        }
    }

    public java.util.Date getCreatedDate() {
        return date(vevent.getEvent().getCreated());
    }

    @Override
    public String getSummary() {
        return propertyValue(vevent.getEvent().getSummary());
	}
	
	public void setSummary(String summary) throws IOException {
		setPropertyValue(vevent.getEvent(), "SUMMARY", summary);
	}

	public void setDescription(String description) throws IOException {
        setPropertyValue(vevent.getEvent(), "DESCRIPTION", description);
	}

	public String getDescription() {
		return propertyValue(vevent.getEvent().getDescription());
	}
	
	public void setLocation(String location) throws IOException {
        setPropertyValue(vevent.getEvent(), "LOCATION", location);
	}
	
	public String getLocation() {
		return propertyValue(vevent.getEvent().getLocation());
	}
	
	public void setUrl(String url) throws IOException {
		setPropertyValue(vevent.getEvent(), "URL", url);
	}
	
	public String getUrl() {
		return propertyValue(vevent.getEvent().getUrl());
	}
	
	@Override
	public java.util.Date getLastModified() {
		return date(vevent.getEvent().getLastModified());
	}

	public void setLastModified(java.util.Date modifiedDate) {
        setDate(vevent.getEvent(), "LAST-MODIFIED", new DateTime(modifiedDate));
    }

    private java.util.Date date(DateProperty dateProperty) {
        return dateProperty == null? null : dateProperty.getDate();
    }

    /**
     * Sets DTSTART and DTEND. All-day events get plain dates; other events get date-times, placed in the given
     * time zones when these are supplied.
     */
    public void setWhen(java.util.Date start, TimeZone startTimezone, java.util.Date end, TimeZone endTimeZone, boolean allDay) throws InvalidCalendarDataException {
		// A null end gives a zero-length event. A start equal to the end is accepted; a start
		// after the end throws.
		if (end == null) end = start;
		if (start.after(end)) {
			throw new InvalidCalendarDataException( "Start date " + new java.util.Date(start.getTime())
                    + " is after end date " + new java.util.Date(end.getTime())
                    + " for " + getId());
		}

        // All-day events get plain dates and no zone.
        if (allDay){
            setDate(vevent.getEvent(), "DTSTART", new net.fortuna.ical4j.model.Date(start));
            setDate(vevent.getEvent(), "DTEND", new net.fortuna.ical4j.model.Date(end));
        }
        else {
            setDate( vevent.getEvent(), "DTSTART", new DateTime(start));
            setDate( vevent.getEvent(), "DTEND", new DateTime(end));
            // Switches DTSTART from UTC to the given zone: the UTC flag is turned off, the instant
            // is set again, and the iCalendar zone is attached.
            if (startTimezone != null) {
                vevent.getEvent().getStartDate().setUtc(false);
                vevent.getEvent().getStartDate().getDate().setTime(start.getTime());
                net.fortuna.ical4j.model.TimeZone icalTimezone = getIcalTimezone(startTimezone);
                vevent.getEvent().getStartDate().setTimeZone(icalTimezone);
            }
            // DTEND gets its zone only when an end property is present.
            if (endTimeZone != null && vevent.getEvent().getEndDate() != null) {
                vevent.getEvent().getEndDate().setUtc(false);
                vevent.getEvent().getEndDate().setTimeZone(getIcalTimezone(endTimeZone));
            }
        }
    }

    /**
     * The four US abbreviations are mapped to region ids before the lookup; any other id goes to
     * the registry as it is.
     */
    public static net.fortuna.ical4j.model.TimeZone getIcalTimezone(TimeZone timeZone) {
        String id = timeZone.getID();
        if ("EST".equals(id)) {
            id = "America/New_York";
        }
        else if ("PST".equals(id)) {
            id = "America/Los_Angeles";
        }
        else if ("CST".equals(id)) {
            id = "America/Chicago";
        }
        else if ("MST".equals(id)) {
            id = "America/Denver";
        }
        return ZONE_REGISTRY.getTimeZone(id);
    }

    /**
	 * Combines a date and an optional time of day into milliseconds since the epoch, adding the offset the
	 * time zone has at the epoch.
	 */
	static long millisecondsFromDateAndTime( @NotNull Date date, @Nullable Time time, @NotNull TimeZone timeZone){
		// Rejects a null zone at once with NullPointerException.
		if (timeZone == null) throw new NullPointerException();
        long timeMillis = time == null? 0 : time.getTime();
		long dateMillis = date.getTime();

		// Uses the zone's offset at the epoch rather than at the given date. For a zone 5 hours
		// behind UTC the offset is -18,000,000 ms, so date millis D and a time whose getTime is
		// 32,400,000 give D + 9 h - 5 h.
		long timeZoneOffset = timeZone.getOffset(0);
		return dateMillis + timeMillis + timeZoneOffset;
	}

    /**
     * Writes the UUID into the row with the given key, then reads the row's modification column
     * back to set a new ETag and return that timestamp. An update that touches no row throws
     * SQLException, which fromResultSet catches before skipping the row.
     */
    private Timestamp updateEventUUID(Object primaryKeyValue, String uuid, Connection connection, FieldMap mapping, String eventTableName) throws SQLException {
		String quotedEventTable = DBUtil.quoteTableName(eventTableName);
		String updateSql = "UPDATE " + quotedEventTable + " SET  " + mapping.getUUIDColumnQuoted() + "=? WHERE " + mapping.getIdColumnQuoted() + "=?";
        PreparedStatement update = connection.prepareStatement(updateSql);
        String selectSql = "SELECT " + mapping.getModifiedColumnQuoted() + " FROM " + quotedEventTable + " WHERE " + mapping.getIdColumnQuoted() + " = ?";
        PreparedStatement select = connection.prepareStatement(selectSql);
        try {
            int param = 0;
            update.setString(++param, uuid);
            update.setObject(++param, primaryKeyValue);
            log.log(Level.INFO, updateSql + " ; href=" + uuid + " ; id=" + primaryKeyValue);
            int updateCount = update.executeUpdate();
            if (updateCount == 0) {
                throw new SQLException("Failed to update href for " + getHref());
            }
            select.setObject(1, primaryKeyValue);
            ResultSet rs = select.executeQuery();
            log.log(Level.INFO, selectSql + " ; href=" + uuid + " ; id=" + primaryKeyValue);
            rs.next();
            Timestamp dateRowModified = rs.getTimestamp(1);
            setEtag(CalDAVResourceManager.etagForModifiedDate(dateRowModified));
            return dateRowModified;
        }
        finally {
            DBUtil.closeQuietly(update);
            DBUtil.closeQuietly(select);
        }
    }

    /**
     * True only when DTSTART exists and holds a plain date; an event without DTSTART counts as
     * timed.
     */
    public boolean isAllDay() {
        return vevent.getEvent().getStartDate() != null && !(vevent.getEvent().getStartDate().getDate() instanceof DateTime);
	}
    
    public java.util.Date getStartDate() {
        return date(vevent.getEvent().getStartDate());
	}
    
    public java.util.Date getEndDate() {
		return date(vevent.getEvent().getEndDate());
	}
    
    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    /**
     * Builds an insert or update from the mappings. Each mapping is included according to its
     * insert or update flag, null values are skipped, and the filter column is left out of the
     * loop and written last from filterValue.
     */
    private DatabaseWriter createEventWriter(boolean insert, FieldMap mapping, String filterKey, String filterValue, TimeZone timeZone, String quoteString, String eventTableName) throws IOException {
        DatabaseWriter writer = new DatabaseWriter(quoteString, insert ? DatabaseWriter.OperationType.Insert : DatabaseWriter.OperationType.Update, eventTableName, false, new String[]{mapping.getIdColumnNotQuoted()});
        // This write's own calendar, set to the column's zone before each use.
        Calendar cal = Calendar.getInstance();

        for (FieldMapping eachMapping : mapping.getFieldMappings()) {
            boolean include = insert ? eachMapping.includeInInsert() : eachMapping.includeInUpdate();
            if (include && ! eachMapping.getColumnName().equalsIgnoreCase(filterKey) ) {
                Object value = eachMapping.getValueFromEvent(vevent, uuid);
                if (value == null) continue;
                // All-day events have no time of day, so their time columns are written as empty
                // strings.
                if ( (eachMapping.getProperty() == EventProperty.END_TIME || eachMapping.getProperty() == EventProperty.START_TIME) && isAllDay()) {
                    // an all-day event has no time of day, so its time columns are cleared
                    writer.setString(eachMapping.getColumnName(), "", false);
                }
                else if (eachMapping.getProperty() == EventProperty.START_DATE) {
                    java.sql.Date sqlDate;
                    if (isAllDay()) {
                        cal.setTimeZone(net.fortuna.ical4j.model.TimeZone.getTimeZone("GMT"));
                        // The all-day start is a UTC midnight. Subtracting the JVM default zone's
                        // offset moves it to local midnight of the same day: with a default zone
                        // of UTC+2, D 00:00 UTC becomes D-1 22:00 UTC, which is D 00:00 local.
                        sqlDate = new java.sql.Date(getStartDate().getTime() - java.util.TimeZone.getDefault().getOffset(getStartDate().getTime()));
                    }
                    else {
                        cal.setTimeZone(timeZone);
                        sqlDate = new java.sql.Date(getStartDate().getTime());
                    }
                    writer.setDate(eachMapping.getColumnName(), sqlDate, false);
                }
                else if (eachMapping.getProperty() == EventProperty.END_DATE) {
                    // For all-day events DTEND is exclusive, so one day is taken off in GMT before
                    // the same default-zone shift: DTEND D+1 is stored as D. Timed ends are stored
                    // as their instant.
                    java.util.Date endDate = getEndDate();
                    cal.setTime(endDate);
                    java.sql.Date sqlDate;
                    if (isAllDay()) {
                        cal.setTimeZone(net.fortuna.ical4j.model.TimeZone.getTimeZone("GMT"));
                        cal.add(java.util.Calendar.DAY_OF_MONTH, -1);
                        sqlDate = new java.sql.Date(cal.getTimeInMillis() - java.util.TimeZone.getDefault().getOffset(cal.getTimeInMillis()));
                    }
                    else {
                        cal.setTimeZone(timeZone);
                        sqlDate = new java.sql.Date(cal.getTimeInMillis());
                    }
                    writer.setDate(eachMapping.getColumnName(), sqlDate, false);
                }
                else if (value instanceof String) {
                    writer.setString(eachMapping.getColumnName(), (String) value);
                }
                else if (value instanceof Integer) {
                    writer.setInt(eachMapping.getColumnName(), ((Integer)value).intValue());
                }
                else if (value instanceof DateAndTimeZone) {
                    DateAndTimeZone dtz = (DateAndTimeZone) value;
                    // All-day values are forced to GMT, matching the UTC midnights used for
                    // all-day DTSTART and DTEND.
                    if (isAllDay()) {
                        dtz = new DateAndTimeZone(dtz.getTime(), TimeZone.getTimeZone("GMT"));
                    }
                    if (dtz.getTimeZone() == null) {
                        writer.setDate(eachMapping.getColumnName(), dtz);
                    }
                    else {
                        cal.setTimeZone(timeZone);
                        writer.setDate(eachMapping.getColumnName(), dtz, false);
                    }
                }
                else if (value instanceof TimeAndTimeZone) {
                    TimeAndTimeZone ttz = (TimeAndTimeZone) value;
                    if (ttz.getTimeZone() == null) {
                        writer.setTime(eachMapping.getColumnName(), ttz, false);
                    }
                    else {
                        cal.setTimeZone(timeZone);
                        writer.setTime(eachMapping.getColumnName(), ttz, cal, false);
                    }
                }
                else if (value instanceof Date) {
                    writer.setDate(eachMapping.getColumnName(), (Date) value);
                }
                else if (value instanceof Timestamp) {
                    writer.setTimestamp(eachMapping.getColumnName(), (Timestamp) value, cal, false);
                }
                else {
                    throw new IllegalArgumentException("Unable to set object of type '" + value.getClass().getName() + "'");
                }
            }
        }
        // A leading "=" on the filter value is dropped, so "=abc" is stored as "abc".
        if (! StringUtils.isEmpty(filterKey)) {
            String filterValueParameter = (filterValue != null && filterValue.startsWith("=")) ? filterValue.substring(1) : filterValue;
            writer.setString(filterKey, filterValueParameter);
        }
        writer.setString("-script", CALLBACK_POST_EDIT);
        return writer;
    }

    /**
     * The key and the ETag are read from the generated keys by column name; if no generated row
     * comes back, both keep their previous values.
     */
    void insertToDatabase(Connection connection, FieldMap mapping, String filterKey, String filterValue, TimeZone timeZone, String eventTableName) throws SQLException, IOException {
        DatabaseWriter writer = createEventWriter(true, mapping, filterKey, filterValue, timeZone, connection.getMetaData().getIdentifierQuoteString(), eventTableName);
        Statement ps = writer.execute(connection);
        try {
            ResultSet genKeys = ps.getGeneratedKeys();
            if (genKeys.next()) {
                setPkValue(genKeys.getString(mapping.getIdColumnNotQuoted()));
                setEtag(CalDAVResourceManager.etagForModifiedDate(genKeys.getTimestamp(mapping.getModifiedColumnNotQuoted())));
            }
        }
        finally {
            ps.close();
        }
    }

    /**
     * Updates the row with this event's key. When the request has an If-Match that parses to a
     * timestamp and the mapping has a modification column, the update also requires that column to
     * match, so a row changed since then updates nothing. Zero updated rows, whether from that
     * check or a missing key, throw PreconditionFailedException.
     */
    void updateToDatabase(Connection connection, FieldMap mapping, @Nullable HttpServletRequest request, String filterKey, String filterValue, TimeZone timeZone, String eventTableName) throws IOException, SQLException, PreconditionFailedException {
        String modifiedFieldName = mapping.getModifiedColumnNotQuoted();
        Timestamp ifMatchTimestampOptional = null;
        if (request != null) {
            ifMatchTimestampOptional = EventsCollectionResource.timestampForIfMatch(request.getHeader("If-Match"));
        }

		boolean useModTime = ifMatchTimestampOptional != null && modifiedFieldName != null;

        String eventTableNameQuoted = DBUtil.quoteTableName(eventTableName);
        DatabaseWriter writer = createEventWriter(false, mapping, filterKey, filterValue, timeZone, connection.getMetaData().getIdentifierQuoteString(), eventTableNameQuoted);
        // The key is bound as VARCHAR, which matches the string form fromResultSet stores.
        writer.where(mapping.getIdColumnNotQuoted(), pkValue, Types.VARCHAR);

		if (useModTime) {
            writer.where(modifiedFieldName, ifMatchTimestampOptional, Types.TIMESTAMP );
        }

        writer.execute(connection);

		int updateCount = writer.getUpdateCount();
        if (updateCount == 0){
            throw new PreconditionFailedException("Another user has modified this event" );
        }
        String pkNameQuoted = mapping.getIdColumnQuoted();
        // The modification column is read back after the update because the write changes it, and
        // the new ETag must reflect the stored value.
        PreparedStatement etagPs = connection.prepareStatement("SELECT " + DBUtil.quoteColumnName(modifiedFieldName) + " FROM " + eventTableNameQuoted + " WHERE " + pkNameQuoted + "=?");
        etagPs.setObject(1, pkValue);
        String newEtag = null;
        ResultSet rs = etagPs.executeQuery();
        try {
            if (rs.next()) {
                newEtag = CalDAVResourceManager.etagForModifiedDate(rs.getTimestamp(1));
            }
            else {
                // When the row cannot be read back, the ETag becomes null.
                log.warning("Could not retrieve modified row from database to get the ETag value; using null instead");
            }
        }
        finally {
            rs.close();
            DBUtil.closeQuietly(etagPs);
        }
        setEtag(newEtag);
    }

    /**
     * Holds a custom mapping and its raw column value until fromResultSet has built the event and
     * can add them as X- properties.
     */
    private static class CustomValue {
        private FieldMapping fieldMapping;
        private Object value;

        public CustomValue(FieldMapping fieldMapping, Object value) {
            this.fieldMapping = fieldMapping;
            this.value = value;
        }
    }

    /**
     * Returns the zone held by the wrapper, for example the one found while parsing stored text.
     */
    public TimeZone getTimeZone() {
        return vevent.getTimeZone();
    }
    
    public java.util.Date getModifiedDate() {
        return date(vevent.getEvent().getLastModified());
	}

	public void setModifiedDate(java.util.Date modifiedDate) {
        setDate(vevent.getEvent(), "LAST-MODIFIED", new DateTime(modifiedDate));
    }

	/**
	 * Returns the RECURRENCE-ID value, or null when there is none.
	 */
	public String getRecurrence() {
		return propertyValue(vevent.getEvent().getRecurrenceId());
	}

	public void setRecurrence(String recurrence) {
		throw new AbstractMethodError("not implemented");
	}

    /**
     * Uses only the first element, wrapped in a minimal VCALENDAR with one VEVENT, and replaces
     * the whole event with the parsed result, so earlier properties and alarms are dropped. On a
     * parse error the old event is kept and the error logged.
     */
    public void setRecurrence(String[] recurrence) {
        try {
            StringBuilder fullIcsString = new StringBuilder()
            .append("BEGIN:VCALENDAR\n")
            .append("VERSION:2.0\n")
            .append("PRODID:-//ExampleSoft//FMCalDAV 1.253//EN\n")
            .append("CALSCALE:GREGORIAN\n")
            .append("BEGIN:VEVENT\n")
            .append(recurrence[0]).append("\n")
            .append("END:VEVENT\n")
            .append("END:VCALENDAR");
            vevent = ICalUtil.icalEventForString(fullIcsString.toString());
        } catch (ParserException e) {
            log.log(Level.SEVERE, "Could not parse the VEVENT data from the Google recurrence data. " +
                    "This event will not have its fields set correctly. Error message: " + e.toString(), e);
        }
    }

    /**
     * The UUID doubles as the id, which setWhen puts in its error message.
     */
    public String getId() {
		return uuid;
	}
}
