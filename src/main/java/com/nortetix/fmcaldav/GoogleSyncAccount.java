/*
 * A sync account that, after the base validation, requires at least one Google account and tries
 * to connect each one. Any connection failure becomes an IllegalStateException that names the
 * account and carries the cause's message.
 */
package com.nortetix.fmcaldav;

import com.nortetix.google.Account;
import com.nortetix.google.GoogleCalendarNode;

public class GoogleSyncAccount extends SyncAccount {

	public GoogleSyncAccount(Account fmAccount, Account... googleAccounts) {
		super(fmAccount, googleAccounts);
	}

	@Override
	public void validate(String host, boolean dbSsl, String databaseName) throws IllegalStateException {
		super.validate(host, dbSsl, databaseName);
		if (googleAccounts.isEmpty()) {
			throw new IllegalStateException("You must specify at least one google account for " + fmAccount.getUsername() + '.');
		} else {
			for (Account eachGoogle : googleAccounts) {
				try {
					// Validation stops at the first account that fails to connect, so later
					// accounts are not tried.
					new GoogleCalendarNode(eachGoogle, true).connect();
				} catch (Exception e) {
					throw new IllegalStateException("Google account " + eachGoogle.getUsername() + " cannot log in to Google. " + e.getMessage(), e);
				}
			}
		}
	}
}
