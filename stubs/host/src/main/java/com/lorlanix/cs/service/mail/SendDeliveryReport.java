// Stand-in for the host server's read receipts: the disposition notification (RFC 3798) that a
// message's Disposition-Notification-To asks for, sent from the reader's account (without a copy in
// Sent) over the send-mail path.
package com.lorlanix.cs.service.mail;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.mailbox.MailSender;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.util.JMSession;

import java.util.Date;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public final class SendDeliveryReport {

    private SendDeliveryReport() {
    }

    /**
     * Sends the receipt of the message that the account read: automatically (as a device does) or
     * on the reader's action; the request's host and user agent name where it was read.
     */
    public static void sendReport(Account authAccount, Message msg, boolean automatic, String requestHost,
            String userAgent) throws ServiceException, MessagingException {
        MimeMessage original = msg.getMimeMessage();
        String to = original.getHeader("Disposition-Notification-To", ",");
        if (to == null) {
            throw ServiceException.INVALID_REQUEST("message " + msg.getId() + " asks for no read receipt", null);
        }
        MimeMessage report = new MimeMessage(JMSession.getSession());
        report.setFrom(new InternetAddress(authAccount.getName()));
        report.setRecipients(javax.mail.Message.RecipientType.TO, InternetAddress.parse(to));
        report.setSubject("Read-Receipt: " + (original.getSubject() == null ? "" : original.getSubject()), "utf-8");
        report.setSentDate(new Date());

        MimeMultipart multipart = new MimeMultipart("report; report-type=disposition-notification");
        MimeBodyPart text = new MimeBodyPart();
        text.setText("Your message" + (original.getSubject() == null ? "" : " \"" + original.getSubject() + "\"")
                + " was displayed by " + authAccount.getName() + ".", "utf-8");
        multipart.addBodyPart(text);
        MimeBodyPart notification = new MimeBodyPart();
        String mode = automatic ? "automatic-action/MDN-sent-automatically" : "manual-action/MDN-sent-manually";
        notification.setContent("Reporting-UA: " + (requestHost == null ? "" : requestHost + "; ")
                + (userAgent == null ? "" : userAgent) + "\r\n"
                + "Final-Recipient: rfc822;" + authAccount.getName() + "\r\n"
                + (original.getMessageID() == null ? "" : "Original-Message-ID: " + original.getMessageID() + "\r\n")
                + "Disposition: " + mode + "; displayed\r\n", "message/disposition-notification");
        multipart.addBodyPart(notification);
        report.setContent(multipart);

        Mailbox mbox = MailboxManager.getInstance().getMailboxByAccount(authAccount);
        new MailSender().sendMimeMessage(new OperationContext(authAccount), mbox, false, report, null, null, null, null, false);
    }
}
