// Stand-in for the host server's iCalendar ATTACH value (RFC 5545 3.8.1.1): inline binary data,
// kept base64-encoded, with its FMTTYPE content type.
package com.lorlanix.common.calendar;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Attach {

    private final String binaryB64Data;
    private final String contentType;

    protected Attach(String binaryB64Data, String contentType) {
        this.binaryB64Data = binaryB64Data;
        this.contentType = contentType;
    }

    /** An inline attachment of base64 data (as bytes) and its content type. */
    public static Attach fromEncodedAndContentType(byte[] encoded, String contentType) {
        return new Attach(new String(encoded, StandardCharsets.US_ASCII), contentType);
    }

    /** The data, base64-encoded. */
    public String getBinaryB64Data() {
        return binaryB64Data;
    }

    /** The data, decoded, or null when there is none. */
    public byte[] getDecodedData() {
        return binaryB64Data == null ? null : Base64.getMimeDecoder().decode(binaryB64Data);
    }

    public String getContentType() {
        return contentType;
    }
}
