// Stand-in for the host server's MIME part info: a part of a message with its part name and base
// content type.
package com.lorlanix.cs.mime;

import javax.mail.internet.MimePart;

public class MPartInfo {

    private final MimePart part;
    private final String partName;
    private final String contentType;

    MPartInfo(MimePart part, String partName, String contentType) {
        this.part = part;
        this.partName = partName;
        this.contentType = contentType;
    }

    public MimePart getMimePart() {
        return part;
    }

    /** "" for the message itself, else "1", "1.2", ... */
    public String getPartName() {
        return partName;
    }

    /** The base content type, in lower case. */
    public String getContentType() {
        return contentType;
    }
}
