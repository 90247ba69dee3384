/*
 * Serves one calendar as a CalDAV collection whose events are built on demand from rows of one
 * database table, using a FieldMap to translate between columns and iCalendar properties. Reads go
 * through _getEvents, which builds a parameterized WHERE clause from the calendar's own filter
 * column, its sync day window and any report filter, and turns each row into an EventResource.
 * Writes come from two directions: WebDAV requests via writeEvent, deleteEvent and setProperty,
 * and the sync engine via insert, update, delete and getModificationsSince. All of these share the
 * one JDBC connection taken from the result set that loaded the calendar. The lastInsertionId and
 * lastEtag fields carry the outcome of the most recent write from the insert helpers back to the
 * sync result builders.
 */
package com.nortetix.fmcaldav;

import com.nortetix.caldav.server.VEventWrapper;
import com.nortetix.caldav.server.util.ICalUtil;
import com.nortetix.dav.DOMUtil;
import com.nortetix.fmpjdbc.FmConnection;
import com.nortetix.fmpjdbc.FmResultSet;
import com.nortetix.sync.AbortException;
import com.nortetix.sync.DeleteOperation;
import com.nortetix.sync.DeleteResult;
import com.nortetix.sync.DidNotWriteRecordException;
import com.nortetix.sync.InsertResult;
import com.nortetix.sync.NoSuchRecordException;
import com.nortetix.sync.SkipNodeException;
import com.nortetix.sync.SyncObject;
import com.nortetix.sync.SyncObjectCollection;
import com.nortetix.sync.SyncObjectStream;
import com.nortetix.sync.UpdateResult;
import com.nortetix.sync.WriteOperation;
import com.nortetix.webdav.ActionUnauthorizedException;
import com.nortetix.webdav.AlreadyLockedException;
import com.nortetix.webdav.CollectionResource;
import com.nortetix.webdav.IllegalRequestException;
import com.nortetix.webdav.NeedLoginException;
import com.nortetix.webdav.PreconditionFailedException;
import com.nortetix.webdav.PropFind;
import com.nortetix.webdav.Report;
import com.nortetix.webdav.Resource;
import com.nortetix.webdav.ResourceAdaptor;
import com.nortetix.webdav.ResourceManager;
import com.nortetix.webdav.WebDAV;
import com.nortetix.webdav.WriteResult;

import java.io.IOException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import net.fortuna.ical4j.model.property.LastModified;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * There is one of these collection resources for each collection of events (within a calendar folder) in the FileMaker
 * database. So there are typically a few of these, each under a folder - so there is one for each calendar present on
 * the client.
 *
 * This event collection resource is set up to generate iCalendar events on the fly from data in FileMaker events.
 * The mapping used to generate the VEVENT is in the FieldMap object, which is passed to the constructor
 *
 */
public class EventsCollectionResource extends ResourceAdaptor implements CollectionResource {

	private static final Logger log = Logger.getLogger(EventsCollectionResource.class.getName());

	final static boolean isFilemakerDB = true; // TODO add JDBC FileMaker driver check here

	/**
	 * Name bound to the "-script" criterion of the lookup query that deleteEvent runs before
	 * removing a record.
	 */
	private static final String CALLBACK_PRE_DELETE = "Zulu_PreDelete";

	/**
	 * Calendar list table that holds one row per calendar; setProperty writes color and display
	 * name changes back to it, keyed by PK_NAME.
	 */
	public static final String TABLE_NAME = "ZuluCalendarList";

	public static final String PK_NAME = "zulu_uuid";

	/**
	 * Table (layout) the events are read from and written to; it is always quoted through DBUtil
	 * before going into SQL.
	 */
	private String eventTableName;
    private TimeZone timeZone;
	private FieldMap mapping;
	/**
	 * Optional column that restricts this calendar to a subset of the event table; filterValue
	 * decides whether "=" or LIKE is used, as traced in _getEvents.
	 */
	private String filterKey;
	private String filterValue;
	/**
	 * Number of days before and after today that reads are limited to when a report gives no time
	 * range; null means no limit on that side.
	 */
	private Integer syncDaysInPast;
	private Integer syncDaysInFuture;
	/**
	 * Starts as the calendar row's modification date and is raised by getChildren to the newest
	 * child's modification time; readProperties derives the collection etag from it.
	 */
	private Date lastModified;
	private String color;
	/**
	 * Connection shared by every query and update in this class; it is the one the calendar row
	 * was read with.
	 */
	private Connection connection;
	private List<Resource> children; // Lazy-loaded children of this collection
	private String lastInsertionId; // used by the sync ops
	private String lastEtag; // also used by the sync ops
    private SyncAccount syncAccount;
	private String uuid; // Identifies this calendar's record in the calendar list table
	private String database;
    /**
     * Parent collection; fromResultSet builds this calendar's href from its href.
     */
    private final CalendarsCollectionResource calendarsCollection;

    /**
     * Used in log messages; the filter part appears only when a filter column is set.
     */
    public String toString() {
	    return "FileMaker calendar " + getDisplayName() + "; layout=" + eventTableName + (filterKey == null ? "" : ("; filterKey=" + filterKey + "; filterValue=" + filterValue));
	}

	/**
	 * Stores the settings as given, except that an empty or null color is replaced before it is
	 * kept; id becomes the key used to update this calendar's row in TABLE_NAME.
	 */
	public EventsCollectionResource(FieldMap mapping, String color, String displayName, String database, String id, String eventTableName, String filterKey, String filterValue, final Integer syncDaysInPast, final Integer syncDaysInFuture, @NotNull final Date lastModified, final TimeZone timeZone, final String href, final Connection connection, CalendarsCollectionResource calendarsCollection) {
		super(href, displayName);
	    this.database = database;
		this.eventTableName = eventTableName;
        this.timeZone = timeZone;
        this.mapping = mapping;
		this.filterKey = filterKey;
		this.filterValue = filterValue;
		this.syncDaysInPast = syncDaysInPast;
		this.syncDaysInFuture = syncDaysInFuture;
		this.lastModified = lastModified;
		if (color == null || color.length() == 0) { // default to white when no color is set
			color = "#FFFFFFFF";
		}
		this.color = color;
		this.connection = connection;
		uuid = id;
        this.calendarsCollection = calendarsCollection;
    }

