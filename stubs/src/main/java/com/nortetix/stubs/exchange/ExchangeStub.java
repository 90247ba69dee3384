// Stand-in for an Exchange server's Web Services endpoint (EWS, https://<host>/EWS/Exchange.asmx).
// A loopback HTTP server answering, over an in-memory mailbox per account, the SOAP 1.1 operations
// ews-java-api sends for the app's jobs: GetFolder/FindFolder/CreateFolder under the Calendar folder
// (a duplicate name gives ErrorFolderExists "A folder with the specified name already exists.") and
// FindItem/GetItem/CreateItem/UpdateItem/DeleteItem on calendar items, whose properties are kept as
// the XML the client sent. HTTP Basic credentials are checked against the accounts it was started
// with (stubs.exchange.accounts, "user:password,..."); missing or wrong ones get HTTP 401 as from
// Exchange. Autodiscover is not stood in: the app reaches it through the manual host
// 127.0.0.1:<stubs.exchange.port, default 8092> with SSL off.
package com.nortetix.stubs.exchange;

import com.nortetix.stubs.LoopbackStub;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ExchangeStub extends LoopbackStub {

    private static final String T = "http://schemas.microsoft.com/exchange/services/2006/types";
    private static final String M = "http://schemas.microsoft.com/exchange/services/2006/messages";

    private static class Folder {
        String id, changeKey, parentId, name;
    }

    private static class Item {
        String id, changeKey, folderId, created, modified;
        final Map<String, String> props = new LinkedHashMap<String, String>(); // element name -> XML
    }

    private static class Mailbox {
        final Map<String, Folder> folders = new LinkedHashMap<String, Folder>();
        final Map<String, Item> items = new LinkedHashMap<String, Item>();
        Folder calendar;
    }

    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, Mailbox> mailboxes = new HashMap<String, Mailbox>();

    public ExchangeStub(int port, String accounts) throws IOException {
        super(port, "/EWS/Exchange.asmx", "exchange-stub");
        for (String each : accounts.split(",")) {
            int colon = each.indexOf(':');
            if (colon > 0) {
                passwords.put(each.substring(0, colon).trim().toLowerCase(), each.substring(colon + 1));
            }
        }
    }

    public static ExchangeStub start(int port, String accounts) throws IOException {
        ExchangeStub stub = new ExchangeStub(port, accounts);
        stub.server.start();
        return stub;
    }

    protected void handle(HttpExchange ex) throws IOException {
        try {
            String user = authenticatedUser(ex.getRequestHeaders().getFirst("Authorization"));
            if (user == null) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"127.0.0.1\"");
                ex.sendResponseHeaders(401, -1);
                return;
            }
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element soapBody = child(dbf.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement(), "Body");
            Element request = soapBody == null ? null : firstChild(soapBody);
            String response;
            synchronized (this) {
                Mailbox box = mailboxes.get(user);
                if (box == null) {
                    // Each account's mailbox starts empty with only a Calendar folder on its first
                    // request, and is kept in memory, so it is lost when the server stops; a real
                    // Exchange mailbox persists and has the other default folders.
                    box = newMailbox();
                    mailboxes.put(user, box);
                }
                response = request == null ? null : answer(box, request);
            }
            if (response == null) {
                // Any operation not listed in answer, such as SyncFolderItems or ResolveNames,
                // gets this SOAP fault, while Exchange supports it.
                send(ex, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>The request failed schema validation.</faultstring></s:Fault>"));
            } else {
                send(ex, 200, envelope("<m:" + request.getLocalName() + "Response xmlns:m=\"" + M + "\" xmlns:t=\"" + T
                        + "\"><m:ResponseMessages>" + response + "</m:ResponseMessages></m:" + request.getLocalName() + "Response>"));
            }
        } catch (Exception e) {
            send(ex, 500, envelope("<s:Fault><faultcode>s:Server</faultcode><faultstring>" + escape(String.valueOf(e)) + "</faultstring></s:Fault>"));
        } finally {
            ex.close();
        }
    }

    private String authenticatedUser(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        String user = colon < 0 ? "" : pair.substring(0, colon).toLowerCase();
        String password = passwords.get(user);
        return password != null && password.equals(pair.substring(colon + 1)) ? user : null;
    }

    private Mailbox newMailbox() {
        Mailbox box = new Mailbox();
        box.calendar = new Folder();
        box.calendar.id = newId();
        box.calendar.changeKey = newId();
        box.calendar.name = "Calendar";
        box.folders.put(box.calendar.id, box.calendar);
        return box;
    }

    /** The response messages for one operation, or null if it is not one stood in for. */
    private String answer(Mailbox box, Element request) throws Exception {
        String op = request.getLocalName();
        StringBuilder sb = new StringBuilder();
        switch (op) {
            case "GetFolder":
                for (Element id : children(child(request, "FolderIds"))) {
                    Folder folder = folder(box, id);
                    sb.append(folder == null ? folderNotFound(op)
                            : success(op, "<m:Folders>" + folderXml(folder, shape(request, "FolderShape")) + "</m:Folders>"));
                }
                return sb.toString();
            case "FindFolder": {
                Folder parent = folder(box, firstChild(child(request, "ParentFolderIds")));
                if (parent == null) {
                    return folderNotFound(op);
                }
                List<String> found = new ArrayList<String>();
                for (Folder each : box.folders.values()) {
                    if (parent.id.equals(each.parentId)) {
                        found.add(folderXml(each, shape(request, "FolderShape")));
                    }
                }
                return success(op, rootFolder(request, found, "Folders"));
            }
            case "CreateFolder": {
                Folder parent = folder(box, firstChild(child(request, "ParentFolderId")));
                for (Element each : children(child(request, "Folders"))) {
                    String name = text(child(each, "DisplayName"));
                    boolean exists = false;
                    for (Folder f : box.folders.values()) {
                        exists |= parent != null && parent.id.equals(f.parentId) && f.name.equalsIgnoreCase(name);
                    }
                    if (parent == null || exists) {
                        sb.append(parent == null ? folderNotFound(op)
                                : error(op, "ErrorFolderExists", "A folder with the specified name already exists."));
                        continue;
                    }
                    Folder folder = new Folder();
                    folder.id = newId();
                    folder.changeKey = newId();
                    folder.parentId = parent.id;
                    folder.name = name;
                    box.folders.put(folder.id, folder);
                    sb.append(success(op, "<m:Folders><t:CalendarFolder>" + folderId(folder) + "</t:CalendarFolder></m:Folders>"));
                }
                return sb.toString();
            }
            case "FindItem": {
                Folder parent = folder(box, firstChild(child(request, "ParentFolderIds")));
                if (parent == null) {
                    return folderNotFound(op);
                }
                List<String> found = new ArrayList<String>();
                // Restriction, SortOrder and CalendarView are ignored: every item of the folder
                // comes back in creation order and recurring series are not expanded, whereas
                // Exchange filters, sorts and expands occurrences in a calendar view.
                for (Item each : box.items.values()) {
                    if (parent.id.equals(each.folderId)) {
                        found.add(itemXml(each, child(request, "ItemShape")));
                    }
                }
                return success(op, rootFolder(request, found, "Items"));
            }
            case "GetItem":
                for (Element id : children(child(request, "ItemIds"))) {
                    Item item = box.items.get(id.getAttribute("Id"));
                    sb.append(item == null ? itemNotFound(op) : success(op, "<m:Items>" + itemXml(item, child(request, "ItemShape")) + "</m:Items>"));
                }
                return sb.toString();
            case "CreateItem": {
                Element target = child(request, "SavedItemFolderId");
                Folder folder = target == null ? box.calendar : folder(box, firstChild(target));
                for (Element each : children(child(request, "Items"))) {
                    if (folder == null) {
                        sb.append(folderNotFound(op));
                        continue;
                    }
                    Item item = new Item();
                    item.id = newId();
                    item.folderId = folder.id;
                    item.created = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
                    for (Element prop : children(each)) {
                        // Properties are stored as the XML the client sent, with no schema check
                        // and no derived values; on read only DateTimeCreated and LastModifiedTime
                        // are added, unlike Exchange, which computes many more.
                        item.props.put(prop.getLocalName(), xml(prop));
                    }
                    touch(item);
                    box.items.put(item.id, item);
                    sb.append(success(op, "<m:Items><t:CalendarItem>" + itemId(item) + "</t:CalendarItem></m:Items>"));
                }
                return sb.toString();
            }
            case "UpdateItem":
                for (Element change : children(child(request, "ItemChanges"))) {
                    Item item = box.items.get(child(change, "ItemId").getAttribute("Id"));
                    if (item == null) {
                        sb.append(itemNotFound(op));
                        continue;
                    }
                    for (Element update : children(child(change, "Updates"))) {
                        if (update.getLocalName().equals("DeleteItemField")) {
                            String uri = firstChild(update).getAttribute("FieldURI");
                            item.props.remove(uri.substring(uri.indexOf(':') + 1));
                        } else {
                            List<Element> parts = children(update); // the field URI, then the item holding the value
                            for (Element prop : children(parts.size() > 1 ? parts.get(1) : null)) {
                                item.props.put(prop.getLocalName(), xml(prop));
                            }
                        }
                    }
                    touch(item);
                    // The request's ChangeKey and ConflictResolution are not checked, so a stale
                    // change key still overwrites and the conflict count is always 0; Exchange can
                    // refuse such an update.
                    sb.append(success(op, "<m:Items><t:CalendarItem>" + itemId(item)
                            + "</t:CalendarItem></m:Items><m:ConflictResults><t:Count>0</t:Count></m:ConflictResults>"));
                }
                return sb.toString();
            case "DeleteItem":
                for (Element id : children(child(request, "ItemIds"))) {
                    // DeleteType and SendMeetingCancellations are ignored: the item is removed
                    // outright rather than moved to Deleted Items as Exchange does for
                    // MoveToDeletedItems.
                    sb.append(box.items.remove(id.getAttribute("Id")) == null ? itemNotFound(op) : success(op, ""));
                }
                return sb.toString();
            default:
                return null;
        }
    }

    private static String newId() {
        return Base64.getEncoder().encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.US_ASCII));
    }

    private static void touch(Item item) {
        item.changeKey = newId();
        item.modified = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static Folder folder(Mailbox box, Element id) {
        if (id == null) {
            return null;
        }
        if (id.getLocalName().equals("DistinguishedFolderId")) {
            // Only the distinguished id "calendar" resolves here, and any Mailbox element is
            // ignored; other distinguished folders such as inbox give ErrorFolderNotFound, though
            // Exchange has them.
            return "calendar".equals(id.getAttribute("Id")) ? box.calendar : null;
        }
        return box.folders.get(id.getAttribute("Id"));
    }

    private static String shape(Element request, String name) {
        return text(child(child(request, name), "BaseShape"));
    }

    private static String folderXml(Folder folder, String shape) {
        StringBuilder sb = new StringBuilder("<t:CalendarFolder>").append(folderId(folder));
        if (!"IdOnly".equals(shape)) {
            if (folder.parentId != null) {
                sb.append("<t:ParentFolderId Id=\"").append(folder.parentId).append("\"/>");
            }
            sb.append("<t:FolderClass>IPF.Appointment</t:FolderClass><t:DisplayName>").append(escape(folder.name)).append("</t:DisplayName>");
        }
        return sb.append("</t:CalendarFolder>").toString();
    }

    private static String folderId(Folder folder) {
        return "<t:FolderId Id=\"" + folder.id + "\" ChangeKey=\"" + folder.changeKey + "\"/>";
    }

    private static String itemId(Item item) {
        return "<t:ItemId Id=\"" + item.id + "\" ChangeKey=\"" + item.changeKey + "\"/>";
    }

    /** The item with the properties the shape asks for: all kept ones, or for IdOnly just the additional ones. */
    private static String itemXml(Item item, Element shape) {
        Map<String, String> all = new LinkedHashMap<String, String>(item.props);
        all.put("DateTimeCreated", "<t:DateTimeCreated xmlns:t=\"" + T + "\">" + item.created + "</t:DateTimeCreated>");
        all.put("LastModifiedTime", "<t:LastModifiedTime xmlns:t=\"" + T + "\">" + item.modified + "</t:LastModifiedTime>");
        StringBuilder sb = new StringBuilder("<t:CalendarItem>").append(itemId(item));
        if ("IdOnly".equals(text(child(shape, "BaseShape")))) {
            for (Element uri : children(child(shape, "AdditionalProperties"))) {
                String name = uri.getAttribute("FieldURI");
                String value = all.get(name.substring(name.indexOf(':') + 1));
                sb.append(value == null ? "" : value);
            }
        } else {
            for (String value : all.values()) {
                sb.append(value);
            }
        }
        return sb.append("</t:CalendarItem>").toString();
    }

    private static String rootFolder(Element request, List<String> found, String listName) {
        Element view = null;
        for (Element each : children(request)) {
            if (each.getLocalName().startsWith("IndexedPage")) {
                view = each;
            }
        }
        int offset = view == null || view.getAttribute("Offset").isEmpty() ? 0 : Integer.parseInt(view.getAttribute("Offset"));
        int max = view == null || view.getAttribute("MaxEntriesReturned").isEmpty() ? Integer.MAX_VALUE
                : Integer.parseInt(view.getAttribute("MaxEntriesReturned"));
        int end = (int) Math.min(found.size(), (long) offset + max);
        StringBuilder sb = new StringBuilder("<m:RootFolder IndexedPagingOffset=\"").append(end).append("\" TotalItemsInView=\"")
                .append(found.size()).append("\" IncludesLastItemInRange=\"").append(end >= found.size()).append("\"><t:")
                .append(listName).append('>');
        for (int i = Math.min(offset, end); i < end; i++) {
            sb.append(found.get(i));
        }
        return sb.append("</t:").append(listName).append("></m:RootFolder>").toString();
    }

    private static String success(String op, String content) {
        return "<m:" + op + "ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>" + content
                + "</m:" + op + "ResponseMessage>";
    }

    private static String error(String op, String code, String message) {
        return "<m:" + op + "ResponseMessage ResponseClass=\"Error\"><m:MessageText>" + escape(message) + "</m:MessageText><m:ResponseCode>"
                + code + "</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:" + op + "ResponseMessage>";
    }

    private static String folderNotFound(String op) {
        return error(op, "ErrorFolderNotFound", "The specified folder could not be found in the store.");
    }

    private static String itemNotFound(String op) {
        return error(op, "ErrorItemNotFound", "The specified object was not found in the store.");
    }

    private static String envelope(String body) {
        // The version header is always Exchange2010_SP2, whatever RequestServerVersion the client
        // asked for; Exchange reports its own version.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header>"
                + "<h:ServerVersionInfo MajorVersion=\"14\" MinorVersion=\"2\" MajorBuildNumber=\"247\" MinorBuildNumber=\"5\" "
                + "Version=\"Exchange2010_SP2\" xmlns:h=\"" + T + "\"/></s:Header><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static void send(HttpExchange ex, int status, String xml) throws IOException {
        send(ex, status, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String xml(Element element) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        t.transform(new DOMSource(element), new StreamResult(out));
        return out.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static List<Element> children(Element parent) {
        List<Element> result = new ArrayList<Element>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static Element firstChild(Element parent) {
        List<Element> all = children(parent);
        return all.isEmpty() ? null : all.get(0);
    }

    private static Element child(Element parent, String localName) {
        for (Element each : children(parent)) {
            if (each.getLocalName().equals(localName)) {
                return each;
            }
        }
        return null;
    }

    private static String text(Element element) {
        return element == null ? null : element.getTextContent();
    }
}
