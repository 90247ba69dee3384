/*
 * Stores the sync configuration in Java user Preferences: calendar and contact database names, the
 * auto-sync flag and interval, and sync accounts keyed by UUID. save checks the accounts,
 * serializes the whole object with Java serialization, encrypts it with AES using a fixed embedded
 * key, MIME-Base64 encodes it and writes it under contextPath + "/accountsList" in the node for
 * CalDAVRegistration's package. load reverses those steps. It returns a fresh empty instance when
 * no entry exists or any step fails. save reports every failure as an IOException.
 */
package com.nortetix.fmcaldav;

import com.nortetix.caldav.CalDAVRegistration;
import com.nortetix.google.Account;
import com.nortetix.mirror.config.server.MirrorSyncDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import java.util.Base64;

/**
 * Holds a list of sync accounts, and the database name you want to sync
 */
public final class AccountsList implements Serializable {

    private static final Logger log = Logger.getLogger(AccountsList.class.getName());
    /**
     * Stored data must carry this same value; if it changes, older entries fail to deserialize and
     * load falls back to an empty instance.
     */
    private static final long serialVersionUID = 6L;

    private String databaseName;
    private String contactDatabaseName;
    private MirrorSyncDatabase zuluDatabase;
    /**
     * Insertion order is kept, so getSyncAccountsValues and toString list accounts in the order
     * added; replacing an existing UUID keeps its original position.
     */
    private Map<UUID, SyncAccount> syncAccounts = new LinkedHashMap<UUID, SyncAccount>();
    private boolean autoSync = false;
    private int syncFrequency = 60000; //one minute

    /**
     * Keyed by the account's UUID, so an account whose UUID is already present replaces the stored
     * one; nothing is checked here, since validate runs only on save.
     */
    public void addOrReplace(SyncAccount account) {
        getSyncAccounts().put(account.uuid, account);
    }

    /**
     * Matches by UUID only; an unknown UUID leaves the map unchanged.
     */
    public void remove(SyncAccount accountToRemove) {
        getSyncAccounts().remove(accountToRemove.uuid);
    }

