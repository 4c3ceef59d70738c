package com.lorlanix.cs.license.common;

/**
 * A plain-text attachment of a notification email. The name is sent with ".txt" added.
 */
public class TextAttachment {
    private String attachmentName;
    private String content;

    public String getAttachmentName() {
        return attachmentName;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
