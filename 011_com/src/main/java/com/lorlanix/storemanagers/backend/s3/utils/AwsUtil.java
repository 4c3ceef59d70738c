/*
 * Gives the building blocks of an AWS Signature Version 4 signature: UTC time formats for the
 * request and the scope, HMAC-SHA256 and SHA-256 over UTF-8 text, lower-case hex output, and the
 * URI encoding of paths and query parts.
 */
package com.lorlanix.storemanagers.backend.s3.utils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The formats and hashes of AWS Signature Version 4.
 */
public final class AwsUtil {

    /**
     * The first line of the string to sign; TERMINATOR ends the credential scope.
     */
    public static final String ALGORITHM = "AWS4-HMAC-SHA256";
    public static final String TERMINATOR = "aws4_request";

    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")
            .withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneOffset.UTC);
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private AwsUtil() {
    }

    /** The request time as X-Amz-Date carries it, in UTC: 20130524T000000Z. */
    public static String getTimestamp(Instant instant) {
        return TIMESTAMP.format(instant);
    }

    /** The day of the credential scope, in UTC: 20130524. */
    public static String getDate(Instant instant) {
        return DATE.format(instant);
    }

    /**
     * Both JCA algorithm names are ones every Java platform must provide, so a missing algorithm
     * becomes an unchecked error instead of a declared exception.
     */
    public static byte[] hmacSha256(byte[] key, String data) throws InvalidKeyException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String sha256Hex(String data) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops the sign bits that the shift brings in for a negative byte: for 0xAB
            // (-85), -85 >> 4 is -6, and & 0xf gives 10, 'a'; the low nibble 11 gives 'b', so the
            // result is "ab".
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            chars[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(chars);
    }

    /**
     * Percent-encodes every byte but the unreserved characters A-Z a-z 0-9 - _ . ~, with
     * upper-case hex digits; with keepSlash, '/' stays as it is (for a path).
     */
    public static String uriEncode(String value, boolean keepSlash) {
        StringBuilder encoded = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            // Each UTF-8 byte is read as 0 to 255, so the bytes of a multi-byte character never
            // fall in the ASCII ranges and are always encoded: 'é' becomes %C3%A9, and a space
            // becomes %20.
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_'
                    || c == '.' || c == '~' || (keepSlash && c == '/')) {
                encoded.append(c);
            } else {
                // HEX holds lower-case digits, so they are raised to upper case here, unlike the
                // output of hex.
                encoded.append('%').append(Character.toUpperCase(HEX[(b >> 4) & 0xf]))
                        .append(Character.toUpperCase(HEX[b & 0xf]));
            }
        }
        return encoded.toString();
    }
}
