// Stand-in for the host server's invite: one VEVENT or VTODO of a calendar item (the series or one
// exception of it), as its iCalendar gave it or as the code set it, with the calendar item and the
// mail item (the message that carried it) it belongs to.
package com.lorlanix.cs.mailbox.calendar;

import com.lorlanix.common.calendar.ICalTimeZone;
import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.calendar.ParsedDuration;
import com.lorlanix.common.calendar.TimeZoneMap;
import com.lorlanix.common.calendar.ZCalendar.ICalTok;
import com.lorlanix.common.calendar.ZCalendar.ZComponent;
import com.lorlanix.common.calendar.ZCalendar.ZParameter;
import com.lorlanix.common.calendar.ZCalendar.ZProperty;
import com.lorlanix.common.calendar.ZCalendar.ZVCalendar;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.mail.internet.MimeMessage;

/**
 * Holds one VEVENT or VTODO as plain fields, which createFromCalendar fills in two passes: it
 * first loads every VTIMEZONE of the calendar into a time-zone map, then hands each event or to-do
 * component, numbered in order, to readComponent. readComponent copies the component's properties,
 * VALARMs and X- properties into the fields, and builds a recurrence when there are RRULE or RDATE
 * values, subtracting any EXRULE and EXDATE values. Given an account, it also works out whether
 * the account organizes the invite and what the account's own answer is. newToICalendar and
 * newToVComponent turn the fields back into a calendar, replacing the summary with "Private" and
 * leaving out the details of a non-public invite unless private data is asked for. newCopy gives a
 * copy, on which makeInstanceInvite builds a single-instance exception. The effective end,
 * duration, answer and free/busy getters derive their values from the same fields.
 */
public class Invite {

    private MailItem.Type itemType = MailItem.Type.APPOINTMENT;
    private String method;
    private TimeZoneMap tzMap;
    private boolean isOrganizer;
    private String uid;
    private int seqNo;
    private int lastFullSeqNo;
    private long dtStamp;
    private long lastModified;
    private String name;
    private String location;
    private String description;
    private String descriptionHtml;
    private String fragment;
    private ParsedDateTime dtStart;
    private ParsedDateTime dtEnd;
    private ParsedDuration duration;
    private boolean allDay;
    private Recurrence.IRecurrence recurrence;
    private RecurId recurId;
    private ZOrganizer organizer;
    private final List<ZAttendee> attendees = new ArrayList<>();
    private String status = IcalXmlStrMap.STATUS_CONFIRMED;
    private String freeBusy;
    private String transparency = IcalXmlStrMap.TRANSP_OPAQUE;
    private String classProp = IcalXmlStrMap.CLASS_PUBLIC;
    private String priority;
    private String percentComplete;
    private long completed;
    private String url;
    private final Set<String> categories = new LinkedHashSet<>();
    private final List<ZProperty> xprops = new ArrayList<>();
    private final List<Alarm> alarms = new ArrayList<>();
    private String partStat;
    private boolean rsvp;
    private int mailItemId;
    private int componentNum;
    private CalendarItem calItem;
    private boolean localOnly;
    private boolean sentByMe;
    private boolean hasAttachment;

    /** A new invite of the method, with the zones of the map, that the account organizes or not. */
    public Invite(String method, TimeZoneMap tzMap, boolean isOrganizer) {
        this.method = method;
        this.tzMap = tzMap == null ? new TimeZoneMap(ICalTimeZone.getUTC()) : tzMap;
        this.isOrganizer = isOrganizer;
        this.dtStamp = System.currentTimeMillis();
        this.partStat = isOrganizer ? IcalXmlStrMap.PARTSTAT_ACCEPTED : IcalXmlStrMap.PARTSTAT_NEEDS_ACTION;
    }

    public Invite(MailItem.Type type, String method, TimeZoneMap tzMap, boolean isOrganizer) {
        this(method, tzMap, isOrganizer);
        this.itemType = type;
    }