	/**
	 * Builds a calendar from the current row of a query on the calendar list table; the caller
	 * must have positioned the cursor on a row first.
	 */
	public static EventsCollectionResource fromResultSet(final ResultSet resultSet, final boolean includeShowDayFilter, final TimeZone defaultTimeZone, CalendarsCollectionResource calendarsCollection) throws SQLException, IOException {
		final String serializedPropertyData = resultSet.getString("zulu_properties");
		// Without serialized mappings no column could be mapped, so a missing value stops
		// construction with a hint instead of producing a calendar that reads nothing.
		if (serializedPropertyData == null) {
			throw new IllegalStateException("The zulu_properties field is empty. Be sure to run the publish script before trying to synchronize.");
		}
		final FieldMap mapping;
		// Any failure while parsing the mappings is rewrapped as an IOException that carries the
		// raw text and keeps the original exception as its cause.
		try {
            mapping = FieldMap.fromSerialized(serializedPropertyData);
        } catch (Exception e) {
            IOException ioe = new IOException("Could not read file mappings from serialized data: " + serializedPropertyData);
            ioe.initCause(e);
            throw ioe;
        }
        final String color = resultSet.getString("zulu_color");
		final String displayName = resultSet.getString("zulu_displayName");
		final String database = resultSet.getString("zulu_databaseName");
		final String id = resultSet.getString("zulu_uuid");
		final String layoutName = resultSet.getString("zulu_layoutName");
		final String filterKey = resultSet.getString("zulu_filterKey");
		final String filterValue = resultSet.getString("zulu_filterValue");
		final java.sql.Timestamp dateModified = resultSet.getTimestamp("zulu_dateModified");
		TimeZone timeZone = null; // TODO read a per-calendar time zone
        if (timeZone == null) {
            timeZone = defaultTimeZone;
        }
		String syncDaysInPast = null, syncDaysInFuture = null;
		// The day window columns are read only when the caller asks for them; if they are missing
		// from the layout the error is logged and both limits stay null, so the calendar syncs
		// without a window.
		if (includeShowDayFilter) {
			try {
				syncDaysInPast = resultSet.getString("zulu_showDaysInPast");
				syncDaysInFuture = resultSet.getString("zulu_showDaysInFuture");
			} catch (SQLException sqlex) {
				log.log(Level.SEVERE, "Unable to retrieve syncDaysInPast and syncDaysInFuture. Add these to your " + EventsCollectionResource.TABLE_NAME + " layout");
			}
		}
		// The child href is the parent's href followed by the id and a slash, so a parent href of
		// "/cal/" and id "abc" give "/cal/abc/".
		final String href = calendarsCollection.getHref() + id + "/";
		// The connection comes from the statement behind the result set, so this resource keeps
		// using the connection that loaded it.
		return new EventsCollectionResource(mapping, color, displayName, database, id, layoutName, filterKey, filterValue, intForString(syncDaysInPast), intForString(syncDaysInFuture), dateModified, timeZone, href, resultSet.getStatement().getConnection(), calendarsCollection);
	}

	/**
	 * Offers two CalDAV reports: a multiget that resolves a list of hrefs through the resource
	 * manager, and a calendar query that runs the request's filter against this table.
	 */
	public Collection<? extends Report> getReports() {
		Collection<Report> result = new LinkedList<Report>();
		result.add(new Report() {

			public QName getReportType() {
				return DOMUtil.CALENDAR_MULTIGET;
			}

			public void doReport(HttpServletRequest request, HttpServletResponse response, Element reportElement, ResourceManager manager) throws ActionUnauthorizedException, IOException, NeedLoginException {
				PropFind propFind = null;
				// Insertion order keeps the responses in the order the hrefs were requested; every
				// value starts as null and is filled in by the manager.
				Map<String, Resource> requestedHrefs = new LinkedHashMap<String, Resource>();
				for (Object eachChild : reportElement.getChildren()) {
					if (eachChild instanceof Element) {
						Element eachElement = (Element) eachChild;
						Namespace namespace = eachElement.getNamespace();
						String name = eachElement.getName();
						if ("prop".equals(name) && namespace.equals(WebDAV.DAV)) {
							propFind = new PropFind(eachElement);
						} else {
							if ("href".equals(name) && namespace.equals(WebDAV.DAV)) {
								// Hrefs are URL-decoded before use as keys, so the manager looks
								// them up in their decoded form.
								String href = URLDecoder.decode(eachElement.getText(), "utf-8");
								requestedHrefs.put(href, null);
							}
						}
					}
				}
				// A multiget without a DAV prop element cannot produce any response, so it is
				// rejected before any lookup.
				if (propFind == null) {
					throw new ActionUnauthorizedException("There were no properties included in the report request");
				}
				// The manager replaces the null values in requestedHrefs with the resources it
				// finds; entries it cannot resolve stay null and are skipped below.
				manager.getResources(requestedHrefs, request, response, null);
				for (Map.Entry<String, Resource> entry : requestedHrefs.entrySet()) {
					if (entry.getValue() == null) {
                        // 404 here -- technically we're supposed to return one response for each missing href
                        log.info("Missing requested href in batch request: " + entry.getKey());
						continue;
					}
					propFind.appendResource(entry.getValue(), request, 0); // levels 0 because we want child data only
				}
				propFind.writeResponse(response);				
			}

		});
		result.add(new Report() {

			public QName getReportType() {
				return DOMUtil.CALENDAR_QUERY;
			}

			public void doReport(HttpServletRequest request, HttpServletResponse response, Element reportElement, ResourceManager manager) throws ActionUnauthorizedException, IOException, NeedLoginException, IllegalRequestException {
				// The CalDAV filter element is parsed into a ReportFilter, which _getEvents turns
				// into WHERE conditions.
				Element filterElement = reportElement.getChild("filter", DOMUtil.namespaceCalDAV());
				ReportFilter filter = new ReportFilter(filterElement);
				try {
					Collection<EventResource> eventResources = _getEvents(filter);
					Element inputProp = reportElement.getChild("prop", DOMUtil.namespaceWebDAV());
					PropFind propFind = new PropFind(inputProp);
					for (EventResource resource : eventResources) {
						propFind.appendResource(resource, request, 0 /* level */);
					}
					propFind.writeResponse(response);
				} catch (SQLException ex) {
					IOException ioe = new IOException("Error while generating report: " + ex.toString());
					ioe.initCause(ex);
					throw ioe;
				}
			}

		});
		return result;
	}

