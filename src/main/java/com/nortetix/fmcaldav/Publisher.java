/*
 * Handles a publish request that saves a field mapping for a calendar or contact layout in the
 * database named by the request, then sends the browser on to a follow-up page. Parameters whose
 * names are not prefixed with "_" become FieldMapping entries, which are checked for read-only
 * flags and wrapped in a FieldMap. The serialized map is stored in the ZuluCalendarList table
 * through a connection from CalDAVResourceManager. Contact publishing instead opens its own JDBC
 * connection and records an entry in ZuluContactConfig. Login failures become a 401 challenge, and
 * any other failure becomes an HTML error page.
 */
package com.nortetix.fmcaldav;

import com.nortetix.caldav.CalDAVRegistration;
import com.nortetix.io.IOUtils;
import com.nortetix.servlet.ServletUtil;
import com.nortetix.webdav.NeedLoginException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Publisher extends HttpServlet {

    private static final Logger log = Logger.getLogger(Publisher.class.getName());

	/**
	 * Base URL that showSuccessMessage redirects to; init falls back to a built-in address when
	 * the context setting is absent or empty.
	 */
	private String publishUrl;
	/**
	 * Supplies database connections for the calendar branch; it is built from config, so it must
	 * be created after config.
	 */
	private CalDAVResourceManager manager;
    private Config config;

    @Override
	public void init(ServletConfig config) throws ServletException {
		try {
            this.config = new Config(config.getServletContext());
        } catch (ClassNotFoundException e) {
            throw new ServletException(e);
        }
		publishUrl = ServletUtil.configValueForKey(config.getServletContext(), "com.nortetix.caldav.publishUrl");
		if (publishUrl == null || publishUrl.length() == 0) {
			publishUrl = "http://publish.vendor.example/caldav/publish.php";
		}
		// Created last because the manager is given the Config built above.
		manager = new CalDAVResourceManager(this.config);
	}

	/**
	 * Every outcome is handled inside this method: NeedLoginException becomes a 401 response and
	 * any other Throwable, including unchecked ones, becomes an HTML error page, so nothing
	 * propagates to the container.
	 */
	@SuppressWarnings("unchecked")
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// The result depends on the database state and on the credentials sent, so caching is
		// turned off before anything else is written.
		disableCache(response);

        String filename = request.getParameter("_filename");

        String queryString = request.getQueryString();

        Float fmVersion;
        try {
            // A missing _version makes parseFloat throw NullPointerException and a non-numeric one
            // throws NumberFormatException; neither is caught by the inner handlers, so both reach
            // the final Throwable handler and show the error page.
            float version = Float.parseFloat(request.getParameter("_version"));
            try {
                // _fmVersion is optional: a missing value throws NullPointerException and leaves
                // fmVersion null, which later selects the default of 12.
                fmVersion = Float.parseFloat(request.getParameter("_fmVersion"));
            } catch (NumberFormatException e) {
                /*
                 * An fmVersion String such as "11.0.0.296" throws a NumberFormatException,
                 * since multiple points are invalid:
                 * java.lang.NumberFormatException: multiple points
                 *
                 * Chop the String at the first "." into "11" and then use parseFloat to get 11,
                 * so that version checks behave as if version 11.0 is in use.
                 */
                if (e.getMessage().contains("multiple points")){
                    String fmVersionString = request.getParameter("_fmVersion");
                    String fmVersionStringHead = fmVersionString.substring(0,fmVersionString.indexOf("."));
                    fmVersion = Float.parseFloat(fmVersionStringHead);
                }else{
                    fmVersion = null;
                }
            } catch (NullPointerException f) {
                fmVersion = null;
            }

            // Checked only after the version parse, so a bad _version is reported before a missing
            // filename.
            if (filename == null) {
                throw new IllegalArgumentException("filename must not be null. Query string: " + queryString);
            }
            String layout = request.getParameter("_layout");
            if (layout == null) {
                throw new IllegalArgumentException("layout must not be null. Query string: " + queryString);
            }
            // The type defaults to calendar when the parameter is absent; any value other than
            // calendar or contact is rejected further down.
            String type = request.getParameter("_type");
            if (type == null) {
                type = "calendar";
            }

            Set<Map.Entry<String,String[]>> entries = request.getParameterMap().entrySet();
			if (version >= 1) {
                if ("calendar".equals(type)) {
                    List<FieldMapping> mappings = new LinkedList<FieldMapping>();
                    Set<String> readOnlyProperties = new HashSet<String>();
                    // Each request parameter is sorted into one of four groups: a read-only
                    // marker, a custom X- property, an internal "_" control parameter that is
                    // skipped, or a standard property that must match an EventProperty constant
                    // exactly.
                    for (Map.Entry<String, String[]> eachEntry : entries) {
                        String propName = eachEntry.getKey();
                        // Only the first value of a repeated parameter is used as the column name.
                        String columnName = eachEntry.getValue()[0];

                        // The suffix is tested before the prefixes, so "X-FOO.READONLY" only marks
                        // X-FOO as read-only and does not create a mapping of its own.
                        if (propName.endsWith(".READONLY")) {
                            readOnlyProperties.add(propName.substring(0, propName.lastIndexOf('.')));
                            continue;
                        }

                        FieldMapping eachMapping;
                        if (propName.startsWith("X-")) {
                            eachMapping = new FieldMapping(EventProperty.CUSTOM, columnName, propName);
                        } else if (propName.startsWith("_")) {
                            continue;
                        } else {
                            try {
                                // valueOf is case-sensitive. An unknown name is reported together
                                // with its column and the query string, and that error ends up on
                                // the error page.
                                eachMapping = new FieldMapping(EventProperty.valueOf(propName), columnName);
                            } catch (IllegalArgumentException ex) {
                                throw new IllegalArgumentException("Received mapping info for unknown property '" +
                                        propName + "', which is linked to '" + columnName + "'. Query string: " + queryString);
                            }
                        }
                        mappings.add(eachMapping);
                    }

                    // Flags run after every mapping is collected, so a .READONLY parameter may
                    // come before or after its property in the map. remove() consumes each flag
                    // once.
                    for (FieldMapping eachMapping : mappings) {
                        if (readOnlyProperties.remove(eachMapping.getIcalName())) {
                            eachMapping.setReadOnly(true);
                        }
                    }
                    // A flag that is still left here named no mapping in this request, so the
                    // whole publish is rejected.
                    if (!readOnlyProperties.isEmpty()) {
                        throw new IllegalStateException("Read-only was specified for one or more unknown mappings: " +
                                readOnlyProperties + ". Query string: " + queryString);
                    }

                    FieldMap map;
                    // When no usable _fmVersion arrived, the map is built as if version 12.0 is in
                    // use.
                    if (fmVersion != null) {
                        map = new FieldMap(mappings, fmVersion);
                    } else {
                        map = new FieldMap(mappings, 12.0f);
                    }

                    Connection conn = manager.getConnection(request, filename);
                    PreparedStatement ps = null;

                    if (conn == null) {
                        throw new IllegalStateException("DataSource returned a null connection. Query string: " +
                                queryString);
                    }
                    try {

                        // The count covers every row in the table, not only this file and layout,
                        // and it is compared against the license limit for this context path
                        // before anything is written.
                        List<List<Object>> uuids =
                                DBUtil.queryToRecords(conn, "SELECT zulu_uuid, zulu_displayName, zulu_color FROM ZuluCalendarList");

                        if (uuids.size() > CalDAVRegistration.sharedInstance(request.getContextPath()).getLicenseLimit()) {
                            throw new IllegalStateException("Your license type supports up to 5 calendars, but there are " + uuids.size() +
                                    " calendars in your " + "ZuluCalendarList" + " table. " +
                                            "Delete some calendars, or upgrade your license at http://www.vendor.example/zulu"
                            );
                        }

                        // Only rows for this database and layout are selected. The result decides
                        // whether to update or insert and is also passed on to the redirect.
                        try {
                            uuids = DBUtil.queryToRecords(conn,
                                    "SELECT zulu_uuid, zulu_displayName, zulu_color FROM ZuluCalendarList WHERE " +
                                            DBUtil.quoteColumnName("zulu_databaseName") + "=? AND " +
                                            DBUtil.quoteColumnName("zulu_layoutName") + "=?", filename, layout);
                        } catch (SQLException e) {
                            FMErrorCodes errorCodes = new FMErrorCodes();
                            // A missing table is rethrown as a SQLException with setup
                            // instructions, so it still goes through the outer SQLException
                            // handler.
                            if (errorCodes.isMissingTable(e)) {
                                throw new SQLException("The ZuluCalendarList layout does not exist.  Be sure to paste " +
                                        "the ZuluCalendarList table into your solution, and ensure that it is " +
                                        "accessible via XML publishing.");
                            }
                            throw e;
                        }

                        // Existing rows keep their uuid, name and color, and only zulu_properties
                        // is replaced with the newly serialized map.
                        if (!uuids.isEmpty()) {
                            log.log(Level.INFO, "found existing CalendarList record using db " + filename + "and layout " + layout + ".");
                            String sql = "UPDATE ZuluCalendarList SET zulu_properties=? WHERE zulu_databaseName=? AND zulu_layoutName=?";
                            log.log(Level.INFO, "SQL string: " + sql);
                            ps =
                                    conn.prepareStatement("UPDATE ZuluCalendarList SET zulu_properties=? WHERE zulu_databaseName=? AND zulu_layoutName=?");
                            ps.setString(1, map.toSerialized());
                            ps.setString(2, filename);
                            ps.setString(3, layout);
                            log.log(Level.INFO, "PS: " + ps.toString());
                            int updateCount = ps.executeUpdate();
                            log.log(Level.INFO, "Successfully executed the update");
                            log.log(Level.INFO, "UPDATE ZuluCalendarList SET zulu_properties=? WHERE zulu_databaseName=? AND zulu_layoutName=?; filename=" + filename + ", layout=" + layout + "; updated " + updateCount + " row(s)");
                        } else {
                            // A new calendar gets a random UUID and uses the layout name as its
                            // display name. The color column is not set.
                            String uuid = UUID.randomUUID().toString();
                            String displayName = layout;
                            DBUtil.doUpdate(conn,
                                    "INSERT INTO ZuluCalendarList (zulu_uuid, zulu_properties, zulu_displayName, zulu_databaseName, zulu_layoutName) VALUES (?, ?, ?, ?, ?)"
                                    , uuid, map.toSerialized(), displayName, filename, layout);
                            // The list is rebuilt with the same column order as the SELECT (uuid,
                            // name, color), with a null color, so showSuccessMessage can read both
                            // paths the same way.
                            uuids = Collections.singletonList(Arrays.asList((Object) uuid, (Object) displayName, null));
                        }

                        showSuccessMessage(request, response, uuids);
                    } catch (SQLException e) {

                        FMErrorCodes errorCodes = new FMErrorCodes();
                        // A browser login prompt is only useful when no credentials were sent. If
                        // an Authorization header was present, the failure goes to the error page
                        // instead of repeating the prompt.
                        if (errorCodes.isUnauthorizedException(e)) {
                            // we can only send the prompt if the header was not specified, but otherwise we still just throw the exception so it can show the standard error page!
                            if (request.getHeader("Authorization") == null) {
                                throw new NeedLoginException("Zulu");
                            } else {
                                throw e;
                            }
                        } else {
                            log.log(Level.INFO, "Exception was thrown, here's the cause: " + e.getMessage());
                            throw e;
                        }
                    } finally {
                        // Closes the connection and then the statement whether the update
                        // succeeded or failed. ps stays null on the insert path.
                        conn.close();
                        if (ps != null) {
                            ps.close();
                        }
                    }
                } else if ("contact".equals(type)) {
                    // Credentials come from the request, with the configured default username and
                    // password passed as the fallback.
                    ServletUtil.Credentials creds = ServletUtil.credentialsForRequest(request, this.config.getDefaultUsername(),this.config.getDefaultPassword());

                    // The database name in the JDBC URL is the _filename parameter, placed after
                    // the configured host.
                    String url = "jdbc:fmp360://" + config.getDbHost() + "/" + filename;
                    Properties props = new Properties();
                    props.put("user", creds.getUsername());
                    props.put("password", creds.getPassword());
                    // The ssl property is added only when the configuration asks for it; otherwise
                    // no ssl property is sent.
                    if (config.isDbSsl()) {
                        props.put("ssl", "true");
                    }
                    log.info("Connecting to JDBC URL " + url + " with username " + props.getProperty("user"));
                    try {
                        Connection conn = DriverManager.getConnection(url, props);
                        try {
                            String groupLayout = "ZuluContactGroups";
                            String contactsLayout = request.getParameter("_layout");
                            String zuluProperties = "";

                            int configCount = 0;
                            // Rows are only counted, to choose between insert and update. Matching
                            // uses the same database and layout as the WHERE clause of the later
                            // update.
                            PreparedStatement ps = conn.prepareStatement("SELECT zulu_uuid FROM ZuluContactConfig WHERE zulu_databasename=? AND zulu_layoutName=?");
                            ps.setString(1, filename);
                            ps.setString(2, contactsLayout);
                            ResultSet rs = ps.executeQuery();

                            try {
                                while (rs.next()) {
                                    configCount++;
                                }
                            } finally {
                                rs.close();
                                ps.close();
                            }
                            // With no existing row, one is inserted with a random UUID. The layout
                            // name is used as both display name and layout, and properties are
                            // stored as an empty string.
                            if (configCount == 0) {
                                PreparedStatement insertPs = conn.prepareStatement("INSERT INTO ZuluContactConfig(zulu_uuid, zulu_properties, zulu_displayName, zulu_databaseName, zulu_layoutName, zulu_groupLayoutName) VALUES (?,?,?,?,?,?)");
                                String uuid = UUID.randomUUID().toString();
                                int n = 0;
                                insertPs.setString(++n, uuid);
                                insertPs.setString(++n, zuluProperties);
                                insertPs.setString(++n, contactsLayout);
                                insertPs.setString(++n, filename);
                                insertPs.setString(++n, contactsLayout);
                                insertPs.setString(++n, groupLayout);
                                insertPs.executeUpdate();
                                insertPs.close();
                            } else {
                                // With one or more matches, every matching row gets empty
                                // properties and the fixed group layout name, and the number of
                                // changed rows is logged.
                                PreparedStatement updatePs = conn.prepareStatement("UPDATE ZuluContactConfig SET zulu_properties=?, zulu_groupLayoutName=? WHERE zulu_databasename=? AND zulu_layoutName=?");
                                int n = 0;
                                updatePs.setString(++n, zuluProperties);
                                updatePs.setString(++n, groupLayout);
                                updatePs.setString(++n, filename);
                                updatePs.setString(++n, contactsLayout);
                                int rowCount = updatePs.executeUpdate();
                                updatePs.close();
                                log.fine("Updated " + rowCount + " rows in ZuluContactConfig");
                            }
                        } finally {
                            conn.close();
                        }
                    } catch (SQLException e) {
                        // SQLSTATE 28000 is the standard code for invalid authorization, so it
                        // triggers a login prompt whether or not credentials were sent. This
                        // differs from the calendar branch.
                        if ("28000".equals(e.getSQLState())) {
                            throw new NeedLoginException("Zulu");
                        } else {
                            throw e;
                        }
                    }
                    // The confirmation page is written only after the connection is closed and the
                    // config row is saved.
                    response.setContentType("text/html;charset=utf-8");
                    ServletOutputStream out = response.getOutputStream();
                    // The resource name has no leading slash, so it is looked up in this class's
                    // package on the classpath and copied in 8192-byte chunks.
                    InputStream in = getClass().getResourceAsStream("ZuluContactsPublished.html");
                    try {
                        IOUtils.writeInputToOutput(in, out, 8192);
                    } finally {
                        out.close();
                        in.close();
                    }
                } else {
                    throw new IllegalArgumentException("Unknown mapping type: " + type + "; " +
                        "legal values are 'calendar' and 'contact'. Query string: " + queryString);
                }
			} else {
				// Any _version below 1, including 0 and negative values, is rejected.
				throw new IllegalArgumentException("Version " + version + " not supported. Query string: " +
                        queryString);
			}
		} catch (NeedLoginException e) {
			// Only the 401 status and challenge header are set, and no body is written.
			handleNeedLoginException(request, response, e);
		} catch (Throwable e) {
			// Also catches the IllegalArgumentException and IllegalStateException thrown above for
			// bad parameters, so those are shown to the user as error text.
			showErrorMessage(response, e);
		}
	}

	/**
	 * Sets a Basic challenge for the exception's realm together with status 401. The same
	 * exception is returned so a caller can inspect or rethrow it.
	 */
	protected static Exception handleNeedLoginException(HttpServletRequest request, HttpServletResponse response, NeedLoginException e) throws IOException {
		String realm = e.getRealm();
		response.setHeader("WWW-Authenticate", "basic realm=\"" + realm + "\"");
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

		return e;
	}

	/**
	 * Logs the full stack trace but shows only the escaped toString() of the exception, meaning
	 * its class name and message.
	 */
	private void showErrorMessage(HttpServletResponse response, Throwable e) throws IOException {
		log.log(Level.WARNING, "Publish error", e);
		response.setContentType("text/html");
		response.getWriter().write("<html lang=\"en-US\"><body>\n" +
                "<h1>Calendar Publishing Error</h1>\n" +
                escapeHtml(e.toString()) +
                "</body></html>");
	}

	/**
	 * Replaces the five HTML-special characters with entities and copies the rest unchanged. A
	 * null input becomes "null" through String.valueOf, so "a<b" becomes "a&lt;b" and null becomes
	 * "null".
	 */
	private static String escapeHtml(String s) {
		String text = String.valueOf(s);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Uses a JSON array of objects with "uuid", "name" and "color" contained in each of the objects
	 */
	private void showSuccessMessage(HttpServletRequest request, HttpServletResponse response, List<List<Object>> uuids) throws IOException {
		// Builds one JSON object per row. If a JSONException occurs, it is logged and the array
		// keeps whatever was added before it.
		JSONArray array = new JSONArray();
		try {
			for (List<Object> eachRow : uuids) {
                JSONObject eachCal = new JSONObject();
				// Each value is URL-encoded in UTF-8 before it goes into the JSON, so a uuid "ab
				// c" is stored as "ab+c".
				eachCal.put("uuid", urlEncode(eachRow.get(0).toString()));
				eachCal.put("name", urlEncode(eachRow.get(1).toString()));
				// A null color, as on the insert path, is sent as an empty string instead of the
				// text "null".
				eachCal.put("color", eachRow.get(2) == null ? "" : urlEncode(eachRow.get(2).toString()));
				array.put(eachCal);
			}
		} catch (JSONException e) {
			log.log(Level.SEVERE, "Could not generate JSON Data", e);
		}
		// The filename and the URL of this request are encoded as query values, while the JSON
		// array is appended as its own string form after its values have been encoded.
		String documentationUrl = publishUrl + "?filename=" + urlEncode(request.getParameter("_filename")) +
                "&url=" + urlEncode(request.getRequestURL().toString()) +
                "&calendars=" + array.toString();

		response.sendRedirect(documentationUrl);
	}

	/**
	 * Sets an expiry date in the past and no-cache directives, so neither browsers nor proxies
	 * keep the result.
	 */
	private void disableCache(HttpServletResponse response) {
		response.setHeader("Expires", "Sat, 6 May 1995 12:00:00 GMT");
		response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate"); // HTTP 1.1.
		// addHeader is used so this second Cache-Control value is sent alongside the one set just
		// above instead of replacing it.
		response.addHeader("Cache-Control", "post-check=0, pre-check=0"); // HTTP 1.1 IE
		response.setHeader("Pragma", "no-cache");
	}

	/**
	 * Null and empty strings both give "". UTF-8 is a required charset in Java, so the declared
	 * exception is not expected here.
	 */
	private String urlEncode(String s) throws UnsupportedEncodingException {
		if (s == null || s.length() == 0) {
			return "";
		}
		return URLEncoder.encode(s, "UTF-8");
	}
}
