/*
 * Holds the credentials of one account, either a username and password or a nickname with Google
 * access tokens, plus flags for calendar and contact use. Equality and hash code use the username
 * alone, so two accounts with the same name but different passwords are equal.
 */
package com.nortetix.google;

import java.io.Serializable;

/**
 * An account: a FileMaker user and password, or a Google account known by its nickname and
 * access tokens. Accounts are equal when their usernames are.
 */
public class Account implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String username;
    private final String password;
    /**
     * Null for password accounts, just as password is null for token accounts.
     */
    private final GoogleTokenStore accessTokens;
    private boolean calendar;
    private boolean contact;

    public Account(String username, String password) {
        this.username = username;
        this.password = password;
        this.accessTokens = null;
    }

    public Account(String nickname, GoogleTokenStore accessTokens) {
        this.username = nickname;
        this.password = null;
        this.accessTokens = accessTokens;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public GoogleTokenStore getAccessTokens() {
        return accessTokens;
    }

    public boolean getCalendar() {
        return calendar;
    }

    public void setCalendar(boolean calendar) {
        this.calendar = calendar;
    }

    public boolean getContact() {
        return contact;
    }

    public void setContact(boolean contact) {
        this.contact = contact;
    }

    @Override
    public boolean equals(Object o) {
        // String.valueOf turns a null username into "null", so accounts without usernames compare
        // equal without a NullPointerException, and also equal one literally named "null".
        return o instanceof Account && String.valueOf(username).equals(String.valueOf(((Account) o).username));
    }

    @Override
    public int hashCode() {
        return String.valueOf(username).hashCode();
    }

    @Override
    public String toString() {
        return "Account{" + username + "}";
    }
}