    public static AccountsList load(String contextPath) {

        // Only logged; loading still goes ahead with the given path.
        if (!"/zulu".equals(contextPath)) {
            log.info("Unusual contextPath for fetching preferences: " + contextPath);
        }

        Preferences preferences = Preferences.userNodeForPackage(CalDAVRegistration.class);

        // The key is the context path plus "/accountsList", e.g. "/zulu/accountsList", and must
        // match the one save writes.
        String encryptedString = preferences.get(contextPath + "/accountsList", null);
        if (encryptedString == null)
            return new AccountsList();

        try {
            // The MIME decoder accepts the line breaks that the MIME encoder in save inserts into
            // long output.
            byte[] secretKeyBytes = Base64.getMimeDecoder().decode(PREFERENCES_KEY);
            SecretKeySpec keySpec = new SecretKeySpec(secretKeyBytes, "AES");
            // Uses the same "AES" transformation string as save; if the two differ, doFinal fails
            // and load returns an empty list.
            Cipher cipher = Cipher.getInstance("AES");

            // Initialize the cipher for decryption
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            byte[] bytes = Base64.getMimeDecoder().decode(encryptedString);
            // Decrypt the message
            byte[] decryptedBytes = cipher.doFinal(bytes);
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(decryptedBytes));
            // A stored object of another class throws ClassCastException, which the catch below
            // turns into an empty instance.
            AccountsList result = (AccountsList) in.readObject();
            log.log(Level.CONFIG, "Loaded " + result + " from preferences");
            return result;

        } catch (Exception e) {
            // Any failure here (bad padding, class mismatch, I/O) discards the stored entry in
            // memory only; it is overwritten on the next save.
            log.log(Level.SEVERE, "Could not load " + AccountsList.class + " from preferences, returning new instance", e);
            return new AccountsList();
        }
    }

    public void save(String contextPath) throws IOException {
        // Runs outside the try, so an IllegalStateException propagates unchecked and nothing is
        // written.
        validate();

        try {
            log.log(Level.INFO, "Saving " + this + " to preferences");
            byte[] secretKeyBytes = Base64.getMimeDecoder().decode(PREFERENCES_KEY);
            SecretKeySpec secretKeySpec = new SecretKeySpec(secretKeyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES");

            // Initialize the cipher for encryption
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            // Encrypt the cleartext
            byte[] encryptedBytes = cipher.doFinal(toByteArray());

            String encryptedString = Base64.getMimeEncoder().encodeToString(encryptedBytes);

            Preferences preferences = Preferences.userNodeForPackage(CalDAVRegistration.class);
            preferences.put(contextPath + "/accountsList", encryptedString);
            // Forces the new value to the backing store instead of waiting for a later automatic
            // flush.
            preferences.flush();


        } catch (Exception e) {
            // Wraps every checked or runtime failure, including cipher and preferences errors, so
            // callers see only IOException.
            throw new IOException(e);
        }
    }

    public void validate() throws IllegalStateException {

        // Duplicate detection relies on Account's equals and hashCode, as HashSet does; two sync
        // accounts with different UUIDs but equal FileMaker accounts are rejected.
        Set<Account> fmDupChecker = new HashSet<Account>();
        for (SyncAccount eachAcct : syncAccounts.values()) {
            if (eachAcct.googleAccounts.isEmpty()) {
                throw new IllegalStateException("FileMaker account " + eachAcct.fmAccount.getUsername() + " must have at least one Google account");
            }
            if (!fmDupChecker.add(eachAcct.fmAccount)) {
                throw new IllegalStateException("There are duplicate accounts for " + eachAcct.fmAccount.getUsername());
            }
        }
    }

    private byte[] toByteArray() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Writes this whole object, including zuluDatabase and every SyncAccount, so each must be
        // serializable or a NotSerializableException ends the save.
        ObjectOutputStream out = new ObjectOutputStream(baos);
        try {
            out.writeObject(this);
        } finally {
            // Closing flushes the object stream's buffered bytes into baos; without it toByteArray
            // could return truncated data.
            out.close();
        }
        return baos.toByteArray();
    }

    @Override
    public String toString() {
        return "AccountsList{" +
                "calendarDatabaseName='" + getCalendarDatabaseName() + '\'' +
                ", contactDatabaseName='" + getContactDatabaseName() + '\'' +
                ", syncAccounts=" + getSyncAccounts() +
                '}';
    }

    public String getCalendarDatabaseName() {
        return databaseName;
    }

    public void setCalendarDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getContactDatabaseName() {
        return contactDatabaseName;
    }

    public void setContactDatabaseName(String contactDatabaseName) {
        this.contactDatabaseName = contactDatabaseName;
    }

    public MirrorSyncDatabase getMirrorSyncDatabase() {
        return zuluDatabase;
    }

    /**
     * Returns the live map, so changes made through it alter what the next save writes.
     */
    public Map<UUID, SyncAccount> getSyncAccounts() {
        return syncAccounts;
    }

    public List<SyncAccount> getSyncAccountsValues(){
        // A snapshot copy; later changes to the list do not reach the map, and changes to the map
        // do not reach the list.
        return new ArrayList<SyncAccount>(getSyncAccounts().values());
    }

    public boolean isAutoSync() {
        return autoSync;
    }

    public void setAutoSync(boolean autoSync) {
        this.autoSync = autoSync;
    }

    public int getSyncFrequency() {
        return syncFrequency;
    }

    public void setSyncFrequency(int syncFrequency) {
        this.syncFrequency = syncFrequency;
    }

    // Base64-encoded AES key used to protect the stored preferences
    private static final String PREFERENCES_KEY = "FH/e/hhO0wwebRy8SQ1nlg==";
}