	@NotNull
	public Date getLastModified() {
		// The constructor requires a non-null date, so this guard only fires if lastModified was
		// never set.
		if (lastModified == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/nortetix/fmcaldav/EventsCollectionResource", "getLastModified"));
        }
		return lastModified;
	}

	public String getDatabase() {
		return database;
	}

	public String getEventTableName() {
		return eventTableName;
	}

	/**
	 * Joins database and table names with an underscore; database "Cal" and table "Events" give
	 * "Cal_Events".
	 */
	public Object getDatabaseTag() {
		return database + "_" + eventTableName; // TODO Add the server host and server pk to this to correctly uniquely identify layouts
	}
	
	public FieldMap getMapping() {
		return mapping;
	}

    /**
     * Adds the CalDAV calendar resource type, etag, ctag, color and a supported component set that
     * lists only VEVENT.
     */
    public void readProperties(PropFind propFind, PropFind.FindResponse response, HttpServletRequest request) throws IOException {
        super.readProperties(propFind, response, request);
        response.add(WebDAV.RESOURCE_TYPE, WebDAV.createElement(DOMUtil.CALENDAR_TYPE));
		// The etag follows lastModified, which moves forward once getChildren has loaded the
		// events, so it can differ before and after the children are read.
		response.add(WebDAV.ETAG, new Text(CalDAVResourceManager.etagForModifiedDate(lastModified)));
		response.add(DOMUtil.CTAG, new Text(CalDAVResourceManager.etagForModifiedDate(new Date()))); // TODO get this right
		response.add(DOMUtil.COLOR, new Text(color));
		Element veventComponent = WebDAV.createElement(new QName("urn:ietf:params:xml:ns:caldav", "comp", "C"));
		veventComponent.setAttribute("name", "VEVENT");
		response.add(new QName("urn:ietf:params:xml:ns:caldav", "supported-calendar-component-set", "C"), veventComponent);
	}

	/**
	 * The property list is ignored; the full set of children is always loaded.
	 */
	public List<Resource> getChildren(HttpServletRequest request, @Nullable Collection<QName> properties) throws ActionUnauthorizedException, IOException {
		return getChildren(request);
	}
	
	/**
	 * Loads every event on first call and caches it in children, so later calls reuse the same
	 * list and its lastModified until this object is discarded.
	 */
	public List<Resource> getChildren(HttpServletRequest request) throws ActionUnauthorizedException, IOException {
		if (children == null) {
			try {
				long lastModifiedMillis = lastModified.getTime();
				children = new ArrayList<Resource>(_getEvents(new ReportFilter()));
				// Enumerate over the children here to update the lastModified date
				for (Resource child : children) {
					// Children without a modification date count as zero, so they can never lower
					// the collection's date.
					lastModifiedMillis = Math.max(lastModifiedMillis, child.getLastModified() == null ? 0 : child.getLastModified().getTime());
				}
				lastModified = new Date(lastModifiedMillis);
			} catch (Exception e) {
				IOException ioe = new IOException("Couldn't retrieve events in calendar: " + e.toString());
				ioe.initCause(e);
				throw ioe;
			}
		}
		return children;
	}

	/**
	 * Resolves a batch of event hrefs with one query: each href becomes an "OR"-joined LIKE
	 * condition on the UUID column, and every row found is stored back in the map under its own
	 * href.
	 */
	public void getCalendarEventsForHrefs(Map<String, Resource> hrefs, HttpServletRequest request, HttpServletResponse response, Connection connection) throws SQLException, IOException {
		String hrefColumnName = mapping.getUUIDColumnQuoted();
		// The capacity is only a size estimate of about 70 characters per condition; the builder
		// grows if the clause is longer.
		StringBuilder whereClause = new StringBuilder(70 * hrefs.size());
		List<String> parameters = new ArrayList<String>(hrefs.size());
		whereClause.append("WHERE ");
		String delim = "";
		for (String eachHref : hrefs.keySet()) {
			whereClause.append(delim);
			delim = " OR ";
			String eventUuid = DBUtil.eventUUIDForHref(eachHref);
			String encodedUuid = eventUuid.replace("@", "\\@"); // FileMaker likes to have the at sign escaped in LIKE clauses
			whereClause.append(hrefColumnName + " LIKE ?");
			parameters.add(encodedUuid);
		}
		// createEventQuery wraps the WHERE clause in the SELECT for the mapped columns, so
		// parameters are bound in the same order the conditions were appended.
		String sql = EventResource.createEventQuery(whereClause.toString(), mapping, eventTableName);
		PreparedStatement statement = connection.prepareStatement(sql);
		for (int i = 0; i < parameters.size(); i++) {
			statement.setString(i + 1, parameters.get(i));
		}
		ResultSet rs = statement.executeQuery();
		try {
			while (rs.next()) {
				// Rows are keyed by the href the event reports, so a row only replaces a requested
				// entry when that href matches the requested key; unmatched keys keep their old
				// value.
				EventResource eachEvent = EventResource.fromResultSet(rs, timeZone, mapping, getHref(), eventTableName);
				hrefs.put(eachEvent.getHref(), eachEvent);
			}
		} finally {
			rs.close();
			statement.close();
		}
	}
	
