// Stand-in for the host server's calendar request helpers: the CANCEL invites of a calendar item's
// series or of one instance of it, and an invite or calendar item as the SOAP types give it and back.
package com.lorlanix.cs.service.mail;

import com.lorlanix.common.calendar.ICalTimeZone;
import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.calendar.ParsedDuration;
import com.lorlanix.common.calendar.TimeZoneMap;
import com.lorlanix.common.calendar.ZCalendar.ICalTok;
import com.lorlanix.common.calendar.ZWeekDay;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.calendar.Alarm;
import com.lorlanix.cs.mailbox.calendar.IcalXmlStrMap;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.mailbox.calendar.RecurId;
import com.lorlanix.cs.mailbox.calendar.Recurrence;
import com.lorlanix.cs.mailbox.calendar.Util;
import com.lorlanix.cs.mailbox.calendar.ZAttendee;
import com.lorlanix.cs.mailbox.calendar.ZOrganizer;
import com.lorlanix.cs.mailbox.calendar.ZRecur;
import com.lorlanix.soap.mail.type.AddRecurrenceInfo;
import com.lorlanix.soap.mail.type.ByDayRule;
import com.lorlanix.soap.mail.type.ByMonthDayRule;
import com.lorlanix.soap.mail.type.ByMonthRule;
import com.lorlanix.soap.mail.type.BySetPosRule;
import com.lorlanix.soap.mail.type.CalendarAttendee;
import com.lorlanix.soap.mail.type.CalendarItemInfo;
import com.lorlanix.soap.mail.type.CalendarOrganizer;
import com.lorlanix.soap.mail.type.DateAttr;
import com.lorlanix.soap.mail.type.DtTimeInfo;
import com.lorlanix.soap.mail.type.ExcludeRecurrenceInfo;
import com.lorlanix.soap.mail.type.IntervalRule;
import com.lorlanix.soap.mail.type.Invitation;
import com.lorlanix.soap.mail.type.InviteComponent;
import com.lorlanix.soap.mail.type.NumAttr;
import com.lorlanix.soap.mail.type.RecurrenceInfo;
import com.lorlanix.soap.mail.type.SimpleRepeatingRule;
import com.lorlanix.soap.mail.type.WkDay;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class CalendarUtils {

    private CalendarUtils() {
    }

    /** The CANCEL of the invite (the whole series for the default invite), with the comment as its description. */
    public static Invite buildCancelInviteCalendar(Account acct, Account senderAcct, boolean asAdmin, boolean onBehalfOf,
            CalendarItem calItem, Invite inv, String comment) throws ServiceException {
        Invite cancel = cancelOf(acct, senderAcct, onBehalfOf, inv, comment);
        cancel.setRecurId(inv.getRecurId());
        cancel.setDtStart(inv.getStartTime());
        if (inv.getEndTime() != null) {
            cancel.setDtEnd(inv.getEndTime());
        } else if (inv.getDuration() != null) {
            cancel.setDuration(inv.getDuration());
        }
        if (inv.getRecurrence() != null) {
            cancel.setRecurrence(inv.getRecurrence().clone());
        }
        return cancel;
    }

    /** The CANCEL of the invite as above, to the attendees given in place of the invite's. */
    public static Invite buildCancelInviteCalendar(Account acct, Account senderAcct, boolean asAdmin, boolean onBehalfOf,
            CalendarItem calItem, Invite inv, String comment, List<com.lorlanix.cs.mailbox.calendar.ZAttendee> attendees)
            throws ServiceException {
        Invite cancel = buildCancelInviteCalendar(acct, senderAcct, asAdmin, onBehalfOf, calItem, inv, comment);
        cancel.clearAttendees();
        if (attendees != null) {
            attendees.forEach(at -> cancel.addAttendee(new com.lorlanix.cs.mailbox.calendar.ZAttendee(at)));
        }
        return cancel;
    }

    /**
     * The attendees of the old list whose addresses the new list does not have (the directory has
     * no groups here, so applyDL expands none).
     */
    public static List<com.lorlanix.cs.mailbox.calendar.ZAttendee> getRemovedAttendees(
            List<com.lorlanix.cs.mailbox.calendar.ZAttendee> oldList, List<com.lorlanix.cs.mailbox.calendar.ZAttendee> newList,
            boolean applyDL, Account account) throws ServiceException {
        List<com.lorlanix.cs.mailbox.calendar.ZAttendee> removed = new ArrayList<>();
        for (com.lorlanix.cs.mailbox.calendar.ZAttendee old : oldList) {
            boolean kept = false;
            for (com.lorlanix.cs.mailbox.calendar.ZAttendee now : newList) {
                kept |= old.addressesMatch(now);
            }
            if (!kept) {
                removed.add(old);
            }
        }
        return removed;
    }

    /** The CANCEL of the instance of the recurrence id only. */
    public static Invite buildCancelInstanceCalendar(Account acct, Account senderAcct, boolean asAdmin,
            boolean onBehalfOf, CalendarItem calItem, Invite inv, String comment, RecurId recurId)
            throws ServiceException {
        Invite cancel = cancelOf(acct, senderAcct, onBehalfOf, inv, comment);
        RecurId rid = recurId != null ? recurId : inv.getRecurId();
        cancel.setRecurId(rid);
        ParsedDateTime start = rid != null ? rid.getDt() : inv.getStartTime();
        cancel.setDtStart(start);
        ParsedDuration dur = inv.getEffectiveDuration();
        if (start != null && dur != null) {
            cancel.setDtEnd(start.add(dur));
        }
        return cancel;
    }

    private static Invite cancelOf(Account acct, Account senderAcct, boolean onBehalfOf, Invite inv, String comment)
            throws ServiceException {
        Invite cancel = new Invite(inv.getItemType(), ICalTok.CANCEL.toString(), inv.getTimeZoneMap().clone(), true);
        cancel.setUid(inv.getUid());
        cancel.setSeqNo(inv.getSeqNo() + 1);
        cancel.setLastFullSeqNo(inv.getSeqNo() + 1);
        cancel.setDtStamp(System.currentTimeMillis());
        cancel.setStatus(IcalXmlStrMap.STATUS_CANCELLED);
        cancel.setName(inv.getName());
        cancel.setLocation(inv.getLocation());
        cancel.setClassProp(inv.getClassProp());
        cancel.setIsAllDayEvent(inv.isAllDayEvent());
        cancel.setDescription(comment, null);
        ZOrganizer org = inv.getOrganizer() != null ? new ZOrganizer(inv.getOrganizer())
                : new ZOrganizer(acct.getName(), acct.getCn());
        if (onBehalfOf && senderAcct != null && !senderAcct.getName().equalsIgnoreCase(org.getAddress())) {
            org.setSentBy(senderAcct.getName());
        }
        cancel.setOrganizer(org);
        inv.getAttendees().forEach(at -> cancel.addAttendee(new com.lorlanix.cs.mailbox.calendar.ZAttendee(at)));
        cancel.setCalendarItem(inv.getCalendarItem());
        return cancel;
    }

    // ---- an invite as the SOAP types give it, and back ----

    /** The calendar item as the SOAP type shows it, its id qualified with the owner's when asked. */
    public static CalendarItemInfo toCalendarItemInfo(CalendarItem calItem, String idPrefix) throws ServiceException {
        CalendarItemInfo info = new CalendarItemInfo();
        info.setId((idPrefix == null ? "" : idPrefix) + calItem.getId());
        info.setUid(calItem.getUid());
        info.setFolder(Integer.toString(calItem.getFolderId()));
        info.setFlags(flagString(calItem));
        info.setTagNames(String.join(",", calItem.getTags()));
        info.setModifiedSequence(calItem.getModifiedSequence());
        info.setChangeDate((int) (calItem.getChangeDate() / 1000L));
        info.setDate(calItem.getDate());
        info.setSize(calItem.getSize());
        info.setCalItemType(calItem.getType() == MailItem.Type.TASK ? "task" : "appt");
        boolean hasRecur = false;
        boolean hasException = false;
        for (Invite inv : calItem.getInvites()) {
            info.addInvite(toInvitation(inv));
            hasRecur |= inv.isRecurrence();
            hasException |= inv.hasRecurId();
        }
        info.setOrphan(hasException && !hasRecur);
        return info;
    }

    private static String flagString(CalendarItem calItem) {
        StringBuilder sb = new StringBuilder();
        for (com.lorlanix.cs.mailbox.Flag.FlagInfo flag : com.lorlanix.cs.mailbox.Flag.FlagInfo.values()) {
            if ((calItem.getFlagBitmask() & flag.toBitmask()) != 0) {
                sb.append(flag.getChar());
            }
        }
        return sb.toString();
    }

    public static Invitation toInvitation(Invite inv) throws ServiceException {
        Invitation invitation = new Invitation();
        invitation.setId(inv.getMailItemId());
        invitation.setComponentNum(inv.getComponentNum());
        invitation.setCalItemType(inv.isTodo() ? "task" : "appt");
        invitation.setRecurrenceId(inv.hasRecurId() ? inv.getRecurId().getDtZ() : null);
        invitation.setInviteComponent(toInviteComponent(inv));
        return invitation;
    }

    public static InviteComponent toInviteComponent(Invite inv) throws ServiceException {
        InviteComponent comp = new InviteComponent();
        comp.setMethod(inv.getMethod());
        comp.setComponentNum(inv.getComponentNum());
        comp.setUid(inv.getUid());
        comp.setSequence(inv.getSeqNo());
        comp.setDateStamp(inv.getDTStamp());
        comp.setName(inv.getName());
        comp.setLocation(inv.getLocation());
        comp.setStatus(inv.getStatus());
        comp.setFreeBusy(inv.getFreeBusy());
        comp.setFreeBusyActual(inv.getFreeBusyActual());
        comp.setTransparency(inv.getTransparency());
        comp.setCalClass(inv.getClassProp());
        comp.setIsAllDay(inv.isAllDayEvent());
        comp.setIsOrganizer(inv.isOrganizer());
        comp.setIsException(inv.hasRecurId());
        comp.setRecurIdZ(inv.hasRecurId() ? inv.getRecurId().getDtZ() : null);
        comp.setPriority(inv.getPriority());
        comp.setPercentComplete(inv.getPercentComplete());
        comp.setCompleted(inv.getCompleted() == 0 ? null : ParsedDateTime.fromUTCTime(inv.getCompleted()).getDateTimePartString());
        comp.setRsvp(inv.getRsvp());
        comp.setPartStat(inv.getEffectivePartStat());
        comp.setUrl(inv.getUrl());
        if (inv.getCalendarItem() != null) {
            comp.setCalItemId(Integer.toString(inv.getCalendarItem().getId()));
            comp.setCalItemFolder(Integer.toString(inv.getCalendarItem().getFolderId()));
        }
        for (Alarm alarm : inv.getAlarms()) {
            if (alarm.getTriggerRelative() != null && comp.getAlarmMinutes() == null) {
                comp.setAlarmMinutes((int) (alarm.getTriggerRelative().abs().getDurationAsMsecs() / 60000L));
            }
        }
        if (inv.hasOrganizer()) {
            CalendarOrganizer or = new CalendarOrganizer(inv.getOrganizer().getAddress(), inv.getOrganizer().getCn());
            or.setSentBy(inv.getOrganizer().getSentBy());
            comp.setOrganizer(or);
        }
        for (ZAttendee at : inv.getAttendees()) {
            CalendarAttendee ca = new CalendarAttendee(at.getAddress(), at.getCn());
            ca.setRole(at.getRole());
            ca.setPartStat(at.getPartStat());
            ca.setRsvp(at.getRsvp());
            ca.setCuType(at.getCUType());
            ca.setSentBy(at.getSentBy());
            comp.addAttendee(ca);
        }
        comp.setDtStart(toDtTime(inv.getStartTime()));
        if (inv.getEndTime() != null) {
            comp.setDtEnd(toDtTime(inv.getEndTime()));
        } else if (inv.getDuration() != null) {
            comp.setDuration(inv.getDuration().toString());
            comp.setDtEnd(toDtTime(inv.getEffectiveEndTime()));
        } else if (inv.getStartTime() != null && inv.isEvent()) {
            comp.setDtEnd(toDtTime(inv.getEffectiveEndTime()));
        }
        if (inv.getRecurrence() != null) {
            comp.setRecurrence(toRecurrenceInfo(inv.getRecurrence()));
        }
        comp.setDescription(inv.getDescription());
        comp.setHtmlDescription(inv.getDescriptionHtml());
        comp.setFragment(inv.getFragment());
        for (String category : inv.getCategories()) {
            comp.addCategory(category);
        }
        return comp;
    }

    /** A timed value in UTC (its zone kept as tz), a date as it is. */
    private static DtTimeInfo toDtTime(ParsedDateTime dt) {
        if (dt == null) {
            return null;
        }
        DtTimeInfo info = new DtTimeInfo(dt.hasTime() ? dt.toUTC().getDateTimePartString() : dt.getDateTimePartString());
        info.setTimezone(dt.hasTime() ? dt.getTZName() : null);
        info.setUtcTime(dt.getUtcTime());
        return info;
    }

    private static RecurrenceInfo toRecurrenceInfo(Recurrence.IRecurrence recur) {
        RecurrenceInfo info = new RecurrenceInfo();
        AddRecurrenceInfo add = new AddRecurrenceInfo();
        ExcludeRecurrenceInfo exclude = new ExcludeRecurrenceInfo();
        List<Recurrence.IRecurrence> adds = new ArrayList<>();
        List<Recurrence.IRecurrence> subs = new ArrayList<>();
        if (recur instanceof Recurrence.RecurrenceRule) {
            ((Recurrence.RecurrenceRule) recur).addRulesIterator().forEachRemaining(adds::add);
            ((Recurrence.RecurrenceRule) recur).subRulesIterator().forEachRemaining(subs::add);
        } else {
            adds.add(recur);
        }
        for (Recurrence.IRecurrence r : adds) {
            if (r instanceof Recurrence.SimpleRepeatingRule) {
                add.addRuleSimple(toRule(((Recurrence.SimpleRepeatingRule) r).getRule()));
            } else if (r instanceof Recurrence.SingleDates) {
                ((Recurrence.SingleDates) r).getDates().forEach(d -> add.addDate(toDtTime(d)));
            }
        }
        for (Recurrence.IRecurrence r : subs) {
            if (r instanceof Recurrence.SimpleRepeatingRule) {
                exclude.addRuleSimple(toRule(((Recurrence.SimpleRepeatingRule) r).getRule()));
            } else if (r instanceof Recurrence.SingleDates) {
                ((Recurrence.SingleDates) r).getDates().forEach(d -> exclude.addDate(toDtTime(d)));
            }
        }
        info.addRuleAdd(add);
        if (!exclude.getRulesSimple().isEmpty() || !exclude.getDates().isEmpty()) {
            info.addRuleExclude(exclude);
        }
        return info;
    }

    /** The rule with its frequency as its first three letters (DAI, WEE, MON, YEA, ...). */
    public static SimpleRepeatingRule toRule(ZRecur zr) {
        SimpleRepeatingRule rule = new SimpleRepeatingRule(zr.getFrequency().name().substring(0, 3));
        rule.setInterval(new IntervalRule(zr.getInterval()));
        if (zr.getCount() > 0) {
            rule.setCount(new NumAttr(zr.getCount()));
        }
        if (zr.getUntil() != null) {
            rule.setUntil(new DateAttr(zr.getUntil().hasTime() ? zr.getUntil().toUTC().getDateTimePartString()
                    : zr.getUntil().getDateTimePartString()));
        }
        if (!zr.getByDayList().isEmpty()) {
            ByDayRule byDay = new ByDayRule();
            for (ZRecur.ZWeekDayNum wd : zr.getByDayList()) {
                byDay.addDay(new WkDay(wd.mDay.name(), wd.mOrdinal == 0 ? null : wd.mOrdinal));
            }
            rule.setByDay(byDay);
        }
        if (!zr.getByMonthDayList().isEmpty()) {
            rule.setByMonthDay(new ByMonthDayRule(join(zr.getByMonthDayList())));
        }
        if (!zr.getByMonthList().isEmpty()) {
            rule.setByMonth(new ByMonthRule(join(zr.getByMonthList())));
        }
        if (!zr.getBySetPosList().isEmpty()) {
            rule.setBySetPos(new BySetPosRule(join(zr.getBySetPosList())));
        }
        if (zr.getWkSt() != null) {
            rule.setWeekStart(zr.getWkSt().name());
        }
        return rule;
    }

    private static String join(List<Integer> list) {
        StringBuilder sb = new StringBuilder();
        for (Integer i : list) {
            sb.append(sb.length() > 0 ? "," : "").append(i);
        }
        return sb.toString();
    }

    /**
     * The invite of the SOAP component, for the account whose calendar gets it: its times in the
     * zones they name (else the account's), its recurrence, organizer and attendees.
     */
    public static Invite toInvite(Account account, Invitation invitation, String defaultMethod) throws ServiceException {
        InviteComponent comp = invitation.getInviteComponent();
        if (comp == null) {
            throw ServiceException.INVALID_REQUEST("the invite has no component", null);
        }
        TimeZoneMap tzMap = new TimeZoneMap(Util.getAccountTimeZone(account));
        boolean task = "task".equalsIgnoreCase(invitation.getCalItemType());
        String method = comp.getMethod() != null ? comp.getMethod().toUpperCase(Locale.ROOT) : defaultMethod;
        Invite inv = new Invite(task ? MailItem.Type.TASK : MailItem.Type.APPOINTMENT, method, tzMap, true);
        inv.setUid(comp.getUid() != null ? comp.getUid() : UUID.randomUUID().toString());
        inv.setSeqNo(comp.getSequence() == null ? 0 : comp.getSequence());
        inv.setLastFullSeqNo(inv.getSeqNo());
        inv.setDtStamp(comp.getDateStamp() != null ? comp.getDateStamp() : System.currentTimeMillis());
        inv.setName(comp.getName());
        inv.setLocation(comp.getLocation());
        if (comp.getStatus() != null) {
            inv.setStatus(comp.getStatus());
        } else if (task) {
            inv.setStatus(IcalXmlStrMap.STATUS_NEEDS_ACTION);
        }
        inv.setFreeBusy(comp.getFreeBusy());
        if (comp.getTransparency() != null) {
            inv.setTransparency(comp.getTransparency());
        }
        if (comp.getCalClass() != null) {
            inv.setClassProp(comp.getCalClass());
        }
        inv.setPriority(comp.getPriority());
        inv.setPercentComplete(comp.getPercentComplete());
        inv.setUrl(comp.getUrl());
        try {
            if (comp.getCompleted() != null) {
                inv.setCompleted(ParsedDateTime.parse(comp.getCompleted(), tzMap).getUtcTime());
            }
            boolean allDay = Boolean.TRUE.equals(comp.getIsAllDay());
            ParsedDateTime start = fromDtTime(comp.getDtStart(), tzMap, allDay);
            inv.setDtStart(start);
            ParsedDateTime end = fromDtTime(comp.getDtEnd(), tzMap, allDay);
            if (end != null) {
                inv.setDtEnd(end);
            } else if (comp.getDuration() != null) {
                inv.setDuration(ParsedDuration.parse(comp.getDuration()));
            }
            inv.setIsAllDayEvent(allDay || (start != null && !start.hasTime()));
            if (comp.getRecurIdZ() != null) {
                ParsedDateTime rid = ParsedDateTime.parse(comp.getRecurIdZ(), tzMap);
                inv.setRecurId(new RecurId(start != null && start.getTimeZone() != null && rid.hasTime()
                        ? rid.toTimeZone(start.getTimeZone()) : rid, RecurId.RANGE_NONE));
            }
            if (comp.getRecurrence() != null && start != null) {
                inv.setRecurrence(fromRecurrenceInfo(comp.getRecurrence(), start, inv.getEffectiveDuration(), tzMap));
            }
        } catch (ParseException e) {
            throw ServiceException.INVALID_REQUEST("malformed date in the invite: " + e.getMessage(), e);
        }
        if (comp.getOrganizer() != null && comp.getOrganizer().getAddress() != null) {
            ZOrganizer org = new ZOrganizer(comp.getOrganizer().getAddress(), comp.getOrganizer().getDisplayName());
            org.setSentBy(comp.getOrganizer().getSentBy());
            inv.setOrganizer(org);
        }
        for (CalendarAttendee ca : comp.getAttendees()) {
            inv.addAttendee(new ZAttendee(ca.getAddress(), ca.getDisplayName(), ca.getSentBy(), null, null,
                    ca.getCuType() == null ? IcalXmlStrMap.CUTYPE_INDIVIDUAL : ca.getCuType(),
                    ca.getRole() == null ? IcalXmlStrMap.ROLE_REQUIRED : ca.getRole(),
                    ca.getPartStat() == null ? IcalXmlStrMap.PARTSTAT_NEEDS_ACTION : ca.getPartStat(), ca.getRsvp(),
                    null, null, null, null));
        }
        inv.setIsOrganizer(account);
        if (!inv.isOrganizer()) {
            ZAttendee me = inv.getMatchingAttendee(account);
            inv.setPartStat(me != null ? me.getPartStat() : comp.getPartStat());
        }
        inv.setDescription(comp.getDescription(), comp.getHtmlDescription());
        inv.setFragment(comp.getFragment());
        for (String category : comp.getCategories()) {
            inv.addCategory(category);
        }
        if (comp.getAlarmMinutes() != null && comp.getAlarmMinutes() >= 0) {
            inv.addAlarm(Alarm.minutesBeforeStart(comp.getAlarmMinutes()));
        }
        return inv;
    }

    /** The value of d, in the zone tz names (UTC when d ends in Z), a date for an all-day value. */
    private static ParsedDateTime fromDtTime(DtTimeInfo info, TimeZoneMap tzMap, boolean allDay) throws ParseException {
        if (info == null || info.getDateTime() == null) {
            return null;
        }
        String d = info.getDateTime();
        ICalTimeZone tz = info.getTimezone() == null ? null : tzMap.lookupAndAdd(info.getTimezone());
        ParsedDateTime dt = ParsedDateTime.parse(d, tzMap, tz, tzMap.getLocalTimeZone());
        if (dt.hasTime() && tz != null) {
            dt = dt.toTimeZone(tz);
        }
        return allDay && dt.hasTime() ? dt.forceDateOnly() : dt;
    }

    private static Recurrence.IRecurrence fromRecurrenceInfo(RecurrenceInfo info, ParsedDateTime start,
            ParsedDuration dur, TimeZoneMap tzMap) throws ServiceException, ParseException {
        List<Recurrence.IRecurrence> adds = new ArrayList<>();
        List<Recurrence.IRecurrence> subs = new ArrayList<>();
        for (AddRecurrenceInfo add : info.getRulesAdd()) {
            for (SimpleRepeatingRule rule : add.getRulesSimple()) {
                adds.add(new Recurrence.SimpleRepeatingRule(start, dur, fromRule(rule, tzMap), null));
            }
            List<ParsedDateTime> dates = new ArrayList<>();
            for (DtTimeInfo d : add.getDates()) {
                dates.add(fromDtTime(d, tzMap, !start.hasTime()));
            }
            if (!dates.isEmpty()) {
                adds.add(new Recurrence.SingleDates(dates, dur));
            }
        }
        for (ExcludeRecurrenceInfo ex : info.getRulesExclude()) {
            for (SimpleRepeatingRule rule : ex.getRulesSimple()) {
                subs.add(new Recurrence.SimpleRepeatingRule(start, dur, fromRule(rule, tzMap), null));
            }
            List<ParsedDateTime> dates = new ArrayList<>();
            for (DtTimeInfo d : ex.getDates()) {
                dates.add(fromDtTime(d, tzMap, !start.hasTime()));
            }
            if (!dates.isEmpty()) {
                subs.add(new Recurrence.SingleDates(dates, dur));
            }
        }
        return new Recurrence.RecurrenceRule(start, dur, null, adds, subs);
    }

    /** The ZRecur of the SOAP rule (frequency by its first three letters). */
    public static ZRecur fromRule(SimpleRepeatingRule rule, TimeZoneMap tzMap) throws ServiceException {
        ZRecur zr = new ZRecur("", tzMap);
        String freq = rule.getFrequency() == null ? "WEE" : rule.getFrequency().toUpperCase(Locale.ROOT);
        for (ZRecur.Frequency f : ZRecur.Frequency.values()) {
            if (f.name().startsWith(freq.length() > 3 ? freq.substring(0, 3) : freq)) {
                zr.setFrequency(f);
            }
        }
        if (rule.getInterval() != null) {
            zr.setInterval(rule.getInterval().getIval());
        }
        if (rule.getCount() != null) {
            zr.setCount(rule.getCount().getNum());
        }
        try {
            if (rule.getUntil() != null && rule.getUntil().getDateTime() != null) {
                zr.setUntil(ParsedDateTime.parse(rule.getUntil().getDateTime(), tzMap));
            }
        } catch (ParseException e) {
            throw ServiceException.INVALID_REQUEST("malformed until: " + rule.getUntil().getDateTime(), e);
        }
        if (rule.getByDay() != null) {
            List<ZRecur.ZWeekDayNum> days = new ArrayList<>();
            for (WkDay d : rule.getByDay().getDays()) {
                days.add(new ZRecur.ZWeekDayNum(d.getOrdWk() == null ? 0 : d.getOrdWk(),
                        ZWeekDay.valueOf(d.getDay().toUpperCase(Locale.ROOT))));
            }
            zr.setByDayList(days);
        }
        if (rule.getByMonthDay() != null) {
            zr.setByMonthDayList(rule.getByMonthDay().getAsList());
        }
        if (rule.getByMonth() != null) {
            zr.setByMonthList(ints(rule.getByMonth().getList()));
        }
        if (rule.getBySetPos() != null) {
            zr.setBySetPosList(ints(rule.getBySetPos().getList()));
        }
        if (rule.getWeekStart() != null) {
            zr.setWkSt(ZWeekDay.valueOf(rule.getWeekStart().toUpperCase(Locale.ROOT)));
        }
        return zr;
    }

    private static List<Integer> ints(String list) {
        List<Integer> values = new ArrayList<>();
        if (list != null) {
            for (Iterator<String> it = java.util.Arrays.asList(list.split(",")).iterator(); it.hasNext(); ) {
                String v = it.next().trim();
                if (!v.isEmpty()) {
                    values.add(Integer.valueOf(v));
                }
            }
        }
        return values;
    }
}
