/*
 * Syncs one Exchange calendar folder through EWS. getModificationsSince and getSyncObjects fetch
 * appointments with one shared property set and turn each one into a SyncObject whose row comes
 * from toRow. insert and update map incoming rows back onto appointments through toAppointment,
 * and delete batches its requests; every operation's result goes to the callback. All calls use
 * one ExchangeService per account from the static cache, which ExchangeCalendarInfo shares. Row
 * index i always stands for columns.get(i) in both directions.
 */
package com.nortetix.exchange;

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
import java.net.URI;
import java.sql.Time;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.autodiscover.IAutodiscoverRedirectionUrl;
import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.enumeration.service.SendCancellationsMode;
import microsoft.exchange.webservices.data.core.enumeration.service.SendInvitationsMode;
import microsoft.exchange.webservices.data.core.enumeration.service.SendInvitationsOrCancellationsMode;
import microsoft.exchange.webservices.data.core.enumeration.service.ServiceResult;
import microsoft.exchange.webservices.data.core.enumeration.service.calendar.AffectedTaskOccurrence;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.response.GetItemResponse;
import microsoft.exchange.webservices.data.core.response.ServiceResponse;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.AppointmentSchema;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.misc.OutParam;
import microsoft.exchange.webservices.data.property.complex.Attendee;
import microsoft.exchange.webservices.data.property.complex.AttendeeCollection;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.definition.PropertyDefinitionBase;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.ItemView;

/**
 * The appointments of one Exchange calendar folder (id = the table's occurrence name), and the
 * per-account cache of Exchange services the wizard panels share. A row holds the values of the
 * data columns in sync order, named as the wizard names them (summary, startDate, endDate,
 * startTime, endTime, description, alarmTriggerMinutes, location, RequiredAttendees,
 * OptionalAttendees), typed as the FileMaker side reads them: dates as java.sql.Date at 00:00 UTC
 * of the day, times as java.sql.Time (none for an all-day event, whose endDate is its last day),
 * attendees one per line. Local dates and times are in the systemTimeZone zone, else the JVM's.
 * The etag is the item's ChangeKey.
 */
public class ExchangeNode extends AbstractEventNode {

    private static final Logger log = Logger.getLogger(ExchangeNode.class.getName());
    /**
     * Shared by all nodes and by ExchangeCalendarInfo. The key joins the service class with every
     * sign-in field, so changing any field gives a new entry instead of reusing the old service.
     */
    private static final Map<String, Object> services = new ConcurrentHashMap<String, Object>();

    private final ExchangeAccount account;

    public ExchangeNode(ExchangeAccount account, TableConfig tableConfig, List<ColumnInfo> dataColumns) {
        super(tableConfig, dataColumns);
        this.account = account;
    }

    /**
     * The service cached for this account (user, password, host and SSL), made by the factory the
     * first time. Any failure, or a null from the factory, gives null and caches nothing.
     */
    public static <T> T getCachedService(Class<T> type, ExchangeAccount account, Callable<T> factory) {
        try {
            String key = key(type, account);
            // A cached entry is returned without checking that it still works; clearCachedService
            // drops it so that the next call builds a new one.
            Object cached = services.get(key);
            if (cached != null) {
                // A cached object of the wrong class fails the cast; the catch below turns that
                // into null.
                return type.cast(cached);
            }
            T service = factory.call();
            if (service != null) {
                services.put(key, service);
            }
            return service;
        } catch (Exception e) {
            // Failures are logged and swallowed, so callers must treat null as "could not
            // connect".
            log.log(Level.WARNING, "Could not make an Exchange service for " + (account == null ? null : account.getUsername()), e);
            return null;
        }
    }

    public static void clearCachedService(Class type, ExchangeAccount account) {
        services.remove(key(type, account));
    }

    private static String key(Class type, ExchangeAccount account) {
        // A null host appears as the text "null", so an account without a host and one with a host
        // give different keys.
        return type.getName() + "|" + account.getUsername() + "|" + account.getPassword() + "|" + account.getHost() + "|" + account.isSsl();
    }

