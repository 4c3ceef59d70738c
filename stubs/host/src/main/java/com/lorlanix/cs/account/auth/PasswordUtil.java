// Stand-in for the host server's password hashes: salted SHA-512, as "{SSHA512}" and the base64 of
// the digest followed by its salt.
package com.lorlanix.cs.account.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

public final class PasswordUtil {

    private PasswordUtil() {
    }

    public static final class SSHA512 {

        private static final String PREFIX = "{SSHA512}";
        private static final int DIGEST_LENGTH = 64;
        private static final int SALT_LENGTH = 8;

        private SSHA512() {
        }

        /** The hash of the password with the salt; a null salt is a new random one. */
        public static String generateSSHA512(String password, byte[] salt) {
            if (salt == null) {
                salt = new byte[SALT_LENGTH];
                new SecureRandom().nextBytes(salt);
            }
            byte[] digest = digest(password, salt);
            byte[] both = Arrays.copyOf(digest, digest.length + salt.length);
            System.arraycopy(salt, 0, both, digest.length, salt.length);
            return PREFIX + Base64.getEncoder().encodeToString(both);
        }

        /** Whether the password hashes, with the salt of the hash, to the hash. */
        public static boolean verifySSHA512(String encoded, String password) {
            if (encoded == null || !encoded.startsWith(PREFIX)) {
                return false;
            }
            byte[] both;
            try {
                both = Base64.getDecoder().decode(encoded.substring(PREFIX.length()));
            } catch (IllegalArgumentException e) {
                return false;
            }
            if (both.length <= DIGEST_LENGTH) {
                return false;
            }
            byte[] salt = Arrays.copyOfRange(both, DIGEST_LENGTH, both.length);
            return MessageDigest.isEqual(Arrays.copyOf(both, DIGEST_LENGTH), digest(password, salt));
        }

        private static byte[] digest(String password, byte[] salt) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-512");
                md.update(password.getBytes(StandardCharsets.UTF_8));
                md.update(salt);
                return md.digest();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
