/*
 * Sends HTTP requests through the send helper of ZuluServerTestBase to the CardDAV servlet mapped
 * under /zulu/contacts/, and checks status codes and fragments of the XML answers. One test sends
 * no Authorization header and expects the login challenge. The others send the shared Basic header
 * and check three things: the principal, ctag and etag answers to PROPFIND, and the
 * addressbook-multiget REPORT for one contact file.
 */
package com.nortetix.zulu.carddav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nortetix.fmcaldav.ZuluServerTestBase;

import java.net.http.HttpResponse;

import org.junit.Test;

/**
 * The example CardDAV answers, as web.xml maps the servlet.
 */
public class ExampleContactsServletTest extends ZuluServerTestBase {
    /**
     * This is the one Authorization value that every authenticated request in these tests sends.
     */
    private static final String AUTH = basic("someone", "secret");

    @Test
    public void withoutAuthorizationAsksForLogin() throws Exception {
        HttpResponse<String> response = send("PROPFIND", "/zulu/contacts/", "<propfind xmlns=\"DAV:\"><prop><current-user-principal/></prop></propfind>");
        assertEquals(401, response.statusCode());
        assertEquals("basic realm=\"ZuluContacts\"", response.headers().firstValue("WWW-Authenticate").get());
    }

    @Test
    public void propfindAnswersFromTheMatchingTemplate() throws Exception {
        HttpResponse<String> principal = send("PROPFIND", "/zulu/contacts/", "<propfind xmlns=\"DAV:\"><prop><current-user-principal/></prop></propfind>", "Authorization", AUTH);
        assertEquals(207, principal.statusCode());
        assertTrue(principal.body().contains("<D:current-user-principal><D:href>/zulu/contacts/principal/</D:href>"));
        String ctag = send("PROPFIND", "/zulu/contacts/home/addressbook/", "<propfind xmlns=\"DAV:\" xmlns:CS=\"http://calendarserver.org/ns/\"><prop><CS:getctag/></prop></propfind>", "Authorization", AUTH).body();
        // The ctag must be a date and a time separated by a space, with six fractional digits of
        // seconds. The (?s) flag lets .* run across the line breaks of the XML body.
        assertTrue(ctag, ctag.matches("(?s).*<CS:getctag>\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{6}</CS:getctag>.*"));
        String etags = send("PROPFIND", "/zulu/contacts/home/addressbook/", "<propfind xmlns=\"DAV:\"><prop><getetag/></prop></propfind>", "Authorization", AUTH).body();
        // Splitting on the opening getetag element plus its quote gives one more piece than there
        // are matches, so subtracting one counts the etags; three are expected for the address
        // book listing.
        assertEquals(3, etags.split("<D:getetag>\"").length - 1);
    }

    @Test
    public void multigetReportGivesContactData() throws Exception {
        HttpResponse<String> response = send("REPORT", "/zulu/contacts/home/addressbook/", "<C:addressbook-multiget xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:carddav\">"
                + "<D:prop><D:getetag/><C:address-data/></D:prop><D:href>/zulu/contacts/home/addressbook/contact1.vcf</D:href></C:addressbook-multiget>", "Authorization", AUTH);
        assertEquals(207, response.statusCode());
        assertTrue(response.body().contains("BEGIN:VCARD"));
        // The same count is used here: two getetag elements are expected for the single requested
        // href. The next check also requires that the body contain no '{' character.
        assertEquals(2, response.body().split("<D:getetag>\"").length - 1);
        assertFalse(response.body().contains("{"));
    }
}
