/*
 * Servlet-side dispatcher for WebDAV: service brackets each request with the manager's setup and
 * tearDown, handleAction chooses the work by HTTP method, and the catch chain turns each checked
 * exception into its status code. Reads go through ResourceManager alone; PUT, DELETE, COPY and
 * MOVE need the manager to implement the matching optional interface, otherwise the answer is 405
 * with an Allow header. PROPFIND and PROPPATCH build multistatus bodies with the PropFind helpers,
 * and request XML is read whole into memory before parsing.
 */
package com.nortetix.webdav;

import com.nortetix.io.IOUtils;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

/**
 * Answers the WebDAV methods for the resources of a ResourceManager, and turns each exception into
 * its HTTP status.
 */
public class WebDAV {
    private static final Logger log = Logger.getLogger(WebDAV.class.getName());

    /**
     * Every DAV: element built here is written with the D prefix.
     */
    public static final Namespace DAV = Namespace.getNamespace("D", "DAV:");
    /**
     * These names carry the D prefix so createElement reproduces it; lookups by QName ignore the
     * prefix.
     */
    public static final QName RESOURCE_TYPE = new QName("DAV:", "resourcetype", "D");
    public static final QName ETAG = new QName("DAV:", "getetag", "D");
    public static final QName CONTENT_TYPE = new QName("DAV:", "getcontenttype", "D");
    public static final QName SUPPORTED_REPORT_SET = new QName("DAV:", "supported-report-set", "D");
    public static final QName DISPLAY_NAME = new QName("DAV:", "displayname", "D");
    static final QName LAST_MODIFIED = new QName("DAV:", "getlastmodified", "D");

    /**
     * Base list for the Allow header; the manager's extra methods are appended after it.
     */
    private static final List<String> METHODS = Arrays.asList("OPTIONS", "GET", "HEAD", "PUT", "DELETE", "PROPFIND", "PROPPATCH", "COPY", "MOVE", "REPORT");

    private final ResourceManager manager;

    public WebDAV(ResourceManager manager) {
        this.manager = manager;
    }

    /**
     * The QName's prefix and namespace URI become the element's namespace, e.g. ETAG gives
     * D:getetag in DAV:.
     */
    public static Element createElement(QName name) {
        return new Element(name.getLocalPart(), Namespace.getNamespace(name.getPrefix(), name.getNamespaceURI()));
    }