    /** The account's EWS service: at host/EWS/Exchange.asmx when a host is set, else by autodiscover. */
    static ExchangeService getService(final ExchangeAccount account) {
        return getCachedService(ExchangeService.class, account, new Callable<ExchangeService>() {
            public ExchangeService call() throws Exception {
                // Every service is created for the Exchange2010_SP2 protocol version.
                ExchangeService service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
                service.setCredentials(new WebCredentials(account.getUsername(), account.getPassword()));
                if (account.getHost() != null) {
                    // With a host set, the URL is the scheme (https when ssl, otherwise http)
                    // followed by the host and the fixed EWS path, and autodiscover is skipped.
                    service.setUrl(new URI((account.isSsl() ? "https://" : "http://") + account.getHost() + "/EWS/Exchange.asmx"));
                } else {
                    // Autodiscover uses the username as the e-mail address and accepts only
                    // redirection URLs that start with https.
                    service.autodiscoverUrl(account.getUsername(), new IAutodiscoverRedirectionUrl() {
                        public boolean autodiscoverRedirectionUrlValidationCallback(String redirectionUrl) {
                            return redirectionUrl.startsWith("https://");
                        }
                    });
                }
                return service;
            }
        });
    }

    /**
     * Turns the null from a failed service build into an IOException, so the read and write paths
     * report it like any other failure.
     */
    private ExchangeService service() throws IOException {
        ExchangeService service = getService(account);
        if (service == null) {
            throw new IOException("Could not reach Exchange for " + account.getUsername());
        }
        return service;
    }

    public String getUsername() {
        return account.getUsername();
    }

    private FolderId folderId() throws Exception {
        return new FolderId(tableConfig.getTableOccurrenceName());
    }

    private static PropertySet readSet() {
        // The read set is IdOnly plus every field that toRow and syncObject read, so one bind
        // returns all of them.
        PropertySet set = new PropertySet(BasePropertySet.IdOnly, ItemSchema.Subject, ItemSchema.Body, AppointmentSchema.Start,
                AppointmentSchema.End, AppointmentSchema.IsAllDayEvent, AppointmentSchema.Location, AppointmentSchema.RequiredAttendees,
                AppointmentSchema.OptionalAttendees, ItemSchema.IsReminderSet, ItemSchema.ReminderMinutesBeforeStart,
                ItemSchema.LastModifiedTime, ItemSchema.DateTimeCreated);
        // The body is requested as plain text, so the description column never receives HTML.
        set.setRequestedBodyType(BodyType.Text);
        return set;
    }

