/*
 * Carries an Exchange account on top of the database properties, typed as an ExchangeCalendar; the
 * no-argument constructor assigns a fresh random UUID as the id.
 */
package com.nortetix.exchange;

import com.nortetix.mirror.model.DatabaseProperties;

import java.util.UUID;

/**
 * The Exchange account a configuration syncs with.
 */
public class ExchangeProperties extends DatabaseProperties {

    /**
     * Null until setAccount is called.
     */
    private ExchangeAccount account;

    public ExchangeProperties() {
        this(new ExchangeCalendar(), UUID.randomUUID());
    }

    public ExchangeProperties(ExchangeCalendar type, UUID id) {
        super(type, id);
    }

    public ExchangeAccount getAccount() {
        return account;
    }

    public void setAccount(ExchangeAccount account) {
        this.account = account;
    }
}
