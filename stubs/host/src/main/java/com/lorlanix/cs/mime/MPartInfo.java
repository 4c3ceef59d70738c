// Stand-in for the host server's MIME part info: a part of a message with its part name and base
// content type, its place among the message's parts (depth first, the message itself 0), its parent
// and children.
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

    private MPartInfo parent;
    private final java.util.List<MPartInfo> children = new java.util.ArrayList<>();
    private int partNum;

    void setPlace(MPartInfo parent, int partNum) {
        this.parent = parent;
        this.partNum = partNum;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    /** The part's place among the message's parts, depth first: 0 for the message itself. */
    public int getPartNum() {
        return partNum;
    }

    /** The part that holds this one, or null for the message itself. */
    public MPartInfo getParent() {
        return parent;
    }

    /** The parts that a multipart or an attached message holds (none for others). */
    public java.util.List<MPartInfo> getChildren() {
        return new java.util.ArrayList<>(children);
    }

    public String getContentTypeParameter(String name) {
        try {
            return new javax.mail.internet.ContentType(part.getContentType()).getParameter(name);
        } catch (javax.mail.MessagingException e) {
            return null;
        }
    }

    public String getContentID() {
        try {
            return part.getContentID();
        } catch (javax.mail.MessagingException e) {
            return null;
        }
    }

    /** The part's disposition ("inline", "attachment") in lower case, or "" when it has none. */
    public String getDisposition() {
        try {
            String disposition = part.getDisposition();
            return disposition == null ? "" : disposition.toLowerCase();
        } catch (javax.mail.MessagingException e) {
            return "";
        }
    }

    /** The part's file name, or "" when it has none. */
    public String getFilename() {
        try {
            String filename = Mime.getFilename(part);
            return filename == null ? "" : filename;
        } catch (javax.mail.MessagingException e) {
            return "";
        }
    }

    /** The size of the part's content as it is encoded, or -1 when unknown. */
    public int getSize() {
        try {
            return part.getSize();
        } catch (javax.mail.MessagingException e) {
            return -1;
        }
    }

    public boolean isMultipart() {
        return contentType.startsWith("multipart/");
    }

    public boolean isMessage() {
        return "message/rfc822".equals(contentType);
    }

    /**
     * Whether the part is an attachment rather than a body: a part inside the message (not a
     * multipart) with an attachment disposition, or a file name, or content that is not text.
     */
    public boolean isFilterableAttachment() {
        return parent != null && !isMultipart() && ("attachment".equals(getDisposition()) || !getFilename().isEmpty()
                || !contentType.startsWith("text/"));
    }

    /** Whether the part is an attachment directly in the top multipart of the message or of an attached message. */
    public boolean isTopLevelAttachment() {
        return isFilterableAttachment() && (parent.getParent() == null || parent.isMessage());
    }
}
