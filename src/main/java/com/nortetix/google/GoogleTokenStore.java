package com.nortetix.google;

import java.io.Serializable;

/**
 * The OAuth access token of a signed-in Google account.
 */
public class GoogleTokenStore implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String accessToken;

    public GoogleTokenStore(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
