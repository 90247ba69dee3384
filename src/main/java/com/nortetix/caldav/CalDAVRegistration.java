package com.nortetix.caldav;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.LicenseVerifier;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The licence of one web app. The key and company name are kept in the Preferences node of this
 * package, under the context name. Without a key the app runs as a demo for DEMO_DAYS from its
 * first run, with DEMO_LIMIT calendars and sync configurations.
 */
public class CalDAVRegistration {
    private static final Logger log = Logger.getLogger(CalDAVRegistration.class.getName());

    public static final int DEMO_DAYS = 30;
    public static final int DEMO_LIMIT = 5;

    static final String KEY_LICENSE = "licenseKey";
    static final String KEY_COMPANY = "companyName";
    static final String KEY_DEMO_START = "demoStart";

    private static final Map<String, CalDAVRegistration> instances = new ConcurrentHashMap<String, CalDAVRegistration>();

    private final String prefix;

    private CalDAVRegistration(String context) {
        prefix = "/" + context + "/";
        if (prefs().get(prefix + KEY_DEMO_START, null) == null) {
            prefs().putLong(prefix + KEY_DEMO_START, System.currentTimeMillis());
            flush();
        }
    }

    /** The registration of a web app; "zulu", "/zulu" and "/zulu/" name the same one. */
    public static CalDAVRegistration sharedInstance(String contextPath) {
        String context = contextPath == null ? "" : contextPath.trim();
        while (context.startsWith("/")) {
            context = context.substring(1);
        }
        while (context.endsWith("/")) {
            context = context.substring(0, context.length() - 1);
        }
        return instances.computeIfAbsent(context, new Function<String, CalDAVRegistration>() {
            public CalDAVRegistration apply(String name) {
                return new CalDAVRegistration(name);
            }
        });
    }

    private static Preferences prefs() {
        return Preferences.userNodeForPackage(CalDAVRegistration.class);
    }

    private static void flush() {
        try {
            prefs().flush();
        } catch (BackingStoreException e) {
            log.log(Level.WARNING, "Could not save the registration", e);
        }
    }

    private void put(String key, String value) {
        if (value == null || value.trim().isEmpty()) {
            prefs().remove(prefix + key);
        } else {
            prefs().put(prefix + key, value.trim());
        }
        flush();
    }

    /** The entered key, or null. */
    public String getLicenseKey() {
        return prefs().get(prefix + KEY_LICENSE, null);
    }

    /** An empty key returns the app to the demo. */
    public void setLicenseKey(String licenseKey) {
        put(KEY_LICENSE, licenseKey);
    }

    public String getCompanyName() {
        return prefs().get(prefix + KEY_COMPANY, null);
    }

    public void setCompanyName(String companyName) {
        put(KEY_COMPANY, companyName);
    }

    /** The entered key and company name (both null when unregistered). */
    public License getLicense() {
        return new License(getLicenseKey(), getCompanyName());
    }

    /** Passes a key the verifier accepts, or the demo within its period. Returns how many calendars it allows. */
    public int checkLicense() throws InvalidLicenseException {
        String key = getLicenseKey();
        if (key != null) {
            return LicenseVerifier.verify(key, getCompanyName());
        }
        if (getDemoDaysLeft() <= 0) {
            throw new InvalidLicenseException("The " + DEMO_DAYS + " day demo period is over. Please enter a licence key on the register page.", null);
        }
        return DEMO_LIMIT;
    }

    /** How many calendars and sync configurations are allowed. */
    public int getLicenseLimit() {
        String key = getLicenseKey();
        if (key != null) {
            try {
                return LicenseVerifier.verify(key, getCompanyName());
            } catch (InvalidLicenseException e) {
                log.log(Level.FINE, "Licence key refused, the demo limit applies", e);
            }
        }
        return DEMO_LIMIT;
    }

    public String getLicenseInfoHtml() {
        String company = getCompanyName();
        if (getLicenseKey() != null) {
            return "Registered to: " + escape(company) + "<br>Limit: " + getLicenseLimit() + " calendars";
        }
        return "Demo: " + Math.max(0, getDemoDaysLeft()) + " days left<br>Limit: " + DEMO_LIMIT + " calendars";
    }

    private long getDemoDaysLeft() {
        long start = prefs().getLong(prefix + KEY_DEMO_START, 0);
        long now = System.currentTimeMillis();
        if (start > now) {
            return 0; // a start in the future does not extend the demo
        }
        return DEMO_DAYS - TimeUnit.MILLISECONDS.toDays(now - start);
    }

    private static String escape(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The registration as entered. */
    public static class License implements Serializable {
        private final String encryptedKey;
        private final String registeredTo;

        License(String encryptedKey, String registeredTo) {
            this.encryptedKey = encryptedKey;
            this.registeredTo = registeredTo;
        }

        public String getEncryptedKey() {
            return encryptedKey;
        }

        public String getRegisteredTo() {
            return registeredTo;
        }
    }
}
