/*
 * Holds the qualified names that CalDAV requests and responses are built from, plus the matching
 * JDOM namespaces. The WebDAV display name and namespace are reused from WebDAV, so both classes
 * agree on them.
 */
package com.nortetix.dav;

import com.nortetix.webdav.WebDAV;

import javax.xml.namespace.QName;

import org.jdom.Namespace;

/**
 * Names of the CalDAV and calendar-server properties and reports.
 */
public class DOMUtil {
    /**
     * The CalDAV namespace URI that the QNames and namespaceCalDAV share.
     */
    private static final String CALDAV = "urn:ietf:params:xml:ns:caldav";

    public static final QName CALENDAR_MULTIGET = new QName(CALDAV, "calendar-multiget", "C");
    public static final QName CALENDAR_QUERY = new QName(CALDAV, "calendar-query", "C");
    public static final QName CALENDAR_TYPE = new QName(CALDAV, "calendar", "C");
    public static final QName CALENDAR_DATA = new QName(CALDAV, "calendar-data", "C");
    /**
     * The ctag and the calendar color belong to separate namespaces with their own prefixes, CS
     * and A.
     */
    public static final QName CTAG = new QName("http://calendarserver.org/ns/", "getctag", "CS");
    public static final QName COLOR = new QName("http://apple.com/ns/ical/", "calendar-color", "A");
    public static final QName DISPLAY_NAME = WebDAV.DISPLAY_NAME;

    /**
     * The prefix C is the one the QNames use, so elements built from either form print with the
     * same prefix.
     */
    public static Namespace namespaceCalDAV() {
        return Namespace.getNamespace("C", CALDAV);
    }

    public static Namespace namespaceWebDAV() {
        return WebDAV.DAV;
    }
}