    /**
     * tearDown runs in finally, so it follows setup even when handling throws; exceptions from
     * either are mapped by the catches below. ServletException is not caught and reaches the
     * container.
     */
    public void service(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws ServletException, IOException {
        try {
            manager.setup(request, response);
            try {
                handleAction(request.getMethod(), request, response, context);
            } finally {
                manager.tearDown(request, response);
            }
        } catch (NeedLoginException e) {
            // Basic challenge with the realm the exception carries, answered 401.
            response.setHeader("WWW-Authenticate", "basic realm=\"" + e.getRealm() + "\"");
            fail(response, HttpServletResponse.SC_UNAUTHORIZED, e);
        } catch (ActionUnauthorizedException e) {
            fail(response, HttpServletResponse.SC_FORBIDDEN, e);
        } catch (NoSuchResourceException e) {
            fail(response, HttpServletResponse.SC_NOT_FOUND, e);
        } catch (NoSuchParentException e) {
            fail(response, HttpServletResponse.SC_CONFLICT, e);
        } catch (IllegalRequestException e) {
            fail(response, HttpServletResponse.SC_BAD_REQUEST, e);
        } catch (BadRequestException e) {
            fail(response, HttpServletResponse.SC_BAD_REQUEST, e);
        } catch (UnsupportedMethodException e) {
            response.setHeader("Allow", allowedMethods());
            fail(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, e);
        } catch (AlreadyLockedException e) {
            // 423 Locked has no constant in HttpServletResponse.
            fail(response, 423, e);
        } catch (PreconditionFailedException e) {
            // ResourceExistsException is a PreconditionFailedException and so is answered 412
            // here.
            fail(response, HttpServletResponse.SC_PRECONDITION_FAILED, e);
        } catch (UnsupportedMediaTypeException e) {
            fail(response, HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, e);
        } catch (IOException | RuntimeException e) {
            log.log(Level.WARNING, request.getMethod() + " " + request.getRequestURI() + " failed", e);
            fail(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
        }
    }

    private static void fail(HttpServletResponse response, int status, Exception e) throws IOException {
        log.log(Level.INFO, "Answering " + status + ": " + e);
        // Once the response is committed, sendError would throw IllegalStateException, so the
        // status is then only logged.
        if (!response.isCommitted()) {
            response.sendError(status, String.valueOf(e.getMessage()));
        }
    }

    protected void handleAction(String method, HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, ActionUnauthorizedException, NeedLoginException, NoSuchResourceException, ServletException, UnsupportedMethodException, AlreadyLockedException, IllegalRequestException, UnsupportedMediaTypeException, PreconditionFailedException, BadRequestException {
        String href = request.getRequestURI();
        // Without path info, e.g. a request to the servlet path itself, the root path / is used.
        String path = request.getPathInfo() == null ? "/" : request.getPathInfo();

        if ("OPTIONS".equals(method)) {
            // Compliance classes 1 and 3, then any the manager adds; a null collection adds
            // nothing.
            StringBuilder dav = new StringBuilder("1, 3");
            if (manager.getExtraDavOptions() != null) {
                for (String each : manager.getExtraDavOptions()) {
                    dav.append(", ").append(each);
                }
            }
            response.setHeader("DAV", dav.toString());
            response.setHeader("Allow", allowedMethods());
            response.setContentLength(0);
        } else if ("PROPFIND".equals(method)) {
            Element root = readBody(request);
            // An empty body, or a root without a DAV:prop child, gives null and so allprop.
            PropFind propFind = new PropFind(root == null ? null : root.getChild("prop", DAV));
            // Default 1: a missing or infinity Depth header lists the resource and its direct
            // members only.
            int depth = depth(request, 1);
            Resource resource = manager.getResource(path, href, request, response, depth, null);
            propFind.appendResource(resource, request, depth);
            propFind.writeResponse(response);
        } else if ("PROPPATCH".equals(method)) {
            proppatch(path, href, request, response);
        } else if ("GET".equals(method) || "HEAD".equals(method)) {
            Resource resource = manager.getResource(path, href, request, response, 0, null);
            // Collections get a text listing of member hrefs; plain resources their content;
            // anything else 405.
            if (resource instanceof CollectionResource) {
                writeResponseForCollection(request, response, (CollectionResource) resource);
            } else if (resource instanceof PlainResource) {
                writePlainResource(request, response, (PlainResource) resource, "GET".equals(method));
            } else {
                throw new UnsupportedMethodException(method + " is not supported for " + href);
            }
        } else if ("PUT".equals(method)) {
            // supporting checks the capability before the cast, so the cast cannot fail; the
            // manager receives the path, not the full href.
            WriteResult result = ((ResourceManagerPUT) supporting(ResourceManagerPUT.class, method)).writeResource(path, request.getInputStream(), request, response);
            if (result.getEtag() != null) {
                response.setHeader("ETag", result.getEtag());
            }
            response.setStatus(result.didOverwrite() ? HttpServletResponse.SC_NO_CONTENT : HttpServletResponse.SC_CREATED);
        } else if ("DELETE".equals(method)) {
            ResourceManagerDELETE deleter = (ResourceManagerDELETE) supporting(ResourceManagerDELETE.class, method);
            // The lookup runs first, so a missing target raises NoSuchResourceException and 404
            // before delete is called.
            deleter.delete(manager.getResource(path, href, request, response, 0, null), path, request, response);
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } else if ("MOVE".equals(method) || "COPY".equals(method)) {
            ResourceManagerCOPYorMOVE mover = (ResourceManagerCOPYorMOVE) supporting(ResourceManagerCOPYorMOVE.class, method);
            String targetHref = destination(request);
            // destination has already checked the prefix, so stripping it leaves the path after
            // the servlet, e.g. context /app, servlet /dav and Destination path /app/dav/a/b.txt
            // give /a/b.txt.
            String targetUri = targetHref.substring(request.getContextPath().length() + request.getServletPath().length());
            // Overwrite defaults to true; only F, in either case, turns it off.
            boolean overwrite = !"F".equalsIgnoreCase(request.getHeader("Overwrite"));
            boolean overwrote = "MOVE".equals(method)
                    ? mover.moveTo(path, href, targetUri, targetHref, request, response, overwrite)
                    : mover.copyTo(path, targetUri, targetHref, request, response, depth(request, Integer.MAX_VALUE), overwrite);
            response.setStatus(overwrote ? HttpServletResponse.SC_NO_CONTENT : HttpServletResponse.SC_CREATED);
        } else if ("REPORT".equals(method)) {
            Element root = readBody(request);
            if (root == null) {
                throw new BadRequestException("REPORT needs a request body");
            }
            // The body's root element names the report; the first of the resource's reports with
            // an equal QName handles the whole response.
            QName reportType = PropFind.qName(root);
            Resource resource = manager.getResource(path, href, request, response, 0, null);
            for (Report each : resource.getReports()) {
                if (each.getReportType().equals(reportType)) {
                    each.doReport(request, response, root, manager);
                    return;
                }
            }
            // A report the resource does not offer is answered 403.
            throw new ActionUnauthorizedException("The report " + reportType + " is not supported by " + href);
        } else {
            throw new UnsupportedMethodException(method + " is not supported");
        }
    }

    /**
     * Answers GET on a collection with the hrefs of its members, one a line.
     */
    protected void writeResponseForCollection(HttpServletRequest request, HttpServletResponse response, CollectionResource resource) throws ActionUnauthorizedException, IOException {
        // One href per line, with all members requested by passing null properties.
        response.setContentType("text/plain;charset=UTF-8");
        for (Resource each : resource.getChildren(request, null)) {
            response.getWriter().println(each.getHref());
        }
    }

    private void writePlainResource(HttpServletRequest request, HttpServletResponse response, PlainResource resource, boolean withBody) throws ActionUnauthorizedException, IOException, NeedLoginException {
        // An allprop PropFind so the resource emits everything it has; the ETag and type headers
        // are drawn from it.
        PropFind headers = new PropFind(null);
        PropFind.FindResponse properties = new PropFind.FindResponse(resource.getHref());
        resource.readProperties(headers, properties, request);
        // prop creates an empty element when the resource gave none, so blank text rather than
        // null means no ETag header.
        Element etag = properties.prop(ETAG);
        if (etag.getTextTrim().length() != 0) {
            response.setHeader("ETag", etag.getTextTrim());
        }
        Element contentType = properties.prop(CONTENT_TYPE);
        // Without a getcontenttype property the body is sent as application/octet-stream.
        response.setContentType(contentType.getTextTrim().length() == 0 ? "application/octet-stream" : contentType.getTextTrim());
        if (resource.getLastModified() != null) {
            response.setDateHeader("Last-Modified", resource.getLastModified().getTime());
        }
        // GET reads the whole content into memory to set an exact Content-Length, closing the
        // stream in finally; HEAD takes the length from getSize without reading.
        if (withBody) {
            byte[] body;
            InputStream in = resource.getInputStream(request);
            try {
                body = readAll(in);
            } finally {
                in.close();
            }
            response.setContentLength(body.length);
            response.getOutputStream().write(body);
        } else {
            response.setContentLength((int) resource.getSize());
        }
    }

    private void proppatch(String path, String href, HttpServletRequest request, HttpServletResponse response) throws IOException, ActionUnauthorizedException, NeedLoginException, NoSuchResourceException, UnsupportedMethodException, AlreadyLockedException, IllegalRequestException, BadRequestException {
        Element root = readBody(request);
        // Only the root's local name is checked, not its namespace.
        if (root == null || !"propertyupdate".equals(root.getName())) {
            throw new BadRequestException("PROPPATCH needs a propertyupdate body");
        }
        Resource resource = manager.getResource(path, href, request, response, 0, null);
        List<Element> done = new ArrayList<Element>();
        List<Element> refused = new ArrayList<Element>();
        for (Object eachAction : root.getChildren()) {
            Element action = (Element) eachAction;
            // Any action other than set, normally remove, is passed as write false.
            boolean write = "set".equals(action.getName());
            Element prop = action.getChild("prop", DAV);
            // An action without a DAV:prop child changes nothing.
            if (prop == null) {
                continue;
            }
            for (Object eachProperty : prop.getChildren()) {
                Element property = (Element) eachProperty;
                QName name = PropFind.qName(property);
                // Each property is applied alone; a refusal is collected for 403 and the loop goes
                // on, while any other exception aborts the request.
                try {
                    // The Content-Language header, possibly null, is passed as the value's
                    // language.
                    resource.setProperty(write, name, property, request.getHeader("Content-Language"));
                    done.add(createElement(name));
                } catch (ActionUnauthorizedException e) {
                    log.log(Level.INFO, "PROPPATCH refused " + name + ": " + e.getMessage());
                    refused.add(createElement(name));
                }
            }
        }
        Element multistatus = new Element("multistatus", DAV);
        // One response for the target href; addPropstat omits an empty 200 or 403 group.
        Element eachResponse = PropFind.child(multistatus, "response");
        PropFind.child(eachResponse, "href").setText(resource.getHref());
        PropFind.addPropstat(eachResponse, done, "200 OK");
        PropFind.addPropstat(eachResponse, refused, "403 Forbidden");
        PropFind.write(response, PropFind.MULTI_STATUS, multistatus);
    }

    /**
     * Returns the same manager after an instanceof test; the caller casts it to the checked type.
     */
    private ResourceManager supporting(Class<? extends ResourceManager> type, String method) throws UnsupportedMethodException {
        if (!type.isInstance(manager)) {
            throw new UnsupportedMethodException(method + " is not supported");
        }
        return manager;
    }

    private String allowedMethods() {
        // Joined with commas, e.g. extras LOCK and UNLOCK give OPTIONS, GET, ..., REPORT, LOCK,
        // UNLOCK.
        StringBuilder result = new StringBuilder();
        Collection<? extends String> extra = manager.getExtraMethods();
        for (String each : METHODS) {
            result.append(result.length() == 0 ? "" : ", ").append(each);
        }
        if (extra != null) {
            for (String each : extra) {
                result.append(", ").append(each);
            }
        }
        return result.toString();
    }

    /** The Depth header: 0, 1, or (for "infinity" and no header) the given default. */
    private static int depth(HttpServletRequest request, int infinity) throws BadRequestException {
        String depth = request.getHeader("Depth");
        // Any integer is passed through, e.g. 0, 1 or 5; text other than infinity is answered 400.
        if (depth == null || "infinity".equalsIgnoreCase(depth.trim())) {
            return infinity;
        }
        try {
            return Integer.parseInt(depth.trim());
        } catch (NumberFormatException e) {
            throw new BadRequestException("Invalid Depth header: " + depth, e);
        }
    }

    /** The path of the Destination header, which must lie under this servlet. */
    private static String destination(HttpServletRequest request) throws BadRequestException {
        String destination = request.getHeader("Destination");
        if (destination == null) {
            throw new BadRequestException("Destination header is missing");
        }
        String path;
        try {
            // getRawPath keeps percent escapes; an opaque URI has no path and gives null, answered
            // 400.
            path = new URI(destination).getRawPath();
        } catch (URISyntaxException e) {
            throw new BadRequestException("Invalid Destination header: " + destination, e);
        }
        // The trailing slash means the servlet root itself, or a sibling servlet sharing the
        // prefix, is refused.
        if (path == null || !path.startsWith(request.getContextPath() + request.getServletPath() + "/")) {
            throw new BadRequestException("Destination is not on this server: " + destination);
        }
        return path;
    }

    /** The XML root of the request body, or null when the body is empty. */
    private static Element readBody(HttpServletRequest request) throws IOException, BadRequestException {
        byte[] body = readAll(request.getInputStream());
        // The text is decoded only to test for blankness; parsing uses the raw bytes so the XML
        // declaration's encoding applies.
        if (new String(body, "UTF-8").trim().isEmpty()) {
            return null;
        }
        SAXBuilder builder = new SAXBuilder();
        // With this Xerces feature any DOCTYPE makes parsing fail, which surfaces as JDOMException
        // and a 400.
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        try {
            Document document = builder.build(new java.io.ByteArrayInputStream(body));
            return document.getRootElement();
        } catch (JDOMException e) {
            throw new BadRequestException("Invalid XML in request body: " + e.getMessage(), e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Buffers the whole stream in memory before returning.
        IOUtils.writeInputToOutput(in, out, 8192);
        return out.toByteArray();
    }

    public void destroy() {
    }
}
