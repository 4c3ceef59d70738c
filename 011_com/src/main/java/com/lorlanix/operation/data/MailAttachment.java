/*
 * Holds the fields of one attachment as plain getters and setters, with value equality over them.
 * Nothing here checks or derives one field from another, so size, content and contentId agree only
 * if the code that sets them keeps them that way.
 */
package com.lorlanix.operation.data;

import java.util.Arrays;
import java.util.Objects;

import javax.mail.internet.MimeMessage;

/**
 * One attachment of a message, appointment or contact as EWS sees it: its id
 * ("[ownerId_]itemId_name"), name, content type, bytes, size, whether it is inline (with its
 * Content-ID, without angle brackets) and, for an attached message, the message itself. Two
 * attachments are equal when all of these are.
 */
public class MailAttachment {

	private String attachmentId;
	private String attachmentName;
	private String contentType;
	/**
	 * Compared and hashed by its bytes, not by array identity, so two attachments whose contents
	 * were built separately but match are equal.
	 */
	private byte[] content;
	/**
	 * Kept apart from content and never computed from it here; equals compares the two separately.
	 */
	private int size;
	private boolean inline;
	private String contentId;
	private MimeMessage mm;

	public String getAttachmentId() {
		return attachmentId;
	}
	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}

	public String getAttachmentName() {
		return attachmentName;
	}
	public void setAttachmentName(String attachmentName) {
		this.attachmentName = attachmentName;
	}

	public String getContentType() {
		return contentType;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public byte[] getContent() {
		return content;
	}
	public void setContent(byte[] content) {
		this.content = content;
	}

	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}

	public boolean isInline() {
		return inline;
	}
	public void setInline(boolean inline) {
		this.inline = inline;
	}

	public String getContentId() {
		return contentId;
	}
	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public MimeMessage getMm() {
		return mm;
	}
	public void setMm(MimeMessage mm) {
		this.mm = mm;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof MailAttachment)) {
			return false;
		}
		MailAttachment other = (MailAttachment) o;
		// The attached message is compared with MimeMessage's own equals; every other field must
		// match too, and a null matches only a null.
		return size == other.size && inline == other.inline
			&& Objects.equals(attachmentId, other.attachmentId)
			&& Objects.equals(attachmentName, other.attachmentName)
			&& Objects.equals(contentType, other.contentType)
			&& Arrays.equals(content, other.content)
			&& Objects.equals(contentId, other.contentId)
			&& Objects.equals(mm, other.mm);
	}

	@Override
	public int hashCode() {
		// Leaves out the message, which equals still checks; equal attachments agree on every
		// hashed field, so their hashes agree too.
		return Objects.hash(attachmentId, attachmentName, contentType, contentId, size, inline) * 31
			+ Arrays.hashCode(content);
	}

	public String toString() {
		// Omits the bytes and the message, so the text does not grow with the content.
		return "MailAttachment [attachmentId=" + attachmentId
			+ ", attachmentName=" + attachmentName
			+ ", contentType=" + contentType
			+ ", size=" + size
			+ ", inline=" + inline
			+ ", contentId=" + contentId + "]";
	}
}
