// Stand-in for the host server's charset helpers.
package com.lorlanix.common.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

public final class CharsetUtil {

    private CharsetUtil() {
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
