/*
 * Answers CalDAV requests for paths of the form /database[/calendar[/event.ics]] from calendars
 * and events stored in a JDBC database, covering lookup, listing, PUT, DELETE and MOVE. Each
 * operation parses the href with ParsedHref and opens a connection through getConnection with the
 * request's credentials. It then finds the calendar in findCalendar by listing every calendar of
 * that database and matching hrefs as strings. Connections are recorded in a per-request list that
 * setup creates and tearDown closes, so setup must come before the other calls for a request and
 * tearDown after the response is written.
 */
package com.nortetix.fmcaldav;

import com.nortetix.caldav.CalDAVRegistration;
import com.nortetix.caldav.server.VEventWrapper;
import com.nortetix.caldav.server.util.ICalUtil;
import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.io.IOUtils;
import com.nortetix.servlet.ServletUtil;
import com.nortetix.servlet.UnsupportedAuthenticationException;
import com.nortetix.webdav.ActionUnauthorizedException;
import com.nortetix.webdav.AlreadyLockedException;
import com.nortetix.webdav.BadRequestException;
import com.nortetix.webdav.IllegalRequestException;
import com.nortetix.webdav.NeedLoginException;
import com.nortetix.webdav.NoSuchParentException;
import com.nortetix.webdav.NoSuchResourceException;
import com.nortetix.webdav.PreconditionFailedException;
import com.nortetix.webdav.Resource;
import com.nortetix.webdav.ResourceExistsException;
import com.nortetix.webdav.ResourceManager;
import com.nortetix.webdav.ResourceManagerCOPYorMOVE;
import com.nortetix.webdav.ResourceManagerDELETE;
import com.nortetix.webdav.ResourceManagerPUT;
import com.nortetix.webdav.UnsupportedMethodException;
import com.nortetix.webdav.WriteResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import net.fortuna.ical4j.data.ParserException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves CalDAV requests from a database reached over JDBC. The first path segment names the
 * database. Each call opens its own connections with the credentials carried by the request;
 * tearDown closes them once the request is answered.
 */