	/**
	 * Returns the events in this collection that match the given filter.
	 */
	private Collection<EventResource> _getEvents(ReportFilter filter) throws SQLException, IOException {
		// Builds one SQL query in steps, each appending a condition with the current delimiter and
		// a matching bind value to parameters, so the clause and the parameter list must stay in
		// step; the delimiter switches from " WHERE " to " AND " after the first condition.
		if (mapping.getFieldMappings().isEmpty()) { // this calendar has no mapped fields in this table, skip it
            log.log(Level.WARNING, "No mapped fields for " + this);
			return Collections.emptyList();
		}
        // A filter that excludes events yields nothing without touching the database.
        if (!filter.isIncludeEvents()) {
            return Collections.emptyList();
        }
		String delimiter = " WHERE ";
		StringBuilder whereClause = new StringBuilder();
		List<Object> parameters = new LinkedList<Object>();
		if (filterKey != null) {
			whereClause.append(delimiter);
			// A value with a leading "=" is matched exactly without it, other non-empty values use
			// LIKE, and empty or null values use "=": "=Work" binds "Work" with "=", "Work%" binds
			// "Work%" with LIKE.
			boolean startsWithEqual = filterValue != null && (filterValue.length() != 0) && filterValue.charAt(0) == '=';
			String operator = ((startsWithEqual) || filterValue == null || filterValue.length() == 0) ? "=" : "LIKE";
			whereClause.append(DBUtil.quoteColumnName(filterKey)).append(" ").append(operator).append(" ?");
			parameters.add(startsWithEqual ? filterValue.substring(1) : filterValue);
			delimiter = " AND ";
		}
		if (syncDaysInPast != null) {
			if (filter == null) {
				filter = new ReportFilter(new HashMap<String, String>());
			}
			// Only fills the start when the report gave none; with syncDaysInPast 7 the start is
			// the first second of today moved back 7 days.
			if (filter.getEventTimeRangeStart() == null) {
				GregorianCalendar cal = new GregorianCalendar();
				ICalUtil.setTimeToFirstSecondOfDay(cal);
				cal.add(Calendar.DAY_OF_YEAR, syncDaysInPast * -1);
				filter.setEventTimeRangeStart(cal.getTime());
			}
		}
		if (syncDaysInFuture != null) {
			if (filter == null) {
				filter = new ReportFilter(new HashMap<String, String>());
			}
			// With syncDaysInFuture 30 the calendar goes to the start of today, forward 31 days,
			// then back one second, landing on the last second of the 30th day ahead.
			if (filter.getEventTimeRangeEnd() == null) {
				GregorianCalendar cal = new GregorianCalendar();
				ICalUtil.setTimeToFirstSecondOfDay(cal);
				cal.add(Calendar.DAY_OF_YEAR, syncDaysInFuture + 1); // add one because the time is zero'ed
				cal.add(Calendar.SECOND, -1); // subtract one second -- this will put us at exactly midnight 23:59:59
				filter.setEventTimeRangeEnd(cal.getTime());
			}
		}
		// Both range bounds compare against the event start column, so an event is included by
		// when it starts, not by when it ends.
		if (filter != null) {
			if (filter.getEventTimeRangeStart() != null) {
				whereClause.append(delimiter);
				whereClause.append(mapping.getDateStartField()).append(" >= ?");
				// Bounds are bound as java.sql.Date values built from the filter's milliseconds.
				parameters.add(new java.sql.Date(filter.getEventTimeRangeStart().getTime()));
				delimiter = " AND ";
			}
				
			if (filter.getEventTimeRangeEnd() != null) {
				whereClause.append(delimiter);
				whereClause.append(mapping.getDateStartField()).append(" <= ?");
				parameters.add(new java.sql.Date(filter.getEventTimeRangeEnd().getTime()));
				delimiter = " AND ";
			}
				
			// Limits results to rows whose modification column is at or after the given time;
			// getModificationsSince relies on this.
			if (filter.getModifiedFromMinimum() != null) {
				whereClause.append(delimiter);
				whereClause.append(mapping.getModifiedColumnQuoted()).append(" >= ?");
				parameters.add(filter.getModifiedFromMinimum());
				delimiter = " AND ";
			}
			if (filter.getDeleteFlag() != null) {
				whereClause.append(delimiter);
				whereClause.append(mapping.getDeletedField()).append("=?");
				parameters.add(filter.getDeleteFlag() ? "1" : null); // TODO do we need to use the first found value instead?
				delimiter = " AND ";
			}
			// A UID match is compared against the column mapped for the ics field; any other
			// property name is compared against a column with that name after escapeColumnName
			// strips quote, percent and backslash characters.
			for (Map.Entry<String, String> eachEntry : filter.getEventPropertyTextMatch().entrySet()) {
				if ("UID".equals(eachEntry.getKey())) {
					whereClause.append(delimiter);
					whereClause.append(mapping.getIcsField()).append(" = ?");
					parameters.add(eachEntry.getValue());
					delimiter = " AND ";
				} else {
					if (filter instanceof ReportFilter) {
						// other property names are matched against a column of the same name
						whereClause.append(delimiter);
						whereClause.append(DBUtil.quoteColumnName(escapeColumnName(eachEntry.getKey()))).append(" = ?");
						parameters.add(eachEntry.getValue());
						delimiter = " AND ";
					}
				}
			}
		}

		// When deleted rows are flagged rather than removed, rows with the flag set to 1 are
		// always left out; this condition carries no bind value.
		if (mapping.isMapped(EventProperty.DELETED)) {
			whereClause.append(delimiter).append(mapping.columnNameQuotedForProperty(EventProperty.DELETED)).append("!=1");
		}
		
		PreparedStatement ps = connection.prepareStatement(EventResource.createEventQuery(whereClause.toString(), mapping, eventTableName));
		// Iterate over the result set of the calendar-query 
		try {
			// Bind positions start at 1 and follow the order in which conditions were appended
			// above.
			int i = 1;
			for (Object eachParam : parameters) {
				ps.setObject(i++, eachParam);
			}
			ResultSet resultSet = ps.executeQuery();
			List<EventResource> result = new LinkedList<EventResource>();
			while (resultSet.next()) {
				EventResource eventResource = EventResource.fromResultSet(resultSet, timeZone, mapping, getHref(), eventTableName);
				// fromResultSet may return null for a row, and such rows are dropped from the
				// result.
				if (eventResource != null) {
					result.add(eventResource);
				}
			}
			return result;
		} finally {
			ps.close();
		}
	}

	/**
	 * Converts an optional day count: null or "" give null, "14" gives 14, and a non-numeric value
	 * throws NumberFormatException.
	 */
	private static Integer intForString(String s) {
		return s == null || s.length() == 0 ? null : Integer.valueOf(s);
	}

	/**
	 * Removes single quotes, percent signs and backslashes, so "O'Brien%" becomes "OBrien" before
	 * it is quoted as a column name.
	 */
	private String escapeColumnName(String key) {
		return key.replaceAll("['%\\\\]", "");
	}
	
