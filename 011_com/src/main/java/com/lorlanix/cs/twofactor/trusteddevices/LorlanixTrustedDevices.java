/*
 * Issues and checks the tokens that let one account's device skip the second factor.
 * registerTrustedDevice stores only the SHA-256 hash of a new random token, with an absolute
 * expiry, and hands the raw token to the caller. verifyTrustedDevice hashes a presented token the
 * same way and looks for a stored entry with that hash. revokeAllTrustedDevices drops every entry
 * at once.
 */
package com.lorlanix.cs.twofactor.trusteddevices;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.auth.twofactor.TrustedDevices;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * The devices that an account trusts: each was given a token at a login with the second factor,
 * and that token stands in for the second factor for the account's trusted-device token lifetime.
 * The account keeps each as a value of lorlanixTwoFactorAuthTrustedDevices: "token hash|expires".
 */
public class LorlanixTrustedDevices implements TrustedDevices {

    private static final String SEPARATOR = "|";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Account account;

    public LorlanixTrustedDevices(Account account) {
        this.account = account;
    }

    @Override
    public String registerTrustedDevice() throws ServiceException {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        // 32 random bytes encode to 43 URL-safe characters, because padding is left off.
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        // The expiry is absolute, in epoch milliseconds. With the clock at 1000 and a lifetime of
        // 5000, the entry expires at 6000.
        long expires = System.currentTimeMillis() + account.getTwoFactorAuthTrustedDeviceTokenLifetime();
        account.addTwoFactorAuthTrustedDevices(hash(token) + SEPARATOR + expires);
        return token;
    }

    @Override
    public boolean verifyTrustedDevice(String token) throws ServiceException {
        byte[] given = hash(token).getBytes(StandardCharsets.UTF_8);
        for (String device : account.getTwoFactorAuthTrustedDevices()) {
            int sep = device.lastIndexOf(SEPARATOR);
            // isEqual compares the whole hash without stopping at the first differing byte.
            if (MessageDigest.isEqual(given, device.substring(0, sep).getBytes(StandardCharsets.UTF_8))) {
                // The first entry whose hash matches decides. Once its expiry is reached, the
                // token is refused from then on.
                return System.currentTimeMillis() < Long.parseLong(device.substring(sep + 1));
            }
        }
        return false;
    }

    public void revokeAllTrustedDevices() throws ServiceException {
        account.unsetTwoFactorAuthTrustedDevices();
    }

    private static String hash(String token) throws ServiceException {
        try {
            // The 32 digest bytes become 44 standard Base64 characters ending in one '='. Stored
            // and presented tokens both pass through here, so their forms match.
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw ServiceException.FAILURE("cannot hash trusted device token", e);
        }
    }
}
