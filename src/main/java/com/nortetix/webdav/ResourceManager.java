package com.nortetix.webdav;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

/**
 * Finds the resources WebDAV serves. Writing is offered by the ResourceManagerPUT, DELETE and
 * COPYorMOVE interfaces.
 */
public interface ResourceManager {
    void setup(HttpServletRequest request, HttpServletResponse response);

    void tearDown(HttpServletRequest request, HttpServletResponse response);

    /** href is the request URI; path the part after the servlet path. */
    Resource getResource(String path, String href, HttpServletRequest request, HttpServletResponse response, int depth, Collection<QName> properties)
            throws IOException, ActionUnauthorizedException, NeedLoginException, NoSuchResourceException,
            IllegalRequestException, BadRequestException, UnsupportedMethodException;

    /** Fills in the value of each href key that exists; the others stay null. */
    void getResources(Map<String, Resource> hrefs, HttpServletRequest request, HttpServletResponse response, Collection<QName> properties)
            throws IOException, ActionUnauthorizedException, NeedLoginException;

    /** Added to the DAV header of OPTIONS; null for none. */
    Collection<? extends String> getExtraDavOptions();

    /** Added to the Allow header of OPTIONS; null for none. */
    Collection<? extends String> getExtraMethods();
}
