// Stand-in for the host server's attachment of an EWS calendar message: inline iCalendar data with
// the file name and whether it is shown inline.
package com.lorlanix.common;

import java.nio.charset.StandardCharsets;

import com.lorlanix.common.calendar.Attach;

public class AttachEws extends Attach {

    private String fileName;
    private boolean isInline;

    private AttachEws(String binaryB64Data, String contentType) {
        super(binaryB64Data, contentType);
    }

    /** An attachment of base64 data (as bytes) and its content type. */
    public static AttachEws fromEncodedAndContentType(byte[] encoded, String contentType) {
        return new AttachEws(new String(encoded, StandardCharsets.US_ASCII), contentType);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean getIsInline() {
        return isInline;
    }

    public void setIsInline(boolean isInline) {
        this.isInline = isInline;
    }
}