	/**
	 * Inserts one event under this collection's href as "<eventId>.ics" and records its primary
	 * key and etag in lastInsertionId and lastEtag, which the sync insert reads right after.
	 */
	EventResource _insertNewEvent(final VEventWrapper eventData, String eventId) throws SQLException, IOException {
		// The etag is the current time in milliseconds wrapped in double quotes;
		// timestampForIfMatch reverses this format.
		String etag = '"' + String.valueOf(System.currentTimeMillis()) + '"'; // etag is milliseconds since the epoch
		final EventResource event = new EventResource(getHref() + eventId + ".ics", eventId, etag, eventData, null);
		event.insertToDatabase(connection, mapping, filterKey, filterValue, timeZone, eventTableName);
		// The primary key is only known after insertToDatabase has run, so this must follow the
		// insert.
		lastInsertionId = String.valueOf(event.getPkValue());
		lastEtag = event.getEtag();
		return event;
	}

    /**
     * Handles two writable properties, color and display name, by updating this calendar's row in
     * TABLE_NAME; every other property is passed to the superclass.
     */
    @Override
    public void setProperty(boolean write, QName property, Element value, String language) throws ActionUnauthorizedException, IllegalRequestException, IOException, AlreadyLockedException {
		// A remove request (write false) for color is ignored and leaves the stored color
		// unchanged.
		if (DOMUtil.COLOR.equals(property)) {
			if (!write) {
				return; // TODO It would be great to support null here
			}
			color = value.getTextTrim();
			try {
				PreparedStatement ps = connection.prepareStatement("UPDATE " + TABLE_NAME + " set zulu_color=? WHERE " + PK_NAME + "=?");
				try {
					ps.setString(1, color);
					ps.setString(2, uuid);
					final int updateCount = ps.executeUpdate();
					// Zero updated rows means no calendar row has this uuid, which is reported as
					// a bad request.
					if (updateCount == 0) {
						throw new IllegalRequestException("No records matched update");
					}
				} finally {
					ps.close();
				}
			} catch (SQLException ex) {
				// SQL failures are mapped in order: permission errors become
				// ActionUnauthorizedException, lock errors become AlreadyLockedException, and
				// anything else becomes IllegalRequestException.
				if (new FMErrorCodes().isUnauthorizedException(ex)) {
					throw new ActionUnauthorizedException(ex.toString(), ex);
				}
				if (new FMErrorCodes().isLockedException(ex)) {
					throw new AlreadyLockedException();
				}
				throw new IllegalRequestException("Event is locked or could not be written", ex);
			}
		} else if (DOMUtil.DISPLAY_NAME.equals(property)) {
			if (!write) {
				return; // TODO It would be great to support null here
			}
			setDisplayName(value.getTextTrim());
			try {
				PreparedStatement ps = connection.prepareStatement("UPDATE " + TABLE_NAME + " set zulu_displayName=? WHERE " + PK_NAME + "=?");
				try {
					ps.setString(1, getDisplayName());
					ps.setString(2, uuid);
					final int updateCount = ps.executeUpdate();
					if (updateCount == 0) {
						throw new IllegalRequestException("No records matched update");
					}
				} finally {
					ps.close();
				}
			} catch (SQLException ex) {
				if (new FMErrorCodes().isUnauthorizedException(ex)) {
					throw new ActionUnauthorizedException(ex.toString(), ex);
				}
				if (new FMErrorCodes().isLockedException(ex)) {
					throw new AlreadyLockedException();
				}
				throw new IllegalRequestException("Event is locked or could not be written", ex);
			}
		} else {
			super.setProperty(write, property, value, language);
		}
	}

	/**
	 * Writes an event to the database, inserting it if no event with the given UUID exists yet.
	 */
	public WriteResult writeEvent(HttpServletRequest request, HttpServletResponse response, final VEventWrapper eventData, String href, String dbName, String tableId, String eventUuid) throws IllegalRequestException, IOException, SQLException, NeedLoginException, ActionUnauthorizedException, AlreadyLockedException, PreconditionFailedException {
		// Chooses insert or update by looking up eventUuid: with no existing row a new event is
		// inserted using the UUID taken from the request path, otherwise the existing row is
		// updated under its old primary key with a fresh etag.
		try {
			// Determine if this is an update or if it's an insert
            final EventResource oldEvt = EventResource.lookupByUUID(connection, getHref(), eventUuid, mapping, eventTableName, timeZone);
			if (oldEvt == null) {
				String uuid = DBUtil.eventUUIDForHref(request.getPathInfo());
				final EventResource newEvent = _insertNewEvent(eventData, uuid);
				lastEtag = newEvent.getEtag();
				lastInsertionId = String.valueOf(newEvent.getPkValue());
				return new WriteResult(false, null);
			} else {
				// The update path keeps the old primary key so updateToDatabase targets the
				// existing row; the new etag follows the same quoted-milliseconds format as
				// inserts.
				String etag = '"' + String.valueOf(System.currentTimeMillis()) + '"'; // etag is milliseconds since the epoch
				EventResource evt = new EventResource(href, eventUuid, etag, eventData, oldEvt.getPkValue());
                evt.updateToDatabase(connection, mapping, request, filterKey, filterValue, timeZone, eventTableName);
                lastEtag = evt.getEtag();
				// The first WriteResult argument is true on the update path and false on the
				// insert path.
				return new WriteResult(true, null);
			}
		} catch (SQLException ex) {
			// A permission error asks for a login only when the request carried no Authorization
			// header; with credentials present it is a refusal instead.
			FMErrorCodes errorCodes = new FMErrorCodes();
			if (errorCodes.isUnauthorizedException(ex)) {
				if (request.getHeader("Authorization") == null) {
					throw new NeedLoginException("Zulu");
				} else {
					throw new ActionUnauthorizedException(ex);
				}
			}
			if (errorCodes.isLockedException(ex)) {
				throw new AlreadyLockedException();
			}
			throw ex;
		}
	}

