/*
 * Tests ServletUtil.credentialsForRequest with fake requests that answer only the Authorization
 * header. Each test passes a header, or none, together with a default username and password. It
 * then checks the Credentials that come back, or that UnsupportedAuthenticationException is
 * thrown.
 */
package com.nortetix.servlet;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ServletUtilTest {

    /**
     * The proxy handler checks the method name before it reads args, so calls with no arguments
     * never index a null array. Any other header name, and every other method, yields null.
     */
    private static HttpServletRequest withAuthorization(final String header) {
        return (HttpServletRequest) Proxy.newProxyInstance(ServletUtilTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> "getHeader".equals(method.getName()) && "Authorization".equals(args[0]) ? header : null);
    }

    /**
     * The header value is the scheme word, a space, and the Base64 of the UTF-8 bytes; for
     * example, "a:b" gives "Basic YTpi".
     */
    private static String basic(String userAndPassword) {
        return "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void basicCredentialsWinOverDefaultsAndKeepColonsInThePassword() throws Exception {
        // Expecting "pa:ss" means the decoded value is split at its first colon only, and the
        // "zulu" defaults must lose to the header.
        ServletUtil.Credentials c = ServletUtil.credentialsForRequest(withAuthorization(basic("anna:pa:ss")), "zulu", "zulu");
        assertEquals("anna", c.getUsername());
        assertEquals("pa:ss", c.getPassword());
    }

    @Test
    public void noHeaderGivesTheDefaultsAndNeverNull() throws Exception {
        ServletUtil.Credentials c = ServletUtil.credentialsForRequest(withAuthorization(null), "zulu", null);
        assertEquals("zulu", c.getUsername());
        assertEquals("", c.getPassword());
    }

    @Test
    public void otherSchemesAndBadBase64AreRefused() {
        // One header uses a scheme other than Basic, and one is Basic with '*', which is not a
        // Base64 character. Both must throw rather than return credentials.
        for (String header : new String[] {"Digest username=\"anna\"", "Basic not*base64"}) {
            try {
                ServletUtil.credentialsForRequest(withAuthorization(header), "zulu", "zulu");
                fail("accepted " + header);
            } catch (UnsupportedAuthenticationException expected) {
                // refused
            }
        }
    }
}
