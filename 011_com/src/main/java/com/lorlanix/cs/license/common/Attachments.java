/*
 * Holds the text attachments that AdminNotificationHandler uploads and links into a notification
 * email.
 */
package com.lorlanix.cs.license.common;

import java.util.List;

public class Attachments {
    private List<TextAttachment> textAttachments;

    public List<TextAttachment> getTextAttachments() {
        return textAttachments;
    }

    public void setTextAttachments(List<TextAttachment> textAttachments) {
        this.textAttachments = textAttachments;
    }
}
