/*
 * Syncs the events of one Google calendar with rows of the FileMaker side. Reads page through the
 * calendar's events, either all of them or those updated since a timestamp including deleted ones,
 * and turn each event into a SyncObject through syncObject and toRow. Writes run one operation at
 * a time and report each outcome to the callback instead of throwing. toRow and toEvent are the
 * two halves of the mapping; both are driven by the column names in sync order and share the zone
 * from zone(). The API service is built lazily from the account's tokens and reused.
 */
package com.nortetix.google;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventAttendee;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.EventReminder;
import com.google.api.services.calendar.model.Events;
import com.nortetix.mirror.config.server.AbstractEventNode;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.sync.AbortException;
import com.nortetix.sync.DeleteOperation;
import com.nortetix.sync.DeleteResult;
import com.nortetix.sync.DidNotWriteRecordException;
import com.nortetix.sync.InsertResult;
import com.nortetix.sync.OperationCallback;
import com.nortetix.sync.SyncObject;
import com.nortetix.sync.SyncObjectCollection;
import com.nortetix.sync.SyncObjectStream;
import com.nortetix.sync.UpdateResult;
import com.nortetix.sync.WriteOperation;

import java.io.IOException;
import java.sql.Time;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * The events of one Google calendar (id = the table's occurrence name). A row holds the values of
 * the data columns in sync order, named as the wizard names them (summary, startDate, endDate,
 * startTime, endTime, description, alarmType, alarmTriggerMinutes, location, RequiredAttendees,
 * OptionalAttendees), typed as the FileMaker side reads them: dates as java.sql.Date at 00:00 UTC
 * of the day, times as java.sql.Time (none for an all-day event, whose endDate is its last day),
 * attendees and alarm types one per line. Local dates and times are in the systemTimeZone zone,
 * else the JVM's.
 */
public class GoogleEventNode extends AbstractEventNode {

    private final Account account;
    /**
     * Left out of any serialized form; it is null until the first request and then reused for all
     * later calls.
     */
    private transient com.google.api.services.calendar.Calendar service;

    public GoogleEventNode(Account account, TableConfig tableConfig, List<ColumnInfo> dataColumns) {
        super(tableConfig, dataColumns);
        this.account = account;
    }

    public String getUsername() {
        return account.getUsername();
    }

    private String calendarId() {
        return tableConfig.getTableOccurrenceName();
    }

    private com.google.api.services.calendar.Calendar service() throws IOException {
        if (service == null) {
            service = GoogleOAuth.getSharedInstance().getServiceFromAccessTokens(account.getAccessTokens());
        }
        return service;
    }

    /** Every event for 0; otherwise the events updated since, a cancelled one with null data. */
    public SyncObjectStream<Object[]> getModificationsSince(long timestampInMillis, boolean includeEtag, boolean includeData) throws IOException {
        // All pages are gathered in memory before the collection is returned.
        List<SyncObject<Object[]>> result = new ArrayList<SyncObject<Object[]>>();
        String pageToken = null;
        do {
            com.google.api.services.calendar.Calendar.Events.List list = service().events().list(calendarId())
                    .setMaxResults(250).setPageToken(pageToken);
            // A timestamp of 0 means a full read, with no updatedMin and deleted events kept
            // hidden. With a timestamp, showDeleted makes cancelled events appear so that their
            // deletion can be synced.
            if (timestampInMillis > 0) {
                list.setUpdatedMin(new DateTime(timestampInMillis)).setShowDeleted(true);
            }
            // The table's earliest start date is applied to full and incremental reads alike.
            if (tableConfig.getMinStartDate() != null) {
                list.setTimeMin(new DateTime(tableConfig.getMinStartDate()));
            }
            Events events = list.execute();
            if (events.getItems() != null) {
                for (Event each : events.getItems()) {
                    result.add(syncObject(each, includeData));
                }
            }
            pageToken = events.getNextPageToken();
        } while (pageToken != null);
        return new SyncObjectCollection<Object[]>(result, null, null);
    }

    /** Fills in each event by id; one that is gone or cancelled maps to null. */
    public void getSyncObjects(LinkedHashMap<String, SyncObject> nodeIDs, boolean includeData, boolean applyFilter) throws IOException {
        // Putting a value for a key that already exists keeps that key's place in the
        // LinkedHashMap, so the caller's order is preserved.
        for (String id : new ArrayList<String>(nodeIDs.keySet())) {
            try {
                Event event = service().events().get(calendarId(), id).execute();
                nodeIDs.put(id, "cancelled".equals(event.getStatus()) ? null : syncObject(event, includeData));
            } catch (GoogleJsonResponseException e) {
                // 404 and 410 both mean the event no longer exists, and it maps to null like a
                // cancelled event; any other API error stops the whole lookup.
                if (e.getStatusCode() != 404 && e.getStatusCode() != 410) {
                    throw e;
                }
                nodeIDs.put(id, null);
            }
        }
    }

    public void insert(List<WriteOperation> writeOperations, OperationCallback callback, boolean skipWritebackValue) throws AbortException {
        for (WriteOperation op : writeOperations) {
            try {
                // A fresh Event is filled from the row, and Google assigns the id and etag that
                // the result records.
                Event event = service().events().insert(calendarId(), toEvent((Object[]) op.getData(), new Event())).execute();
                // The event's created time becomes the insert timestamp, or 0 when Google returns
                // none.
                callback.operationDidExecute(new InsertResult(op, event.getId(), event.getEtag(), null, null, millis(event.getCreated()), true, null));
            } catch (Exception e) {
                callback.operationDidExecute(new InsertResult(op, failure("insert an event", e)));
            }
        }
    }

    public void update(List<WriteOperation> writeOperations, OperationCallback callback) throws AbortException {
        for (WriteOperation op : writeOperations) {
            try {
                // The current event is fetched first so that toEvent writes over it: fields with
                // no synced column keep Google's values, as do attendees and reminders when their
                // columns are absent. Each update therefore costs two requests.
                Event existing = service().events().get(calendarId(), op.getTargetNodeId()).execute();
                Event event = service().events().update(calendarId(), op.getTargetNodeId(), toEvent((Object[]) op.getData(), existing)).execute();
                callback.operationDidExecute(new UpdateResult(op, event.getEtag(), null, true, null));
            } catch (Exception e) {
                callback.operationDidExecute(new UpdateResult(op, failure("update event " + op.getTargetNodeId(), e)));
            }
        }
    }

    public void delete(List<DeleteOperation> deleteOperations, OperationCallback callback) throws AbortException {
        for (DeleteOperation op : deleteOperations) {
            try {
                service().events().delete(calendarId(), op.getTargetNodeId()).execute();
                callback.operationDidExecute(new DeleteResult(op));
            } catch (GoogleJsonResponseException e) {
                // An event that is already gone (404 or 410) is reported with DeleteResult(op,
                // true) instead of a failure; other API errors become failures.
                callback.operationDidExecute(e.getStatusCode() == 404 || e.getStatusCode() == 410
                        ? new DeleteResult(op, true) : new DeleteResult(op, failure("delete event " + op.getTargetNodeId(), e)));
            } catch (Exception e) {
                callback.operationDidExecute(new DeleteResult(op, failure("delete event " + op.getTargetNodeId(), e)));
            }
        }
    }

    /** Google refusing the data (400) is not retried until the record changes; anything else is. */
    private DidNotWriteRecordException failure(String what, Exception e) {
        // The second argument is !invalid, so a 400 is marked not to retry. Non-API exceptions
        // carry a null status code and count as retryable.
        boolean invalid = e instanceof GoogleJsonResponseException && ((GoogleJsonResponseException) e).getStatusCode() == 400;
        return new DidNotWriteRecordException("Could not " + what + " in Google calendar " + getCalendarName() + ": " + e.getMessage(),
                !invalid, e instanceof GoogleJsonResponseException ? ((GoogleJsonResponseException) e).getStatusCode() : null, e);
    }

    public String getClientId() {
        return ("google_" + getUsername() + "_" + calendarId()).toLowerCase();
    }

    public void deleteAll() throws AbortException {
        throw new UnsupportedOperationException("Deleting a whole Google calendar's events is not supported");
    }

    @Override
    public String toString() {
        return "Google Events (" + getUsername() + ", " + getCalendarName() + ")";
    }

    private SyncObject<Object[]> syncObject(Event event, boolean includeData) {
        // Cancelled events carry null data even when data is requested, but keep their timestamps,
        // id and etag.
        Object[] data = includeData && !"cancelled".equals(event.getStatus()) ? toRow(event) : null;
        return new SyncObject<Object[]>(data, millis(event.getUpdated()), millis(event.getCreated()), event.getId(), event.getEtag(), null);
    }

    private static long millis(DateTime dateTime) {
        // A missing time becomes 0.
        return dateTime == null ? 0 : dateTime.getValue();
    }

    Object[] toRow(Event event) {
        Object[] row = new Object[columns.size()];
        // An all-day event has a date-only start, while a timed event uses dateTime.
        boolean allDay = event.getStart() != null && event.getStart().getDate() != null;
        LocalDate startDate = null, endDate = null;
        LocalTime startTime = null, endTime = null;
        if (allDay) {
            startDate = LocalDate.parse(event.getStart().getDate().toStringRfc3339());
            // Google's all-day end date is exclusive, so one day is taken off: start day D and end
            // D+2 give endDate D+1, a two-day event. Without an end, the event lasts one day.
            endDate = event.getEnd() == null || event.getEnd().getDate() == null ? startDate
                    : LocalDate.parse(event.getEnd().getDate().toStringRfc3339()).minusDays(1);
        } else if (event.getStart() != null && event.getStart().getDateTime() != null) {
            // Instants are shown in zone(), so an event stored in another time zone reads as its
            // local date and time here, possibly on a different day.
            ZonedDateTime start = ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(event.getStart().getDateTime().getValue()), zone());
            // A missing end makes the end equal to the start.
            ZonedDateTime end = event.getEnd() == null || event.getEnd().getDateTime() == null ? start
                    : ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(event.getEnd().getDateTime().getValue()), zone());
            startDate = start.toLocalDate();
            startTime = start.toLocalTime();
            endDate = end.toLocalDate();
            endTime = end.toLocalTime();
        }
        // Attendees are split by their optional flag, and a missing flag counts as required.
        List<String> required = new ArrayList<String>(), optional = new ArrayList<String>();
        if (event.getAttendees() != null) {
            for (EventAttendee each : event.getAttendees()) {
                (Boolean.TRUE.equals(each.getOptional()) ? optional : required).add(each.getEmail());
            }
        }
        List<String> alarmTypes = new ArrayList<String>();
        Integer alarmMinutes = null;
        if (event.getReminders() != null && event.getReminders().getOverrides() != null) {
            for (EventReminder each : event.getReminders().getOverrides()) {
                // Only the email method maps to EMAIL; every other method, popup included, reads
                // as DISPLAY.
                alarmTypes.add("email".equals(each.getMethod()) ? "EMAIL" : "DISPLAY");
                // The single minutes column holds the first reminder's minutes only. Without
                // overrides, for example when default reminders are used, the alarm types are
                // empty and the minutes are null.
                if (alarmMinutes == null) {
                    alarmMinutes = each.getMinutes();
                }
            }
        }
        for (int i = 0; i < row.length; i++) {
            // Column names match case-insensitively, and unknown columns get null, so the row has
            // one value per data column.
            switch (columns.get(i).toLowerCase()) {
                case "summary": row[i] = event.getSummary(); break;
                case "description": row[i] = event.getDescription(); break;
                case "location": row[i] = event.getLocation(); break;
                case "startdate": row[i] = startDate == null ? null : sqlDate(startDate); break;
                case "enddate": row[i] = endDate == null ? null : sqlDate(endDate); break;
                case "starttime": row[i] = startTime == null ? null : Time.valueOf(startTime); break;
                case "endtime": row[i] = endTime == null ? null : Time.valueOf(endTime); break;
                case "alarmtype": row[i] = lines(alarmTypes); break;
                case "alarmtriggerminutes": row[i] = alarmMinutes; break;
                case "requiredattendees": row[i] = lines(required); break;
                case "optionalattendees": row[i] = lines(optional); break;
                default: row[i] = null;
            }
        }
        return row;
    }

    /** Writes the row's values over the event's fields. */
    Event toEvent(Object[] row, Event event) {
        LocalDate startDate = null, endDate = null;
        LocalTime startTime = null, endTime = null;
        String alarmType = null;
        Integer alarmMinutes = null;
        String required = null, optional = null;
        boolean attendeesSynced = false, alarmsSynced = false;
        for (int i = 0; i < row.length; i++) {
            Object value = row[i];
            // Matching is case-insensitive, the same as in toRow.
            switch (columns.get(i).toLowerCase()) {
                case "summary": event.setSummary(text(value)); break;
                case "description": event.setDescription(text(value)); break;
                case "location": event.setLocation(text(value)); break;
                case "startdate": startDate = localDate(value); break;
                case "enddate": endDate = localDate(value); break;
                case "starttime": startTime = localTime(value); break;
                case "endtime": endTime = localTime(value); break;
                // The flags record that the column is synced at all, even when its value is empty:
                // an empty synced column clears reminders or attendees, while an absent column
                // leaves the event's own ones untouched.
                case "alarmtype": alarmType = text(value); alarmsSynced = true; break;
                case "alarmtriggerminutes": alarmMinutes = minutes(value); break;
                case "requiredattendees": required = text(value); attendeesSynced = true; break;
                case "optionalattendees": optional = text(value); attendeesSynced = true; break;
                default: break;
            }
        }
        // A row without a start date becomes an event on today's date in zone().
        if (startDate == null) {
            startDate = LocalDate.now(zone());
        }
        // An end date before the start is pulled up to the start date.
        if (endDate == null || endDate.isBefore(startDate)) {
            endDate = startDate;
        }
        // No start time makes an all-day event, and any end time is then ignored. The end is sent
        // as the day after endDate, the reverse of toRow: startDate D and endDate D+1 give start D
        // and exclusive end D+2.
        if (startTime == null) {
            event.setStart(new EventDateTime().setDate(new DateTime(startDate.toString())));
            event.setEnd(new EventDateTime().setDate(new DateTime(endDate.plusDays(1).toString())));
        } else {
            ZonedDateTime start = ZonedDateTime.of(startDate, startTime, zone());
            // A missing end time takes the start time, and an end before the start collapses to
            // zero length. Example: start D 10:00 with end D 09:00 gives end D 10:00.
            ZonedDateTime end = ZonedDateTime.of(endDate, endTime == null ? startTime : endTime, zone());
            if (end.isBefore(start)) {
                end = start;
            }
            event.setStart(dateTime(start));
            event.setEnd(dateTime(end));
        }
        if (alarmsSynced) {
            List<EventReminder> overrides = new ArrayList<EventReminder>();
            if (alarmType != null) {
                for (String each : alarmType.split("\n")) {
                    if (!each.trim().isEmpty()) {
                        // Each nonblank line of alarmType becomes one reminder: EMAIL in any case
                        // becomes email and anything else popup, all with the same minutes, or 0
                        // when none are given.
                        overrides.add(new EventReminder().setMethod("EMAIL".equalsIgnoreCase(each.trim()) ? "email" : "popup")
                                .setMinutes(alarmMinutes == null ? 0 : alarmMinutes));
                    }
                }
            }
            // setUseDefault(false) makes the overrides replace the calendar's default reminders;
            // an empty list leaves the event with no reminders.
            event.setReminders(new Event.Reminders().setUseDefault(false).setOverrides(overrides));
        }
        if (attendeesSynced) {
            List<EventAttendee> attendees = new ArrayList<EventAttendee>();
            // Required attendees come first, then optional ones, and together they replace the
            // whole attendee list.
            addAttendees(attendees, required, false);
            addAttendees(attendees, optional, true);
            event.setAttendees(attendees);
        }
        return event;
    }

    private static void addAttendees(List<EventAttendee> attendees, String text, boolean optional) {
        for (String each : emails(text)) {
            attendees.add(new EventAttendee().setEmail(each).setOptional(optional));
        }
    }

    private static EventDateTime dateTime(ZonedDateTime value) {
        // Both the instant and the zone id are sent, so Google keeps the event's time zone
        // alongside the absolute time.
        return new EventDateTime().setDateTime(new DateTime(Date.from(value.toInstant()), TimeZone.getTimeZone(value.getZone())))
                .setTimeZone(value.getZone().getId());
    }
}
