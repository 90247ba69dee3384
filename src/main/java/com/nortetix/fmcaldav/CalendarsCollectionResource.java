/*
 * Lists the calendars of one FileMaker connection as WebDAV child resources. getChildren first
 * asks the registration for the licence's calendar limit, then builds one events collection per
 * row of the calendar table through the shared connection, and finally refuses the listing when
 * there are more rows than the limit. Licence and FileMaker privilege failures surface as
 * ActionUnauthorizedException, other SQL failures as IOException.
 */
package com.nortetix.fmcaldav;

import com.nortetix.caldav.CalDAVRegistration;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.webdav.ActionUnauthorizedException;
import com.nortetix.webdav.CollectionResource;
import com.nortetix.webdav.Resource;
import com.nortetix.webdav.ResourceAdaptor;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;

import org.jetbrains.annotations.Nullable;

/**
 * The calendars of one FileMaker file: each row of its ZuluCalendarList table is an events
 * collection. Listing them is where the CalDAV side checks the licence and its calendar limit.
 */
public class CalendarsCollectionResource extends ResourceAdaptor implements CollectionResource {

    private final Connection connection;
    private final String dbName;
    private final CalDAVRegistration registration;
    private final TimeZone timeZone;

    public CalendarsCollectionResource(Connection connection, String href, String dbName, CalDAVRegistration registration, TimeZone timeZone) {
        // A trailing slash is added so the href names a collection, e.g. "/cal" becomes "/cal/".
        super(href.endsWith("/") ? href : href + "/", dbName);
        this.connection = connection;
        this.dbName = dbName;
        this.registration = registration;
        this.timeZone = timeZone;
    }

    public List<Resource> getChildren(HttpServletRequest request, @Nullable Collection<QName> properties) throws ActionUnauthorizedException, IOException {
        // The requested properties are ignored; children are built the same way either way.
        return getChildren(request);
    }

    public List<Resource> getChildren(HttpServletRequest request) throws ActionUnauthorizedException, IOException {
        int limit;
        try {
            // An invalid licence becomes an unauthorized response; a valid one yields the maximum
            // number of calendars.
            limit = registration.checkLicense();
        } catch (InvalidLicenseException e) {
            throw new ActionUnauthorizedException(e.getMessage(), e);
        }
        List<Resource> result = new ArrayList<Resource>();
        try {
            PreparedStatement ps = connection.prepareStatement("SELECT * FROM " + EventsCollectionResource.TABLE_NAME);
            try {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    // Each row becomes one events collection with this resource as parent and the
                    // configured time zone.
                    result.add(EventsCollectionResource.fromResultSet(rs, true, timeZone, this));
                }
            } finally {
                // Closing in finally releases the statement even when reading a row fails.
                ps.close();
            }
        } catch (SQLException e) {
            // Refused FileMaker privileges map to unauthorized rather than to an I/O failure.
            if (new FMErrorCodes().isUnauthorizedException(e)) {
                throw new ActionUnauthorizedException(e.toString(), e);
            }
            throw new IOException("Could not read the calendar list of " + dbName + ": " + e, e);
        }
        // The count is checked only after every row is read, so with a limit of 5 and 6 rows
        // nothing is returned.
        if (result.size() > limit) {
            throw new ActionUnauthorizedException("Your license supports up to " + limit + " calendars, but there are "
                    + result.size() + " calendars in the " + EventsCollectionResource.TABLE_NAME + " table of " + dbName);
        }
        return result;
    }

    /** The FileMaker account of the connection. */
    public String getUsername() {
        try {
            return connection.getMetaData().getUserName();
        } catch (SQLException e) {
            // A metadata failure yields null instead of an exception.
            return null;
        }
    }

    public String getDatabaseTag() {
        return dbName;
    }
}
