package com.lorlanix.zimbrasync.commands;

import com.lorlanix.common.util.HtmlBodyTextExtractor;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mime.MPartInfo;
import com.lorlanix.cs.mime.Mime;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

public class EmailSyncUtils {
    /**
     * The part's parent must be non-null. A null grandparent means the part sits directly under
     * the root part.
     */
    public static boolean isTopLevelAttachment(MPartInfo part) {
        if (part.isFilterableAttachment() &&
        	part.getParent().getParent() == null) {
        	return true;
        }
        return false;
    }

    /**
     * An attachment shown inside the message body: a part with a Content-ID that is neither a
     * multipart nor the message's own text, such as an image of an HTML body.
     */
    public static boolean isInlineAttachment(MPartInfo part) {
        if (part.getContentID() == null || part.isMultipart()) {
            return false;
        }
        String ctype = part.getContentType().toLowerCase();
        boolean isBodyText = (ctype.startsWith("text/plain") || ctype.startsWith("text/html"))
                && part.getFilename() == null;
        return !isBodyText;
    }

    public static boolean hasInlineAttachments(List<MPartInfo> parts) {
        for (MPartInfo part : parts) {
            if (isInlineAttachment(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The part that holds the message's text: its HTML alternative when preferHtml and there is
     * one, otherwise its plain text, or whichever of the two it has. Null for a message without
     * text.
     */
    public static MPartInfo getTextBody(List<MPartInfo> parts, boolean preferHtml)
            throws MessagingException, IOException {
        return Mime.getTextBody(parts, preferHtml);
    }

    /**
     * The addresses as a device shows them, comma-separated, with display names decoded, e.g.
     * {@code "Jane Doe" <jane@example.com>, joe@example.com}. Null for no addresses.
     */
    public static String encodeRecipients(Address[] addrs) {
        if (addrs == null || addrs.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Address addr : addrs) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(addr instanceof InternetAddress ? ((InternetAddress) addr).toUnicodeString() : addr.toString());
        }
        return sb.toString();
    }

    public static String encodeRecipients(List<Address> addrs) {
        return encodeRecipients(addrs == null ? null : addrs.toArray(new Address[addrs.size()]));
    }

    /**
     * The addresses of a list a device sent, such as its To of a draft.
     */
    public static Address[] decodeRecipients(String recipients) throws AddressException {
        if (recipients == null) {
            return null;
        }
        return InternetAddress.parse(recipients, false);
    }

    /**
     * A header value with its encoded words (RFC 2047) decoded; a value that cannot be decoded is
     * returned as it is.
     */
    public static String decodeHeader(String value) {
        if (value == null) {
            return null;
        }
        try {
            return MimeUtility.decodeText(value);
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * The text of an HTML body, without tags; the HTML itself if it cannot be read.
     */
    public static String HtmltoText(String html) {
        try {
            return HtmlBodyTextExtractor.extract(new StringReader(html), Integer.MAX_VALUE);
        } catch (Exception e) {
            LorlanixLog.sync.warn("Can't extract text from HTML", e);
            return html;
        }
    }

    /**
     * A plain text as an HTML document: the special characters escaped and the line breaks kept.
     */
    public static String textToHtml(String text) {
        StringBuilder sb = new StringBuilder("<html><body>");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\r':
                break;
            case '\n':
                sb.append("<br>");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.append("</body></html>").toString();
    }
}
