// Stand-in for the host server's message: a MIME message item whose blob is its raw RFC 822 bytes,
// with its sender as the From header gave it.
package com.lorlanix.cs.mailbox;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.util.JMSession;

import java.io.ByteArrayInputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public class Message extends MailItem {

    private String sender;

    Message(Mailbox mailbox, int id, int folderId, String subject, long date, String sender) {
        super(mailbox, id, Type.MESSAGE, folderId, subject, date);
        this.sender = sender;
    }

    void setSender(String sender) {
        this.sender = sender;
    }

    /** The From header of the message, or null when it has none. */
    public String getSender() {
        return sender;
    }

    public boolean isUnread() {
        return isTagged(Flag.FlagInfo.UNREAD);
    }

    public boolean isFlagged() {
        return isTagged(Flag.FlagInfo.FLAGGED);
    }

    /** The message parsed from its blob; this stand-in runs no converters on it. */
    public MimeMessage getMimeMessage(boolean runConverters) throws ServiceException {
        return getMimeMessage();
    }

    /** The message parsed from its blob. */
    public MimeMessage getMimeMessage() throws ServiceException {
        try {
            return new MimeMessage(JMSession.getSession(), new ByteArrayInputStream(getContent()));
        } catch (MessagingException e) {
            throw ServiceException.FAILURE("parsing message " + getId(), e);
        }
    }

    // ---- calendar: the invites that the message carries in its text/calendar parts ----

    /** An invite of the message, and the calendar item of the mailbox that holds it once it was put there. */
    public static class CalendarItemInfo {
        private final com.lorlanix.cs.mailbox.calendar.Invite invite;
        private final CalendarItem calItem;

        CalendarItemInfo(com.lorlanix.cs.mailbox.calendar.Invite invite, CalendarItem calItem) {
            this.invite = invite;
            this.calItem = calItem;
        }

        /** Whether the mailbox's calendar item of the invite's UID holds this message's invite. */
        public boolean calItemCreated() {
            return calItem != null;
        }

        /** The id of the calendar item that holds the invite, or null when none does. */
        public com.lorlanix.cs.service.util.ItemId getCalendarItemId() throws ServiceException {
            return calItem == null ? null : new com.lorlanix.cs.service.util.ItemId(Integer.toString(calItem.getId()));
        }

        public com.lorlanix.cs.mailbox.calendar.Invite getInvite() {
            return invite;
        }

        public int getComponentNo() {
            return invite.getComponentNum();
        }
    }

    private java.util.List<com.lorlanix.cs.mailbox.calendar.Invite> invites;

    /** The invites of the message's text/calendar parts, read from its blob once. */
    private synchronized java.util.List<com.lorlanix.cs.mailbox.calendar.Invite> invites() throws ServiceException {
        if (invites == null) {
            java.util.List<com.lorlanix.cs.mailbox.calendar.Invite> list = new java.util.ArrayList<>();
            try {
                for (javax.mail.Part part : calendarParts(getMimeMessage(), new java.util.ArrayList<>())) {
                    try (java.io.InputStream in = part.getInputStream()) {
                        com.lorlanix.common.calendar.ZCalendar.ZVCalendar cal =
                                com.lorlanix.common.calendar.ZCalendar.ZCalendarBuilder.build(in, "utf-8");
                        list.addAll(com.lorlanix.cs.mailbox.calendar.Invite.createFromCalendar(getAccount(), null, cal,
                                false, mailbox, getId()));
                    }
                }
            } catch (javax.mail.MessagingException | java.io.IOException e) {
                throw ServiceException.FAILURE("reading the invites of message " + getId(), e);
            }
            invites = list;
        }
        return invites;
    }

    private static java.util.List<javax.mail.Part> calendarParts(javax.mail.Part part, java.util.List<javax.mail.Part> found)
            throws javax.mail.MessagingException, java.io.IOException {
        if (part.isMimeType("text/calendar")) {
            found.add(part);
        } else if (part.isMimeType("multipart/*")) {
            javax.mail.Multipart mp = (javax.mail.Multipart) part.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                calendarParts(mp.getBodyPart(i), found);
            }
        }
        return found;
    }

    public boolean hasCalendarItemInfos() throws ServiceException {
        return !invites().isEmpty();
    }

    /**
     * Each invite of the message, with the calendar item that holds it when the mailbox has one; a
     * message whose calendar parts cannot be read has none.
     */
    public java.util.Iterator<CalendarItemInfo> getCalendarItemInfoIterator() {
        java.util.List<CalendarItemInfo> infos = new java.util.ArrayList<>();
        try {
            for (com.lorlanix.cs.mailbox.calendar.Invite inv : invites()) {
                CalendarItem calItem = mailbox.getCalendarItemByUid(null, inv.getUid());
                if (calItem != null && calItem.getInviteByMailItem(getId()) == null) {
                    calItem = null;
                }
                infos.add(new CalendarItemInfo(inv, calItem));
            }
        } catch (ServiceException e) {
            com.lorlanix.common.util.LorlanixLog.mailbox.warn("cannot read the invites of message %d", getId(), e);
            infos.clear();
        }
        return infos.iterator();
    }

    private String calendarIntendedFor;
    private boolean intendedForRead;

    /** The address that a forwarded invite was meant for (its X-Lorlanix-Calendar-Intended-For header), or null. */
    public synchronized String getCalendarIntendedFor() throws ServiceException {
        if (!intendedForRead) {
            try {
                String[] values = getMimeMessage().getHeader("X-Lorlanix-Calendar-Intended-For");
                calendarIntendedFor = values == null || values.length == 0 ? null : values[0];
            } catch (javax.mail.MessagingException e) {
                throw ServiceException.FAILURE("reading message " + getId(), e);
            }
            intendedForRead = true;
        }
        return calendarIntendedFor;
    }

    /** Whether the message is a draft (its draft flag is set). */
    public boolean isDraft() {
        return (getFlagBitmask() & Flag.BITMASK_DRAFT) != 0;
    }

    /** Whether the message carries an invite (a text/calendar part). */
    public boolean isInvite() {
        try {
            return hasCalendarItemInfos();
        } catch (ServiceException e) {
            return false;
        }
    }

    /** Whether the message is from the account (sent by it). */
    public boolean isFromMe() {
        return (getFlagBitmask() & Flag.BITMASK_FROM_ME) != 0;
    }

    /** Whether the message is in the Junk folder. */
    public boolean inSpam() {
        return getFolderId() == Mailbox.ID_FOLDER_SPAM;
    }

    /** The message's conversation: this stand-in keeps none, so each message is one of its own (-id). */
    public int getConversationId() {
        return -getId();
    }

    /** Whether the message has attachments (parts that are attachments or have a file name). */
    public boolean hasAttachment() {
        try {
            return com.lorlanix.cs.mime.Mime.hasAttachment(com.lorlanix.cs.mime.Mime.getParts(getMimeMessage()));
        } catch (ServiceException | MessagingException | java.io.IOException e) {
            com.lorlanix.common.util.LorlanixLog.mailbox.warn("cannot read the parts of message %d", getId(), e);
            return false;
        }
    }
}
