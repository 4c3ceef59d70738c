// Stand-in for the host server's mail sender: sends a MIME message of a mailbox's account over the
// server's send-mail path (SendMsg): a copy in the Sent folder when asked (the account's
// lorlanixPrefSaveToSent when not said), delivery to each recipient that has an account here, and
// the original of a reply or forward marked as replied or forwarded.
package com.lorlanix.cs.mailbox;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.cs.service.mail.SendMsg;
import com.lorlanix.cs.service.util.ItemId;

import java.util.Date;
import java.util.List;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailSender {

    public static final String MSGTYPE_REPLY = "r";
    public static final String MSGTYPE_FORWARD = "w";

    private boolean sendPartial;
    private boolean calendarMode;

    /** Whether the message goes to the recipients that can be reached when others cannot. */
    public MailSender setSendPartial(boolean sendPartial) {
        this.sendPartial = sendPartial;
        return this;
    }

    /** Whether the message is a calendar message (an invite or a reply to one). */
    public MailSender setCalendarMode(boolean calendarMode) {
        this.calendarMode = calendarMode;
        return this;
    }

    /** Sends the message, with a copy in Sent as the account's preference says; the copy's id, or null. */
    public ItemId sendMimeMessage(OperationContext octxt, Mailbox mbox, MimeMessage mm) throws ServiceException {
        return sendMimeMessage(octxt, mbox, null, mm, null, null, null, null, false);
    }

    /**
     * Sends the message (from the account when it names no sender), with a copy in Sent when
     * saveToSent (or, when null, the account's preference) says so; marks the original, when it is
     * the account's message (not the calendar item that a meeting answer replies to), as replied to
     * or forwarded. The copy's id, or null when none was kept.
     */
    public ItemId sendMimeMessage(OperationContext octxt, Mailbox mbox, Boolean saveToSent, MimeMessage mm,
            List<?> uploads, ItemId origMsgId, String replyType, String identityId, boolean replyToSender)
            throws ServiceException {
        try {
            if (mm.getFrom() == null) {
                mm.setFrom(new InternetAddress(mbox.getAccount().getName()));
            }
            if (mm.getSentDate() == null) {
                mm.setSentDate(new Date());
            }
            mm.saveChanges();
            Address[] recipients = mm.getAllRecipients();
            ParsedMessage pm = new ParsedMessage(mm, mbox.attachmentsIndexingEnabled());
            ItemId sent = null;
            if (saveToSent != null ? saveToSent : mbox.getAccount().isPrefSaveToSent()) {
                Message copy = mbox.addMessage(octxt, pm,
                        new DeliveryOptions().setFolderId(Mailbox.ID_FOLDER_SENT).setFlags(Flag.BITMASK_FROM_ME), null);
                sent = new ItemId(mbox, copy.getId());
            }
            SendMsg.deliverToLocalRecipients(pm, recipients);
            if (origMsgId != null && replyType != null && mbox.getAccountId().equals(origMsgId.getAccountId())
                    && mbox.getItemById(octxt, origMsgId.getId(), MailItem.Type.UNKNOWN).getType() == MailItem.Type.MESSAGE) {
                Flag.FlagInfo flag = MSGTYPE_FORWARD.equals(replyType) ? Flag.FlagInfo.FORWARDED : Flag.FlagInfo.REPLIED;
                mbox.alterTag(octxt, origMsgId.getId(), MailItem.Type.MESSAGE, flag, true, null);
            }
            return sent;
        } catch (MessagingException e) {
            throw ServiceException.FAILURE("cannot send the message", e);
        }
    }
}
