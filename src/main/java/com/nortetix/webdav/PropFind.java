/*
 * Gathers WebDAV properties of a resource and, for collections, its members, then serializes them
 * as a 207 multistatus. appendResource walks the tree and lets each resource fill a FindResponse;
 * writeResponse turns these into response and propstat elements. The static helpers child,
 * addPropstat and write are also used by PROPPATCH in WebDAV.
 */
package com.nortetix.webdav;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Collects the properties of resources and writes them as a 207 multistatus. With a DAV:prop
 * element only the named properties are answered (missing ones with 404); without one (allprop)
 * every property the resources give.
 */
public class PropFind {
    /**
     * 207 Multi-Status has no constant in HttpServletResponse.
     */
    static final int MULTI_STATUS = 207;

    /**
     * Null means allprop; otherwise the property names in request order, duplicates included.
     */
    private final List<QName> requested;
    private final List<FindResponse> responses = new ArrayList<FindResponse>();

    public PropFind(Element prop) {
        if (prop == null) {
            requested = null;
        } else {
            requested = new ArrayList<QName>();
            for (Object each : prop.getChildren()) {
                requested.add(qName((Element) each));
            }
        }
    }

    /**
     * The prefix is kept for createElement; QName equality ignores it and compares only namespace
     * URI and local name.
     */
    static QName qName(Element element) {
        return new QName(element.getNamespaceURI(), element.getName(), element.getNamespacePrefix());
    }

    /** Whether the request names this property; false for allprop. */
    public boolean isQuerying(QName property) {
        return requested != null && requested.contains(property);
    }

    /** Adds the resource and, for a collection, its members down to level more levels. */
    public void appendResource(Resource resource, HttpServletRequest request, int level) throws ActionUnauthorizedException, IOException {
        FindResponse response = new FindResponse(resource.getHref());
        resource.readProperties(this, response, request);
        // Guarantees a resourcetype element, so a non-collection reports it empty rather than
        // under 404.
        response.prop(WebDAV.RESOURCE_TYPE);
        responses.add(response);
        // level is the remaining depth: 0 stops here, 1 adds direct members only.
        if (level > 0 && resource instanceof CollectionResource) {
            for (Resource child : ((CollectionResource) resource).getChildren(request, requested)) {
                appendResource(child, request, level - 1);
            }
        }
    }

    public void writeResponse(HttpServletResponse response) throws IOException {
        Element multistatus = new Element("multistatus", WebDAV.DAV);
        for (FindResponse each : responses) {
            Element eachResponse = child(multistatus, "response");
            child(eachResponse, "href").setText(each.href);
            // allprop: every collected property in the order it was first added.
            if (requested == null) {
                addPropstat(eachResponse, each.properties.values(), "200 OK");
            } else {
                List<Element> found = new ArrayList<Element>();
                List<Element> missing = new ArrayList<Element>();
                // Output follows the requested order; an unsupplied name becomes an empty element
                // under 404, and unrequested properties are dropped.
                for (QName eachName : requested) {
                    Element value = each.properties.get(eachName);
                    if (value != null) {
                        found.add(value);
                    } else {
                        missing.add(WebDAV.createElement(eachName));
                    }
                }
                addPropstat(eachResponse, found, "200 OK");
                addPropstat(eachResponse, missing, "404 Not Found");
            }
        }
        write(response, MULTI_STATUS, multistatus);
    }

    static void addPropstat(Element response, Iterable<Element> properties, String status) {
        // An empty group gets no propstat element at all.
        if (!properties.iterator().hasNext()) {
            return;
        }
        Element propstat = child(response, "propstat");
        Element prop = child(propstat, "prop");
        for (Element each : properties) {
            // A JDOM node can have only one parent, so a copy is added and the stored element
            // stays detached.
            prop.addContent((Element) each.clone());
        }
        child(propstat, "status").setText("HTTP/1.1 " + status);
    }

    static Element child(Element parent, String davName) {
        Element result = new Element(davName, WebDAV.DAV);
        parent.addContent(result);
        return result;
    }

    static void write(HttpServletResponse response, int status, Element root) throws IOException {
        response.setStatus(status);
        response.setContentType("text/xml; charset=utf-8");
        // Raw format adds no indentation; the declared encoding matches the content type.
        new XMLOutputter(Format.getRawFormat().setEncoding("UTF-8")).output(new Document(root), response.getOutputStream());
    }

    /**
     * The properties of one href. Values added under the same name are joined in one element.
     */
    public static class FindResponse {
        private final String href;
        private final Map<QName, Element> properties = new LinkedHashMap<QName, Element>();

        FindResponse(String href) {
            this.href = href;
        }

        /**
         * Repeated names append to one element, e.g. two reports give one supported-report-set
         * with two children.
         */
        public void add(QName property, Content value) {
            prop(property).addContent(value);
        }

        /**
         * Creates the element on first use, so it never returns null.
         */
        Element prop(QName property) {
            Element result = properties.get(property);
            if (result == null) {
                result = WebDAV.createElement(property);
                properties.put(property, result);
            }
            return result;
        }
    }
}
