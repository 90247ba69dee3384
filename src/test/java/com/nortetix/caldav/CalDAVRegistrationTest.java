package com.nortetix.caldav;

import com.nortetix.license.client.InvalidLicenseException;

import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.junit.Test;

import static org.junit.Assert.*;

public class CalDAVRegistrationTest {

    private static String freshContext() {
        return "test" + System.nanoTime();
    }

    @Test
    public void demoPassesWhenFreshAndIsOneRegistrationPerContext() throws Exception {
        String context = freshContext();
        CalDAVRegistration registration = CalDAVRegistration.sharedInstance(context);
        assertSame(registration, CalDAVRegistration.sharedInstance("/" + context));
        assertSame(registration, CalDAVRegistration.sharedInstance("/" + context + "/"));
        registration.checkLicense();
        assertEquals(5, registration.getLicenseLimit());
        assertNull(registration.getLicense().getEncryptedKey());
    }

    @Test
    public void demoFailsAfterItsPeriod() throws Exception {
        String context = freshContext();
        CalDAVRegistration registration = CalDAVRegistration.sharedInstance(context);
        long longAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(CalDAVRegistration.DEMO_DAYS + 1);
        Preferences.userNodeForPackage(CalDAVRegistration.class).putLong("/" + context + "/" + CalDAVRegistration.KEY_DEMO_START, longAgo);
        try {
            registration.checkLicense();
            fail("demo passed after its period");
        } catch (InvalidLicenseException expected) {
            assertTrue(expected.getMessage().contains("demo"));
        }
        // a start date in the future does not bring the demo back
        Preferences.userNodeForPackage(CalDAVRegistration.class).putLong("/" + context + "/" + CalDAVRegistration.KEY_DEMO_START, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(365));
        try {
            registration.checkLicense();
            fail("demo passed with a start in the future");
        } catch (InvalidLicenseException expected) {
        }
    }

    @Test
    public void keyAndCompanyAreRefusedAndKept() throws Exception {
        String context = freshContext();
        CalDAVRegistration registration = CalDAVRegistration.sharedInstance(context);
        registration.setLicenseKey("ABCD-1234-EFGH");
        registration.setCompanyName("Acme Inc");
        try {
            registration.checkLicense();
            fail("key accepted");
        } catch (InvalidLicenseException expected) {
            assertEquals("ABCD-1234-EFGH", expected.getLicenseKey());
        }
        assertEquals(CalDAVRegistration.DEMO_LIMIT, registration.getLicenseLimit());
        assertEquals("Acme Inc", CalDAVRegistration.sharedInstance("/" + context).getLicense().getRegisteredTo());
        assertEquals("ABCD-1234-EFGH", registration.getLicense().getEncryptedKey());

        registration.setLicenseKey("");
        registration.checkLicense(); // back to the demo
    }
}
