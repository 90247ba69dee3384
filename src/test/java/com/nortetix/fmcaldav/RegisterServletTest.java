package com.nortetix.fmcaldav;

import static org.junit.Assert.assertTrue;

import com.nortetix.caldav.CalDAVRegistration;

import org.junit.After;
import org.junit.Test;

/**
 * The licence form, as web.xml maps it; the verifier stand-in refuses every key.
 */
public class RegisterServletTest extends ZuluServerTestBase {

    @After
    public void backToTheDemo() {
        CalDAVRegistration.sharedInstance("/zulu").setLicenseKey(null);
        CalDAVRegistration.sharedInstance("/zulu").setCompanyName(null);
    }

    private static String post(String form) throws Exception {
        return send("POST", "/zulu/register", form, "Content-Type", "application/x-www-form-urlencoded").body();
    }

    @Test
    public void getShowsTheForm() throws Exception {
        String page = send("GET", "/zulu/register", null).body();
        assertTrue(page.contains("<form action=\"\" method=\"post\">") && page.contains("name=\"license\""));
    }

    @Test
    public void anEmptyKeyFails() throws Exception {
        assertTrue(post("license=&registeredTo=").contains("<div class=\"error\">Registration failed: No licence key was entered"));
    }
}
