// Stand-in for the host server's message: a MIME message item whose blob is its raw RFC 822 bytes,
// with its sender as the From header gave it.
package com.lorlanix.cs.mailbox;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.util.JMSession;

import java.io.ByteArrayInputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public class Message extends MailItem {

    private final String sender;

    Message(Mailbox mailbox, int id, int folderId, String subject, long date, String sender) {
        super(mailbox, id, Type.MESSAGE, folderId, subject, date);
        this.sender = sender;
    }

    /** The From header of the message, or null when it has none. */
    public String getSender() {
        return sender;
    }

    /** The message parsed from its blob. */
    public MimeMessage getMimeMessage() throws ServiceException {
        try {
            return new MimeMessage(JMSession.getSession(), new ByteArrayInputStream(getContent()));
        } catch (MessagingException e) {
            throw ServiceException.FAILURE("parsing message " + getId(), e);
        }
    }
}
