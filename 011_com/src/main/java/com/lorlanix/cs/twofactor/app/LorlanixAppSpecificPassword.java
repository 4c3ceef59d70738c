/*
 * Creates, checks, stores and removes one app-specific password. generateNew makes a random
 * 16-letter lowercase password with a fresh salt, and store appends its encoded entry to the
 * account. The public constructor parses such an entry back, leaving the plaintext password null.
 * validate hashes a given password with the stored salt and compares hashes, and update swaps the
 * entry for one with a new last-used time. Removal matches the exact stored text, so storedValue
 * must stay the same as the value the account holds.
 */
package com.lorlanix.cs.twofactor.app;

import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AppSpecificPassword;
import com.lorlanix.cs.account.auth.twofactor.AppSpecificPasswordData;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * One app-specific password of an account, kept as one value of the account's
 * lorlanixAppSpecificPassword: "salt|hash|created|last used|app name", the hash being the SHA-256
 * of the salt and the password, the times in milliseconds (last used empty until it is recorded).
 */
public class LorlanixAppSpecificPassword implements AppSpecificPassword {

    private static final String SEPARATOR = "|";
    private static final int PASSWORD_LENGTH = 16;
    /**
     * Sixteen letters from these 26 give 26^16 possible passwords.
     */
    private static final String PASSWORD_CHARS = "abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Account account;
    private final String name;
    private final String salt;
    private final String hash;
    private final long dateCreated;
    /**
     * Null until a login is recorded; encode writes it as an empty field.
     */
    private Long dateLastUsed;
    /**
     * Only a newly generated password has its plaintext here. One parsed from storage returns null
     * from getPassword.
     */
    private String password;
    /**
     * The exact value on the account; it is null for a new password until store sets it, and
     * revoke and update remove by this text.
     */
    private String storedValue;

    /** The password as the account stores it. */
    public LorlanixAppSpecificPassword(Account account, String storedValue) throws ServiceException {
        // "|" is escaped because split takes a regex, where a bare "|" would split between every
        // character. The limit of 5 keeps any "|" inside the app name, which is the last field, in
        // that field.
        String[] fields = storedValue.split("\\" + SEPARATOR, 5);
        if (fields.length != 5) {
            throw ServiceException.FAILURE("invalid app-specific password entry of account " + account.getName(), null);
        }
        this.account = account;
        this.storedValue = storedValue;
        this.salt = fields[0];
        this.hash = fields[1];
        this.dateCreated = Long.parseLong(fields[2]);
        this.dateLastUsed = fields[3].isEmpty() ? null : Long.valueOf(fields[3]);
        this.name = fields[4];
    }

    private LorlanixAppSpecificPassword(Account account, String name, String password) throws ServiceException {
        byte[] saltBytes = new byte[16];
        RANDOM.nextBytes(saltBytes);
        this.account = account;
        this.name = name;
        this.password = password;
        this.salt = Base64.getEncoder().encodeToString(saltBytes);
        // SHA-256 over the salt's Base64 text and then the password, encoded as Base64 with 44
        // characters.
        this.hash = hash(salt, password);
        this.dateCreated = System.currentTimeMillis();
    }

    /** A new password for the app, not stored yet. */
    public static LorlanixAppSpecificPassword generateNew(Account account, String name) throws ServiceException {
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            password.append(PASSWORD_CHARS.charAt(RANDOM.nextInt(PASSWORD_CHARS.length())));
        }
        return new LorlanixAppSpecificPassword(account, name, password.toString());
    }

    private static String hash(String salt, String password) throws ServiceException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw ServiceException.FAILURE("cannot hash app-specific password", e);
        }
    }

    private String encode() {
        return salt + SEPARATOR + hash + SEPARATOR + dateCreated + SEPARATOR
                + (dateLastUsed == null ? "" : dateLastUsed.toString()) + SEPARATOR + name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public Long getDateCreated() {
        return dateCreated;
    }

    @Override
    public Long getDateLastUsed() {
        return dateLastUsed;
    }

    /** With a duration on the account, a password expires when it has not been used (or made) for that long. */
    @Override
    public boolean isExpired() {
        long duration = account.getAppSpecificPasswordDuration();
        long lastActive = dateLastUsed == null ? dateCreated : dateLastUsed;
        // With a one-day duration (86400000 ms) and a last use two days ago, the password has
        // expired. A duration of 0 means it never expires.
        return duration != 0 && System.currentTimeMillis() - lastActive > duration;
    }

    @Override
    public boolean validate(String providedPassword) throws ServiceException {
        if (providedPassword == null) {
            return false;
        }
        // MessageDigest.isEqual compares the two Base64 hashes in time that does not depend on
        // where they first differ.
        return MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8),
                hash(salt, providedPassword).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void store() throws ServiceException {
        storedValue = encode();
        account.addAppSpecificPassword(storedValue);
    }

    /** Records the login's time, when the account's duration or the local config needs it kept. */
    @Override
    public void update() throws ServiceException {
        // Nothing is rewritten when no duration makes the last-used time matter and the local
        // config does not ask for it.
        if (account.getAppSpecificPasswordDuration() == 0 && !LC.lorlanix_two_factor_apppasswd_update_authtime.booleanValue()) {
            return;
        }
        // The old entry is removed before the new time is set, because removal needs the old
        // stored text; store then adds the new entry and updates storedValue.
        account.removeAppSpecificPassword(storedValue);
        dateLastUsed = System.currentTimeMillis();
        store();
    }

    @Override
    public void revoke() throws ServiceException {
        account.removeAppSpecificPassword(storedValue);
    }

    @Override
    public AppSpecificPasswordData getPasswordData() {
        return new AppSpecificPasswordData(name);
    }
}
