// Stand-in for the host server's client message: a message of a mailbox as the client sees it, by
// id ("account:id" when the mailbox is not the client's own) with its subject, date, flags,
// addresses, content and text body.
package com.lorlanix.client;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.mailbox.Flag;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mime.MPartInfo;
import com.lorlanix.cs.mime.Mime;
import com.lorlanix.cs.service.mail.ToXML;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class ZMessage {

    private final String id;
    private final String accountId;
    private final String folderId;
    private final String subject;
    private final long receivedDate;
    private final int flags;
    private final byte[] content;
    private final MimeMessage mm;
    /** The first invite that the message carries, or null. */
    private final ZInvite invite;

    /** The message as the client of the account of clientAccountId sees it. */
    ZMessage(Message msg, String clientAccountId) throws ServiceException {
        this.accountId = msg.getAccountId();
        this.id = (accountId.equals(clientAccountId) ? "" : accountId + ":") + msg.getId();
        this.folderId = (accountId.equals(clientAccountId) ? "" : accountId + ":") + msg.getFolderId();
        this.subject = msg.getSubject();
        this.receivedDate = msg.getDate();
        this.flags = msg.getFlagBitmask();
        this.content = msg.getContent();
        this.mm = msg.getMimeMessage();
        this.invite = inviteOf(msg);
    }

    public String getId() {
        return id;
    }

    /** The id of the account whose message this is. */
    public String getAccountId() {
        return accountId;
    }

    public String getFolderId() {
        return folderId;
    }

    public String getSubject() {
        return subject;
    }

    public long getReceivedDate() {
        return receivedDate;
    }

    public long getDate() {
        return receivedDate;
    }

    public int getFlagBitmask() {
        return flags;
    }

    public boolean isUnread() {
        return (flags & Flag.BITMASK_UNREAD) != 0;
    }

    public boolean isFlagged() {
        return (flags & Flag.BITMASK_FLAGGED) != 0;
    }

    /** The addresses of the message's From, Sender, Reply-To, To, Cc and Bcc headers. */
    public List<ZEmailAddress> getEmailAddresses() throws ServiceException {
        List<ZEmailAddress> addresses = new ArrayList<>();
        try {
            add(addresses, mm.getFrom(), ToXML.EmailType.FROM);
            add(addresses, mm.getSender() == null ? null : new Address[] { mm.getSender() }, ToXML.EmailType.SENDER);
            add(addresses, mm.getHeader("Reply-To") == null ? null : mm.getReplyTo(), ToXML.EmailType.REPLY_TO);
            add(addresses, mm.getRecipients(javax.mail.Message.RecipientType.TO), ToXML.EmailType.TO);
            add(addresses, mm.getRecipients(javax.mail.Message.RecipientType.CC), ToXML.EmailType.CC);
            add(addresses, mm.getRecipients(javax.mail.Message.RecipientType.BCC), ToXML.EmailType.BCC);
        } catch (MessagingException e) {
            throw ServiceException.FAILURE("reading the addresses of message " + id, e);
        }
        return addresses;
    }

    private static void add(List<ZEmailAddress> addresses, Address[] headerAddresses, ToXML.EmailType type) {
        if (headerAddresses != null) {
            for (Address address : headerAddresses) {
                if (address instanceof InternetAddress) {
                    addresses.add(new ZEmailAddress((InternetAddress) address, type.toString()));
                }
            }
        }
    }

    /** The message's raw content. */
    public InputStream getContentStream() {
        return new ByteArrayInputStream(content);
    }

    /** The message's text body (its plain text, else its HTML), or null when it has none. */
    public String getContent() throws ServiceException {
        try {
            MPartInfo body = Mime.getTextBody(Mime.getParts(mm), false);
            return body == null ? null : Mime.getStringContent(body.getMimePart(), null);
        } catch (MessagingException | IOException e) {
            throw ServiceException.FAILURE("reading the body of message " + id, e);
        }
    }

    private static ZInvite inviteOf(Message msg) throws ServiceException {
        java.util.Iterator<Message.CalendarItemInfo> it = msg.getCalendarItemInfoIterator();
        return it.hasNext() ? new ZInvite(com.lorlanix.cs.service.mail.CalendarUtils.toInvitation(it.next().getInvite())) : null;
    }

    /** The first invite of the message's text/calendar parts, or null when it carries none. */
    public ZInvite getInvite() {
        return invite;
    }
}
