// Stand-in for the host server's HTTP helpers: a server id encoded for one segment of a URL path,
// the Content-Disposition header of a download, and the browser that a request's User-Agent names.
package com.lorlanix.common.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

public final class HttpUtil {

    public enum Browser {
        IE, FIREFOX, CHROME, SAFARI, UNKNOWN
    }

    private HttpUtil() {
    }

    /** The value as URL-safe base64 of its UTF-8 bytes, without padding. */
    public static String fetchEncoded(String value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /** The value that fetchEncoded encoded. */
    public static String fetchDecoded(String encoded) {
        return new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);
    }

    /**
     * "inline" or "attachment" with the file name: as ASCII in filename (other characters become
     * '_') and, when it has others, in full as UTF-8 in filename* (RFC 6266).
     */
    public static String createContentDisposition(HttpServletRequest req, String disposition, String filename) {
        StringBuilder ascii = new StringBuilder();
        boolean plain = true;
        for (char c : filename.toCharArray()) {
            boolean printable = c >= 0x20 && c < 0x7f && c != '"' && c != '\\';
            ascii.append(printable ? c : '_');
            plain &= printable;
        }
        String value = disposition + "; filename=\"" + ascii + "\"";
        if (!plain) {
            value += "; filename*=UTF-8''" + URLEncoder.encode(filename, StandardCharsets.UTF_8).replace("+", "%20");
        }
        return value;
    }

    /** The browser that the User-Agent header names. */
    public static Browser guessBrowser(HttpServletRequest req) {
        String agent = req.getHeader("User-Agent");
        if (agent == null) {
            return Browser.UNKNOWN;
        } else if (agent.contains("MSIE") || agent.contains("Trident/")) {
            return Browser.IE;
        } else if (agent.contains("Firefox/")) {
            return Browser.FIREFOX;
        } else if (agent.contains("Chrome/")) {
            return Browser.CHROME;
        } else if (agent.contains("Safari/")) {
            return Browser.SAFARI;
        }
        return Browser.UNKNOWN;
    }
}
