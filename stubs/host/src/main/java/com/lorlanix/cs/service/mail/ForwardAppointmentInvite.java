// Stand-in for the host server's forwarding of a meeting: the user's message to the new recipients
// with the meeting's iCalendar (the new recipients added as attendees), and the notice to the
// organizer that the meeting was forwarded.
package com.lorlanix.cs.service.mail;

import com.lorlanix.common.calendar.ZCalendar.ICalTok;
import com.lorlanix.common.calendar.ZCalendar.ZVCalendar;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.Pair;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mailbox.calendar.CalendarDataSource;
import com.lorlanix.cs.mailbox.calendar.IcalXmlStrMap;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.mailbox.calendar.RecurId;
import com.lorlanix.cs.mailbox.calendar.ZAttendee;
import com.lorlanix.cs.util.JMSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public final class ForwardAppointmentInvite {

    private ForwardAppointmentInvite() {
    }

    /**
     * Forwards the calendar item's invite (of the recurrence id, else its default one): the
     * messages to the new recipients and the notices to the organizer.
     */
    public static Pair<List<MimeMessage>, List<MimeMessage>> forwardCalItem(Mailbox mbox, OperationContext octxt,
            CalendarItem calItem, RecurId rid, MimeMessage mm, Account account) throws ServiceException {
        Invite inv = rid == null ? null : calItem.getInvite(rid);
        if (inv == null) {
            inv = calItem.getDefaultInviteOrNull();
        }
        if (inv == null) {
            throw ServiceException.FAILURE("appointment " + calItem.getId() + " has no invite to forward", null);
        }
        try {
            List<MimeMessage> forwards = new ArrayList<>();
            List<MimeMessage> notices = new ArrayList<>();
            List<Address> recipients = recipientsOf(mm);
            forwards.add(forwardMessage(mm, withForwardees(inv, recipients).newToICalendar(true), inv.getUid()));
            MimeMessage notice = noticeToOrganizer(account, inv, recipients);
            if (notice != null) {
                notices.add(notice);
            }
            return new Pair<>(forwards, notices);
        } catch (MessagingException | IOException e) {
            throw ServiceException.FAILURE("forwarding appointment " + calItem.getId(), e);
        }
    }

    /** Sends the forwards (a copy in Sent as the account prefers) and the notices (no copy). */
    public static void sendForwardMessages(Mailbox mbox, OperationContext octxt,
            Pair<List<MimeMessage>, List<MimeMessage>> msgs) throws ServiceException {
        for (MimeMessage mm : msgs.getFirst()) {
            mbox.getMailSender().setCalendarMode(true).sendMimeMessage(octxt, mbox, mm);
        }
        for (MimeMessage mm : msgs.getSecond()) {
            mbox.getMailSender().setCalendarMode(true).sendMimeMessage(octxt, mbox, Boolean.FALSE, mm, null, null,
                    null, null, false);
        }
    }

    /** Forwards an invite message: the forward with the message's invite, and the notice to its organizer (or null). */
    public static Pair<MimeMessage, MimeMessage> getMessagePair(Mailbox mbox, Account account, Message msg,
            MimeMessage mm) throws ServiceException {
        Iterator<Message.CalendarItemInfo> it = msg.getCalendarItemInfoIterator();
        if (!it.hasNext()) {
            throw ServiceException.INVALID_REQUEST("message " + msg.getId() + " carries no invite", null);
        }
        Invite inv = it.next().getInvite();
        try {
            List<Address> recipients = recipientsOf(mm);
            Invite fwd = withForwardees(inv, recipients);
            fwd.setMethod(inv.getMethod());
            MimeMessage forward = forwardMessage(mm, fwd.newToICalendar(true), inv.getUid());
            return new Pair<>(forward, noticeToOrganizer(account, inv, recipients));
        } catch (MessagingException | IOException e) {
            throw ServiceException.FAILURE("forwarding message " + msg.getId(), e);
        }
    }

    public static void forwardMessages(Mailbox mbox, OperationContext octxt, Pair<MimeMessage, MimeMessage> msgs)
            throws ServiceException {
        sendForwardMessages(mbox, octxt, new Pair<>(Collections.singletonList(msgs.getFirst()),
                msgs.getSecond() == null ? Collections.<MimeMessage>emptyList() : Collections.singletonList(msgs.getSecond())));
    }

    private static List<Address> recipientsOf(MimeMessage mm) throws MessagingException {
        List<Address> list = new ArrayList<>();
        Address[] all = mm.getAllRecipients();
        if (all != null) {
            Collections.addAll(list, all);
        }
        return list;
    }

    /** A REQUEST copy of the invite with the recipients added as attendees who need to answer. */
    private static Invite withForwardees(Invite inv, List<Address> recipients) {
        Invite fwd = inv.newCopy();
        fwd.setMethod(ICalTok.REQUEST.toString());
        for (Address a : recipients) {
            if (a instanceof InternetAddress) {
                InternetAddress ia = (InternetAddress) a;
                if (fwd.getMatchingAttendee(ia.getAddress()) == null) {
                    fwd.addAttendee(new ZAttendee(ia.getAddress(), ia.getPersonal(), null, null, null,
                            IcalXmlStrMap.CUTYPE_INDIVIDUAL, IcalXmlStrMap.ROLE_REQUIRED,
                            IcalXmlStrMap.PARTSTAT_NEEDS_ACTION, Boolean.TRUE, null, null, null, null));
                }
            }
        }
        return fwd;
    }

    /** The user's message with its content first and the meeting's iCalendar after it. */
    private static MimeMessage forwardMessage(MimeMessage mm, ZVCalendar cal, String uid)
            throws MessagingException, IOException {
        MimeMessage fwd = new MimeMessage(mm);
        MimeMultipart mixed = new MimeMultipart("mixed");
        MimeBodyPart body = new MimeBodyPart();
        Object content = mm.getContent();
        if (content instanceof MimeMultipart) {
            body.setContent((MimeMultipart) content);
        } else {
            body.setContent(content, mm.getContentType());
        }
        mixed.addBodyPart(body);
        MimeBodyPart calPart = new MimeBodyPart();
        calPart.setDataHandler(new DataHandler(new CalendarDataSource(cal, uid)));
        mixed.addBodyPart(calPart);
        fwd.setContent(mixed);
        fwd.saveChanges();
        return fwd;
    }

    /** The notice that tells the organizer (when it is not the account) who the meeting went to. */
    private static MimeMessage noticeToOrganizer(Account account, Invite inv, List<Address> recipients)
            throws MessagingException, IOException {
        if (!inv.hasOrganizer() || inv.getOrganizer().getAddress().equalsIgnoreCase(account.getName())) {
            return null;
        }
        MimeMessage notice = new MimeMessage(JMSession.getSession());
        notice.setFrom(new InternetAddress(account.getName()));
        notice.setRecipient(javax.mail.Message.RecipientType.TO, inv.getOrganizer().getFriendlyAddress());
        notice.setSubject("Meeting Forward Notification: " + (inv.getName() == null ? "" : inv.getName()), "utf-8");
        StringBuilder text = new StringBuilder(account.getName()).append(" has forwarded your meeting request to:\n");
        for (Address a : recipients) {
            text.append("  ").append(a.toString()).append('\n');
        }
        notice.setText(text.toString(), "utf-8");
        notice.saveChanges();
        return notice;
    }
}
