/*
 * Default Resource: holds href and a settable display name, reports no modification date and no
 * reports, and refuses all property changes. readProperties emits the properties derived from
 * these accessors, so a subclass that overrides getLastModified or getReports gets matching
 * getlastmodified and supported-report-set values without further code.
 */
package com.nortetix.webdav;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;

import org.jdom.Element;
import org.jdom.Text;

/**
 * Base of the resources: href, display name and the properties every resource has.
 */
public class ResourceAdaptor implements Resource {
    private final String href;
    /**
     * May be null, in which case no displayname property is written.
     */
    private String displayName;

    public ResourceAdaptor(String href, String displayName) {
        this.href = href;
        this.displayName = displayName;
    }

    public String getHref() {
        return href;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Date getLastModified() {
        return null;
    }

    public Collection<? extends Report> getReports() {
        return Collections.emptyList();
    }

    /** displayname, getlastmodified, resourcetype (collection) and supported-report-set. */
    public void readProperties(PropFind propFind, PropFind.FindResponse response, HttpServletRequest request) throws IOException {
        if (getDisplayName() != null) {
            response.add(WebDAV.DISPLAY_NAME, new Text(getDisplayName()));
        }
        Date lastModified = getLastModified();
        if (lastModified != null) {
            response.add(WebDAV.LAST_MODIFIED, new Text(httpDate(lastModified)));
        }
        // Collections add a DAV:collection child to resourcetype; for others
        // PropFind.appendResource adds it empty.
        if (this instanceof CollectionResource) {
            response.add(WebDAV.RESOURCE_TYPE, new Element("collection", WebDAV.DAV));
        }
        // Each report becomes supported-report, then report, then the report's own element, all
        // joined under one supported-report-set.
        for (Report each : getReports()) {
            Element report = new Element("report", WebDAV.DAV).addContent(WebDAV.createElement(each.getReportType()));
            response.add(WebDAV.SUPPORTED_REPORT_SET, new Element("supported-report", WebDAV.DAV).addContent(report));
        }
    }

    /** Refuses every change; subclasses accept the properties they can store. */
    public void setProperty(boolean write, QName property, Element value, String language) throws ActionUnauthorizedException, IllegalRequestException, IOException, AlreadyLockedException {
        // WebDAV's PROPPATCH catches this for each property and lists the property under 403.
        throw new ActionUnauthorizedException("The property " + property + " cannot be changed");
    }

    static String httpDate(Date date) {
        // A new formatter per call because SimpleDateFormat is not thread-safe; Locale.US keeps
        // English day and month names, e.g. the epoch gives Thu, 01 Jan 1970 00:00:00 GMT.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
