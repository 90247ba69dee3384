// Stand-in for Google sign-in (OAuth), a sign-in service that is not rebuilt here: it issues a local
// access token at once, which the Google Calendar stand-in accepts.
package com.nortetix.google;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.calendar.Calendar;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

/**
 * Google sign-in, and the Calendar client for a signed-in account.
 * <p>
 * The sign-in itself is a stand-in for Google's OAuth service: getAuthenticationURL issues a local
 * access token at once and leads the browser straight back to the app's mounted account/auth
 * page. The Calendar client goes to the API root given by the system property
 * zulu.google.rootUrl (the Google Calendar stand-in), or to Google itself.
 */
public class GoogleOAuth {

    private static final GoogleOAuth sharedInstance = new GoogleOAuth();

    private GoogleTokenStore currentTokenStore;

    public static GoogleOAuth getSharedInstance() {
        return sharedInstance;
    }

    /** Signs in (stand-in) and returns where the browser goes next: base + "account/auth". */
    public synchronized URL getAuthenticationURL(String base) {
        currentTokenStore = new GoogleTokenStore("local-" + UUID.randomUUID());
        try {
            return new URL(base + "account/auth");
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(base, e);
        }
    }

    public synchronized boolean hasCurrentTokenStore() {
        return currentTokenStore != null;
    }

    public synchronized GoogleTokenStore getCurrentTokenStore() {
        return currentTokenStore;
    }

    /** Forgets the last sign-in, so the next account signs in afresh. */
    public synchronized void clearService() {
        currentTokenStore = null;
    }

    public Calendar getServiceFromAccessTokens(GoogleTokenStore store) throws IOException {
        if (store == null || store.getAccessToken() == null) {
            throw new IOException("This Google account has no access token; please sign in again.");
        }
        final String token = store.getAccessToken();
        return new Calendar.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                new HttpRequestInitializer() {
                    public void initialize(HttpRequest request) {
                        request.getHeaders().setAuthorization("Bearer " + token);
                    }
                })
                .setRootUrl(System.getProperty("zulu.google.rootUrl", "https://www.googleapis.com/"))
                .setApplicationName("Zulu")
                .build();
    }
}
