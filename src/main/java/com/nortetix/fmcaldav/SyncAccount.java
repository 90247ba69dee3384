/*
 * Holds one sync setup, made of a FileMaker login, lists of Google and Exchange accounts, a sync
 * type and a nickname, all serializable together. validate checks the FileMaker login by opening a
 * JDBC connection to the named database and closing it straight away.
 */
package com.nortetix.fmcaldav;

import com.nortetix.google.Account;
import com.nortetix.google.ZuluSyncType;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Contains a sync account (FileMaker + google account(s)).
 */
public class SyncAccount implements Serializable {
    private Map googleTokens;

    private static final long serialVersionUID = 5L;

    private ZuluSyncType syncType;
    private String accountNickname;
    
    /** Each account can have a UUID.
     */
    public UUID uuid = UUID.randomUUID();

    /**
     * Empty strings rather than null, so a default account passes validate's null checks and fails
     * only when it tries to connect.
     */
    public Account fmAccount = new Account("","");
    public List<Account> googleAccounts = new ArrayList<Account>();
    public List<Account> exchangeAccounts = new ArrayList<Account>();
    
    public SyncAccount() {
    }
    
    /**
     * Every extra account goes into googleAccounts and exchangeAccounts stays empty; sync type
     * starts as UNDEFINED here, while the no-argument constructor leaves it null.
     */
    public SyncAccount(Account fmAccount, Account... accounts) {
        this.fmAccount = fmAccount;
        googleAccounts.addAll(Arrays.asList(accounts));
        syncType = ZuluSyncType.UNDEFINED;
    }

    public void setSyncType(ZuluSyncType newType) {
        syncType = newType;
    }
    
    public ZuluSyncType getSyncType() {
        return syncType;
    }

    public void setAccountNickname(String nickname) {
        accountNickname = nickname;
    }
    
    public String getAccountNickname() {
        return accountNickname;
    }
    
    @Override
    public String toString() {
        return "SyncAccount{" +
                "fmAccount=" + fmAccount +
                ", googleAccounts=" + googleAccounts +
                '}';
    }

    /**
     * Only null is rejected; empty strings still reach the driver.
     */
    public void validate(String host, boolean dbSsl, String databaseName) throws IllegalStateException {
        if (fmAccount.getUsername() == null) {
            throw new IllegalStateException("FileMaker username cannot be empty");
        }
        if (fmAccount.getPassword() == null) {
            throw new IllegalStateException("FileMaker password cannot be empty");
        }

        try {
            String jdbcUrl = "jdbc:fmp360://" + host + "/" + databaseName;
            Properties props = new Properties();
            props.put("user", fmAccount.getUsername());
            props.put("password", fmAccount.getPassword());
            if (dbSsl) {
                props.put("ssl", "true");
            }

            Connection connection = DriverManager.getConnection(jdbcUrl, props);
            // The connection exists only to prove the login works.
            connection.close();
        } catch (SQLException e) {
            // Any SQL failure, bad credentials included, becomes an IllegalStateException that
            // carries the driver's message and the original cause.
            throw new IllegalStateException(e.getMessage(), e);
        }

    }

}