    /**
     * The invites of the calendar (each VEVENT and VTODO), for the account: its time zones, its
     * method, and whether the account organizes each one and how it answered it.
     */
    public static List<Invite> createFromCalendar(Account account, String fragment, ZVCalendar cal, boolean sentByMe)
            throws ServiceException {
        TimeZoneMap tzmap = new TimeZoneMap(Util.getAccountTimeZone(account));
        for (Iterator<ZComponent> it = cal.getComponentIterator(); it.hasNext(); ) {
            ZComponent comp = it.next();
            if (comp.getTok() == ICalTok.VTIMEZONE) {
                tzmap.add(ICalTimeZone.fromVTimeZone(comp));
            }
        }
        String method = cal.getMethod().toUpperCase(Locale.ROOT);
        List<Invite> invites = new ArrayList<>();
        int compNum = 0;
        for (Iterator<ZComponent> it = cal.getComponentIterator(); it.hasNext(); ) {
            ZComponent comp = it.next();
            if (comp.getTok() != ICalTok.VEVENT && comp.getTok() != ICalTok.VTODO) {
                continue;
            }
            Invite inv = new Invite(method, tzmap.clone(), false);
            inv.itemType = comp.getTok() == ICalTok.VTODO ? MailItem.Type.TASK : MailItem.Type.APPOINTMENT;
            inv.fragment = fragment;
            inv.sentByMe = sentByMe;
            inv.componentNum = compNum++;
            inv.readComponent(comp, account);
            invites.add(inv);
        }
        return invites;
    }

    /** As createFromCalendar, the invites then tied to the mail item of the mailbox. */
    public static List<Invite> createFromCalendar(Account account, String fragment, ZVCalendar cal, boolean sentByMe,
            Mailbox mbox, int mailItemId) throws ServiceException {
        List<Invite> invites = createFromCalendar(account, fragment, cal, sentByMe);
        for (Invite inv : invites) {
            inv.setMailItemId(mailItemId);
        }
        return invites;
    }

