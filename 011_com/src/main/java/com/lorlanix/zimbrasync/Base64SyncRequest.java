/*
 * Parses the whole request once, in the constructor, walking the decoded bytes with one cursor.
 * The fixed header is read field by field: one-byte lengths prefix the device id, policy key and
 * device type. Then tag, length, value triples run to the end of the data. Header values are
 * final; command parameters stay null unless their tag appears. A query string that is absent, not
 * base64 or shorter than its lengths claim always ends in LorlanixSyncException.
 */
package com.lorlanix.zimbrasync;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;

/**
 * Adapts a servlet request whose query string is the base64-encoded binary form of MS-ASHTTP:
 * protocol version, command code, locale, device id, policy key, device type, then tagged command
 * parameters. The user agent, the body and its length come from the request itself.
 */
public class Base64SyncRequest implements SyncRequest {

    // command parameter tags
    private static final int TAG_ATTACHMENT_NAME = 0;
    private static final int TAG_COLLECTION_ID = 1;
    private static final int TAG_COLLECTION_NAME = 2;
    private static final int TAG_ITEM_ID = 3;
    private static final int TAG_LONG_ID = 4;
    /**
     * No constant is 5, so that tag falls to the default case and is skipped like any unknown tag.
     */
    private static final int TAG_OCCURRENCE = 6;
    private static final int TAG_OPTIONS = 7;
    private static final int TAG_USER = 8;

    // bits of the Options parameter
    private static final int OPTION_SAVE_IN_SENT = 0x01;
    private static final int OPTION_ACCEPT_MULTIPART = 0x02;

    private final HttpServletRequest req;
    private final String protocolVersion;
    private final String cmd;
    private final String deviceId;
    private final String policyKey;
    private final String deviceType;
    private String attachmentName;
    private String collectionId;
    private String collectionName;
    private String itemId;
    private String instanceId;
    private String user;
    /**
     * Boxed so that a request without an Options parameter stays null, apart from one whose
     * options are 0.
     */
    private Integer options;

    /**
     * @throws LorlanixSyncException when the query string is not such a request
     */
    public Base64SyncRequest(HttpServletRequest req) throws LorlanixSyncException {
        this.req = req;
        String query = req.getQueryString();
        if (query == null || query.length() == 0) {
            throw new LorlanixSyncException("no request in query string");
        }
        byte[] data;
        try {
            // a "+" of the base64 alphabet that the device did not escape stays a "+"
            data = Base64.decodeBase64(URLDecoder.decode(query.replace("+", "%2B"), "UTF-8"));
        } catch (IllegalArgumentException | IOException x) {
            throw new LorlanixSyncException("query string is not base64", x);
        }
        try {
            int pos = 0;
            // e.g. 121 for 12.1
            int version = data[pos++] & 0xff;
            // A byte of 140 gives "14.0".
            protocolVersion = (version / 10) + "." + (version % 10);
            cmd = LorlanixSyncServlet.getCmd(data[pos++] & 0xff);
            // The two locale bytes are skipped, not kept.
            pos += 2; // locale
            int length = data[pos++] & 0xff;
            // toHex checks the bounds itself, so a device id longer than the data lands in the
            // catch below.
            deviceId = toHex(data, pos, length);
            pos += length;
            length = data[pos++] & 0xff;
            // The key is read little-endian into a long, so bytes 01 00 00 00 give "1" and FF FF
            // FF FF give "4294967295", not a negative number. Any other length, 0 included, leaves
            // the key null, but its bytes are still skipped.
            if (length == 4) {
                long key = (data[pos] & 0xffL) | (data[pos + 1] & 0xffL) << 8 | (data[pos + 2] & 0xffL) << 16
                        | (data[pos + 3] & 0xffL) << 24;
                policyKey = Long.toString(key);
            } else {
                policyKey = null;
            }
            pos += length;
            length = data[pos++] & 0xff;
            deviceType = new String(data, pos, length, StandardCharsets.UTF_8);
            pos += length;
            // A lone tag byte at the very end makes the length read overrun, which is reported as
            // cut short.
            while (pos < data.length) {
                int tag = data[pos++] & 0xff;
                length = data[pos++] & 0xff;
                // Checked here so an overlong parameter is reported with its tag.
                if (pos + length > data.length) {
                    throw new LorlanixSyncException("command parameter " + tag + " runs past the end");
                }
                String value = new String(data, pos, length, StandardCharsets.UTF_8);
                switch (tag) {
                case TAG_ATTACHMENT_NAME:
                    attachmentName = value;
                    break;
                case TAG_COLLECTION_ID:
                    collectionId = value;
                    break;
                case TAG_COLLECTION_NAME:
                    collectionName = value;
                    break;
                case TAG_ITEM_ID:
                // Both tags fill itemId; when a tag repeats, the later value replaces the earlier
                // one.
                case TAG_LONG_ID:
                    itemId = value;
                    break;
                case TAG_OCCURRENCE:
                    instanceId = value;
                    break;
                case TAG_OPTIONS:
                    // Only the first byte is read as the bit set; an empty Options parameter still
                    // counts as present, with no bits set.
                    options = length > 0 ? data[pos] & 0xff : 0;
                    break;
                case TAG_USER:
                    user = value;
                    break;
                default:
                    break;
                }
                pos += length;
            }
        } catch (ArrayIndexOutOfBoundsException | StringIndexOutOfBoundsException x) {
            throw new LorlanixSyncException("request in query string is cut short", x);
        }
    }

    /**
     * A binary device id is named by its bytes in upper-case hex.
     */
    private static String toHex(byte[] data, int offset, int length) {
        if (offset + length > data.length) {
            throw new ArrayIndexOutOfBoundsException(offset + length);
        }
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            // Each byte gives two digits, e.g. 0x0a gives "0A".
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public String getCmd() {
        return cmd;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String getDeviceType() {
        return deviceType;
    }

    @Override
    public String getPolicyKey() {
        return policyKey;
    }

    @Override
    public String getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public String getUserAgent() {
        // The header comes from the servlet request on each call, null when the device sent none.
        return req.getHeader("User-Agent");
    }

    @Override
    public String getAttachmentName() {
        return attachmentName;
    }

    @Override
    public String getCollectionId() {
        return collectionId;
    }

    @Override
    public String getCollectionName() {
        return collectionName;
    }

    @Override
    public String getItemId() {
        return itemId;
    }

    /**
     * "T" or "F" from the Options parameter, null when the request has none.
     */
    @Override
    public String getSaveInSent() {
        // Options 0x03 gives "T" here and for accept multipart; 0x02 gives "F" here and "T" there.
        return options == null ? null : (options & OPTION_SAVE_IN_SENT) != 0 ? "T" : "F";
    }

    @Override
    public String getAcceptMultiPart() {
        return options == null ? null : (options & OPTION_ACCEPT_MULTIPART) != 0 ? "T" : "F";
    }

    @Override
    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public int getContentLength() {
        // Taken from the servlet request, -1 when the length is not known.
        return req.getContentLength();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return req.getInputStream();
    }
}
