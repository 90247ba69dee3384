package com.nortetix.webdav;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;

import org.jdom.Element;

/**
 * Anything that has an href in the WebDAV tree.
 */
public interface Resource {
    String getHref();

    String getDisplayName();

    Date getLastModified();

    Collection<? extends Report> getReports();

    /** Adds this resource's properties to the response of a PROPFIND or REPORT. */
    void readProperties(PropFind propFind, PropFind.FindResponse response, HttpServletRequest request) throws IOException;

    /** PROPPATCH: write is true for set, false for remove. */
    void setProperty(boolean write, QName property, Element value, String language) throws ActionUnauthorizedException, IllegalRequestException, IOException, AlreadyLockedException;
}
