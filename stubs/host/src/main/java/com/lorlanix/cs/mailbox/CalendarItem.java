// Stand-in for the host server's appointment: an item whose blob is a MIME message holding each of
// its invites as a message/rfc822 part (invite n is part n), public or private as its class says.
package com.lorlanix.cs.mailbox;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.util.JMSession;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

public class CalendarItem extends MailItem {

    private final boolean isPublic;

    CalendarItem(Mailbox mailbox, int id, int folderId, String subject, long date, boolean isPublic) {
        super(mailbox, id, Type.APPOINTMENT, folderId, subject, date);
        this.isPublic = isPublic;
    }

    public boolean isPublic() {
        return isPublic;
    }

    /** Whether the account may see a private appointment: its owner may, and so may an admin. */
    public boolean allowPrivateAccess(Account authAccount, boolean asAdmin) {
        return asAdmin || (authAccount != null && authAccount.getId().equals(mailbox.getAccountId()));
    }

    /** The raw MIME message of the appointment. */
    public InputStream getRawMessage() throws ServiceException {
        return getContentStream();
    }

    public MimeMessage getMimeMessage() throws ServiceException {
        try {
            return new MimeMessage(JMSession.getSession(), new ByteArrayInputStream(getContent()));
        } catch (MessagingException e) {
            throw ServiceException.FAILURE("parsing appointment " + getId(), e);
        }
    }

    /** The message of invite subId, or null when the appointment has no such invite. */
    public MimeMessage getSubpartMessage(int subId) throws ServiceException {
        try {
            MimeMessage mm = getMimeMessage();
            if (!mm.isMimeType("multipart/*")) {
                return null;
            }
            Multipart invites = (Multipart) mm.getContent();
            if (subId < 1 || subId > invites.getCount()) {
                return null;
            }
            return (MimeMessage) invites.getBodyPart(subId - 1).getContent();
        } catch (MessagingException | IOException e) {
            throw ServiceException.FAILURE("reading invite " + subId + " of appointment " + getId(), e);
        }
    }
}
