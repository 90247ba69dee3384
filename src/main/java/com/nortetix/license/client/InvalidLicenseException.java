package com.nortetix.license.client;

/**
 * A licence key was refused, or the demo period is over.
 */
public class InvalidLicenseException extends Exception {
    private final String licenseKey;

    public InvalidLicenseException(String message, String licenseKey) {
        super(message);
        this.licenseKey = licenseKey;
    }

    /** The key that was refused, or null for the demo. */
    public String getLicenseKey() {
        return licenseKey;
    }
}
