// Stand-in for the host server's calendar mail helpers: the verbs of an answer to an invite, the
// REPLY invite that answers one, and the MIME messages that carry invites, replies and cancellations.
package com.lorlanix.cs.mailbox.calendar;

import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.calendar.ParsedDuration;
import com.lorlanix.common.calendar.ZCalendar.ICalTok;
import com.lorlanix.common.calendar.ZCalendar.ZComponent;
import com.lorlanix.common.calendar.ZCalendar.ZVCalendar;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;

public final class CalendarMailSender {

    /** An answer to an invite: its name and the participation status code it sets. */
    public static final class Verb {
        private final String name;
        private final String partStat;

        Verb(String name, String partStat) {
            this.name = name;
            this.partStat = partStat;
        }

        public String getName() {
            return name;
        }

        /** The participation status code (AC, DE, TE) of the answer. */
        public String getXmlPartStat() {
            return partStat;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static final Verb VERB_ACCEPT = new Verb("ACCEPT", IcalXmlStrMap.PARTSTAT_ACCEPTED);
    public static final Verb VERB_DECLINE = new Verb("DECLINE", IcalXmlStrMap.PARTSTAT_DECLINED);
    public static final Verb VERB_TENTATIVE = new Verb("TENTATIVE", IcalXmlStrMap.PARTSTAT_TENTATIVE);

    private CalendarMailSender() {
    }

    /** The REPLY to the invite, as below; the identity of the id is one of the account's own. */
    public static Invite replyToInvite(Account acct, String identityId, Account authAcct, boolean onBehalfOf,
            boolean allowPrivateAccess, Invite oldInv, Verb verb, String replySubject, ParsedDateTime exceptDt)
            throws ServiceException {
        return replyToInvite(acct, authAcct, onBehalfOf, allowPrivateAccess, oldInv, verb, replySubject, exceptDt);
    }

    /**
     * The REPLY to the invite (to its instance at exceptDt when not null) that carries the account
     * as its only attendee with the verb's status, sent by authAcct when on its behalf.
     */
    public static Invite replyToInvite(Account acct, Account authAcct, boolean onBehalfOf, boolean allowPrivateAccess,
            Invite oldInv, Verb verb, String replySubject, ParsedDateTime exceptDt) throws ServiceException {
        Invite reply = new Invite(oldInv.getItemType(), ICalTok.REPLY.toString(), oldInv.getTimeZoneMap().clone(), false);
        reply.setUid(oldInv.getUid());
        reply.setSeqNo(oldInv.getSeqNo());
        reply.setLastFullSeqNo(oldInv.getLastFullSeqNo());
        reply.setDtStamp(System.currentTimeMillis());
        reply.setName(allowPrivateAccess || oldInv.isPublic() ? oldInv.getName() : replySubject);
        reply.setLocation(oldInv.getLocation());
        reply.setClassProp(oldInv.getClassProp());
        reply.setStatus(oldInv.getStatus());
        reply.setFreeBusy(oldInv.getFreeBusy());
        if (oldInv.getOrganizer() != null) {
            reply.setOrganizer(new ZOrganizer(oldInv.getOrganizer()));
        }
        ParsedDuration dur = oldInv.getEffectiveDuration();
        if (exceptDt != null) {
            reply.setRecurId(new RecurId(exceptDt, RecurId.RANGE_NONE));
            reply.setDtStart(exceptDt);
            if (dur != null) {
                reply.setDtEnd(exceptDt.add(dur));
            }
        } else {
            reply.setRecurId(oldInv.getRecurId());
            reply.setDtStart(oldInv.getStartTime());
            if (oldInv.getEndTime() != null) {
                reply.setDtEnd(oldInv.getEndTime());
            } else if (oldInv.getDuration() != null) {
                reply.setDuration(oldInv.getDuration());
            }
            if (oldInv.getRecurrence() != null) {
                reply.setRecurrence(oldInv.getRecurrence().clone());
            }
        }
        reply.setIsAllDayEvent(oldInv.isAllDayEvent());
        ZAttendee me = oldInv.getMatchingAttendee(acct);
        ZAttendee replier = me != null ? new ZAttendee(me)
                : new ZAttendee(acct.getName(), acct.getCn(), null, null, null, IcalXmlStrMap.CUTYPE_INDIVIDUAL,
                        IcalXmlStrMap.ROLE_OPTIONAL, null, null, null, null, null, null);
        replier.setPartStat(verb.getXmlPartStat());
        if (onBehalfOf && authAcct != null) {
            replier.setSentBy(authAcct.getName());
        }
        reply.addAttendee(replier);
        reply.setPartStat(verb.getXmlPartStat());
        reply.setMailItemId(0);
        reply.setCalendarItem(oldInv.getCalendarItem());
        return reply;
    }

    /** The words of each verb in the subject of a reply ("Accepted: subject", ...). */
    private static final java.util.Map<String, String> REPLY_SUBJECT_PREFIXES = java.util.Map.of("ACCEPT", "Accepted",
            "DECLINE", "Declined", "TENTATIVE", "Tentative");

    /** The subject of a reply of the verb to an invite of the subject: "Accepted: subject", ... */
    public static String getReplySubject(Verb verb, String subject, java.util.Locale locale) {
        return REPLY_SUBJECT_PREFIXES.getOrDefault(verb.getName(), verb.getName()) + ": " + (subject == null ? "" : subject);
    }

    /** The calendar as a text/calendar body part (UTF-8, with its METHOD). */
    public static javax.mail.internet.MimeBodyPart makeICalIntoMimePart(ZVCalendar cal) throws ServiceException {
        try {
            javax.mail.internet.MimeBodyPart part = new javax.mail.internet.MimeBodyPart();
            ZComponent comp = cal.getComponents().stream()
                    .filter(c -> c.getTok() == ICalTok.VEVENT || c.getTok() == ICalTok.VTODO).findFirst().orElse(null);
            part.setDataHandler(new javax.activation.DataHandler(
                    new CalendarDataSource(cal, comp == null ? null : comp.getPropVal(ICalTok.UID, null))));
            return part;
        } catch (javax.mail.MessagingException e) {
            throw ServiceException.FAILURE("making the calendar part", e);
        }
    }

    /** The sender of the mailbox's calendar messages (invites, replies, cancellations). */
    public static com.lorlanix.cs.mailbox.MailSender getCalendarMailSender(com.lorlanix.cs.mailbox.Mailbox mbox) {
        return mbox.getMailSender().setCalendarMode(true);
    }

    /**
     * The message of the invite as its organizer sends it: from the organizer to the attendees, its
     * name as subject, its description as text and the invite as a text/calendar part.
     */
    public static javax.mail.internet.MimeMessage createCalendarMessage(Invite inv) throws ServiceException {
        java.util.List<javax.mail.Address> to = new java.util.ArrayList<>();
        for (ZAttendee at : inv.getAttendees()) {
            to.add(at.getFriendlyAddress());
        }
        javax.mail.Address from = inv.getOrganizer() == null ? null : inv.getOrganizer().getFriendlyAddress();
        return calendarMessage(from, null, to, inv.getName(), inv.getDescription(), inv.newToICalendar(true), null);
    }

    /**
     * The cancellation of the invite to the addresses: from the account (sent by the other when on
     * its behalf), "Cancelled: " and the name as subject, the text and the CANCEL calendar.
     */
    public static javax.mail.internet.MimeMessage createCancelMessage(Account fromAccount, Account senderAccount,
            boolean asAdmin, boolean onBehalfOf, java.util.List<javax.mail.Address> toAddrs,
            com.lorlanix.cs.mailbox.CalendarItem calItem, Invite inv, String text, ZVCalendar iCal) throws ServiceException {
        javax.mail.Address from = address(fromAccount);
        javax.mail.Address sender = onBehalfOf && senderAccount != null ? address(senderAccount) : null;
        return calendarMessage(from, sender, toAddrs, "Cancelled: " + (inv.getName() == null ? "" : inv.getName()), text,
                iCal, null);
    }

    /**
     * The reply of the account (authAccountId's, sent on behalf of the mailbox's account when they
     * differ) to the organizer of the invite: the verb's subject, a line that says the answer with
     * the added text, and the replies as a REPLY calendar, in reply to the invite's message.
     */
    public static javax.mail.internet.MimeMessage createResourceAutoReply(com.lorlanix.cs.mailbox.OperationContext octxt,
            String fromAccountId, String authAccountId, com.lorlanix.cs.mailbox.Mailbox mbox, Verb verb,
            boolean partialAccept, String additionalMsgBody, com.lorlanix.cs.mailbox.CalendarItem calItem, Invite inv,
            Invite[] replies, javax.mail.internet.MimeMessage mmInv, boolean addSignature) throws ServiceException {
        com.lorlanix.cs.account.Provisioning prov = com.lorlanix.cs.account.Provisioning.getInstance();
        Account fromAccount = prov.get(com.lorlanix.common.account.Key.AccountBy.id, fromAccountId);
        Account authAccount = authAccountId == null ? fromAccount
                : prov.get(com.lorlanix.common.account.Key.AccountBy.id, authAccountId);
        javax.mail.Address from = address(fromAccount != null ? fromAccount : mbox.getAccount());
        javax.mail.Address sender = authAccount != null && fromAccount != null && !authAccount.getId().equals(fromAccount.getId())
                ? address(authAccount) : null;
        java.util.List<javax.mail.Address> to = new java.util.ArrayList<>();
        if (inv.getOrganizer() != null) {
            to.add(inv.getOrganizer().getFriendlyAddress());
        }
        String replier = fromAccount != null && fromAccount.getCn() != null ? fromAccount.getCn()
                : fromAccount != null ? fromAccount.getName() : mbox.getAccountId();
        String line = replier + " has " + REPLY_SUBJECT_PREFIXES.getOrDefault(verb.getName(), verb.getName()).toLowerCase()
                + " your invitation.";
        String text = additionalMsgBody == null || additionalMsgBody.isEmpty() ? line : line + "\n\n" + additionalMsgBody;
        ZVCalendar cal = replies[0].newToICalendar(true);
        for (int i = 1; i < replies.length; i++) {
            cal.addComponent(replies[i].newToVComponent(false, true));
        }
        String inReplyTo = null;
        try {
            inReplyTo = mmInv == null ? null : mmInv.getMessageID();
        } catch (javax.mail.MessagingException e) {
            inReplyTo = null;
        }
        return calendarMessage(from, sender, to, getReplySubject(verb, inv.getName(), null), text, cal, inReplyTo);
    }

    private static javax.mail.Address address(Account account) throws ServiceException {
        try {
            return new javax.mail.internet.InternetAddress(account.getName(), account.getCn(), "utf-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw ServiceException.FAILURE("the address of " + account.getName(), e);
        }
    }

    /** A message of the text and the calendar, as multipart/alternative of text/plain and text/calendar. */
    private static javax.mail.internet.MimeMessage calendarMessage(javax.mail.Address from, javax.mail.Address sender,
            java.util.List<javax.mail.Address> to, String subject, String text, ZVCalendar cal, String inReplyTo)
            throws ServiceException {
        try {
            javax.mail.internet.MimeMessage mm = new javax.mail.internet.MimeMessage(com.lorlanix.cs.util.JMSession.getSession());
            if (from != null) {
                mm.setFrom(from);
            }
            if (sender != null) {
                mm.setSender(sender);
            }
            if (to != null && !to.isEmpty()) {
                mm.setRecipients(javax.mail.Message.RecipientType.TO, to.toArray(new javax.mail.Address[0]));
            }
            mm.setSubject(subject, "utf-8");
            mm.setSentDate(new java.util.Date());
            if (inReplyTo != null) {
                mm.setHeader("In-Reply-To", inReplyTo);
            }
            javax.mail.internet.MimeMultipart alternative = new javax.mail.internet.MimeMultipart("alternative");
            javax.mail.internet.MimeBodyPart textPart = new javax.mail.internet.MimeBodyPart();
            textPart.setText(text == null ? "" : text, "utf-8");
            alternative.addBodyPart(textPart);
            alternative.addBodyPart(makeICalIntoMimePart(cal));
            mm.setContent(alternative);
            mm.saveChanges();
            return mm;
        } catch (javax.mail.MessagingException e) {
            throw ServiceException.FAILURE("making a calendar message", e);
        }
    }
}