public class CalDAVResourceManager implements ResourceManager,
        ResourceManagerCOPYorMOVE, ResourceManagerDELETE, ResourceManagerPUT {
    private static final Logger log = Logger.getLogger(CalDAVResourceManager.class.getName());

    public static final String VERSION;

    static {
        // The default of 0.00 stays whenever the properties file is absent or unreadable, and in
        // those cases the deployment version is never asked for.
        String version = "0.00";
        try {
            Properties props = new Properties();
            InputStream stream = CalDAVResourceManager.class.getResourceAsStream("/zulu.properties");
            // getResourceAsStream returns null for an absent resource instead of throwing, so this
            // line routes that case into the same IOException handler.
            if (stream == null) throw new IOException("/zulu.properties is not on the classpath");
            try {
                props.load(stream);
            }
            finally {
                // Closing in finally releases the stream even when load fails.
                stream.close();
            }
            version = DeploymentInfo.getApplicationInstance().getVersion();
        } catch (IOException e) {
            log.log(Level.WARNING, "Could not load version number from properties file", e);
        }
        VERSION = version;
    }

    /**
     * Source of the default time zone, fallback credentials, database host and SSL flag used by
     * the calls below.
     */
    private Config config;

    /** Request attribute: the connections getConnection opened for the request. */
    private static final String CONNECTIONS = CalDAVResourceManager.class.getName() + ".connections";

    public CalDAVResourceManager(Config config) {
        this.config = config;
        log.info("Running Zulu version " + VERSION);
    }

    /**
     * Connections are opened inside each call through getConnection and held for the request,
     * because the resources returned go on using them until the answer is written.
     */
    public void setup(HttpServletRequest request, HttpServletResponse response) {
        request.setAttribute(CONNECTIONS, new ArrayList<Connection>());
    }

    @SuppressWarnings("unchecked")
    public void tearDown(HttpServletRequest request, HttpServletResponse response) {
        // Requires setup to have stored the list for this request. A failing close is only logged,
        // and the loop goes on to close the remaining connections.
        for (Connection each : (List<Connection>) request.getAttribute(CONNECTIONS)) {
            try {
                each.close();
            } catch (SQLException e) {
                log.log(Level.FINE, "Could not close connection", e);
            }
        }
    }

    /**
     * The requested property names play no part: every call resolves the same resource through the
     * five-argument overload.
     */
    public Resource getResource(String path, String href,
                                HttpServletRequest request, HttpServletResponse response,
                                int depth, @Nullable Collection<QName> properties)
            throws IOException, ActionUnauthorizedException, NeedLoginException,
                  NoSuchResourceException, IllegalRequestException,
                  BadRequestException, UnsupportedMethodException {
        return getResource(path, href, request, response, depth);
    }

    /**
     * Chosen by segment count after the servlet path: one segment is a database, two a calendar,
     * three an event.
     */
    enum ResourceType {
        CalendarsCollection,
        EventsCollection,
        Event
    }

    /**
     * Splits a servlet-relative path of the form /&lt;database&gt;[/&lt;calendar&gt;[/&lt;event&gt;.ics]].
     */
    private class ParsedHref {
        public String path;
        public String dbName;
        public String calendarId;
        public String eventId;
        public String hrefBase;
        public String dbHref;
        private String calendarHref;
        private ResourceType resourceType;

        /**
         * Example: with context /cal, servlet /dav and href /cal/dav/sales/work/abc.ics, path is
         * /sales/work/abc.ics, dbName sales, calendarId work, eventId abc, hrefBase /cal/dav,
         * dbHref /cal/dav/sales/ and calendarHref /cal/dav/sales/work/.
         */
        public ParsedHref(String href, HttpServletRequest request) throws IllegalRequestException {
            path = href.substring(request.getContextPath().length()
                    + request.getServletPath().length());
            // substring(1) drops the leading slash. split discards trailing empty strings, so
            // /sales/work/ still counts as two segments.
            String[] pieces = path.substring(1).split("/");

            if (!(pieces.length >= 1 && pieces.length <= 3)) throw new IllegalRequestException("Invalid zulu URL: " + href);

            if (pieces.length == 1) {
                resourceType = ResourceType.CalendarsCollection;
            } else if (pieces.length == 2) {
                resourceType = ResourceType.EventsCollection;
            } else { //pieces.length == 3
                resourceType = ResourceType.Event;
            }

            try {
                // Only the database name is URL-decoded. The calendar and event segments are kept
                // as they appear in the href.
                dbName = URLDecoder.decode(pieces[0], "utf-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            if (pieces.length > 1) calendarId = pieces[1];
            if (pieces.length > 2) {
                // The .ics check ignores case, and the suffix is removed by length, so ABC.ICS
                // yields the id ABC.
                if (!pieces[2].toLowerCase().endsWith(".ics")) throw new IllegalRequestException("Invalid zulu URL: " + href);
                eventId = pieces[2].substring(0, pieces[2].length() - 4);
            }
            // Whatever precedes the servlet-relative path, i.e. the context and servlet prefix.
            hrefBase = href.substring(0, href.length() - path.length());
            dbHref = hrefBase + "/" + dbName + "/";
            // Built from the decoded database name. It only names a real calendar when a second
            // segment was present.
            calendarHref = dbHref + calendarId + "/";
        }
    }

    @NotNull
    public Resource getResource(String path, String href,
                                HttpServletRequest request, HttpServletResponse response, int depth)
            throws IOException, ActionUnauthorizedException, NeedLoginException, NoSuchResourceException,
            IllegalRequestException, BadRequestException {
        ParsedHref parsedHref = new ParsedHref(href, request);

        Connection conn;
        try {
            conn = getConnection(request, parsedHref.dbName);
        } catch (SQLException e) {
            // SQL error code 212 becomes a login challenge. Any other connection failure becomes
            // an IOException that keeps the SQL exception as its cause.
            if (e.getErrorCode() == 212) {
                throw new NeedLoginException("Zulu");
            } else {
                IOException ioe = new IOException("Could not establish connection to database");
                ioe.initCause(e);
                throw ioe;
            }
        } catch (UnsupportedAuthenticationException e) {
            throw new BadRequestException("Could not extract authentication information from request", e);
        }

        // The registration is shared per context path and is handed to every collection built
        // below.
        CalDAVRegistration registration = CalDAVRegistration.sharedInstance(request.getContextPath());

        if (parsedHref.resourceType == ResourceType.CalendarsCollection) {
            // A database-level href needs no calendar lookup, so it returns before findCalendar.
            return new CalendarsCollectionResource(conn, href, parsedHref.dbName, registration, config.getDefaultTimeZone());
        }
        // Events are loaded into the calendar only when depth > 0. This also applies on the way to
        // an event lookup.
        EventsCollectionResource whichCalendar = findCalendar(parsedHref, href, request, conn, registration, depth > 0);

        if (parsedHref.resourceType == ResourceType.EventsCollection) {
            return whichCalendar;
        }

        EventResource result;
        try {
            // The event is looked up by its id in the calendar's own event table using its field
            // mapping. A null result means no such row and becomes NoSuchResourceException.
            result = EventResource.lookupByUUID(conn, href, parsedHref.eventId, whichCalendar.getMapping(), whichCalendar.getEventTableName(), config.getDefaultTimeZone());
            if (result == null) {
                throw new NoSuchResourceException(href);
            }
        } catch (SQLException e) {
            IOException ioe = new IOException("Could not retrieve event information from database");
            ioe.initCause(e);
            throw ioe;
        }
        return result;
    }

    /**
     * Returns a calendar collection with contained events if retrieveEvents is true.
     * @throws NoSuchResourceException if the calendar does NOT exist
     */

    private EventsCollectionResource findCalendar(ParsedHref parsedHref, String href, HttpServletRequest request, Connection conn, CalDAVRegistration registration, boolean retrieveEvents) throws ActionUnauthorizedException, IOException, NoSuchResourceException {

        log.log(Level.INFO, "here is our parsed HREF: " + parsedHref.toString());
        log.log(Level.INFO, "here is our parsed calendar HREF: " + parsedHref.calendarHref.toString());

        EventsCollectionResource whichCalendar = null;
        // Lists every calendar of the database under dbHref, so a calendar is found only if its
        // child href is built the same way as calendarHref.
        List<Resource> calendars = new CalendarsCollectionResource(conn, parsedHref.dbHref, parsedHref.dbName, registration, config.getDefaultTimeZone()).getChildren(request);
        for (Resource calendar : calendars) {
            log.log(Level.INFO, "findCalendar found calendar: " + calendar.getDisplayName());
            log.log(Level.INFO, "This calendar's HREF: " + calendar.getHref().toString());

            // Exact string equality, so the trailing slash and the undecoded calendar segment must
            // match the child's href.
            if (parsedHref.calendarHref.equals(calendar.getHref())) {
                whichCalendar = (EventsCollectionResource) calendar;
                // The children are loaded into the found collection itself; the returned list is
                // not needed here.
                if (retrieveEvents) whichCalendar.getChildren(request);
                break;
            }
        }
        if (whichCalendar == null) {
            throw new NoSuchResourceException(href);
        }

        return whichCalendar;
    }

    /**
     * Used by PUT and DELETE. The href must be at event level, and a missing calendar is reported
     * as a missing parent that carries the calendar href.
     */
    private EventsCollectionResource findCalendar(HttpServletRequest request, String href, ParsedHref parsedHref) throws IllegalRequestException, ActionUnauthorizedException, IOException, SQLException, NeedLoginException {
        try {
            // The connection is opened before the href type is checked, and it is recorded for
            // tearDown like any other.
            Connection connection = getConnection(request, parsedHref.dbName);

            if (parsedHref.resourceType != ResourceType.Event) {
                throw new IllegalRequestException("This is not a valid event href: " + href);
            } else {
                try {
                    return findCalendar(parsedHref, href, request, connection, CalDAVRegistration.sharedInstance(request.getContextPath()), false);
                } catch (NoSuchResourceException e) {
                    throw new NoSuchParentException(parsedHref.calendarHref);
                }
            }
        } catch (UnsupportedAuthenticationException e) {
            // Unlike getResource, which reports a credential extraction failure as
            // BadRequestException, this path reports it as IllegalRequestException.
            throw new IllegalRequestException("Could not extract authentication information from request", e);
        }
    }

    @Override
    public void getResources(Map<String, Resource> hrefs,
                             HttpServletRequest request,
                             HttpServletResponse response,
                             Collection<QName> properties)
            throws IOException, ActionUnauthorizedException, NeedLoginException {
        getResources(hrefs, request, response);
    }

    /**
     * Every requested href is resolved against the single calendar named by the request URI, not
     * by each href. A missing calendar is only logged and leaves the map unfilled; a login
     * challenge is passed on, and any other failure surfaces as an IOException.
     */
    public void getResources(Map<String, Resource> hrefs,
                             HttpServletRequest request,
                             HttpServletResponse response)
            throws IOException, ActionUnauthorizedException, NeedLoginException {
        try {
            String href = request.getRequestURI();

            try {
                ParsedHref parsedHref = new ParsedHref(href, request);

                // The href comes from the request URI, so the calendar and connection are those of
                // the request target, whatever hrefs the map holds.
                Connection connection = getConnection(request, parsedHref.dbName);

                EventsCollectionResource calendar = findCalendar(parsedHref, href, request, connection, CalDAVRegistration.sharedInstance(request.getContextPath()), false);
                // The calendar fills the map in place using the same connection that found it.
                calendar.getCalendarEventsForHrefs(hrefs, request, response, connection);

            } catch (NoSuchResourceException e) {
                log.log(Level.WARNING, "Couldn't find the calendar for " + href, e);
            }
        } catch (NeedLoginException e) {
            // Rethrown before the general handler below; otherwise the login challenge would be
            // wrapped into an IOException.
            throw e;
        } catch (Exception e) {
            throw new IOException("Could not find calendar associated with this request: " + e.toString(), e);
        }
    }

    public Collection<? extends String> getExtraDavOptions() {
        // Extra DAV compliance class sent in OPTIONS responses.
        String[] options = new String[] {"calendar-access"};
        return Arrays.asList(options);
    }

    public Collection<? extends String> getExtraMethods() {
        return null;
    }

    /**
     * Returns whether the target write overwrote an existing event. Within one database and one
     * event table the event is written at the target with no separate delete. Otherwise the target
     * is written and then the source is deleted. With overwrite false, an existing target event
     * fails the precondition.
     */
    public boolean moveTo(String sourceUri, String sourceHref,
                          String targetUri, String targetHref,
                          HttpServletRequest request, HttpServletResponse response,
                          boolean overwrite)
            throws IllegalRequestException, NoSuchParentException, IOException,
                    NeedLoginException, NoSuchResourceException, BadRequestException,
                    PreconditionFailedException, AlreadyLockedException, ActionUnauthorizedException {

        CalDAVRegistration registration = CalDAVRegistration.sharedInstance(request.getContextPath());

        try {
            ParsedHref parsedHrefSource = new ParsedHref(sourceHref, request);
            Connection sourceConnection = getConnection(request, parsedHrefSource.dbName);
            EventsCollectionResource sourceCalendar = findCalendar(parsedHrefSource, sourceHref, request, sourceConnection, registration, false);

            // The source event is resolved under its calendar href with the source calendar's
            // mapping, table and time zone.
            EventResource sourceEvent = EventResource.lookupByUUID(sourceConnection, parsedHrefSource.calendarHref, parsedHrefSource.eventId, sourceCalendar.getMapping(), sourceCalendar.getEventTableName(), sourceCalendar.getTimeZone());
            if (sourceEvent == null) {
                throw new NoSuchResourceException(sourceHref);
            }

            ParsedHref parsedHrefTarget = new ParsedHref(targetHref, request);
            boolean isSameDb = parsedHrefSource.dbName.equals(parsedHrefTarget.dbName);
            // One connection serves both sides when source and target name the same database.
            Connection targetConnection = isSameDb ? sourceConnection : getConnection(request, parsedHrefTarget.dbName);

            EventsCollectionResource targetCalendar = findCalendar(parsedHrefTarget, targetHref, request, targetConnection, registration, false);

            // Compared by table name only. It is combined with isSameDb wherever it decides
            // anything.
            boolean isSameTable = sourceCalendar.getEventTableName().equals(targetCalendar.getEventTableName());
            // In one table the same id finds the source row itself, which the move rewrites.
            if (!overwrite && !(isSameDb && isSameTable && parsedHrefSource.eventId.equals(parsedHrefTarget.eventId))
                    && EventResource.lookupByUUID(targetConnection, parsedHrefTarget.calendarHref, parsedHrefTarget.eventId, targetCalendar.getMapping(), targetCalendar.getEventTableName(), targetCalendar.getTimeZone()) != null) {
                throw new PreconditionFailedException("An event already exists at " + targetHref);
            }
            if (isSameDb && isSameTable) {
                // The event data read from the source is written under the target's database,
                // calendar and event id.
                return targetCalendar.writeEvent(request, response, sourceEvent.getEventData(), targetHref, parsedHrefTarget.dbName, parsedHrefTarget.calendarId, parsedHrefTarget.eventId).didOverwrite();
            } else {
                // The source row is removed after the target write, so a failed write leaves it.
                boolean overwrote = targetCalendar.writeEvent(request, response, sourceEvent.getEventData(), targetHref, parsedHrefTarget.dbName, parsedHrefTarget.calendarId, parsedHrefTarget.eventId).didOverwrite();
                // The response passed is null, and the delete uses the source connection.
                sourceCalendar.deleteEvent(request, null, parsedHrefSource.eventId, sourceConnection);
                return overwrote;
            }
        } catch (SQLException e) {
            // SQL failures from either side are wrapped into one IOException that keeps the cause.
            IOException ioe = new IOException("Error trying to move event to different calendar: " + e.toString());
            ioe.initCause(e);
            throw ioe;
        } catch (UnsupportedAuthenticationException e) {
            throw new BadRequestException("Could not extract authentication information from request", e);
        }
    }

    public boolean copyTo(String sourceUri, String targetUri,
                          String targetHref, HttpServletRequest request, HttpServletResponse response, int depth,
                          boolean overwrite)
            throws ActionUnauthorizedException, ResourceExistsException,
                    NoSuchParentException, IOException, NeedLoginException,
                    NoSuchResourceException, UnsupportedMethodException {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    public void delete(Resource target, String uri, HttpServletRequest request,
                       HttpServletResponse response) throws ActionUnauthorizedException,
                    IOException, NoSuchResourceException, NeedLoginException,
                    IllegalRequestException, PreconditionFailedException,
                    AlreadyLockedException, BadRequestException {
        // The event to remove is identified by the request URI, parsed the same way as in
        // writeResource.
        String href = request.getRequestURI();
        ParsedHref parsedHref = new ParsedHref(href, request);
        try {
            EventsCollectionResource calendar = findCalendar(request, href, parsedHref);
            // This opens a second connection besides the one findCalendar opened. Both are
            // recorded and closed by tearDown.
            calendar.deleteEvent(request, null, parsedHref.eventId, getConnection(request, parsedHref.dbName));
        } catch (SQLException e) {
            IOException ioe = new IOException("Error trying to get calendar or write event: " + e.toString());
            ioe.initCause(e);
            throw ioe;
        } catch (UnsupportedAuthenticationException e) {
            throw new BadRequestException("Could not extract authentication information from request", e);
        }
    }

    public WriteResult writeResource(String uri, InputStream inputStream,
                          HttpServletRequest request, HttpServletResponse response)
            throws IllegalRequestException, NoSuchParentException, IOException,
                    ActionUnauthorizedException, NeedLoginException, BadRequestException,
                    PreconditionFailedException, AlreadyLockedException {
        // The target comes from the request URI. findCalendar requires it to be an event href and
        // turns a missing calendar into NoSuchParentException.
        String href = request.getRequestURI();
        ParsedHref parsedHref = new ParsedHref(href, request);
        try {
            EventsCollectionResource calendar = findCalendar(request, href, parsedHref);

            // The body is buffered in full so it can be parsed a second time if the first parse
            // fails.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Copies with an 8 KiB buffer until the request stream ends.
            IOUtils.writeInputToOutput(inputStream, baos, 8*1024);
            byte[] bytes = baos.toByteArray();
            // From here inputStream refers to the in-memory copy, so the close in finally closes
            // that copy, not the request body.
            inputStream = new ByteArrayInputStream(bytes);
            VEventWrapper eventData;
            try {
                eventData = ICalUtil.icalEventForInputStream(inputStream);
            } catch (ParserException e) {
                //retry with the VTIMEZONE blocks removed
                log.log(Level.WARNING, "Parsing ical data failed, stripping timezone data and trying again");
                // The text is decoded with the platform default charset, and the retry below
                // re-encodes it with the same charset.
                String iCalData = baos.toString();
                // Cuts from the first BEGIN:VTIMEZONE up to the first BEGIN:VEVENT, so the
                // calendar header is followed directly by the event. Data without both is invalid.
                if (iCalData.indexOf("BEGIN:VTIMEZONE") < 0 || iCalData.indexOf("BEGIN:VEVENT") < 0) {
                    throw new IllegalRequestException("Invalid iCal Data: " + iCalData, e);
                }
                // Example: BEGIN:VCALENDAR, BEGIN:VTIMEZONE ... END:VTIMEZONE, BEGIN:VEVENT ...
                // becomes BEGIN:VCALENDAR followed directly by BEGIN:VEVENT ...
                iCalData = iCalData.substring(0, iCalData.indexOf("BEGIN:VTIMEZONE")) + iCalData.substring(iCalData.indexOf("BEGIN:VEVENT"), iCalData.length());
                try {
                    eventData = ICalUtil.icalEventForInputStream(new ByteArrayInputStream(iCalData.getBytes()));
                } catch (ParserException f) {
                    log.log(Level.WARNING, "Parsing ical data failed after stripping timezone data.");
                    throw new IllegalRequestException("Invalid iCal Data: " + iCalData, f);
                }
            }
            finally {
                inputStream.close();
            }

            // Reached when parsing succeeded but produced no event, which is rejected the same way
            // as unparsable data.
            if (eventData == null) {
                throw new IllegalRequestException("Could not extract VEvent from input data");
            }

            // The WriteResult reports whether an existing event was overwritten, as moveTo reads
            // through didOverwrite.
            return calendar.writeEvent(request, response, eventData, href, parsedHref.dbName, parsedHref.calendarId, parsedHref.eventId);
        } catch (SQLException e) {
            IOException ioe = new IOException("Error trying to get calendar or write event: " + e.toString());
            ioe.initCause(e);
            throw ioe;
        }
    }


    @SuppressWarnings("unchecked")
    public Connection getConnection(HttpServletRequest request, String databaseName) throws SQLException, UnsupportedAuthenticationException, NeedLoginException {
        // Credentials come from the request, falling back to the configured default username and
        // password.
        ServletUtil.Credentials credentials = ServletUtil.credentialsForRequest(request, config.getDefaultUsername(), config.getDefaultPassword());
        String host = config.getDbHost();
        if (host == null) host = "localhost";
        String jdbcUrl = "jdbc:fmp360://" + host + "/" + databaseName;

        Properties props = new Properties();
        props.put("user", credentials.getUsername());
        props.put("password", credentials.getPassword());
        // The ssl property is set only when configured; otherwise the driver receives no ssl
        // setting.
        if (config.isDbSsl()) props.put("ssl", "true");

        // Logs the URL and username at CONFIG level; the password is not logged.
        log.config("Connecting to JDBC URL " + jdbcUrl + " with username " + credentials.getUsername());
        try {
            Connection connection = DriverManager.getConnection(jdbcUrl, props);
            // Kept for tearDown; the publisher calls this without setup and closes its own.
            List<Connection> connections = (List<Connection>) request.getAttribute(CONNECTIONS);
            // The connection is recorded only while a request list exists. Without setup the
            // caller owns the connection and must close it.
            if (connections != null) connections.add(connection);
            return connection;
        } catch (SQLException e) {
            // Driver errors that FMErrorCodes classifies as unauthorized become a login challenge;
            // all other SQL errors propagate unchanged.
            if (new FMErrorCodes().isUnauthorizedException(e))
                throw new NeedLoginException("Zulu");

            throw e;
        }
    }

    public static String etagForModifiedDate(Date dateModified) {
        // A missing date yields a random quoted value that differs on each call, so it will not
        // match a tag a client stored. Otherwise the tag is the epoch milliseconds in quotes, e.g.
        // a date at 1000 ms gives "1000".
        if (dateModified == null) return "\"" + Math.random() + "\"";
        return "\"" + dateModified.getTime() + "\"";
    }
}
