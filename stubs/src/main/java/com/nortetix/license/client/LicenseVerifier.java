// Stand-in for the licence verifier library, which is not available here. It checks nothing
// against any key list and refuses every key it is given; only the demo runs without it.
package com.nortetix.license.client;

/**
 * Checks a licence key against the name it is registered to and returns how many calendars and
 * sync configurations it allows.
 */
public class LicenseVerifier {

    public static int verify(String licenseKey, String registeredTo) throws InvalidLicenseException {
        if (licenseKey == null || licenseKey.trim().isEmpty()) {
            throw new InvalidLicenseException("No licence key was entered", licenseKey);
        }
        if (registeredTo == null || registeredTo.trim().isEmpty()) {
            throw new InvalidLicenseException("A licence key must be registered to a company name", licenseKey);
        }
        throw new InvalidLicenseException("The licence key for " + registeredTo + " could not be verified: this build has no licence verifier", licenseKey);
    }
}
