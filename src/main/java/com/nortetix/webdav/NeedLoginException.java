package com.nortetix.webdav;

/**
 * The request needs (other) credentials: answered with 401 and a Basic challenge for the realm.
 */
public class NeedLoginException extends Exception {
    private final String realm;

    public NeedLoginException(String realm) {
        super("Login required for " + realm);
        this.realm = realm;
    }

    public String getRealm() {
        return realm;
    }
}
