package com.nortetix.fmcaldav;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The licence form, as web.xml maps it; the verifier stand-in refuses every key.
 */
public class RegisterServletTest extends ZuluServerTestBase {

    @Test
    public void getShowsTheForm() throws Exception {
        String page = send("GET", "/zulu/register", null).body();
        assertTrue(page.contains("<form action=\"\" method=\"post\">") && page.contains("name=\"license\""));
    }

    @Test
    public void anEmptyKeyFails() throws Exception {
        assertTrue(register("license=&registeredTo=").contains("<div class=\"error\">Registration failed: No licence key was entered"));
    }
}
