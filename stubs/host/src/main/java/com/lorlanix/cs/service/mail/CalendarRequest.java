// Stand-in for the host server's base of the calendar requests: the mailbox that an id names (its
// "account:" part, else the requested account's), the caller's rights on its items, and the
// invite's message sent to the message's recipients.
package com.lorlanix.cs.service.mail;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mailbox.calendar.CalendarDataSource;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.mailbox.calendar.ZAttendee;
import com.lorlanix.cs.util.JMSession;
import com.lorlanix.soap.DocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.soap.mail.type.EmailAddrInfo;
import com.lorlanix.soap.mail.type.Msg;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public abstract class CalendarRequest extends DocumentHandler {

    /** The mailbox of the account (the requested one when null). */
    protected Mailbox mailboxOf(LorlanixSoapContext zsc, String accountId) throws ServiceException {
        if (accountId == null || accountId.isEmpty() || accountId.equals(zsc.getRequestedAccountId())) {
            return getRequestedMailbox(zsc);
        }
        return MailboxManager.getInstance().getMailboxByAccountId(accountId);
    }

    /** "account:" for a mailbox that is not the requested account's, else "". */
    protected static String idPrefix(LorlanixSoapContext zsc, Mailbox mbox) {
        return mbox.getAccountId().equals(zsc.getRequestedAccountId()) ? "" : mbox.getAccountId() + ":";
    }

    /** Refuses unless the caller owns the mailbox, is an admin, or has the right on the item (or folder). */
    protected static void checkRight(LorlanixSoapContext zsc, Mailbox mbox, int itemId, short right) throws ServiceException {
        if (zsc.getAuthToken() != null && zsc.getAuthToken().isAdmin()) {
            return;
        }
        String authId = zsc.getAuthtokenAccountId();
        if (mbox.getAccountId().equals(authId)) {
            return;
        }
        Account auth = authId == null ? null : Provisioning.getInstance().get(Key.AccountBy.id, authId);
        if (auth == null || (mbox.getEffectivePermissions(auth, false, itemId, MailItem.Type.UNKNOWN) & right) == 0) {
            throw ServiceException.PERM_DENIED("you do not have sufficient permissions on item " + itemId);
        }
    }

    protected static OperationContext ownerContext(Mailbox mbox) throws ServiceException {
        return new OperationContext(mbox.getAccount());
    }

    /** The message of the invite: from the mailbox's account to the message's addresses, with the invite's iCalendar. */
    protected static MimeMessage inviteMessage(Mailbox mbox, Msg msg, Invite inv) throws ServiceException {
        try {
            MimeMessage mm = new MimeMessage(JMSession.getSession());
            Account owner = mbox.getAccount();
            mm.setFrom(new InternetAddress(owner.getName(), owner.getCn(), "utf-8"));
            if (msg != null) {
                for (EmailAddrInfo e : msg.getEmailAddresses()) {
                    javax.mail.Message.RecipientType type = recipientType(e.getAddressType());
                    if (type != null) {
                        mm.addRecipient(type, new InternetAddress(e.getAddress(), e.getPersonal(), "utf-8"));
                    }
                }
            }
            String subject = msg != null && msg.getSubject() != null ? msg.getSubject() : inv.getName();
            mm.setSubject(subject == null ? "" : subject, "utf-8");
            mm.setSentDate(new Date());
            MimeMultipart alt = new MimeMultipart("alternative");
            MimeBodyPart text = new MimeBodyPart();
            String desc = inv.getDescription();
            text.setText(desc == null ? "" : desc, "utf-8");
            alt.addBodyPart(text);
            if (inv.getDescriptionHtml() != null) {
                MimeBodyPart html = new MimeBodyPart();
                html.setContent(inv.getDescriptionHtml(), "text/html; charset=utf-8");
                alt.addBodyPart(html);
            }
            MimeBodyPart cal = new MimeBodyPart();
            cal.setDataHandler(new DataHandler(new CalendarDataSource(inv.newToICalendar(true), inv.getUid())));
            alt.addBodyPart(cal);
            mm.setContent(alt);
            mm.saveChanges();
            return mm;
        } catch (MessagingException | UnsupportedEncodingException e) {
            throw ServiceException.FAILURE("writing the message of invite " + inv.getUid(), e);
        }
    }

    /** t (or none) to, c cc, b bcc; other kinds (f from, ...) are no recipients. */
    private static javax.mail.Message.RecipientType recipientType(String type) {
        if (type == null || "t".equals(type) || "TO".equalsIgnoreCase(type)) {
            return javax.mail.Message.RecipientType.TO;
        } else if ("c".equals(type) || "CC".equalsIgnoreCase(type)) {
            return javax.mail.Message.RecipientType.CC;
        } else if ("b".equals(type) || "BCC".equalsIgnoreCase(type)) {
            return javax.mail.Message.RecipientType.BCC;
        }
        return null;
    }

    /** Sends the invite's message when it has recipients. */
    protected static void sendIfAddressed(Mailbox mbox, OperationContext octxt, MimeMessage mm) throws ServiceException {
        try {
            Address[] recipients = mm.getAllRecipients();
            if (recipients != null && recipients.length > 0) {
                mbox.getMailSender().setCalendarMode(true).sendMimeMessage(octxt, mbox, null, mm, null, null, null, null,
                        false);
            }
        } catch (MessagingException e) {
            throw ServiceException.FAILURE("sending the invite", e);
        }
    }

    /** The invite's attendees as recipients of a message (a cancel that names none). */
    protected static void addAttendeesAsRecipients(MimeMessage mm, Invite inv) throws ServiceException {
        try {
            Address[] existing = mm.getAllRecipients();
            if (existing != null && existing.length > 0) {
                return;
            }
            List<Address> to = new ArrayList<>();
            for (ZAttendee at : inv.getAttendees()) {
                to.add(at.getFriendlyAddress());
            }
            if (!to.isEmpty()) {
                mm.setRecipients(javax.mail.Message.RecipientType.TO, to.toArray(new Address[0]));
                mm.saveChanges();
            }
        } catch (MessagingException e) {
            throw ServiceException.FAILURE("addressing the cancel", e);
        }
    }
}
