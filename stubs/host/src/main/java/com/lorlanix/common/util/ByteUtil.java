// Stand-in for the host server's stream helpers.
package com.lorlanix.common.util;

import java.io.Closeable;
import java.io.IOException;

public final class ByteUtil {

    private ByteUtil() {
    }

    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }

    /** The bytes as base64, as LDAP attributes such as userCertificate hold them. */
    public static String encodeLDAPBase64(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /** The bytes as base64 that is safe in a file name or URL path (URL-safe alphabet, no padding). */
    public static String encodeFSSafeBase64(byte[] data) {
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /** The bytes of a value that encodeFSSafeBase64 made. */
    public static byte[] decodeFSSafeBase64(String value) {
        return java.util.Base64.getUrlDecoder().decode(value);
    }

    /** Copies the stream to the other, closing either or both when told to. */
    public static long copy(java.io.InputStream in, boolean closeIn, java.io.OutputStream out, boolean closeOut)
            throws IOException {
        try {
            return in.transferTo(out);
        } finally {
            if (closeIn) {
                closeStream(in);
            }
            if (closeOut) {
                closeStream(out);
            }
        }
    }

    /** The bytes of a base64 value; line breaks and spaces in it are ignored. */
    public static byte[] decodeLDAPBase64(String value) {
        return java.util.Base64.getMimeDecoder().decode(value);
    }

    /** The stream's bytes: length of them when it is given (not below 0), else all. */
    public static byte[] getContent(java.io.InputStream in, int length) throws IOException {
        return length < 0 ? in.readAllBytes() : in.readNBytes(length);
    }

    /** At most limit bytes of the stream (sizeHint, the size expected, is not used here). */
    public static byte[] getPartialContent(java.io.InputStream in, int limit, int sizeHint) throws IOException {
        return in.readNBytes(limit);
    }
}
