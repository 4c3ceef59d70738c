// Stand-in for the host server's calendar mail helpers: the verbs of an answer to an invite and the
// REPLY invite that answers one.
package com.lorlanix.cs.mailbox.calendar;

import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.calendar.ParsedDuration;
import com.lorlanix.common.calendar.ZCalendar.ICalTok;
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
}
