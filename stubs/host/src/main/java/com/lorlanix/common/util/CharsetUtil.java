// Stand-in for the host server's charset helpers.
package com.lorlanix.common.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

public final class CharsetUtil {

    private CharsetUtil() {
    }

    /**
     * The charset to encode the text in: the one asked for when Java has it and it can encode the
     * text, else utf-8.
     */
    public static String checkCharset(String text, String requestedCharset) {
        if (text == null || requestedCharset == null || requestedCharset.trim().isEmpty()) {
            return requestedCharset;
        }
        try {
            if (Charset.forName(requestedCharset.trim()).newEncoder().canEncode(text)) {
                return requestedCharset;
            }
        } catch (IllegalCharsetNameException | UnsupportedCharsetException | UnsupportedOperationException e) {
            // a charset that Java lacks, or that only decodes, falls back to utf-8
        }
        return "utf-8";
    }

    /** The charset of the name (trimmed, in any case), or null for none; a name Java has no charset for is refused. */
    public static Charset normalizeCharset(String charset) throws UnsupportedEncodingException {
        if (charset == null || charset.trim().isEmpty()) {
            return null;
        }
        try {
            return Charset.forName(charset.trim());
        } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
            throw new UnsupportedEncodingException(charset);
        }
    }
}
