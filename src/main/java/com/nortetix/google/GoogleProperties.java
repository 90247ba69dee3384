/*
 * Database properties of a Google configuration, holding the account whose access tokens the
 * Google nodes and the calendar list sign in with.
 */
package com.nortetix.google;

import com.nortetix.mirror.model.DatabaseProperties;

import java.util.UUID;

/**
 * The Google account a configuration syncs with.
 */
public class GoogleProperties extends DatabaseProperties {

    private Account account;

    public GoogleProperties(GoogleCalendar type, UUID id) {
        super(type, id);
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }
}
