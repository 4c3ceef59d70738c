// Stand-in for the host server's parsed message options: the message to parse and what is known of
// it (whether its attachments are indexed, its size and digest).
package com.lorlanix.cs.mime;

import javax.mail.internet.MimeMessage;

public class ParsedMessageOptions {

    private MimeMessage mm;
    private boolean attachmentIndexing;
    private long size = -1;
    private String digest;

    public ParsedMessageOptions setContent(MimeMessage mm) {
        this.mm = mm;
        return this;
    }

    public ParsedMessageOptions setAttachmentIndexing(boolean attachmentIndexing) {
        this.attachmentIndexing = attachmentIndexing;
        return this;
    }

    public ParsedMessageOptions setSize(long size) {
        this.size = size;
        return this;
    }

    public ParsedMessageOptions setDigest(String digest) {
        this.digest = digest;
        return this;
    }

    MimeMessage getMimeMessage() {
        return mm;
    }

    boolean getAttachmentIndexing() {
        return attachmentIndexing;
    }
}