    private void readComponent(ZComponent comp, Account account) throws ServiceException {
        List<Recurrence.IRecurrence> addRules = new ArrayList<>();
        List<Recurrence.IRecurrence> subRules = new ArrayList<>();
        List<String> rrules = new ArrayList<>();
        List<String> exrules = new ArrayList<>();
        List<ParsedDateTime> rdates = new ArrayList<>();
        List<ParsedDateTime> exdates = new ArrayList<>();
        String intendedStatus = null;
        try {
            for (Iterator<ZProperty> it = comp.getPropertyIterator(); it.hasNext(); ) {
                ZProperty prop = it.next();
                ICalTok tok = prop.getToken();
                if (tok == null) {
                    if (prop.getName().startsWith("X-")) {
                        xprops.add(prop);
                    }
                    continue;
                }
                switch (tok) {
                    case UID:
                        uid = prop.getValue();
                        break;
                    case SEQUENCE:
                        seqNo = prop.getIntValue();
                        break;
                    case DTSTAMP:
                        dtStamp = ParsedDateTime.parse(prop, tzMap).getUtcTime();
                        break;
                    case LAST_MODIFIED:
                        lastModified = ParsedDateTime.parse(prop, tzMap).getUtcTime();
                        break;
                    case SUMMARY:
                        name = prop.getValue();
                        break;
                    case LOCATION:
                        location = prop.getValue();
                        break;
                    case DESCRIPTION:
                        description = prop.getValue();
                        break;
                    case X_ALT_DESC:
                        descriptionHtml = prop.getValue();
                        break;
                    case DTSTART:
                        dtStart = ParsedDateTime.parse(prop, tzMap);
                        break;
                    case DTEND:
                    case DUE:
                        dtEnd = ParsedDateTime.parse(prop, tzMap);
                        break;
                    case DURATION:
                        duration = ParsedDuration.parse(prop.getValue());
                        break;
                    case RRULE:
                        rrules.add(prop.getValue());
                        break;
                    case EXRULE:
                        exrules.add(prop.getValue());
                        break;
                    case RDATE:
                    case EXDATE:
                        for (String v : prop.getValueList()) {
                            ZProperty one = new ZProperty(prop.getName(), v);
                            for (Iterator<ZParameter> pit = prop.parameterIterator(); pit.hasNext(); ) {
                                one.addParameter(pit.next());
                            }
                            (tok == ICalTok.RDATE ? rdates : exdates).add(ParsedDateTime.parse(one, tzMap));
                        }
                        break;
                    case RECURRENCE_ID:
                        recurId = RecurId.fromProperty(prop, tzMap);
                        break;
                    case ORGANIZER:
                        organizer = new ZOrganizer(prop);
                        break;
                    case ATTENDEE:
                        attendees.add(new ZAttendee(prop));
                        break;
                    case STATUS:
                        status = IcalXmlStrMap.toXml("STATUS", prop.getValue());
                        break;
                    case TRANSP:
                        transparency = IcalXmlStrMap.toXml("TRANSP", prop.getValue());
                        break;
                    case CLASS:
                        classProp = IcalXmlStrMap.toXml("CLASS", prop.getValue());
                        break;
                    case PRIORITY:
                        priority = prop.getValue();
                        break;
                    case PERCENT_COMPLETE:
                        percentComplete = prop.getValue();
                        break;
                    case COMPLETED:
                        completed = ParsedDateTime.parse(prop, tzMap).getUtcTime();
                        break;
                    case URL:
                        url = prop.getValue();
                        break;
                    case CATEGORIES:
                        categories.addAll(prop.getValueList());
                        break;
                    case X_MICROSOFT_CDO_INTENDEDSTATUS:
                    case X_MICROSOFT_CDO_BUSYSTATUS:
                        if (intendedStatus == null || tok == ICalTok.X_MICROSOFT_CDO_INTENDEDSTATUS) {
                            intendedStatus = prop.getValue();
                        }
                        xprops.add(prop);
                        break;
                    default:
                        if (prop.getName().startsWith("X-")) {
                            xprops.add(prop);
                        }
                        break;
                }
            }
        } catch (ParseException e) {
            throw ServiceException.PARSE_ERROR("malformed date in the iCalendar component: " + e.getMessage(), e);
        }
        for (Iterator<ZComponent> it = comp.getComponentIterator(); it.hasNext(); ) {
            ZComponent sub = it.next();
            if (sub.getTok() == ICalTok.VALARM) {
                alarms.add(Alarm.parse(sub, tzMap));
            }
        }
        allDay = dtStart != null && !dtStart.hasTime();
        freeBusy = fromIntendedStatus(intendedStatus);
        if (!rrules.isEmpty() || !rdates.isEmpty()) {
            for (String r : rrules) {
                addRules.add(new Recurrence.SimpleRepeatingRule(dtStart, getEffectiveDuration(), new ZRecur(r, tzMap), null));
            }
            if (!rdates.isEmpty()) {
                addRules.add(new Recurrence.SingleDates(rdates, getEffectiveDuration()));
            }
            for (String r : exrules) {
                subRules.add(new Recurrence.SimpleRepeatingRule(dtStart, getEffectiveDuration(), new ZRecur(r, tzMap), null));
            }
            if (!exdates.isEmpty()) {
                subRules.add(new Recurrence.SingleDates(exdates, getEffectiveDuration()));
            }
            recurrence = new Recurrence.RecurrenceRule(dtStart, getEffectiveDuration(), null, addRules, subRules);
        }
        if (uid == null) {
            uid = UUID.randomUUID().toString();
        }
        lastFullSeqNo = seqNo;
        if (account != null) {
            isOrganizer = organizer == null ? !ICalTok.REPLY.toString().equals(method) || attendees.isEmpty()
                    : addressMatches(account, organizer.getAddress())
                            || (organizer.hasSentBy() && addressMatches(account, organizer.getSentBy()));
            ZAttendee me = getMatchingAttendee(account);
            partStat = isOrganizer ? IcalXmlStrMap.PARTSTAT_ACCEPTED
                    : me != null ? me.getPartStat() : IcalXmlStrMap.PARTSTAT_NEEDS_ACTION;
            rsvp = me != null && me.getRsvp() != null && me.getRsvp();
        }
    }

    private static String fromIntendedStatus(String intended) {
        if (intended == null) {
            return null;
        }
        switch (intended.toUpperCase(Locale.ROOT)) {
            case "FREE":
                return IcalXmlStrMap.FBTYPE_FREE;
            case "TENTATIVE":
                return IcalXmlStrMap.FBTYPE_BUSY_TENTATIVE;
            case "OOF":
                return IcalXmlStrMap.FBTYPE_BUSY_UNAVAILABLE;
            default:
                return IcalXmlStrMap.FBTYPE_BUSY;
        }
    }

    private static String toIntendedStatus(String fb) {
        if (IcalXmlStrMap.FBTYPE_FREE.equals(fb)) {
            return "FREE";
        } else if (IcalXmlStrMap.FBTYPE_BUSY_TENTATIVE.equals(fb)) {
            return "TENTATIVE";
        } else if (IcalXmlStrMap.FBTYPE_BUSY_UNAVAILABLE.equals(fb)) {
            return "OOF";
        }
        return "BUSY";
    }