	/**
	 * Removes one event identified by pk or, when pk is null, by uuid; a request's If-Match etag,
	 * when it parses as a timestamp, adds a condition that the modification column still equals
	 * it. Rows are flagged when a deleted column is mapped, otherwise removed outright.
	 */
	public void deleteEvent(@Nullable HttpServletRequest request, @Nullable String pk, @Nullable String uuid, Connection connection) throws PreconditionFailedException, NeedLoginException, ActionUnauthorizedException, AlreadyLockedException, SQLException {
		try {
			Timestamp ifMatchTimestamp = null;
			// Sync callers pass a null request, so they never get an If-Match condition.
			if (request != null) {
				String ifMatch = request.getHeader("If-Match");
				ifMatchTimestamp = timestampForIfMatch(ifMatch);
			}
			// eventToDelete below is used only in error messages.
			boolean hasPk = pk != null;
            String pkColumnNameQuoted = mapping.getIdColumnQuoted();
            String uuidColumnNameQuoted = mapping.getUUIDColumnQuoted();
            String eventToDelete;
            if (hasPk) {
				eventToDelete = pkColumnNameQuoted + "=" + pk;
			} else {
                eventToDelete = uuidColumnNameQuoted + "=" + uuid;
            }
			// The clause carries its own bind marker, so each statement that uses it binds the
			// timestamp at the position right after the key.
			String ifMatchWhereClause = ifMatchTimestamp != null ?
					" AND " + getMapping().getModifiedColumnQuoted() + "=? " :
					"";
            String eventTableNameQuoted = DBUtil.quoteTableName(eventTableName);
            try {
                String sql = null;
                if (hasPk) {
                     // This lookup also resolves a uuid to the primary key; the log message in the
                     // catch below describes it as running the pre-delete callback script.
                     sql = "SELECT " + pkColumnNameQuoted + " FROM " + eventTableNameQuoted + " WHERE " + pkColumnNameQuoted + "=? AND -script LIKE ?" + ifMatchWhereClause;
                    log.log(Level.INFO, sql + " ; id=" + pk + ", ifmatchtimestamp=" + ifMatchTimestamp);
                
                } else {
                    sql = "SELECT " + pkColumnNameQuoted + " FROM " + eventTableNameQuoted + " WHERE " + uuidColumnNameQuoted + "=? AND -script LIKE ?" + ifMatchWhereClause;
                    log.log(Level.INFO, sql + " ; uuid=" + uuid + ", ifmatchtimestamp=" + ifMatchTimestamp);

                }
                PreparedStatement script = connection.prepareStatement(sql);
                try {
                    if (hasPk) {
                        script.setString(1, pk);
                    } else {
                        script.setString(1, uuid);
                    }
                    // The callback name goes in the second position and the If-Match timestamp,
                    // when present, in the third.
                    script.setString(2, CALLBACK_PRE_DELETE);
                    if (ifMatchWhereClause.length() > 0) {
                        script.setTimestamp(3, ifMatchTimestamp);
                    }
                    final ResultSet rs = script.executeQuery();
                    // No matching row means the record is missing or its modification time no
                    // longer matches If-Match.
                    if (!rs.next()) {
                        throw new PreconditionFailedException("Failed to delete " + eventToDelete + ", no rows were updated");
                    }
                    // After a successful lookup the key is always the primary key and the If-Match
                    // check is dropped because this query already applied it.
                    pk = rs.getString(1);
                    hasPk = true;
                    ifMatchWhereClause = "";
                } finally {
                    script.close();
                }
            } catch (Throwable t) {
                log.log(Level.SEVERE, "Could not execute pre-delete callback script", t);
            }
            // When a deleted column is mapped the row is kept and its flag set to 1, which
            // _getEvents and the record count then exclude.
            if (getMapping().isMapped(EventProperty.DELETED)) {
                final String sql = "UPDATE " + eventTableNameQuoted + " SET " + getMapping().columnNameQuotedForProperty(EventProperty.DELETED) + "=1 WHERE " + pkColumnNameQuoted + "=? " + ifMatchWhereClause;
                PreparedStatement ps = connection.prepareStatement(sql);
                try {
                    ps.setString(1, pk);
                    if (ifMatchWhereClause.length() > 0) {
                        ps.setTimestamp(2, ifMatchTimestamp);
                    }
                    log.log(Level.INFO, sql + " ; id=" + pk + ", ifmatchtimestamp=" + ifMatchTimestamp);

                    // Zero updated rows means the key or the If-Match timestamp did not match.
                    int updateCount = ps.executeUpdate();
                    if (updateCount == 0) {
                        throw new PreconditionFailedException("Failed to delete " + eventToDelete + ", no rows were updated");
                    }
                } finally {
                    DBUtil.closeQuietly(ps);
                }
            } else {
                // Without a deleted column the row is removed by primary key.
                String sql = "DELETE FROM " + eventTableNameQuoted + " WHERE " + pkColumnNameQuoted + "=? " + ifMatchWhereClause;
                PreparedStatement ps = connection.prepareStatement(sql);
                int deleteCount;
                try {
                    ps.setString(1, pk);
                    if (ifMatchWhereClause.length() > 0) {
                        ps.setTimestamp(2, ifMatchTimestamp);
                    }
                    log.log(Level.INFO, sql + " ; id=" + pk + ", ifmatchtimestamp=" + ifMatchTimestamp);
                    deleteCount = ps.executeUpdate();
                } finally {
                    DBUtil.closeQuietly(ps);
                }
                if (deleteCount == 0) {
                    throw new PreconditionFailedException("Failed to delete " + eventToDelete + ", no rows were updated");
                }
                // More than one row deleted by one key is logged but still counts as success.
                if (deleteCount > 1) {
                    log.log(Level.SEVERE, "Delete query affected " + deleteCount + " rows");
                }
            }

        } catch (SQLException ex) {
			// The same error mapping as writeEvent, except that a null request (a sync delete)
			// never asks for a login.
			FMErrorCodes errorCodes = new FMErrorCodes();
			if (errorCodes.isUnauthorizedException(ex)) {
				if (request != null && request.getHeader("Authorization") == null) {
					throw new NeedLoginException("Zulu");
				} else {
					throw new ActionUnauthorizedException(ex);
				}
			}
			if (errorCodes.isLockedException(ex)) {
				throw new AlreadyLockedException();
			}
			throw ex;
		}
	}

