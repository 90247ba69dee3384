/*
 * Checks three rules of the shared registration: one instance serves a context however it is
 * slashed, a stored demo start in the future still fails the check, and a refused key stays stored
 * with its company name until an empty key is set. Each test uses a context unique to its run, so
 * preference keys from earlier runs cannot leak in.
 */
package com.nortetix.caldav;

import com.nortetix.license.client.InvalidLicenseException;

import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.junit.Test;

import static org.junit.Assert.*;

/** The rules of the demo and the stored key that the CalDAV, publisher and sync tests do not reach. */
public class CalDAVRegistrationTest {

    private static String freshContext() {
        // System.nanoTime differs between calls, so every test gets its own context and its own
        // preference keys.
        return "test" + System.nanoTime();
    }

    @Test
    public void isOneRegistrationPerContext() {
        String context = freshContext();
        CalDAVRegistration registration = CalDAVRegistration.sharedInstance(context);
        // The test expects a leading slash, or both a leading and a trailing slash, to reach the
        // same shared instance.
        assertSame(registration, CalDAVRegistration.sharedInstance("/" + context));
        assertSame(registration, CalDAVRegistration.sharedInstance("/" + context + "/"));
    }

    @Test(expected = InvalidLicenseException.class)
    public void aDemoStartInTheFutureDoesNotBringTheDemoBack() throws Exception {
        String context = freshContext();
        CalDAVRegistration registration = CalDAVRegistration.sharedInstance(context);
        // The key is written as "/context/" plus KEY_DEMO_START. A start a year ahead must still
        // leave checkLicense throwing, not restart the demo.
        Preferences.userNodeForPackage(CalDAVRegistration.class).putLong("/" + context + "/" + CalDAVRegistration.KEY_DEMO_START,
                System.currentTimeMillis() + TimeUnit.DAYS.toMillis(365));
        registration.checkLicense();
    }

    @Test
    public void aRefusedKeyIsKeptUntilAnEmptyKeyBringsBackTheDemo() throws Exception {
        CalDAVRegistration registration = CalDAVRegistration.sharedInstance(freshContext());
        registration.setLicenseKey("ABCD-1234-EFGH");
        registration.setCompanyName("Acme Inc");
        try {
            // The key is not accepted, yet the company name and the key must both stay on the
            // license after the refusal.
            registration.checkLicense();
            fail("key accepted");
        } catch (InvalidLicenseException expected) {
            assertEquals("ABCD-1234-EFGH", expected.getLicenseKey());
        }
        assertEquals("Acme Inc", registration.getLicense().getRegisteredTo());
        assertEquals("ABCD-1234-EFGH", registration.getLicense().getEncryptedKey());

        // An empty key drops the refused one, so the next check passes in demo mode.
        registration.setLicenseKey("");
        registration.checkLicense();
    }
}
