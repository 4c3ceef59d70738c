// Stand-in for the host server's parsed message: a MIME message with its raw bytes, subject and
// sender, as the mailbox adds it.
package com.lorlanix.cs.mime;

import com.lorlanix.common.service.ServiceException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public class ParsedMessage {

    private final MimeMessage mm;
    private final byte[] raw;
    private final String subject;
    private final String sender;

    public ParsedMessage(MimeMessage mm, boolean indexAttachments) throws ServiceException {
        this.mm = mm;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            mm.writeTo(out);
            raw = out.toByteArray();
            subject = mm.getSubject();
            sender = mm.getHeader("From", ", ");
        } catch (IOException | MessagingException e) {
            throw ServiceException.FAILURE("parsing message", e);
        }
    }

    public MimeMessage getMimeMessage() {
        return mm;
    }

    public byte[] getRawData() {
        return raw.clone();
    }

    public String getSubject() {
        return subject;
    }

    public String getSender() {
        return sender;
    }
}