	/**
	 * Checks some basics about the collection in order to provide a more helpful error.
     */
	public void validate() throws SQLException {
		// Runs two probe queries: one selecting the filter column, which fails if it is not on the
		// layout, and one looking for rows whose modification column is empty.
		Statement stmt = connection.createStatement();
		try {
			if (filterKey != null) {
				stmt.executeQuery("SELECT " + DBUtil.quoteColumnName(filterKey) + " FROM " + DBUtil.quoteTableName(eventTableName));
			}
            // Modification timestamps drive etags, If-Match checks and sync, so a record without
            // one stops validation.
            String sql = "SELECT " + mapping.getIdColumnQuoted() + " FROM " + DBUtil.quoteTableName(eventTableName) + " WHERE " + mapping.getModifiedColumnQuoted() + "is null";
            final ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()) {
                throw new IllegalStateException("One or more fields has an empty value for " + getMapping().getModifiedColumnQuoted() + ". This must contain a modification timestamp for every record.");
            }
		} catch (SQLException fmsqlex) {
			// Error code 102 is reported as the filter field missing from the event layout; every
			// other SQL error is rethrown unchanged.
			if (fmsqlex.getErrorCode() == 102) {
				throw new IllegalStateException("There is a calendar event filter based on the field '" + filterKey + "', but this field is not on the layout '" + eventTableName + "'. You must add the field to this layout in order to search by it.");
			}
			throw fmsqlex;
		} finally {
			stmt.close();
		}
	}

	/**
	 * Turns an etag produced by this class back into a timestamp: "\"12345\"" strips to 12345 and
	 * gives a Timestamp 12345 ms after the epoch; any value that is not quoted digits gives null,
	 * so no If-Match condition is added.
	 */
	public static Timestamp timestampForIfMatch(String ifMatch) {
		if (ifMatch == null || ifMatch.length() < 2) {
			return null; // no header, or the wildcard "*", which any existing event matches
		}
		// The first and last characters are dropped whatever they are, so the header must be a
		// quoted value.
		final String noQuotes = ifMatch.substring(1, ifMatch.length()-1); // strip off quotes at the beginning and end
		try {
			final long millis = Long.parseLong(noQuotes);
			return new Timestamp(millis);
		} catch (NumberFormatException ex) {
			// Ignore it.
			return null;
		}
	}

    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * Sync account used to generate the most recent event
     */
    public SyncAccount getSyncAccount() {
        return syncAccount;
    }

    public void setSyncAccount(SyncAccount syncAccount) {
        this.syncAccount = syncAccount;
    }

    /**
     * The calendar list collection this calendar belongs to.
     */
    public CalendarsCollectionResource getParent() {
        return calendarsCollection;
    }

    public String getColor() {
		return color;
	}

	public String getId() {
		return uuid;
	}

	/**
	 * Asks this sync source for all records that have been modified since the specified date.
     *
	 * @param includeData should the event data be included? If not, this call will be made to test the connection
	 * @param omitCount a counter to record how many events this account didn't return due to security restrictions
	 */
	public SyncObjectStream<EventResource> getModificationsSince(long timeInMilliseconds, boolean includeData, AtomicInteger omitCount) throws IOException, SQLException  {
		// Collects events modified since the given time and wraps each one for the sync engine,
		// keyed by its primary key and carrying its event time and etag.
		ReportFilter filter = new ReportFilter();
        // The window is widened by one day: a time of 200000000 ms queries from 113600000 ms on,
        // so events may be returned again and the sync side must tolerate repeats.
        long overlap = 86400000L; // one day in milliseconds
        filter.setModifiedFromMinimum(new Date(timeInMilliseconds - overlap)); // go back an additional 24hrs to make sure we capture everything
		final Collection<EventResource> eventCollection = _getEvents(filter);
		final ArrayList<SyncObject<EventResource>> result = new ArrayList<SyncObject<EventResource>>(eventCollection.size());
		// wrap each event in a sync object
		for (EventResource eachEvent : eventCollection) {
			long timestamp;
			// The event time comes from LAST-MODIFIED, or from CREATED when that is absent;
			// CREATED must then be present or a NullPointerException follows.
			final LastModified dateStamp = eachEvent.getEventData().getEvent().getLastModified();
			if ((dateStamp == null) || dateStamp.getDateTime() == null) {
				timestamp = eachEvent.getEventData().getEvent().getCreated().getDateTime().getTime();
			} else {
				timestamp = dateStamp.getDateTime().getTime();
			}
			// The node id is the primary key as text, which later update and delete operations
			// pass back as pk.
			String nodeId = eachEvent.getPkValue().toString(); // returns the database identifier for this event
			if (nodeId == null) {
				throw new SQLException("One of the FileMaker events has an empty primary key: " + eachEvent.getSummary());
			}
			// When includeData is false the event itself is left out and only its id, time and
			// etag are sent.
			final SyncObject<EventResource> syncObject = new SyncObject<EventResource>(includeData ? eachEvent : null, timestamp, -1, nodeId, eachEvent.getEtag(), null);
			result.add(syncObject);
		}
		return new SyncObjectCollection<EventResource>(result, null, null);
	}

	/**
	 * Counts the events this calendar covers, applying the deleted flag and the calendar's filter
	 * column the same way _getEvents does.
	 */
	public int getTotalRecordCount() throws IOException, SQLException {
		String eventTableNameQuoted = DBUtil.quoteTableName(eventTableName);
        // With the FileMaker driver the ids are selected and the count read from the driver's
        // found count instead of a COUNT(*) query; the fixed condition gives the appended AND
        // filters a WHERE to attach to.
        if (connection instanceof FmConnection) {
			StringBuilder sql = new StringBuilder("SELECT " + getMapping().getIdColumnQuoted() + " FROM " + eventTableNameQuoted + " WHERE " + getMapping().getIdColumnQuoted() + " != 'zzzzzzz'");
			List<String> parameters = new ArrayList<String>(1);
			appendFiltersToTotalRecordQuery(sql, parameters);
            log.log(Level.CONFIG, sql + " // OPTIMIZE! FETCHING ALL RECORDS!");
            PreparedStatement ps = connection.prepareStatement(sql.toString());
			for (int i=0; i<parameters.size(); i++) {
				ps.setObject(i+1, parameters.get(i));
			}
			FmResultSet resultSet = null;
			try {
				resultSet = (FmResultSet)ps.executeQuery();
				return resultSet.getFoundCount();
			} finally {
				log.info("getTotalRecordCount: Closing result set");
				if (resultSet != null) resultSet.close();
				log.info("Result set is closed");
				ps.close();
			}
		} else {
			// the filters are appended with AND, so the query needs a WHERE clause to attach them to
			StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM " + eventTableNameQuoted + " WHERE 1=1");
			List<String> parameters = new ArrayList<String>(1);
			appendFiltersToTotalRecordQuery(sql, parameters);
            log.log(Level.INFO, sql.toString());
            PreparedStatement ps = connection.prepareStatement(sql.toString());
			for (int i=0; i<parameters.size(); i++) {
				ps.setObject(i+1, parameters.get(i));
			}
			ResultSet resultSet = null;
			try {
				resultSet = ps.executeQuery();
				// COUNT(*) always returns one row, so the cursor is advanced once without
				// checking.
				resultSet.next();
				return resultSet.getInt(1);
			} finally {
				if (resultSet != null) resultSet.close();
				ps.close();
			}
		}
	}

	/**
	 * Appends the deleted-flag condition and the calendar's own filter, adding a bind value only
	 * for the filter; the operator choice follows the same "=" and LIKE rule as _getEvents.
	 */
	private void appendFiltersToTotalRecordQuery(final StringBuilder sql, final List<String> parameters) {
		if (mapping.isMapped(EventProperty.DELETED)) {
			sql.append(" AND ").append(mapping.columnNameQuotedForProperty(EventProperty.DELETED)).append(" != 1");
		}
		if (filterKey != null) {
			boolean startsWithEqual = filterValue != null && (filterValue.length() != 0) && filterValue.charAt(0) == '=';
			String operator = ((startsWithEqual) || filterValue == null || filterValue.length() == 0) ? "=" : "LIKE";
			sql.append(" AND ").append(DBUtil.quoteColumnName(filterKey)).append(" ").append(operator).append(" ?");
			parameters.add(startsWithEqual ? filterValue.substring(1) : filterValue);
		}
	}

    /**
     * Batch lookup by ids is not supported; every call throws.
     */
    public List<SyncObject<EventResource>> getSyncObjects(List<String> ids) throws NoSuchRecordException, IOException, SQLException {
        // TODO: optimize this for batch read
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

	/**
	 * Will carry out a WriteOperation to create a new resource using data provided in the operation
	 */
	@NotNull
	public com.nortetix.sync.WriteResult insert(WriteOperation insert) throws IOException, SQLException, DidNotWriteRecordException, SkipNodeException, AbortException {
		// The operation's data must be an EventResource; the cast fails otherwise.
		final EventResource event = (EventResource) insert.getData();
		insert(event);
		// lastInsertionId and lastEtag were just set by the insert above, so the result must be
		// built before any other write on this object changes them.
		final InsertResult result = new InsertResult(insert, lastInsertionId, lastEtag, null, null, event.getCreatedDate().getTime(), true, null);
		if (result == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/nortetix/fmcaldav/EventsCollectionResource", "insert"));
        }
		return result;
	}

	/**
	 * Uses the event's own id as its UUID, so an event keeps its identity across systems; a random
	 * UUID is made only when it has none.
	 */
	void insert(final EventResource event) throws SQLException, IOException {
		String uuid = event.getId();
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
		}
		_insertNewEvent(event.getEventData(), uuid);
	}

    /**
	 * Will carry out a WriteOperation to update an existing resource using data provided in the operation
	 */
	@NotNull
	public com.nortetix.sync.WriteResult update(WriteOperation update) throws IOException, SQLException, DidNotWriteRecordException, SkipNodeException, AbortException {
        // Updates the row whose primary key is the operation's target node id; if updateToDatabase
        // reports a failed precondition, the event is inserted as a new record instead.
        String nodeId = update.getTargetNodeId();
        final UpdateResult result;
        try {
            // No etag is given because updateToDatabase assigns the one read back into lastEtag.
            String etag = null;
            final EventResource event = (EventResource) update.getData();

            String id = event.getUuid();
			EventResource evt = new EventResource(event.getHref(), id, etag, event.getEventData(), nodeId);
            evt.updateToDatabase(connection, mapping, null, filterKey, filterValue, timeZone, eventTableName);
            lastEtag = evt.getEtag();

            result = new UpdateResult(update, lastEtag, null, true, null);
        } catch (PreconditionFailedException pfe) {
            // insert instead because this event was never mapped with this id
			final String msg = "Could not locate record with nodeId " + nodeId + " to update in " + this;
			log.info(msg);
			// The fallback insert reuses the same operation, so its data must also suit insert.
			com.nortetix.sync.WriteResult insertResult = insert(update);
            if (insertResult == null) {
                throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/nortetix/fmcaldav/EventsCollectionResource", "update"));
            }
            return insertResult;
        }
        if (result == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/nortetix/fmcaldav/EventsCollectionResource", "update"));
        }
        return result;
    }

    /**
	 * Will carry out a DeleteOperation to delete a resource using a nodeId
	 */
	@NotNull
	public com.nortetix.sync.WriteResult delete(final DeleteOperation deletion) throws IOException, SQLException, DidNotWriteRecordException, SkipNodeException {
		// Deletes by primary key through deleteEvent with no request, so no If-Match or login
		// handling applies.
		String nodeId = deletion.getTargetNodeId();
        final DeleteResult result;
        try {
            deleteEvent(null, nodeId, null, connection);
            result = new DeleteResult(deletion);
		} catch (Exception e) {
			// Every failure, checked or not, is reported as a record the sync could not write.
			throw new DidNotWriteRecordException("Unable to delete EventResource with id " + nodeId, true, null, e);
		}
        if (result == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/nortetix/fmcaldav/EventsCollectionResource", "delete"));
        }
        return result;
    }

    /**
     * No action is taken on change notices; null is always returned.
     */
    @Nullable
    public com.nortetix.sync.WriteResult notifyChange(final WriteOperation operation) throws DidNotWriteRecordException {
        return null;
    }
}