    /** Whether the address is the account's, or one of its aliases. */
    static boolean addressMatches(Account account, String address) {
        if (account == null || address == null) {
            return false;
        }
        String a = CalendarUser.stripMailto(address);
        if (a.equalsIgnoreCase(account.getName())) {
            return true;
        }
        String[] aliases = account.getMultiAttr("lorlanixMailAlias");
        if (aliases != null) {
            for (String alias : aliases) {
                if (a.equalsIgnoreCase(alias)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The invite as a calendar of its method holding its component and the time zones it uses. */
    public ZVCalendar newToICalendar(boolean includePrivateData) throws ServiceException {
        ZVCalendar cal = new ZVCalendar();
        cal.addProperty(new ZProperty(ICalTok.PRODID, "-//Lorlanix//Calendar//EN"));
        cal.addProperty(new ZProperty(ICalTok.VERSION, "2.0"));
        cal.addProperty(new ZProperty(ICalTok.METHOD, method == null ? ICalTok.PUBLISH.toString() : method));
        Set<String> tzids = new LinkedHashSet<>();
        for (ParsedDateTime dt : new ParsedDateTime[] { dtStart, dtEnd, recurId == null ? null : recurId.getDt() }) {
            if (dt != null && dt.getTZName() != null) {
                tzids.add(dt.getTZName());
            }
        }
        for (String tzid : tzids) {
            ICalTimeZone tz = tzMap.getTimeZone(tzid);
            if (tz == null) {
                tz = ICalTimeZone.lookupByTZID(tzid);
            }
            if (tz != null) {
                cal.addComponent(tz.newToVTimeZone());
            }
        }
        cal.addComponent(newToVComponent(false, includePrivateData));
        return cal;
    }

    /** The invite as a VEVENT or VTODO; without private data a private invite shows only its times. */
    public ZComponent newToVComponent(boolean useOutlookCompatAllDayEvents, boolean includePrivateData) {
        boolean hide = !includePrivateData && !isPublic();
        ZComponent comp = new ZComponent(isTodo() ? ICalTok.VTODO : ICalTok.VEVENT);
        comp.addProperty(new ZProperty(ICalTok.UID, uid));
        comp.addProperty(new ZProperty(ICalTok.SUMMARY, hide ? "Private" : name == null ? "" : name));
        if (!hide && location != null && !location.isEmpty()) {
            comp.addProperty(new ZProperty(ICalTok.LOCATION, location));
        }
        if (!hide && description != null) {
            comp.addProperty(new ZProperty(ICalTok.DESCRIPTION, description));
        }
        if (!hide && descriptionHtml != null) {
            ZProperty html = new ZProperty(ICalTok.X_ALT_DESC, descriptionHtml);
            html.addParameter(new ZParameter(ICalTok.FMTTYPE, "text/html"));
            comp.addProperty(html);
        }
        if (organizer != null) {
            comp.addProperty(organizer.toProperty());
        }
        if (!hide) {
            for (ZAttendee at : attendees) {
                comp.addProperty(at.toProperty());
            }
        }
        if (dtStart != null) {
            comp.addProperty(dtStart.toProperty(ICalTok.DTSTART.toString()));
        }
        if (dtEnd != null) {
            comp.addProperty(dtEnd.toProperty(isTodo() ? ICalTok.DUE.toString() : ICalTok.DTEND.toString()));
        } else if (duration != null) {
            comp.addProperty(new ZProperty(ICalTok.DURATION, duration.toString()));
        }
        if (recurrence != null) {
            for (ZProperty p : recurrence.toZProperties(false)) {
                comp.addProperty(p);
            }
        }
        if (recurId != null) {
            comp.addProperty(recurId.toProperty());
        }
        comp.addProperty(new ZProperty(ICalTok.STATUS, IcalXmlStrMap.toIcal("STATUS", status)));
        if (!isTodo()) {
            comp.addProperty(new ZProperty(ICalTok.TRANSP, IcalXmlStrMap.toIcal("TRANSP", transparency)));
        }
        comp.addProperty(new ZProperty(ICalTok.CLASS, IcalXmlStrMap.toIcal("CLASS", classProp)));
        if (priority != null) {
            comp.addProperty(new ZProperty(ICalTok.PRIORITY, priority));
        }
        if (percentComplete != null) {
            comp.addProperty(new ZProperty(ICalTok.PERCENT_COMPLETE, percentComplete));
        }
        if (completed != 0) {
            comp.addProperty(new ZProperty(ICalTok.COMPLETED, ParsedDateTime.fromUTCTime(completed).getDateTimePartString()));
        }
        if (url != null) {
            comp.addProperty(new ZProperty(ICalTok.URL, url));
        }
        if (!hide && !categories.isEmpty()) {
            comp.addProperty(new ZProperty(ICalTok.CATEGORIES, String.join(",", categories)));
        }
        if (allDay) {
            comp.addProperty(new ZProperty(ICalTok.X_MICROSOFT_CDO_ALLDAYEVENT, true));
        }
        boolean hasIntended = false;
        for (ZProperty x : xprops) {
            if (x.getToken() == ICalTok.X_MICROSOFT_CDO_INTENDEDSTATUS) {
                hasIntended = true;
                x = new ZProperty(x.getName(), toIntendedStatus(getFreeBusy()));
            } else if (x.getToken() == ICalTok.X_MICROSOFT_CDO_ALLDAYEVENT) {
                continue;
            }
            comp.addProperty(x);
        }
        if (!hasIntended && freeBusy != null && !isTodo()) {
            comp.addProperty(new ZProperty(ICalTok.X_MICROSOFT_CDO_INTENDEDSTATUS, toIntendedStatus(freeBusy)));
        }
        comp.addProperty(new ZProperty(ICalTok.DTSTAMP, ParsedDateTime.fromUTCTime(dtStamp == 0 ? System.currentTimeMillis() : dtStamp)
                .getDateTimePartString()));
        if (lastModified != 0) {
            comp.addProperty(new ZProperty(ICalTok.LAST_MODIFIED, ParsedDateTime.fromUTCTime(lastModified).getDateTimePartString()));
        }
        comp.addProperty(new ZProperty(ICalTok.SEQUENCE, seqNo));
        for (Alarm alarm : alarms) {
            comp.addComponent(alarm.toZComponent());
        }
        return comp;
    }

    /** A copy that may be changed without changing this invite (same calendar item and mail item). */
    public Invite newCopy() {
        Invite copy = new Invite(method, tzMap.clone(), isOrganizer);
        copy.itemType = itemType;
        copy.uid = uid;
        copy.seqNo = seqNo;
        copy.lastFullSeqNo = lastFullSeqNo;
        copy.dtStamp = dtStamp;
        copy.lastModified = lastModified;
        copy.name = name;
        copy.location = location;
        copy.description = description;
        copy.descriptionHtml = descriptionHtml;
        copy.fragment = fragment;
        copy.dtStart = dtStart;
        copy.dtEnd = dtEnd;
        copy.duration = duration;
        copy.allDay = allDay;
        copy.recurrence = recurrence == null ? null : recurrence.clone();
        copy.recurId = recurId;
        copy.organizer = organizer == null ? null : new ZOrganizer(organizer);
        for (ZAttendee at : attendees) {
            copy.attendees.add(new ZAttendee(at));
        }
        copy.status = status;
        copy.freeBusy = freeBusy;
        copy.transparency = transparency;
        copy.classProp = classProp;
        copy.priority = priority;
        copy.percentComplete = percentComplete;
        copy.completed = completed;
        copy.url = url;
        copy.categories.addAll(categories);
        copy.xprops.addAll(xprops);
        for (Alarm alarm : alarms) {
            copy.alarms.add(alarm.newCopy());
        }
        copy.partStat = partStat;
        copy.rsvp = rsvp;
        copy.mailItemId = mailItemId;
        copy.componentNum = componentNum;
        copy.calItem = calItem;
        copy.localOnly = localOnly;
        copy.sentByMe = sentByMe;
        copy.hasAttachment = hasAttachment;
        return copy;
    }

    /**
     * An exception of this series for its instance that starts at the time: the series' data, at
     * that start with the series' duration, without recurrence rule, as a new invite.
     */
    public Invite makeInstanceInvite(ParsedDateTime recurIdDt) throws ServiceException {
        Invite inst = newCopy();
        inst.recurrence = null;
        ParsedDateTime start = dtStart != null && dtStart.getTimeZone() != null && recurIdDt.hasTime()
                ? recurIdDt.toTimeZone(dtStart.getTimeZone()) : recurIdDt;
        inst.recurId = new RecurId(start, RecurId.RANGE_NONE);
        ParsedDuration dur = getEffectiveDuration();
        inst.dtStart = start;
        inst.dtEnd = dur == null ? null : start.add(dur);
        inst.duration = null;
        inst.mailItemId = 0;
        return inst;
    }

    /** The invite's message (the calendar item's part of its mail item), or null. */
    public MimeMessage getMimeMessage() throws ServiceException {
        return calItem == null ? null : calItem.getSubpartMessage(mailItemId);
    }

    /** The invite's message; this stand-in has no converters to run on it. */
    public MimeMessage getMimeMessage(boolean runConverters) throws ServiceException {
        return getMimeMessage();
    }

    /** Adds a display alarm as the account's reminder preference asks (lorlanixPrefCalendarApptReminderWarningTime). */
    public static void setDefaultAlarm(Invite inv, Account account) throws ServiceException {
        if (!inv.alarms.isEmpty() || !inv.isEvent()) {
            return;
        }
        int minutes = account.getIntAttr("lorlanixPrefCalendarApptReminderWarningTime", 0);
        if (minutes > 0) {
            inv.alarms.add(Alarm.minutesBeforeStart(minutes));
        }
    }

    public ZAttendee getMatchingAttendee(Account account) throws ServiceException {
        for (ZAttendee at : attendees) {
            if (addressMatches(account, at.getAddress())) {
                return at;
            }
        }
        return null;
    }

    /** The attendee that is the account (the identity of the id being one of the account's own). */
    public ZAttendee getMatchingAttendee(Account account, String identityId) throws ServiceException {
        return getMatchingAttendee(account);
    }

    public ZAttendee getMatchingAttendee(String address) {
        for (ZAttendee at : attendees) {
            if (at.addressMatches(address)) {
                return at;
            }
        }
        return null;
    }

    /** The account's answer to the invite: AC for its organizer, else its attendee's status. */
    public String getEffectivePartStat() throws ServiceException {
        if (isOrganizer) {
            return IcalXmlStrMap.PARTSTAT_ACCEPTED;
        }
        if (calItem != null) {
            ZAttendee me = getMatchingAttendee(calItem.getAccount());
            if (me != null && me.hasPartStat()) {
                return me.getPartStat();
            }
        }
        return partStat == null ? IcalXmlStrMap.PARTSTAT_NEEDS_ACTION : partStat;
    }

    /** How the invite shows in free/busy, given the account's answer and the invite's status. */
    public String getFreeBusyActual() throws ServiceException {
        if (IcalXmlStrMap.TRANSP_TRANSPARENT.equals(transparency) || isCancel()) {
            return IcalXmlStrMap.FBTYPE_FREE;
        }
        String ps = getEffectivePartStat();
        if (IcalXmlStrMap.PARTSTAT_DECLINED.equals(ps)) {
            return IcalXmlStrMap.FBTYPE_FREE;
        }
        if (IcalXmlStrMap.PARTSTAT_TENTATIVE.equals(ps) || IcalXmlStrMap.PARTSTAT_NEEDS_ACTION.equals(ps)) {
            return IcalXmlStrMap.FBTYPE_BUSY.equals(getFreeBusy()) ? IcalXmlStrMap.FBTYPE_BUSY_TENTATIVE : getFreeBusy();
        }
        return getFreeBusy();
    }

    /** The start plus the duration, the end given, or a day after the start of an all-day event. */
    public ParsedDateTime getEffectiveEndTime() {
        if (dtEnd != null) {
            return dtEnd;
        }
        if (dtStart == null) {
            return null;
        }
        if (duration != null) {
            return dtStart.add(duration);
        }
        return allDay && isEvent() ? dtStart.add(ParsedDuration.ONE_DAY) : dtStart;
    }

    public ParsedDuration getEffectiveDuration() {
        if (duration != null) {
            return duration;
        }
        if (dtStart == null) {
            return null;
        }
        ParsedDateTime end = getEffectiveEndTime();
        return end == null ? null : end.difference(dtStart);
    }

    public MailItem.Type getItemType() {
        return itemType;
    }

    public void setItemType(MailItem.Type itemType) {
        this.itemType = itemType;
    }

    public boolean isEvent() {
        return itemType != MailItem.Type.TASK;
    }

    public boolean isTodo() {
        return itemType == MailItem.Type.TASK;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public TimeZoneMap getTimeZoneMap() {
        return tzMap;
    }

    public void setTimeZoneMap(TimeZoneMap tzMap) {
        this.tzMap = tzMap;
    }

    public boolean isOrganizer() {
        return isOrganizer;
    }

    public void setIsOrganizer(boolean isOrganizer) {
        this.isOrganizer = isOrganizer;
    }

    /** Whether the account organizes the invite: it has no organizer or the account is it. */
    public void setIsOrganizer(Account account) {
        isOrganizer = organizer == null || addressMatches(account, organizer.getAddress());
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(int seqNo) {
        this.seqNo = seqNo;
    }

    /** The sequence number of the last change of more than the attendees' answers. */
    public int getLastFullSeqNo() {
        return lastFullSeqNo;
    }

    public void setLastFullSeqNo(int seqNo) {
        this.lastFullSeqNo = seqNo;
    }

    public long getDTStamp() {
        return dtStamp;
    }

    public void setDtStamp(long dtStamp) {
        this.dtStamp = dtStamp;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getDescription() throws ServiceException {
        return description;
    }

    public String getDescriptionHtml() throws ServiceException {
        return descriptionHtml;
    }

    public void setDescription(String description, String descriptionHtml) {
        this.description = description;
        this.descriptionHtml = descriptionHtml;
    }

    public String getFragment() {
        return fragment;
    }

    public void setFragment(String fragment) {
        this.fragment = fragment;
    }

    public ParsedDateTime getStartTime() {
        return dtStart;
    }

    public void setDtStart(ParsedDateTime dtStart) {
        this.dtStart = dtStart;
        if (dtStart != null) {
            allDay = !dtStart.hasTime();
        }
    }

    public ParsedDateTime getEndTime() {
        return dtEnd;
    }

    public void setDtEnd(ParsedDateTime dtEnd) {
        this.dtEnd = dtEnd;
        if (dtEnd != null) {
            duration = null;
        }
    }

    public ParsedDuration getDuration() {
        return duration;
    }

    /** The duration; an end already set stays (callers set the end and then its duration). */
    public void setDuration(ParsedDuration duration) {
        this.duration = duration;
    }

    public boolean isAllDayEvent() {
        return allDay;
    }

    public void setIsAllDayEvent(boolean allDay) {
        this.allDay = allDay;
    }

    public boolean isRecurrence() {
        return recurrence != null;
    }

    public Recurrence.IRecurrence getRecurrence() {
        return recurrence;
    }

    public void setRecurrence(Recurrence.IRecurrence recurrence) {
        this.recurrence = recurrence;
    }

    public boolean hasRecurId() {
        return recurId != null;
    }

    public RecurId getRecurId() {
        return recurId;
    }

    public void setRecurId(RecurId recurId) {
        this.recurId = recurId;
    }

    public boolean hasOrganizer() {
        return organizer != null;
    }

    public ZOrganizer getOrganizer() {
        return organizer;
    }

    public void setOrganizer(ZOrganizer organizer) {
        this.organizer = organizer;
    }

    public List<ZAttendee> getAttendees() {
        return attendees;
    }

    /** Adds the attendee, in place of one of the same address. */
    public void addAttendee(ZAttendee attendee) {
        attendees.removeIf(at -> at.addressMatches(attendee.getAddress()));
        attendees.add(attendee);
    }

    public void clearAttendees() {
        attendees.clear();
    }

    public boolean hasOtherAttendees() {
        return !attendees.isEmpty();
    }

    /** The status code (TENT, CONF, CANC; for tasks NEED, COMP, INPR, ...). */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isCancel() {
        return ICalTok.CANCEL.toString().equalsIgnoreCase(method) || IcalXmlStrMap.STATUS_CANCELLED.equals(status);
    }

    /** The free/busy code the invite asks for (F, B, T, O): its own, else from its transparency. */
    public String getFreeBusy() {
        if (freeBusy != null) {
            return freeBusy;
        }
        if (IcalXmlStrMap.TRANSP_TRANSPARENT.equals(transparency)) {
            return IcalXmlStrMap.FBTYPE_FREE;
        }
        return IcalXmlStrMap.STATUS_TENTATIVE.equals(status) ? IcalXmlStrMap.FBTYPE_BUSY_TENTATIVE : IcalXmlStrMap.FBTYPE_BUSY;
    }

    public void setFreeBusy(String freeBusy) {
        this.freeBusy = freeBusy;
    }

    public String getTransparency() {
        return transparency;
    }

    public void setTransparency(String transparency) {
        this.transparency = transparency;
    }

    public String getClassProp() {
        return classProp;
    }

    public void setClassProp(String classProp) {
        this.classProp = classProp;
    }

    public boolean isPublic() {
        return classProp == null || IcalXmlStrMap.CLASS_PUBLIC.equals(classProp);
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    /** Priorities 1-4 are high (RFC 5545 3.8.1.9). */
    public boolean isHighPriority() {
        int p = priorityValue();
        return p >= 1 && p <= 4;
    }

    /** Priorities 6-9 are low. */
    public boolean isLowPriority() {
        return priorityValue() >= 6;
    }

    private int priorityValue() {
        try {
            return priority == null ? 0 : Integer.parseInt(priority.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getPercentComplete() {
        return percentComplete;
    }

    public void setPercentComplete(String percentComplete) {
        this.percentComplete = percentComplete;
    }

    public long getCompleted() {
        return completed;
    }

    public void setCompleted(long completed) {
        this.completed = completed;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<String> getCategories() {
        return new ArrayList<>(categories);
    }

    public void addCategory(String category) {
        categories.add(category);
    }

    public void clearCategories() {
        categories.clear();
    }

    public void addXProp(ZProperty prop) {
        xprops.add(prop);
    }

    /** The first X- property of the name, or null. */
    public ZProperty getXProperty(String propName) {
        for (ZProperty x : xprops) {
            if (x.getName().equalsIgnoreCase(propName)) {
                return x;
            }
        }
        return null;
    }

    public Iterator<ZProperty> xpropsIterator() {
        return xprops.iterator();
    }

    public void clearXProps() {
        xprops.clear();
    }

    public List<Alarm> getAlarms() {
        return alarms;
    }

    public boolean hasAlarm() {
        return !alarms.isEmpty();
    }

    public void addAlarm(Alarm alarm) {
        alarms.add(alarm);
    }

    public void clearAlarms() {
        alarms.clear();
    }

    /** The account's own participation status code as the invite keeps it. */
    public String getPartStat() {
        return partStat;
    }

    public void setPartStat(String partStat) {
        this.partStat = partStat;
    }

    public Boolean getRsvp() {
        return rsvp;
    }

    public void setRsvp(boolean rsvp) {
        this.rsvp = rsvp;
    }

    /** The id of the mail item (message) that carried the invite, 0 when none did. */
    public int getMailItemId() {
        return mailItemId;
    }

    public void setMailItemId(int mailItemId) {
        this.mailItemId = mailItemId;
    }

    /** The index of the invite's component in its calendar. */
    public int getComponentNum() {
        return componentNum;
    }

    public void setComponentNum(int componentNum) {
        this.componentNum = componentNum;
    }

    public CalendarItem getCalendarItem() {
        return calItem;
    }

    public void setCalendarItem(CalendarItem calItem) {
        this.calItem = calItem;
    }

    /** Whether the invite is the account's own change that is sent to nobody (a local exception). */
    public boolean isLocalOnly() {
        return localOnly;
    }

    public void setLocalOnly(boolean localOnly) {
        this.localOnly = localOnly;
    }

    public boolean isSentByMe() {
        return sentByMe;
    }

    public void setSentByMe(boolean sentByMe) {
        this.sentByMe = sentByMe;
    }

    public boolean hasAttachment() {
        return hasAttachment;
    }

    public void setHasAttachment(boolean hasAttachment) {
        this.hasAttachment = hasAttachment;
    }

    @Override
    public String toString() {
        return "invite uid=" + uid + " seq=" + seqNo + " method=" + method + " start=" + dtStart
                + (recurId != null ? " rid=" + recurId : "") + (recurrence != null ? " recurring" : "")
                + " mailItem=" + mailItemId;
    }

    /** The X- property that keeps the HTML form of the description that the client gave. */
    private static final String X_DESCRIPTION_HTML = "X-LORLANIX-DESCRIPTION-HTML";

    /** The HTML description that the client gave (kept as an X- property), or null. */
    public String getXLorlanixDescriptionHtml() {
        ZProperty prop = getXProperty(X_DESCRIPTION_HTML);
        return prop == null ? null : prop.getValue();
    }

    public void setXLorlanixDescriptionHtml(String html) {
        xprops.removeIf(x -> x.getName().equalsIgnoreCase(X_DESCRIPTION_HTML));
        if (html != null) {
            xprops.add(new ZProperty(X_DESCRIPTION_HTML, html));
        }
    }

    /** The account of the organizer's address, or null when there is no organizer or no such account. */
    public Account getOrganizerAccount() throws ServiceException {
        if (organizer == null || organizer.getAddress() == null) {
            return null;
        }
        return com.lorlanix.cs.account.Provisioning.getInstance().get(com.lorlanix.common.account.Key.AccountBy.name,
                organizer.getAddress());
    }
}
