// Stand-in for the host server's one-time codes: time-based codes as RFC 6238 (over RFC 4226's
// HOTP) computes them from a shared secret.
package com.lorlanix.common.auth.twofactor;

import com.lorlanix.common.service.ServiceException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

public class TOTPAuthenticator {

    private final AuthenticatorConfig config;

    public TOTPAuthenticator(AuthenticatorConfig config) {
        this.config = config;
    }

    /** The code of the time step that holds the timestamp (seconds since the epoch). */
    public String generateCode(String secret, long timestamp, TwoFactorOptions.Encoding encoding) throws ServiceException {
        return hotp(decode(secret, encoding), timestamp / config.getWindowSize());
    }

    /** True when the code is that of the timestamp's time step or of one within the allowed offset. */
    public boolean validateCode(String secret, long timestamp, String code, TwoFactorOptions.Encoding encoding)
            throws ServiceException {
        if (code == null) {
            return false;
        }
        byte[] key = decode(secret, encoding);
        long counter = timestamp / config.getWindowSize();
        byte[] given = code.trim().getBytes(StandardCharsets.UTF_8);
        for (long step = counter - config.getWindowOffset(); step <= counter + config.getWindowOffset(); step++) {
            if (MessageDigest.isEqual(given, hotp(key, step).getBytes(StandardCharsets.UTF_8))) {
                return true;
            }
        }
        return false;
    }

    private static byte[] decode(String secret, TwoFactorOptions.Encoding encoding) throws ServiceException {
        if (secret == null) {
            throw ServiceException.FAILURE("no shared secret", null);
        }
        return encoding == TwoFactorOptions.Encoding.BASE64 ? Base64.getDecoder().decode(secret)
                : new Base32().decode(secret.toUpperCase());
    }

    /** RFC 4226: the HMAC of the counter, truncated dynamically to the number of digits. */
    private String hotp(byte[] key, long counter) throws ServiceException {
        byte[] hash;
        try {
            Mac mac = Mac.getInstance(config.getHashAlgorithm().getMacName());
            mac.init(new SecretKeySpec(key, "RAW"));
            hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        } catch (GeneralSecurityException e) {
            throw ServiceException.FAILURE("cannot compute the one-time code", e);
        }
        int offset = hash[hash.length - 1] & 0x0f;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        int digits = config.getNumCodeDigits();
        String code = Integer.toString(binary % (int) Math.pow(10, digits));
        while (code.length() < digits) {
            code = "0" + code;
        }
        return code;
    }
}