    /** Every appointment of the folder (changed since the time, if one is given). */
    public SyncObjectStream<Object[]> getModificationsSince(long timestampInMillis, boolean includeEtag, boolean includeData) throws IOException {
        List<SyncObject<Object[]>> result = new ArrayList<SyncObject<Object[]>>();
        try {
            List<ItemId> ids = new ArrayList<ItemId>();
            // The first pass pages through ids only, 200 per page, to keep the search small; full
            // properties are fetched in batches afterwards.
            ItemView view = new ItemView(200);
            view.setPropertySet(new PropertySet(BasePropertySet.IdOnly));
            FindItemsResults<Item> found;
            do {
                found = service().findItems(folderId(), view);
                for (Item each : found.getItems()) {
                    ids.add(each.getId());
                }
                // Without a next offset, the number of ids read so far is used, which is the
                // position of the next unread item.
                view.setOffset(found.getNextPageOffset() == null ? ids.size() : found.getNextPageOffset());
            } while (found.isMoreAvailable());
            Date minStart = tableConfig.getMinStartDate();
            // The second pass binds BATCH ids per request; the last slice may be shorter.
            for (int i = 0; i < ids.size(); i += BATCH) {
                for (GetItemResponse each : service().bindToItems(ids.subList(i, Math.min(ids.size(), i + BATCH)), readSet())) {
                    if (each.getResult() != ServiceResult.Success) {
                        continue; // gone since the search
                    }
                    Appointment item = (Appointment) each.getItem();
                    // An item is kept when it was modified at or after the timestamp, so 0 keeps
                    // everything. With a minimum start date, only items that end before it are
                    // dropped. E.g. with minStart on Jan 1 at 00:00, an item ending Dec 31 is
                    // dropped, while one ending exactly at Jan 1 00:00 is kept. An item without an
                    // end always stays.
                    if (item.getLastModifiedTime().getTime() >= timestampInMillis && (minStart == null || item.getEnd() == null || !item.getEnd().before(minStart))) {
                        result.add(syncObject(item, includeData));
                    }
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Could not read Exchange calendar " + getCalendarName() + ": " + e.getMessage(), e);
        }
        // The whole result is built in memory before the stream is returned.
        return new SyncObjectCollection<Object[]>(result, null, null);
    }

    /** Fills in each appointment by id; one that is gone maps to null. */
    public void getSyncObjects(LinkedHashMap<String, SyncObject> nodeIDs, boolean includeData, boolean applyFilter) throws IOException {
        // The keys are copied in map order so that the i-th response can be matched to the i-th
        // id; the loop relies on bindToItems answering in request order.
        List<String> keys = new ArrayList<String>(nodeIDs.keySet());
        try {
            List<ItemId> ids = new ArrayList<ItemId>();
            for (String each : keys) {
                ids.add(new ItemId(each));
            }
            int i = 0;
            for (GetItemResponse each : service().bindToItems(ids, readSet())) {
                String id = keys.get(i++);
                if (each.getResult() == ServiceResult.Success) {
                    // put on an existing key keeps the map's order, so callers see the entries in
                    // the order they asked for them.
                    nodeIDs.put(id, syncObject((Appointment) each.getItem(), includeData));
                } else if (each.getErrorCode() == ServiceError.ErrorItemNotFound) {
                    // ErrorItemNotFound marks the id as gone with null. Any other error aborts the
                    // whole call, leaving entries already filled as they are.
                    nodeIDs.put(id, null);
                } else {
                    throw new IOException("Could not read Exchange item " + id + ": " + each.getErrorMessage());
                }
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Could not read Exchange calendar " + getCalendarName() + ": " + e.getMessage(), e);
        }
    }

    public void insert(List<WriteOperation> writeOperations, OperationCallback callback, boolean skipWritebackValue) throws AbortException {
        // Each operation is sent on its own. A failure is reported for that operation only, and
        // the loop goes on with the next one.
        for (WriteOperation op : writeOperations) {
            try {
                Appointment item = new Appointment(service());
                toAppointment((Object[]) op.getData(), item);
                // Saved into the table's folder without sending invitations to the attendees.
                item.save(folderId(), SendInvitationsMode.SendToNone);
                // The new item's unique id becomes the node id, and its change key becomes the
                // etag.
                callback.operationDidExecute(new InsertResult(op, item.getId().getUniqueId(), item.getId().getChangeKey(), null, null,
                        System.currentTimeMillis(), true, null));
            } catch (Exception e) {
                callback.operationDidExecute(new InsertResult(op, failure("insert an appointment", e)));
            }
        }
    }

    public void update(List<WriteOperation> writeOperations, OperationCallback callback) throws AbortException {
        for (WriteOperation op : writeOperations) {
            try {
                // The item is bound first, so fields whose columns are not in the row keep their
                // Exchange values.
                Appointment item = Appointment.bind(service(), new ItemId(op.getTargetNodeId()), readSet());
                toAppointment((Object[]) op.getData(), item);
                // AlwaysOverwrite ignores the change key, so any change made in Exchange since the
                // last read is replaced by the row.
                item.update(ConflictResolutionMode.AlwaysOverwrite, SendInvitationsOrCancellationsMode.SendToNone);
                callback.operationDidExecute(new UpdateResult(op, item.getId().getChangeKey(), null, true, null));
            } catch (Exception e) {
                callback.operationDidExecute(new UpdateResult(op, failure("update appointment " + op.getTargetNodeId(), e)));
            }
        }
    }

    public void delete(List<DeleteOperation> deleteOperations, OperationCallback callback) throws AbortException {
        // All deletes go in one request, and the responses are matched to the operations by
        // position.
        try {
            List<ItemId> ids = new ArrayList<ItemId>();
            for (DeleteOperation op : deleteOperations) {
                ids.add(new ItemId(op.getTargetNodeId()));
            }
            int i = 0;
            // Items are moved to Deleted Items rather than removed for good, and no cancellations
            // are sent.
            for (ServiceResponse each : service().deleteItems(ids, DeleteMode.MoveToDeletedItems, SendCancellationsMode.SendToNone,
                    AffectedTaskOccurrence.AllOccurrences)) {
                DeleteOperation op = deleteOperations.get(i++);
                if (each.getResult() == ServiceResult.Success) {
                    callback.operationDidExecute(new DeleteResult(op));
                } else if (each.getErrorCode() == ServiceError.ErrorItemNotFound) {
                    // An item that is already gone is reported with the flag set rather than as a
                    // failure.
                    callback.operationDidExecute(new DeleteResult(op, true));
                } else {
                    callback.operationDidExecute(new DeleteResult(op, new DidNotWriteRecordException("Could not delete appointment "
                            + op.getTargetNodeId() + " in Exchange calendar " + getCalendarName() + ": " + each.getErrorMessage(), false, null, null)));
                }
            }
        } catch (Exception e) {
            // When the request itself fails, the same failure is reported for every operation in
            // the list.
            for (DeleteOperation op : deleteOperations) {
                callback.operationDidExecute(new DeleteResult(op, failure("delete appointment " + op.getTargetNodeId(), e)));
            }
        }
    }

    /** Exchange refusing the item is not retried until the record changes; a transport failure is. */
    private DidNotWriteRecordException failure(String what, Exception e) {
        return new DidNotWriteRecordException("Could not " + what + " in Exchange calendar " + getCalendarName() + ": " + e.getMessage(),
                !(e instanceof ServiceResponseException), null, e);
    }

    public String getClientId() {
        // The name is lower-cased, so user U and folder F give exchange_u_f whatever the case of
        // the account name or the folder id.
        return ("exchange_" + getUsername() + "_" + tableConfig.getTableOccurrenceName()).toLowerCase();
    }

    public void deleteAll() throws AbortException {
        throw new UnsupportedOperationException("Deleting a whole Exchange calendar's appointments is not supported");
    }

    @Override
    public String toString() {
        return "Exchange Appointments (" + getUsername() + ", " + getCalendarName() + ")";
    }

    private SyncObject<Object[]> syncObject(Appointment item, boolean includeData) throws Exception {
        // The row is built only when includeData is true. The times, id and change key are always
        // filled, so etag comparisons work without data.
        return new SyncObject<Object[]>(includeData ? toRow(item) : null, item.getLastModifiedTime().getTime(),
                item.getDateTimeCreated().getTime(), item.getId().getUniqueId(), item.getId().getChangeKey(), null);
    }

    Object[] toRow(Appointment item) throws Exception {
        // One slot for each data column, in the same order as columns.
        Object[] row = new Object[columns.size()];
        // Instants are converted into zone(), so every date and time in the row is local to that
        // zone.
        ZonedDateTime start = item.getStart().toInstant().atZone(zone());
        // A missing end is treated as a zero-length event at the start.
        ZonedDateTime end = item.getEnd() == null ? start : item.getEnd().toInstant().atZone(zone());
        boolean allDay = Boolean.TRUE.equals(value(item, AppointmentSchema.IsAllDayEvent));
        // Exchange ends an all-day event at midnight after its last day, so one day is subtracted:
        // Mar 5 00:00 to Mar 6 00:00 gives endDate Mar 5. The isAfter check keeps a zero-length
        // all-day event from ending the day before it starts.
        LocalDate endDate = allDay && end.isAfter(start) ? end.toLocalDate().minusDays(1) : end.toLocalDate();
        // The minutes are used only when a reminder is set; otherwise the alarm column gets null
        // even if minutes are stored.
        Object reminder = Boolean.TRUE.equals(value(item, ItemSchema.IsReminderSet)) ? value(item, ItemSchema.ReminderMinutesBeforeStart) : null;
        for (int i = 0; i < row.length; i++) {
            // Column names are compared in lower case, and unknown columns stay null.
            switch (columns.get(i).toLowerCase()) {
                case "summary": row[i] = item.getSubject(); break;
                case "description": row[i] = item.getBody() == null ? null : MessageBody.getStringFromMessageBody(item.getBody()); break;
                case "location": row[i] = item.getLocation(); break;
                case "startdate": row[i] = sqlDate(start.toLocalDate()); break;
                case "enddate": row[i] = sqlDate(endDate); break;
                // An all-day event has no start or end time, only dates.
                case "starttime": row[i] = allDay ? null : Time.valueOf(start.toLocalTime()); break;
                case "endtime": row[i] = allDay ? null : Time.valueOf(end.toLocalTime()); break;
                case "alarmtriggerminutes": row[i] = reminder; break;
                case "requiredattendees": row[i] = addresses(item.getRequiredAttendees()); break;
                case "optionalattendees": row[i] = addresses(item.getOptionalAttendees()); break;
                default: row[i] = null;
            }
        }
        return row;
    }

    /** Writes the row's values over the appointment's fields. */
    void toAppointment(Object[] row, Appointment item) throws Exception {
        LocalDate startDate = null, endDate = null;
        LocalTime startTime = null, endTime = null;
        // Only columns present in the row change the item. Dates and times are gathered first
        // because start and end need all four values together.
        for (int i = 0; i < row.length; i++) {
            Object value = row[i];
            switch (columns.get(i).toLowerCase()) {
                case "summary": item.setSubject(text(value)); break;
                case "description": item.setBody(value == null ? null : new MessageBody(BodyType.Text, value.toString())); break;
                case "location": item.setLocation(text(value)); break;
                case "startdate": startDate = localDate(value); break;
                case "enddate": endDate = localDate(value); break;
                case "starttime": startTime = localTime(value); break;
                case "endtime": endTime = localTime(value); break;
                case "alarmtriggerminutes":
                    Integer minutes = minutes(value);
                    // When minutes gives null, the reminder is switched off and the stored minutes
                    // are left as they were.
                    item.setIsReminderSet(minutes != null);
                    if (minutes != null) {
                        item.setReminderMinutesBeforeStart(minutes);
                    }
                    break;
                case "requiredattendees": setAddresses(item.getRequiredAttendees(), text(value)); break;
                case "optionalattendees": setAddresses(item.getOptionalAttendees(), text(value)); break;
                default: break;
            }
        }
        if (startDate == null) {
            // With no start date, the event falls back to today in zone().
            startDate = LocalDate.now(zone());
        }
        // A missing end date, or one before the start, gives an event on a single day.
        if (endDate == null || endDate.isBefore(startDate)) {
            endDate = startDate;
        }
        ZonedDateTime start, end;
        if (startTime == null) {
            // No start time makes an all-day event, from midnight of startDate to midnight after
            // endDate; this is the inverse of the one-day subtraction in toRow.
            start = startDate.atStartOfDay(zone());
            end = endDate.plusDays(1).atStartOfDay(zone());
        } else {
            start = ZonedDateTime.of(startDate, startTime, zone());
            // Without an end time the end uses the start time. E.g. Mar 3 10:00 with endDate Mar 3
            // and endTime 09:00 ends before the start, so it is reduced to zero length.
            end = ZonedDateTime.of(endDate, endTime == null ? startTime : endTime, zone());
            if (end.isBefore(start)) {
                end = start;
            }
        }
        // The event is all-day exactly when there is no start time, whatever endTime holds.
        item.setIsAllDayEvent(startTime == null);
        item.setStart(Date.from(start.toInstant()));
        item.setEnd(Date.from(end.toInstant()));
    }

    /** The property's value, or null when the server did not return it. */
    private static Object value(Item item, PropertyDefinitionBase property) throws Exception {
        OutParam<Object> value = new OutParam<Object>();
        // tryGetProperty answers false for a property that was not returned, and that becomes null
        // instead of an exception.
        return item.tryGetProperty(property, value) ? value.getParam() : null;
    }

    private static String addresses(AttendeeCollection attendees) {
        // Only each attendee's address is kept, joined by lines; names and responses are dropped.
        List<String> result = new ArrayList<String>();
        if (attendees != null) {
            for (Attendee each : attendees) {
                result.add(each.getAddress());
            }
        }
        return lines(result);
    }

    private static void setAddresses(AttendeeCollection attendees, String text) throws Exception {
        // The list is cleared first, so the row's text replaces every attendee; when emails gives
        // nothing, no attendees remain.
        attendees.clear();
        for (String each : emails(text)) {
            attendees.add(each);
        }
    }
}
