/*
 * Reads context init parameters, treating empty values as absent, and turns a request's
 * Authorization header into a Credentials pair. The overload with a default builds on the
 * one-argument form, and credentialsForRequest falls back to the caller's defaults when the header
 * is missing or blank.
 */
package com.nortetix.servlet;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Reads web-app settings and request credentials.
 */
public class ServletUtil {

    /** The context parameter named key, or null when it is absent or empty. */
    public static String configValueForKey(ServletContext context, String key) {
        String value = context.getInitParameter(key);
        // Because an empty value counts as absent, the overload with a default falls back for it
        // as well.
        return value == null || value.isEmpty() ? null : value;
    }

    public static String configValueForKey(ServletContext context, String key, String defaultValue) {
        String value = configValueForKey(context, key);
        return value == null ? defaultValue : value;
    }

    /**
     * The Basic credentials of the request; without an Authorization header, the defaults.
     * Never gives null fields.
     */
    public static Credentials credentialsForRequest(HttpServletRequest request, String defaultUsername, String defaultPassword)
            throws UnsupportedAuthenticationException {
        String header = request.getHeader("Authorization");
        if (header == null || header.trim().isEmpty()) {
            return new Credentials(defaultUsername, defaultPassword);
        }
        header = header.trim();
        int space = header.indexOf(' ');
        // The scheme is compared ignoring case; a header with no space throws, naming the whole
        // header as the scheme.
        if (space < 0 || !header.substring(0, space).equalsIgnoreCase("Basic")) {
            throw new UnsupportedAuthenticationException("Unsupported authentication scheme: " + (space < 0 ? header : header.substring(0, space)));
        }
        String decoded;
        try {
            // The text after the first space is trimmed and Base64-decoded as UTF-8; invalid
            // Base64 throws IllegalArgumentException, which becomes the checked exception below.
            decoded = new String(Base64.getDecoder().decode(header.substring(space + 1).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new UnsupportedAuthenticationException("Malformed Basic credentials");
        }
        int colon = decoded.indexOf(':');
        // Without a colon the whole decoded text is the username and the password is empty.
        if (colon < 0) {
            return new Credentials(decoded, "");
        }
        // Splits at the first colon only, so "user:a:b" gives username "user" and password "a:b".
        return new Credentials(decoded.substring(0, colon), decoded.substring(colon + 1));
    }

    public static class Credentials {
        private final String username;
        private final String password;

        public Credentials(String username, String password) {
            // Nulls become empty strings, which keeps both getters from returning null.
            this.username = username == null ? "" : username;
            this.password = password == null ? "" : password;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }
    }
}
