/*
 * Converts calendar appointments and tasks between the mailbox's representation and the
 * CalendarAppData a device syncs, in both directions. Three constructors fill event from a mailbox
 * calendar item, from one of its invites, or from a shared item that the owner's mailbox gives
 * over SOAP; encode then writes that data to the device. For the other direction, parse fills
 * event from a client Add or Change, and setCalendarItem, deleteCalendarItem or getMsg store it.
 * Private static helpers do the per-field work: fromInvite and fromInviteComponent read, toInvite
 * and getMsg write, and recurrenceOf and recurrenceInfo convert rules. The fields sentTimeZone and
 * hasExceptions are set only by parse and read by the later store or isEquivalent call, so parse
 * must run first on data a device sent.
 */
package com.lorlanix.zimbrasync.data;

import com.lorlanix.client.ZMailbox;
import com.lorlanix.common.calendar.ICalTimeZone;
import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.calendar.ParsedDuration;
import com.lorlanix.common.calendar.TimeZoneMap;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mailbox.calendar.Alarm;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.mailbox.calendar.RecurId;
import com.lorlanix.cs.mailbox.calendar.Recurrence;
import com.lorlanix.cs.mailbox.calendar.Util;
import com.lorlanix.cs.mailbox.calendar.ZAttendee;
import com.lorlanix.cs.mailbox.calendar.ZOrganizer;
import com.lorlanix.cs.mailbox.calendar.ZRecur;
import com.lorlanix.cs.util.AccountUtil;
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
import com.lorlanix.soap.mail.type.InviteComponent;
import com.lorlanix.soap.mail.type.Invitation;
import com.lorlanix.soap.mail.type.Msg;
import com.lorlanix.soap.mail.type.NumAttr;
import com.lorlanix.soap.mail.type.RecurrenceInfo;
import com.lorlanix.soap.mail.type.SimpleRepeatingRule;
import com.lorlanix.soap.mail.type.WkDay;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.data.CalendarAppData.EventData;
import com.lorlanix.zimbrasync.data.CalendarAppData.EventException;
import com.lorlanix.zimbrasync.data.CalendarAppData.EventRecurrence;
import com.lorlanix.zimbrasync.data.CalendarAppData.EventUser;
import com.lorlanix.zimbrasync.util.SyncUtil;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * An appointment or a task of a calendar folder as a device sees it (CalendarAppData), made from
 * the calendar item of the mailbox, from one of its invites, or from a calendar item of a shared
 * folder as SOAP gives it; and written back to the mailbox, or as the SOAP message that creates or
 * changes a shared one. The item's categories are its tags.
 */
public class MailboxCalendarAppData extends MailboxAppData {

    /** The line that ends the summary of an invite in front of its description. */
    private static final String INVITE_SEPARATOR = "*~*~*~*~*~*~*~*~*~*";

    /**
     * Namespaces of the Calendar and Tasks classes: written as the namespace of each encoded
     * element and matched against the namespace of each parsed one.
     */
    private static final String NS_CAL = "POOMCAL";
    private static final String NS_TASKS = "POOMTASKS";

    /**
     * The one holder of everything this object knows: every constructor and parse fill it, and
     * encode, the store methods and isEquivalent read it, so it is never null.
     */
    private final CalendarAppData event = new CalendarAppData();
    /**
     * Passed on to every encode call; it stays null after the no-argument constructor until
     * setProtocolVersion is called.
     */
    private ProtocolVersion protocolVersion;
    /** The TimeZone a device sent, read once the account's zone is known. */
    private String sentTimeZone;
    /** Whether the device sent Exceptions. */
    private boolean hasExceptions;
    /**
     * Set only by the three mailbox and SOAP constructors; data parsed from a device leaves it
     * false.
     */
    private boolean isDeclined;

    /**
     * Data to be filled from what a device sends.
     */
    public MailboxCalendarAppData() {
    }

    /**
     * The calendar item: its series (or its only invite) with the exceptions of the series.
     */
    public MailboxCalendarAppData(OperationContext octxt, CalendarItem calItem, ProtocolVersion protocolVersion)
            throws ServiceException {
        this.protocolVersion = protocolVersion;
        Account account = calItem.getAccount();
        // For an orphan item this is its first instance, so event.main then describes that single
        // instance.
        Invite def = getDefaultInvite(calItem);
        event.uid = calItem.getUid();
        // An item with no invites at all yields only a UID: event.main keeps its defaults and no
        // exceptions are added.
        if (def == null) {
            return;
        }
        // One zone is chosen from the default invite and reused for every exception below, so that
        // all instance times share the same reference zone.
        event.timeZone = zoneOf(def, account);
        fromInvite(event.main, def, event.timeZone);
        isDeclined = isDeclined(def);
        // the instances the series leaves out, and the ones that differ from it
        if (def.getRecurrence() instanceof Recurrence.RecurrenceRule) {
            // The subtraction rules of a RecurrenceRule hold the dates excluded from the series;
            // each one becomes a deleted exception keyed by its UTC start.
            for (Iterator<Recurrence.IRecurrence> it = ((Recurrence.RecurrenceRule) def.getRecurrence())
                    .subRulesIterator(); it.hasNext(); ) {
                Recurrence.IRecurrence sub = it.next();
                // Only SingleDates sub-rules are read as excluded dates; any other kind of
                // sub-rule adds nothing to the exceptions.
                if (sub instanceof Recurrence.SingleDates) {
                    for (ParsedDateTime dt : ((Recurrence.SingleDates) sub).getDates()) {
                        EventException ex = new EventException();
                        ex.deleted = true;
                        ex.exceptionStartTime = dt.getUtcTime();
                        event.exceptions.add(ex);
                    }
                }
            }
        }
        // Other invites count as exceptions only when the default invite recurs; otherwise they
        // are not sent at all.
        if (def.getRecurrence() != null) {
            for (Invite inv : calItem.getInvites()) {
                // The series invite itself, and any invite without a RecurId, is not an instance,
                // so it is skipped.
                if (inv == def || inv.getRecurId() == null) {
                    continue;
                }
                EventException ex = new EventException();
                // An exception is keyed by its RecurId, which is the original start of the
                // instance, not its possibly moved start; findException matches on this key.
                ex.exceptionStartTime = inv.getRecurId().getDt().getUtcTime();
                // A cancelled instance is sent as a deleted exception with no data; any other
                // instance carries its full data.
                if (inv.isCancel()) {
                    ex.deleted = true;
                } else {
                    ex.instance = new EventData();
                    fromInvite(ex.instance, inv, event.timeZone);
                    // an instance is never a series itself
                    ex.instance.recurrence = null;
                }
                event.exceptions.add(ex);
            }
        }
    }

    /**
     * One invite of the calendar item, as an item of its own: an instance of an orphan item, which
     * gets a UID of its own, or an invite a device sent.
     */
    public MailboxCalendarAppData(OperationContext octxt, CalendarItem calItem, ProtocolVersion protocolVersion,
            Invite inv) throws ServiceException {
        this.protocolVersion = protocolVersion;
        // calItem may be null for an invite a device sent on its own; the account is then null and
        // zoneOf falls back to UTC.
        Account account = calItem != null ? calItem.getAccount() : null;
        // For an orphan item with UID "abc" and an invite with mail item id 257, this gives
        // "abc_orphan_257", which InviteUid.parseOrphanInviteUid splits back into its two parts.
        event.uid = calItem != null && isOrphan(calItem)
                ? InviteUid.makeOrphanInviteUid(calItem.getUid(), inv.getMailItemId()) : inv.getUid();
        event.timeZone = zoneOf(inv, account);
        fromInvite(event.main, inv, event.timeZone);
        // An instance invite is never sent as a series, so any recurrence that fromInvite read is
        // dropped; a series invite keeps its recurrence.
        event.main.recurrence = inv.getRecurId() == null ? event.main.recurrence : null;
        isDeclined = isDeclined(inv);
    }

    /**
     * A calendar item of a folder another account shares, as the owner's mailbox gives it over
     * SOAP, with the invite to send.
     */
    public MailboxCalendarAppData(OperationContext octxt, CalendarItemInfo cii, ProtocolVersion protocolVersion,
            Invitation inv, Mailbox mbox, ZMailbox zMailbox, Account owner) throws ServiceException, ParseException {
        this.protocolVersion = protocolVersion;
        InviteComponent comp = inv.getInviteComponent();
        // getOrphan is a Boolean that may be null; a null value counts as not orphan.
        boolean orphan = cii.getOrphan() != null && cii.getOrphan();
        // The orphan UID is built from the SOAP invitation id, which plays the same part as the
        // mail item id does in the mailbox constructor.
        event.uid = orphan ? InviteUid.makeOrphanInviteUid(cii.getUid(), inv.getId()) : cii.getUid();
        ICalTimeZone accountTz = Util.getAccountTimeZone(mbox.getAccount());
        // The zone is taken from the DTSTART's TZID; a missing TZID, or one that lookupByTZID does
        // not know, falls back to the account's zone below.
        event.timeZone = comp.getDtStart() != null && comp.getDtStart().getTimezone() != null
                ? ICalTimeZone.lookupByTZID(comp.getDtStart().getTimezone()) : null;
        if (event.timeZone == null) {
            event.timeZone = accountTz;
        }
        // The chosen zone becomes the local zone of this map, and every SOAP time of the item,
        // instances included, is parsed through it.
        TimeZoneMap tzMap = new TimeZoneMap(event.timeZone);
        fromInviteComponent(event.main, comp, tzMap, "task".equals(inv.getCalItemType()));
        // A null IsOrganizer counts as not the organizer, so a DE participation status on such an
        // invite counts as declined.
        isDeclined = !Boolean.TRUE.equals(comp.getIsOrganizer()) && "DE".equals(comp.getPartStat());
        // An orphan's invite is sent alone, and a non-recurring item has no exceptions, so neither
        // needs the rest of this constructor.
        if (orphan || comp.getRecurrence() == null) {
            return;
        }
        // The excluded dates of the recurrence become deleted exceptions, with their times
        // resolved through the same map.
        for (ExcludeRecurrenceInfo exclude : comp.getRecurrence().getRulesExclude()) {
            for (DtTimeInfo dt : exclude.getDates()) {
                EventException ex = new EventException();
                ex.deleted = true;
                ex.exceptionStartTime = timeOf(dt, tzMap);
                event.exceptions.add(ex);
            }
        }
        // The comparison is by identity, so inv is skipped only when it is the same object as one
        // of cii's invites.
        for (Invitation other : cii.getInvites()) {
            if (other == inv || other.getRecurrenceId() == null) {
                continue;
            }
            InviteComponent otherComp = other.getInviteComponent();
            EventException ex = new EventException();
            // The recurrence id string is parsed in tzMap, so a time without a zone is read in the
            // item's local zone.
            ex.exceptionStartTime = ParsedDateTime.parse(other.getRecurrenceId(), tzMap).getUtcTime();
            if ("CANC".equals(otherComp.getStatus())) {
                ex.deleted = true;
            } else {
                ex.instance = new EventData();
                // Whether an instance is a task is taken from inv, the invite being sent, not from
                // the other invitation.
                fromInviteComponent(ex.instance, otherComp, tzMap, "task".equals(inv.getCalItemType()));
                ex.instance.recurrence = null;
            }
            event.exceptions.add(ex);
        }
    }

    public CalendarAppData getCalendarAppData() {
        return event;
    }

    /**
     * Needed for data built with the no-argument constructor, which has no version until this is
     * called.
     */
    public void setProtocolVersion(ProtocolVersion protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * Whether the user, an attendee, declined the meeting.
     */
    public boolean isDeclined() {
        return isDeclined;
    }

    /**
     * The organizer never counts as declining; for an attendee the effective participation status
     * must be DE.
     */
    private static boolean isDeclined(Invite inv) throws ServiceException {
        return !inv.isOrganizer() && "DE".equals(inv.getEffectivePartStat());
    }

    /**
     * The series' invite of the calendar item; for an item without one (an orphan), its first
     * invite.
     */
    public static Invite getDefaultInvite(CalendarItem calItem) {
        // getDefaultInviteOrNull gives null for an orphan item; the first invite then stands in,
        // and the result is null only when the item has no invites.
        Invite inv = calItem.getDefaultInviteOrNull();
        if (inv == null && calItem.getInvites().length > 0) {
            inv = calItem.getInvites()[0];
        }
        return inv;
    }

    /**
     * Whether the calendar item holds instances of a series without the series: one of its invites
     * is an instance, and none of them recurs.
     */
    public static boolean isOrphan(CalendarItem calItem) {
        // For example, invites [an instance with a RecurId and no recurrence] give true, while a
        // single plain appointment with no RecurId gives false.
        Invite[] invites = calItem.getInvites();
        if (invites == null || invites.length == 0) {
            return false;
        }
        boolean isException = false;
        for (Invite inv : invites) {
            // Any recurring invite means the series is present, so the answer is false at once,
            // without checking the remaining invites.
            if (inv.getRecurrence() != null) {
                return false;
            }
            if (inv.getRecurId() != null) {
                isException = true;
            }
        }
        return isException;
    }

    /**
     * Whether the event the device sent is organized by the account (its organizer's address is
     * one of the account's).
     */
    public boolean isOrganizer(Mailbox mbox) throws ServiceException {
        return isOrganizer(mbox.getAccount());
    }

    public boolean isOrganizer(Account account) throws ServiceException {
        // A missing or empty organizer address gives false, which lets a caller follow up with
        // setDefaultOrganizer.
        EventUser org = event.main.organizer;
        return org != null && org.email != null && org.email.length() > 0
                && AccountUtil.addressMatchesAccount(account, org.email);
    }

    /**
     * Makes the account the organizer of the event the device sent.
     */
    public void setDefaultOrganizer(Mailbox mbox) throws ServiceException {
        setDefaultOrganizer(mbox.getAccount());
    }

    public void setDefaultOrganizer(Account account) {
        // The display name is preferred; the cn is used only when the account has no display name,
        // and the address is always the account name.
        String name = account.getDisplayName();
        event.main.setOrganizer(name != null ? name : account.getCn(), account.getName());
    }

    /**
     * Whether the event the device sent says nothing the stored one does not: the same values
     * for what it sent, and the same exceptions when it sent them.
     */
    public boolean isEquivalent(MailboxCalendarAppData sent) {
        // The main data is compared first; exceptions are compared only when the device sent an
        // Exceptions element, since leaving it out keeps the stored ones.
        if (!event.main.isEquivalent(sent.event.main)) {
            return false;
        }
        if (!sent.hasExceptions) {
            return true;
        }
        // The counts must match, so a stored exception that the device left out also makes the two
        // differ.
        if (event.exceptions.size() != sent.event.exceptions.size()) {
            return false;
        }
        for (EventException ex : sent.event.exceptions) {
            // Every sent exception must match a stored one at the same second and with the same
            // deleted flag.
            EventException mine = findException(ex.exceptionStartTime);
            if (mine == null || mine.deleted != ex.deleted) {
                return false;
            }
            // A non-deleted sent exception without instance data is satisfied by the matching
            // deleted flag alone.
            if (!ex.deleted && ex.instance != null && (mine.instance == null || !mine.instance.isEquivalent(ex.instance))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same for the one instance that starts at instanceId, when one is given.
     */
    public boolean isEquivalent(MailboxCalendarAppData sent, String instanceId) {
        // With no instance id, the whole series is compared instead.
        if (instanceId == null || instanceId.length() == 0) {
            return isEquivalent(sent);
        }
        long start;
        try {
            // An instance id that cannot be parsed counts as a difference, so the caller goes on
            // to store the change.
            start = SyncUtil.formattedUtcToDate(instanceId).getTime();
        } catch (ParseException x) {
            return false;
        }
        EventException mine = findException(start);
        // The instance matches only when a stored, non-deleted exception with data exists at that
        // start; an instance that simply follows the series therefore never counts as equivalent.
        return mine != null && !mine.deleted && mine.instance != null && mine.instance.isEquivalent(sent.event.main);
    }

    private EventException findException(long start) {
        for (EventException ex : event.exceptions) {
            // Starts are compared in whole seconds, so 1700000000123 and 1700000000999 both match,
            // because each divides to 1700000000.
            if (ex.exceptionStartTime / 1000 == start / 1000) {
                return ex;
            }
        }
        return null;
    }

    /**
     * Writes the appointment in the Calendar class, or the task in the Tasks class.
     *
     * @param supportsCategories whether the device takes the categories
     * @param bodyType the type of the body, at most truncationSize characters of it; a body
     *            longer than that is left out when allOrNone is 1
     */
    public void encode(BinarySerializer serializer, boolean isTask, boolean supportsCategories, BodyType bodyType,
            int truncationSize, int allOrNone) throws BinaryCodecException, IOException {
        // A task is written with its own encoder, which takes the zone itself; no TimeZone, UID or
        // exceptions are written for it here.
        if (isTask) {
            event.main.encodeTask(serializer, protocolVersion, event.timeZone, bodyType, truncationSize, allOrNone);
            if (supportsCategories) {
                encodeCategories(serializer, NS_TASKS, "Categories", "Category");
            }
            return;
        }
        // The Calendar class always gets a TimeZone element, written from event.timeZone before
        // the other fields of the event.
        serializer.textElement(NS_CAL, "TimeZone", CalendarAppData.encodeTimeZone(event.timeZone));
        event.main.encodeEvent(serializer, protocolVersion, bodyType, truncationSize, allOrNone, false);
        // The UID may be null, for instance when the data came from a message invite without one;
        // the element is then left out.
        if (event.uid != null) {
            serializer.textElementWithEscapeCheck(NS_CAL, "UID", event.uid);
        }
        if (supportsCategories) {
            encodeCategories(serializer, NS_CAL, "Categories", "Category");
        }
        // Exceptions are written only after the recurrence of a recurring event; any exceptions of
        // a non-recurring event are never sent.
        if (event.main.recurrence != null) {
            event.main.recurrence.encode(serializer, NS_CAL, event.main.startTime);
            // An empty list writes no Exceptions element at all, rather than an empty one.
            if (!event.exceptions.isEmpty()) {
                serializer.openTag(NS_CAL, "Exceptions");
                for (EventException ex : event.exceptions) {
                    ex.encode(serializer, protocolVersion, bodyType, truncationSize, allOrNone);
                }
                serializer.closeTag();
            }
        }
    }

    /**
     * Reads the appointment or the task of a client Add or Change, up to the end of its
     * ApplicationData.
     */
    public void parse(BinaryParser parser, boolean isTask)
            throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        // 2 is a start tag
        while (parser.next() == 2) {
            // The loop ends at the first token that is not a start tag, which is the end tag of
            // ApplicationData.
            String name = parser.getName();
            String ns = parser.getNamespace();
            // Categories are accepted in either namespace, whether the item is a task or an event,
            // and are read before the class-specific handling.
            if ("Categories".equals(name) && (NS_CAL.equals(ns) || NS_TASKS.equals(ns))) {
                parseCategories(parser, ns, "Category");
            } else if (isTask) {
                // decodeTaskElement returns false for elements it does not know; they are skipped
                // so the parser stays at the next sibling.
                if (!event.main.decodeTaskElement(parser)) {
                    parser.skipUnknownElement();
                }
            } else if (NS_CAL.equals(ns) && "TimeZone".equals(name)) {
                // Only the text is kept here; it is decoded later by sentZone, which needs the
                // account's zone as a fallback.
                sentTimeZone = parser.nextText();
            } else if (NS_CAL.equals(ns) && "UID".equals(name)) {
                event.uid = parser.nextText();
            } else if (NS_CAL.equals(ns) && "ClientUid".equals(name)) {
                // a new event of a 16.0 device: its id serves as the UID when it sends none
                String clientUid = parser.nextText();
                // UID wins over ClientUid in either order: a later UID overwrites the ClientUid,
                // and a ClientUid that comes after a UID is ignored.
                if (event.uid == null) {
                    event.uid = clientUid;
                }
            } else if (NS_CAL.equals(ns) && "Exceptions".equals(name)) {
                // The flag is set even for an empty element, so setCalendarItem then stores the
                // series with no exceptions instead of keeping the old ones.
                hasExceptions = true;
                // An empty element has no children and no separate end tag to read, so it is
                // closed here and the outer loop goes on.
                if (parser.isEmptyElementTag()) {
                    parser.closeTag();
                    continue;
                }
                // Reads the Exception children until the end tag of Exceptions, skipping anything
                // else inside it.
                while (parser.next() == 2) {
                    if ("Exception".equals(parser.getName())) {
                        EventException ex = new EventException();
                        ex.decode(parser);
                        event.exceptions.add(ex);
                    } else {
                        parser.skipUnknownElement();
                    }
                }
            } else if (!event.main.decodeEventElement(parser)) {
                parser.skipUnknownElement();
            }
        }
    }

    /**
     * Stores what the device sent as the calendar item of its UID in the folder: a new one, or in
     * place of oldCalItem, whose other data (attendees' answers, exceptions the device did not
     * send) it keeps.
     *
     * @return the calendar item
     */
    public CalendarItem setCalendarItem(Mailbox mbox, OperationContext octxt, int folderId, CalendarItem oldCalItem,
            boolean isTask) throws ServiceException {
        Account account = mbox.getAccount();
        // Every sent time is converted in this one zone, the device's or the fallback from
        // sentZone.
        ICalTimeZone tz = sentZone(account);
        // The stored series invite, when there is one, is the base of the new invite, so that what
        // the device does not carry is kept.
        Invite old = oldCalItem == null ? null : oldCalItem.getDefaultInviteOrNull();
        Invite inv = toInvite(event.main, old, isTask, tz, account);
        // The UID is set from what the device sent, or from the ClientUid read in its place.
        inv.setUid(event.uid);

        List<Mailbox.SetCalendarItemData> exceptions = new ArrayList<Mailbox.SetCalendarItemData>();
        List<ParsedDateTime> deleted = new ArrayList<ParsedDateTime>();
        // Exceptions and excluded dates apply only to a recurring invite; a non-recurring one is
        // stored alone.
        if (inv.getRecurrence() != null) {
            if (hasExceptions) {
                for (EventException ex : event.exceptions) {
                    // The exception's UTC start becomes a RecurId time in the sent zone.
                    ParsedDateTime rid = ParsedDateTime.fromUTCTime(ex.exceptionStartTime, tz);
                    // A sent exception that is deleted, or that has no data, becomes an excluded
                    // date of the series rather than an instance invite.
                    if (ex.deleted || ex.instance == null) {
                        deleted.add(rid);
                        continue;
                    }
                    // An existing instance invite is preferred as the base so its attendees'
                    // answers survive; otherwise one is made from the new series invite.
                    Invite base = oldCalItem == null ? null : oldCalItem.getInvite(new RecurId(rid, RecurId.RANGE_NONE));
                    if (base == null) {
                        base = inv.makeInstanceInvite(rid);
                    }
                    Invite exInv = toInvite(ex.instance, base, isTask, tz, account);
                    exInv.setUid(event.uid);
                    // An instance must not recur itself, and it is tied to the series by the
                    // RecurId of its original start.
                    exInv.setRecurrence(null);
                    exInv.setRecurId(new RecurId(rid, RecurId.RANGE_NONE));
                    exceptions.add(data(exInv));
                }
            } else if (oldCalItem != null) {
                // the device left the exceptions out: they stay as they are
                for (Invite exInv : oldCalItem.getInvites()) {
                    // The device left Exceptions out, so every stored instance invite other than
                    // the old series invite is passed on unchanged.
                    if (exInv != old && exInv.getRecurId() != null) {
                        exceptions.add(data(exInv));
                    }
                }
                // The old excluded dates are carried over too, read from the SingleDates sub-rules
                // exactly as the first constructor reads them.
                if (old != null && old.getRecurrence() instanceof Recurrence.RecurrenceRule) {
                    for (Iterator<Recurrence.IRecurrence> it = ((Recurrence.RecurrenceRule) old.getRecurrence())
                            .subRulesIterator(); it.hasNext(); ) {
                        Recurrence.IRecurrence sub = it.next();
                        if (sub instanceof Recurrence.SingleDates) {
                            deleted.addAll(((Recurrence.SingleDates) sub).getDates());
                        }
                    }
                }
            }
            // This replaces the recurrence that toInvite set with no excluded dates, now with the
            // deleted starts subtracted.
            setRecurrence(inv, event.main.recurrence, deleted);
        }
        // Sent categories replace the tags; when none were sent the old item's tags stay, and a
        // new item without categories gets null.
        String[] tags = categories != null ? categories.toArray(new String[categories.size()])
                : oldCalItem != null ? oldCalItem.getTags() : null;
        // Flags cannot be sent by the device, so the old item's are kept; a new item starts with
        // none.
        int flags = oldCalItem != null ? oldCalItem.getFlagBitmask() : 0;
        return mbox.setCalendarItem(octxt, folderId, flags, tags, data(inv),
                exceptions.toArray(new Mailbox.SetCalendarItemData[exceptions.size()]), null, 0);
    }

    /**
     * Stores what the device sent as the instance of the calendar item that starts at instanceId.
     */
    public void setCalendarItem(String instanceId, Mailbox mbox, OperationContext octxt, int folderId, CalendarItem cal,
            boolean isTask) throws ServiceException {
        // The instance start is resolved in the zone of the series' default invite.
        ParsedDateTime rid = instanceStart(instanceId, cal, mbox.getAccount());
        Invite base = cal.getInvite(new RecurId(rid, RecurId.RANGE_NONE));
        // With no stored invite for that instance, one is made from the series; this requires the
        // item to have at least one invite.
        if (base == null) {
            base = getDefaultInvite(cal).makeInstanceInvite(rid);
        }
        Invite inv = toInvite(event.main, base, isTask, sentZone(mbox.getAccount()), mbox.getAccount());
        // The instance takes the calendar item's UID, not anything the device sent, so that it
        // joins the same item.
        inv.setUid(cal.getUid());
        inv.setRecurrence(null);
        inv.setRecurId(new RecurId(rid, RecurId.RANGE_NONE));
        mbox.addInvite(octxt, inv, folderId);
    }

    /**
     * Cancels the instance of the calendar item that starts at instanceId.
     */
    public void deleteCalendarItem(String instanceId, CalendarItem cal, Mailbox mbox, OperationContext octxt,
            int folderId, boolean isTask) throws ServiceException {
        ParsedDateTime rid = instanceStart(instanceId, cal, mbox.getAccount());
        Invite inv = cal.getInvite(new RecurId(rid, RecurId.RANGE_NONE));
        // The stored instance is copied, or one is made from the series, so that the cancellation
        // names the same RecurId.
        inv = inv != null ? inv.newCopy() : getDefaultInvite(cal).makeInstanceInvite(rid);
        inv.setRecurrence(null);
        inv.setRecurId(new RecurId(rid, RecurId.RANGE_NONE));
        // The copy becomes a cancellation: CANCEL method, CANC status, a sequence one higher and
        // the current stamp, so it is newer than the invite it replaces.
        inv.setMethod("CANCEL");
        inv.setStatus("CANC");
        inv.setSeqNo(inv.getSeqNo() + 1);
        inv.setDtStamp(System.currentTimeMillis());
        mbox.addInvite(octxt, inv, folderId);
    }

    private static ParsedDateTime instanceStart(String instanceId, CalendarItem cal, Account account)
            throws ServiceException {
        Invite def = getDefaultInvite(cal);
        // With no default invite the account's zone is used.
        ICalTimeZone tz = def != null ? zoneOf(def, account) : Util.getAccountTimeZone(account);
        return ParsedDateTime.fromUTCTime(utcOf(instanceId), tz);
    }

    /**
     * The start of an instance as a device names it.
     */
    private static long utcOf(String instanceId) throws ServiceException {
        try {
            // The device names an instance by its formatted UTC start; a malformed one is turned
            // into INVALID_REQUEST below.
            return SyncUtil.formattedUtcToDate(instanceId).getTime();
        } catch (ParseException x) {
            throw ServiceException.INVALID_REQUEST("invalid instance id " + instanceId, x);
        }
    }

    private static Mailbox.SetCalendarItemData data(Invite inv) {
        // Only the invite is set; the other fields of the data keep their defaults.
        Mailbox.SetCalendarItemData data = new Mailbox.SetCalendarItemData();
        data.invite = inv;
        return data;
    }

    /**
     * The zone the device sent the event in; the account's when it sent none.
     */
    private ICalTimeZone sentZone(Account account) {
        ICalTimeZone accountTz = Util.getAccountTimeZone(account);
        // A sent TimeZone is decoded with the account's zone as the fallback for text that cannot
        // be decoded.
        if (sentTimeZone != null && sentTimeZone.length() > 0) {
            return CalendarAppData.decodeTimeZone(sentTimeZone, accountTz);
        }
        // Without a sent zone, the zone a constructor found is used; after parse alone it is null,
        // so the account's zone applies.
        return event.timeZone != null ? event.timeZone : accountTz;
    }

    /**
     * Keeps the categories of an item of a shared calendar as they are: they are tags of the
     * owner's mailbox, which the user's categories do not change.
     */
    public void saveMailItemCategories(ZMailbox zMailbox, String id) {
        // Nothing is stored; the call only logs the item id at debug level.
        LorlanixLog.sync.debug("categories of shared calendar item %s are kept", id);
    }

    /**
     * The SOAP message of an appointment or a task of a shared folder that CreateAppointment,
     * ModifyAppointment or CreateAppointmentException take, made of what the device sent; the
     * organizer's copy unless the owner is an attendee of oldCalItem.
     */
    public Msg getMsg(ZMailbox zMailbox, OperationContext octxt, int folderId, CalendarItemInfo oldCalItem,
            boolean isTask, Account owner) throws ServiceException {
        // Delegates with no instance id, which gives the series' message.
        return getMsg(zMailbox, octxt, folderId, oldCalItem, isTask, owner, null);
    }

    /**
     * The same for the instance that starts at instanceId, when one is given.
     */
    public Msg getMsg(ZMailbox zMailbox, OperationContext octxt, int folderId, CalendarItemInfo oldCalItem,
            boolean isTask, Account owner, String instanceId) throws ServiceException {
        // The owner's account zone is the fallback, since the message is stored in the owner's
        // mailbox.
        ICalTimeZone tz = sentZone(owner);
        EventData d = event.main;
        InviteComponent old = null;
        Invitation oldInv = null;
        if (oldCalItem != null && !oldCalItem.getInvites().isEmpty()) {
            // For an instance, the stored invite is looked up by its RecurIdZ in the same UTC
            // format that comp.setRecurIdZ writes below; otherwise the default invite is used.
            oldInv = instanceId != null && instanceId.length() > 0
                    ? oldCalItem.getInviteForRecurIdZ(SyncUtil.getFormattedUtcDateTime(utcOf(instanceId), false))
                    : zMailbox.getDefaultInvite(oldCalItem);
            old = oldInv == null ? null : oldInv.getInviteComponent();
        }
        InviteComponent comp = new InviteComponent();
        // REQUEST only when the device sent a non-empty attendee list; otherwise PUBLISH, even if
        // the old invite had attendees.
        comp.setMethod(d.hasAttendees && d.attendees != null && !d.attendees.isEmpty() ? "REQUEST" : "PUBLISH");
        // The old component number is kept so that the message names the same component; a new
        // item uses 0.
        comp.setComponentNum(oldInv != null && oldInv.getComponentNum() != null ? oldInv.getComponentNum() : 0);
        comp.setUid(event.uid);
        // Each field the device left out falls back to the old invite, and the name finally to an
        // empty string.
        comp.setName(d.subject != null ? d.subject : old != null ? old.getName() : "");
        comp.setLocation(d.location != null ? d.location : old != null ? old.getLocation() : null);
        // hasBody tells whether the device sent a body at all, so that an empty sent body can
        // replace the old one.
        if (d.hasBody) {
            comp.setDescription(d.body);
            comp.setHtmlDescription(d.bodyHtml);
        } else if (old != null) {
            comp.setDescription(old.getDescription());
            comp.setHtmlDescription(old.getHtmlDescription());
        }
        comp.setCalClass(classOf(d.sensitivity, old != null ? old.getCalClass() : null));
        // Only an old invite that says false makes this the attendee's copy; a new item, or an
        // unknown flag, is the organizer's copy.
        boolean organizer = old == null || !Boolean.FALSE.equals(old.getIsOrganizer());
        comp.setIsOrganizer(organizer);
        if (d.organizer != null && d.organizer.email != null) {
            comp.setOrganizer(new CalendarOrganizer(d.organizer.email, d.organizer.name));
        } else if (old != null) {
            comp.setOrganizer(old.getOrganizer());
        }
        // The attendee list is rebuilt from what was sent; the answers of attendees already on the
        // old invite are looked up by address.
        if (d.hasAttendees) {
            List<CalendarAttendee> attendees = new ArrayList<CalendarAttendee>();
            for (EventUser user : d.attendees == null ? Collections.<EventUser>emptyList() : d.attendees) {
                CalendarAttendee att = new CalendarAttendee(user.email, user.name);
                CalendarAttendee was = findAttendee(old, user.email);
                // Attendee types other than optional are written as required; a resource
                // additionally gets the RES calendar user type.
                att.setRole(user.type == CalendarAppData.ATTENDEE_TYPE_OPTIONAL ? "OPT" : "REQ");
                if (user.type == CalendarAppData.ATTENDEE_TYPE_RESOURCE) {
                    att.setCuType("RES");
                }
                // An attendee new to the item has not answered yet and is asked to reply; a known
                // attendee keeps the old participation status and RSVP.
                att.setPartStat(was != null && was.getPartStat() != null ? was.getPartStat() : "NE");
                att.setRsvp(was != null && was.getRsvp() != null ? was.getRsvp() : Boolean.TRUE);
                attendees.add(att);
            }
            comp.setAttendees(attendees);
        } else if (old != null) {
            // When the device sent no attendees, the old list is kept as it is.
            comp.setAttendees(old.getAttendees());
        }
        if (isTask) {
            // Task dates are sent as dates without a time, in the sent zone.
            comp.setPriority(priorityOf(d.importance, old != null ? old.getPriority() : null));
            if (d.startDate != 0) {
                comp.setDtStart(dateInfo(d.startDate, tz, false));
            }
            if (d.dueDate != 0) {
                comp.setDtEnd(dateInfo(d.dueDate, tz, false));
            }
            // A complete value other than 0 or 1 leaves the status and percentage unset; a
            // completed task without a completion date takes the current time.
            if (d.complete == 1) {
                comp.setStatus("COMP");
                comp.setPercentComplete("100");
                comp.setCompleted(SyncUtil.getFormattedUtcDateTime(
                        d.dateCompleted != 0 ? d.dateCompleted : System.currentTimeMillis(), false));
            } else if (d.complete == 0) {
                comp.setStatus("NEED");
                comp.setPercentComplete("0");
            }
        } else {
            // A negative allDayEvent means the device sent none, so the old invite decides; with
            // no old invite the event is not all-day.
            boolean allDay = d.allDayEvent >= 0 ? d.allDayEvent == 1
                    : old != null && Boolean.TRUE.equals(old.getIsAllDay());
            comp.setIsAllDay(allDay);
            if (d.startTime != 0) {
                // All-day times become dates; other times carry the zone's TZID.
                comp.setDtStart(dateInfo(d.startTime, tz, !allDay));
            } else if (old != null) {
                comp.setDtStart(old.getDtStart());
            }
            if (d.endTime != 0) {
                // The device's end of an all-day event is the midnight after its last day, while
                // the SOAP end is the last day itself; a one-day event thus gets the same end date
                // as its start.
                comp.setDtEnd(dateInfo(allDay ? d.endTime - 86400000L : d.endTime, tz, !allDay));
            } else if (old != null) {
                comp.setDtEnd(old.getDtEnd());
            }
            String fb = freeBusyOf(d.busyStatus);
            // An unknown busy status falls back to the old value, and then to busy; the
            // transparency follows it, transparent only when free.
            comp.setFreeBusy(fb != null ? fb : old != null ? old.getFreeBusy() : "B");
            comp.setTransparency("F".equals(comp.getFreeBusy()) ? "T" : "O");
            // A negative reminder means none was sent, so no alarm is written.
            if (d.reminder >= 0) {
                comp.setAlarmMinutes(d.reminder);
            }
        }
        // An instance message carries its RecurIdZ and the exception flag, and never a recurrence.
        if (instanceId != null && instanceId.length() > 0) {
            comp.setRecurIdZ(SyncUtil.getFormattedUtcDateTime(utcOf(instanceId), false));
            comp.setIsException(true);
        } else if (d.recurrence != null) {
            comp.setRecurrence(recurrenceInfo(d.recurrence, tz));
        }
        Invitation invitation = new Invitation();
        invitation.setInviteComponent(comp);
        invitation.setCalItemType(isTask ? "task" : "appt");
        // The message carries the id and component number of the invite it replaces; a new item
        // has neither.
        if (oldInv != null) {
            invitation.setId(oldInv.getId());
            invitation.setComponentNum(oldInv.getComponentNum());
        }
        Msg msg = new Msg();
        // The subject is the resolved name, old or new.
        msg.setSubject(comp.getName());
        msg.setInvite(invitation);
        return msg;
    }

    private static CalendarAttendee findAttendee(InviteComponent comp, String email) {
        // Returns null for a missing invite, a missing attendee list or a null address; addresses
        // are compared without case.
        if (comp == null || comp.getAttendees() == null || email == null) {
            return null;
        }
        for (CalendarAttendee att : comp.getAttendees()) {
            if (email.equalsIgnoreCase(att.getAddress())) {
                return att;
            }
        }
        return null;
    }

    /**
     * A time as SOAP takes it: in the zone, or a date for an all-day event or a task.
     */
    private static DtTimeInfo dateInfo(long utc, ICalTimeZone tz, boolean hasTime) {
        ParsedDateTime dt = ParsedDateTime.fromUTCTime(utc, tz);
        if (!hasTime) {
            // A date-only value drops the time of day, so an all-day event or a task is sent as a
            // plain date.
            dt = dt.forceDateOnly();
        }
        DtTimeInfo info = new DtTimeInfo(dt.getDateTimePartString(false));
        if (hasTime) {
            // Only a time carries a zone; a date is written without one.
            info.setTimezone(tz.getID());
        }
        return info;
    }

    private static RecurrenceInfo recurrenceInfo(EventRecurrence r, ICalTimeZone tz) {
        // Indexed by the device's recurrence type; index 4 holds null, and a null entry or an
        // out-of-range type falls back to YEA.
        String[] freqs = { "DAI", "WEE", "MON", "MON", null, "YEA", "YEA" };
        SimpleRepeatingRule rule = new SimpleRepeatingRule(r.type >= 0 && r.type < freqs.length && freqs[r.type] != null
                ? freqs[r.type] : "YEA");
        // An interval of 1 or less is written as 1.
        rule.setInterval(new IntervalRule(r.interval > 1 ? r.interval : 1));
        // An end date wins over a count; with neither, the rule has no end.
        if (r.until != 0) {
            rule.setUntil(new DateAttr(SyncUtil.getFormattedUtcDateTime(r.until, false)));
        } else if (r.occurrences > 0) {
            rule.setCount(new NumAttr(r.occurrences));
        }
        if (r.dayOfWeek > 0) {
            ByDayRule byDay = new ByDayRule();
            // The day bitmask is expanded into a comma-separated list of day names, one WkDay per
            // day.
            String[] days = EventRecurrence.weekDayList(r.dayOfWeek).split(",");
            for (String day : days) {
                // With a single day and a week of the month, the week becomes the day's ordinal; 5
                // is written as -1, which iCalendar reads as the last such day of the month.
                Integer ordinal = r.weekOfMonth > 0 && days.length == 1 ? (r.weekOfMonth == 5 ? -1 : r.weekOfMonth)
                        : null;
                byDay.addDay(new WkDay(day, ordinal));
            }
            rule.setByDay(byDay);
            // With several days, the week of the month is written as BYSETPOS instead of an
            // ordinal on each day.
            if (r.weekOfMonth > 0 && days.length > 1) {
                rule.setBySetPos(new BySetPosRule(Integer.toString(r.weekOfMonth == 5 ? -1 : r.weekOfMonth)));
            }
        }
        if (r.dayOfMonth > 0) {
            rule.setByMonthDay(new ByMonthDayRule(Integer.toString(r.dayOfMonth)));
        }
        if (r.monthOfYear > 0) {
            rule.setByMonth(new ByMonthRule(Integer.toString(r.monthOfYear)));
        }
        AddRecurrenceInfo add = new AddRecurrenceInfo();
        add.addRuleSimple(rule);
        RecurrenceInfo info = new RecurrenceInfo();
        info.addRuleAdd(add);
        return info;
    }

    /**
     * The zone of an invite's times: its start's, else the local zone of its zones, else the
     * account's.
     */
    private static ICalTimeZone zoneOf(Invite inv, Account account) {
        ParsedDateTime start = inv.getStartTime();
        // A date without a time has no zone of its own, so its zone is not used; the invite's
        // local zone, then the account's, is tried next.
        if (start != null && start.hasTime() && start.getTimeZone() != null) {
            return start.getTimeZone();
        }
        if (inv.getTimeZoneMap() != null && inv.getTimeZoneMap().getLocalTimeZone() != null) {
            return inv.getTimeZoneMap().getLocalTimeZone();
        }
        // Without an account, as for an invite a device sent on its own, UTC is used.
        return account != null ? Util.getAccountTimeZone(account) : ICalTimeZone.getUTC();
    }

    /**
     * Fills the data of an event or a task from a mailbox invite.
     */
    private static void fromInvite(EventData d, Invite inv, ICalTimeZone tz) throws ServiceException {
        d.dtStamp = inv.getDTStamp();
        d.subject = inv.getName();
        d.location = inv.getLocation();
        // The description is sent without the meeting summary, so the device shows only the text
        // below the separator.
        d.body = stripSummary(inv.getDescription());
        d.bodyHtml = inv.getDescriptionHtml();
        d.sensitivity = sensitivityOf(inv.getClassProp());
        d.reminder = reminderOf(inv);
        ParsedDateTime start = inv.getStartTime();
        // The effective end is used for events; tasks read the plain end time as their due date
        // instead.
        ParsedDateTime end = inv.getEffectiveEndTime();
        if (inv.isTodo()) {
            d.startDate = start == null ? 0 : timeOf(start, tz);
            d.dueDate = inv.getEndTime() == null ? 0 : timeOf(inv.getEndTime(), tz);
            // Priority is read through the invite's high and low checks; anything else is normal.
            d.importance = inv.isHighPriority() ? CalendarAppData.IMPORTANCE_HIGH
                    : inv.isLowPriority() ? CalendarAppData.IMPORTANCE_LOW : CalendarAppData.IMPORTANCE_NORMAL;
            // A task is complete when its status is COMP or its percentage is 100.
            d.complete = "COMP".equals(inv.getStatus()) || "100".equals(inv.getPercentComplete()) ? 1 : 0;
            d.dateCompleted = inv.getCompleted();
            // A reminder set 15 minutes before a start date T gives reminderTime T minus 900000
            // milliseconds; a task without a start date gets no reminder time.
            if (d.reminder >= 0 && d.startDate != 0) {
                d.reminderSet = 1;
                d.reminderTime = d.startDate - d.reminder * 60000L;
            }
        } else {
            d.allDayEvent = inv.isAllDayEvent() ? 1 : 0;
            d.startTime = start == null ? 0 : timeOf(start, tz);
            // An event without an end gets zero length, ending at its start.
            d.endTime = end == null ? d.startTime : timeOf(end, tz);
            d.busyStatus = busyStatusOf(inv.getFreeBusyActual());
            if (inv.hasOrganizer()) {
                ZOrganizer org = inv.getOrganizer();
                // The device is given plain addresses, without a mailto: prefix.
                d.setOrganizer(org.getCn(), stripMailto(org.getAddress()));
            }
            for (ZAttendee at : inv.getAttendees()) {
                EventUser user = new EventUser(at.getCn(), stripMailto(at.getAddress()));
                user.status = attendeeStatusOf(at.getPartStat());
                user.type = attendeeTypeOf(at.getRole(), at.getCUType());
                d.addAttendee(user);
            }
            // Without other attendees the event is a plain appointment; otherwise the organizer
            // and attendees get different statuses, each with a cancelled variant.
            boolean meeting = inv.hasOtherAttendees();
            if (!meeting) {
                d.meetingStatus = CalendarAppData.MEETING_STATUS_APPOINTMENT;
            } else if (inv.isOrganizer()) {
                d.meetingStatus = inv.isCancel() ? CalendarAppData.MEETING_STATUS_CANCELED
                        : CalendarAppData.MEETING_STATUS_ORGANIZER;
            } else {
                d.meetingStatus = inv.isCancel() ? CalendarAppData.MEETING_STATUS_CANCELED_RECEIVED
                        : CalendarAppData.MEETING_STATUS_RECEIVED;
            }
            if (meeting) {
                // Only a meeting gets a response type; the organizer's is fixed, and an attendee's
                // follows the participation status.
                d.responseType = inv.isOrganizer() ? CalendarAppData.RESPONSE_TYPE_ORGANIZER
                        : responseTypeOf(inv.getPartStat());
                if (!inv.isOrganizer()) {
                    // Only an attendee is asked whether a response is requested, from the invite's
                    // RSVP.
                    d.responseRequested = inv.getRsvp() ? 1 : 0;
                }
            }
        }
        // A recurrence is read only when there is a start, since the rule conversion needs the
        // start date.
        ZRecur zr = SyncUtil.getRecur(inv);
        if (zr != null && start != null) {
            d.recurrence = recurrenceOf(zr, start, tz);
        }
    }

    /**
     * Fills the data of an event or a task from the invite of a shared calendar item.
     */
    private static void fromInviteComponent(EventData d, InviteComponent comp, TimeZoneMap tzMap, boolean isTask)
            throws ParseException, ServiceException {
        ICalTimeZone tz = tzMap.getLocalTimeZone();
        // A missing stamp becomes 0.
        d.dtStamp = comp.getDateStamp() != null ? comp.getDateStamp() : 0;
        d.subject = comp.getName();
        d.location = comp.getLocation();
        d.body = stripSummary(comp.getDescription());
        d.bodyHtml = comp.getHtmlDescription();
        d.sensitivity = sensitivityOf(comp.getCalClass());
        // A missing alarm gives -1, the same "no reminder" value that reminderOf returns.
        d.reminder = comp.getAlarmMinutes() != null ? comp.getAlarmMinutes() : -1;
        if (isTask) {
            d.startDate = comp.getDtStart() == null ? 0 : timeOf(comp.getDtStart(), tzMap);
            d.dueDate = comp.getDtEnd() == null ? 0 : timeOf(comp.getDtEnd(), tzMap);
            d.importance = importanceOf(comp.getPriority());
            d.complete = "COMP".equals(comp.getStatus()) || "100".equals(comp.getPercentComplete()) ? 1 : 0;
        } else {
            // A null IsAllDay counts as not all-day.
            boolean allDay = Boolean.TRUE.equals(comp.getIsAllDay());
            d.allDayEvent = allDay ? 1 : 0;
            d.startTime = comp.getDtStart() == null ? 0 : timeOf(comp.getDtStart(), tzMap);
            // An end date is preferred; otherwise a duration added to the start; otherwise the
            // event has zero length.
            if (comp.getDtEnd() != null) {
                d.endTime = timeOf(comp.getDtEnd(), tzMap);
                if (allDay) {
                    // the end date of an all-day event is its last day
                    d.endTime += 86400000L;
                }
            } else if (comp.getDuration() != null) {
                // For example, a duration of one hour adds 3600000 milliseconds to the start.
                d.endTime = d.startTime + ParsedDuration.parse(comp.getDuration()).getDurationAsMsecs();
            } else {
                d.endTime = d.startTime;
            }
            // The actual free/busy value is preferred over the declared one; both missing give
            // busy.
            d.busyStatus = busyStatusOf(comp.getFreeBusyActual() != null ? comp.getFreeBusyActual() : comp.getFreeBusy());
            if (comp.getOrganizer() != null) {
                d.setOrganizer(comp.getOrganizer().getDisplayName(), stripMailto(comp.getOrganizer().getAddress()));
            }
            for (CalendarAttendee at : comp.getAttendees()) {
                EventUser user = new EventUser(at.getDisplayName(), stripMailto(at.getAddress()));
                user.status = attendeeStatusOf(at.getPartStat());
                user.type = attendeeTypeOf(at.getRole(), at.getCuType());
                d.addAttendee(user);
            }
            boolean organizer = Boolean.TRUE.equals(comp.getIsOrganizer());
            boolean cancelled = "CANC".equals(comp.getStatus());
            // The status is judged by whether the attendee list is empty, not by whether there are
            // attendees other than the user.
            if (comp.getAttendees().isEmpty()) {
                d.meetingStatus = CalendarAppData.MEETING_STATUS_APPOINTMENT;
            } else {
                d.meetingStatus = organizer ? (cancelled ? CalendarAppData.MEETING_STATUS_CANCELED
                        : CalendarAppData.MEETING_STATUS_ORGANIZER)
                        : (cancelled ? CalendarAppData.MEETING_STATUS_CANCELED_RECEIVED
                                : CalendarAppData.MEETING_STATUS_RECEIVED);
                d.responseType = organizer ? CalendarAppData.RESPONSE_TYPE_ORGANIZER
                        : responseTypeOf(comp.getPartStat());
                if (!organizer) {
                    d.responseRequested = Boolean.TRUE.equals(comp.getRsvp()) ? 1 : 0;
                }
            }
        }
        // Only the first simple rule of the first added rule is read, and only when the invite has
        // a start to anchor it.
        if (comp.getRecurrence() != null && !comp.getRecurrence().getRulesAdd().isEmpty()
                && !comp.getRecurrence().getRulesAdd().get(0).getRulesSimple().isEmpty() && comp.getDtStart() != null) {
            // The start is parsed from DTSTART's text through the same map, so that the rule's
            // weekday and month defaults come from it.
            d.recurrence = recurrenceOf(comp.getRecurrence().getRulesAdd().get(0).getRulesSimple().get(0),
                    ParsedDateTime.parse(comp.getDtStart().getDateTime(), tzMap), tz);
        }
    }

    /**
     * The instant of a time of an invite; a date is midnight of that day in the zone.
     */
    private static long timeOf(ParsedDateTime dt, ICalTimeZone tz) {
        // A time resolves to its own UTC instant; a date resolves to midnight of that day in tz,
        // or in UTC when tz is null.
        if (dt.hasTime()) {
            return dt.getUtcTime();
        }
        Calendar cal = new GregorianCalendar(tz != null ? tz : TimeZone.getTimeZone("UTC"));
        // clear zeroes the time-of-day fields, so only the date set next remains.
        cal.clear();
        cal.set(dt.getYear(), dt.getMonth(), dt.getDay());
        return cal.getTimeInMillis();
    }

    private static long timeOf(DtTimeInfo info, TimeZoneMap tzMap) throws ParseException {
        // The given UTC time is used only when the text has a time part; a date is resolved in the
        // local zone instead.
        if (info.getUtcTime() != null && info.getDateTime() != null && info.getDateTime().indexOf('T') > 0) {
            return info.getUtcTime();
        }
        // A TZID of the time is added to the map, so that later times naming it resolve too.
        ICalTimeZone tz = info.getTimezone() != null ? tzMap.lookupAndAdd(info.getTimezone()) : null;
        ParsedDateTime dt = ParsedDateTime.parse(info.getDateTime(), tzMap, tz, tzMap.getLocalTimeZone());
        return timeOf(dt, tzMap.getLocalTimeZone());
    }

    /**
     * The recurrence of a rule of an invite that starts at start.
     */
    private static EventRecurrence recurrenceOf(ZRecur zr, ParsedDateTime start, ICalTimeZone tz) {
        EventRecurrence r = new EventRecurrence();
        // A copy of the start, from which the weekday, day of month and month defaults are taken.
        Calendar dtStart = start.getCalendarCopy();
        r.interval = zr.getInterval();
        // A count of 0 or less is left unset.
        if (zr.getCount() > 0) {
            r.occurrences = zr.getCount();
        }
        if (zr.getUntil() != null) {
            // An UNTIL date includes its whole day: midnight plus 86399000 milliseconds is the
            // day's last second.
            r.until = zr.getUntil().hasTime() ? zr.getUntil().getUtcTime() : timeOf(zr.getUntil(), tz) + 86399000L;
        }
        List<ZRecur.ZWeekDayNum> byDay = zr.getByDayList();
        int dayMask = 0;
        if (byDay != null) {
            for (ZRecur.ZWeekDayNum wd : byDay) {
                // Each BYDAY weekday sets its bit in the mask, and ordinals are ignored here.
                dayMask |= EventRecurrence.dayBit(wd.mDay.getCalendarDay());
            }
        }
        List<Integer> byMonthDay = zr.getByMonthDayList();
        boolean hasMonthDay = byMonthDay != null && !byMonthDay.isEmpty();
        switch (zr.getFrequency()) {
        case DAILY:
            r.type = CalendarAppData.RECURRENCE_TYPE_DAILY;
            r.dayOfWeek = dayMask;
            break;
        case WEEKLY:
            r.type = CalendarAppData.RECURRENCE_TYPE_WEEKLY;
            // A weekly rule without BYDAY repeats on the weekday of its start.
            r.dayOfWeek = dayMask != 0 ? dayMask : EventRecurrence.dayBit(dtStart.get(Calendar.DAY_OF_WEEK));
            break;
        case MONTHLY:
            monthlyOrYearly(r, zr, dayMask, hasMonthDay, dtStart, CalendarAppData.RECURRENCE_TYPE_MONTHLY_BY_MONTHDAY,
                    CalendarAppData.RECURRENCE_TYPE_MONTHLY_BY_WEEKDAY);
            break;
        // Every other frequency is mapped onto the yearly types.
        default:
            monthlyOrYearly(r, zr, dayMask, hasMonthDay, dtStart, CalendarAppData.RECURRENCE_TYPE_YEARLY_BY_MONTHDAY,
                    CalendarAppData.RECURRENCE_TYPE_YEARLY_BY_WEEKDAY);
            List<Integer> byMonth = zr.getByMonthList();
            // Without BYMONTH the start's month is used; Calendar.MONTH counts from 0, so 1 is
            // added.
            r.monthOfYear = byMonth != null && !byMonth.isEmpty() ? byMonth.get(0) : dtStart.get(Calendar.MONTH) + 1;
            break;
        }
        return r;
    }

    private static void monthlyOrYearly(EventRecurrence r, ZRecur zr, int dayMask, boolean hasMonthDay,
            Calendar dtStart, int byMonthDay, int byWeekDay) {
        // BYMONTHDAY decides first and then BYDAY; with neither, the rule repeats on the start's
        // day, so a rule starting on the 14th gets dayOfMonth 14.
        if (hasMonthDay) {
            r.type = byMonthDay;
            r.dayOfMonth = zr.getByMonthDayList().get(0);
        } else if (dayMask != 0) {
            r.type = byWeekDay;
            r.dayOfWeek = dayMask;
            // Only the weekday form takes a week of the month, which SyncUtil works out from the
            // rule.
            r.weekOfMonth = SyncUtil.weekOfMonth(zr);
        } else {
            r.type = byMonthDay;
            r.dayOfMonth = dtStart.get(Calendar.DAY_OF_MONTH);
        }
    }

    /**
     * The recurrence of a rule of a shared invite.
     */
    private static EventRecurrence recurrenceOf(SimpleRepeatingRule rule, ParsedDateTime start, ICalTimeZone tz)
            throws ServiceException {
        // The SOAP rule is turned into RRULE text, then parsed as a ZRecur so that the mailbox
        // conversion above does the rest.
        StringBuilder text = new StringBuilder("FREQ=");
        String freq = rule.getFrequency();
        // An unknown frequency is read as YEARLY.
        text.append("DAI".equals(freq) ? "DAILY" : "WEE".equals(freq) ? "WEEKLY" : "MON".equals(freq) ? "MONTHLY" : "YEARLY");
        if (rule.getInterval() != null) {
            text.append(";INTERVAL=").append(rule.getInterval().getIval());
        }
        // A count wins over an end date when both are present.
        if (rule.getCount() != null) {
            text.append(";COUNT=").append(rule.getCount().getNum());
        } else if (rule.getUntil() != null) {
            text.append(";UNTIL=").append(rule.getUntil().getDateTime());
        }
        if (rule.getByDay() != null && !rule.getByDay().getDays().isEmpty()) {
            StringBuilder days = new StringBuilder();
            for (WkDay day : rule.getByDay().getDays()) {
                if (days.length() > 0) {
                    days.append(',');
                }
                // An ordinal precedes its day, so ordinal -1 with day FR becomes -1FR.
                days.append(day.getOrdWk() != null ? day.getOrdWk().toString() : "").append(day.getDay());
            }
            text.append(";BYDAY=").append(days);
        }
        if (rule.getByMonthDay() != null && rule.getByMonthDay().getList() != null) {
            // The SOAP lists are appended as the text they hold.
            text.append(";BYMONTHDAY=").append(rule.getByMonthDay().getList());
        }
        if (rule.getByMonth() != null && rule.getByMonth().getList() != null) {
            text.append(";BYMONTH=").append(rule.getByMonth().getList());
        }
        if (rule.getBySetPos() != null && rule.getBySetPos().getList() != null) {
            text.append(";BYSETPOS=").append(rule.getBySetPos().getList());
        }
        return recurrenceOf(new ZRecur(text.toString(), new TimeZoneMap(tz)), start, tz);
    }

    /**
     * A mailbox invite of what the device sent, on the stored invite when there is one, so that
     * what the device does not carry (attendees' answers, other properties) stays.
     */
    private static Invite toInvite(EventData d, Invite base, boolean isTask, ICalTimeZone tz, Account account)
            throws ServiceException {
        Invite inv;
        // A copy of the stored invite keeps what the device does not send; its sequence goes up by
        // one.
        if (base != null) {
            inv = base.newCopy();
            inv.setSeqNo(base.getSeqNo() + 1);
        } else {
            // A new invite starts as PUBLISH with the account's zone map; the method is recomputed
            // below for events.
            inv = new Invite(isTask ? MailItem.Type.TASK : MailItem.Type.APPOINTMENT, "PUBLISH",
                    new TimeZoneMap(Util.getAccountTimeZone(account)), true);
        }
        // The sent zone is added so that the times set below resolve in the invite's own map.
        inv.getTimeZoneMap().add(tz);
        inv.setDtStamp(System.currentTimeMillis());
        // A new invite always gets a name, empty when none was sent; a stored name is kept when
        // none was sent.
        if (d.subject != null || base == null) {
            inv.setName(d.subject != null ? d.subject : "");
        }
        if (d.location != null) {
            inv.setLocation(d.location);
        }
        if (d.hasBody) {
            inv.setDescription(d.body, d.bodyHtml);
        }
        // An unknown sensitivity keeps the base's class, or falls back to PUB.
        inv.setClassProp(classOf(d.sensitivity, base != null ? base.getClassProp() : null));
        if (isTask) {
            inv.setPriority(priorityOf(d.importance, base != null ? base.getPriority() : null));
            if (d.startDate != 0) {
                // Task dates are stored without a time of day.
                inv.setDtStart(ParsedDateTime.fromUTCTime(d.startDate, tz).forceDateOnly());
            }
            if (d.dueDate != 0) {
                inv.setDtEnd(ParsedDateTime.fromUTCTime(d.dueDate, tz).forceDateOnly());
            }
            if (d.complete == 1) {
                inv.setStatus("COMP");
                inv.setPercentComplete("100");
                inv.setCompleted(d.dateCompleted != 0 ? d.dateCompleted : System.currentTimeMillis());
            } else if (d.complete == 0) {
                inv.setStatus("NEED");
                inv.setPercentComplete("0");
                // An incomplete task has its completion time cleared.
                inv.setCompleted(0);
            }
            // Alarms are rebuilt: one alarm is added only when a reminder is set at or before the
            // start, so a reminder at T minus 1800000 milliseconds becomes 30 minutes.
            inv.clearAlarms();
            if (d.reminderSet == 1 && d.reminderTime != 0 && d.startDate != 0 && d.reminderTime <= d.startDate) {
                inv.addAlarm(Alarm.minutesBeforeStart((int) ((d.startDate - d.reminderTime) / 60000L)));
            }
        } else {
            // A negative allDayEvent means none was sent, so the base decides, and a new invite is
            // not all-day.
            boolean allDay = d.allDayEvent >= 0 ? d.allDayEvent == 1 : base != null && base.isAllDayEvent();
            inv.setIsAllDayEvent(allDay);
            if (d.startTime != 0) {
                ParsedDateTime start = ParsedDateTime.fromUTCTime(d.startTime, tz);
                // An all-day event stores its start and end as dates.
                inv.setDtStart(allDay ? start.forceDateOnly() : start);
            }
            if (d.endTime != 0) {
                ParsedDateTime end = ParsedDateTime.fromUTCTime(d.endTime, tz);
                inv.setDtEnd(allDay ? end.forceDateOnly() : end);
            }
            String fb = freeBusyOf(d.busyStatus);
            // An unknown busy status leaves the base's free/busy and transparency as they are.
            if (fb != null) {
                inv.setFreeBusy(fb);
                inv.setTransparency("F".equals(fb) ? "T" : "O");
            }
            if (d.organizer != null && d.organizer.email != null && d.organizer.email.length() > 0) {
                inv.setOrganizer(new ZOrganizer(d.organizer.email, d.organizer.name));
                // The account is the organizer when the organizer's address is one of its
                // addresses.
                inv.setIsOrganizer(AccountUtil.addressMatchesAccount(account, d.organizer.email));
            }
            if (d.hasAttendees) {
                // The old attendees are kept aside so a sent attendee already on the invite keeps
                // its answer; when several match, the last one wins.
                List<ZAttendee> before = new ArrayList<ZAttendee>(inv.getAttendees());
                inv.clearAttendees();
                for (EventUser user : d.attendees == null ? Collections.<EventUser>emptyList() : d.attendees) {
                    ZAttendee was = null;
                    for (ZAttendee at : before) {
                        if (user.email.equalsIgnoreCase(stripMailto(at.getAddress()))) {
                            was = at;
                        }
                    }
                    if (was != null) {
                        inv.addAttendee(was);
                    } else {
                        // A new attendee is asked to reply, with its role, its type and its status
                        // taken from what was sent.
                        inv.addAttendee(new ZAttendee(user.email, user.name, null, null, null,
                                user.type == CalendarAppData.ATTENDEE_TYPE_RESOURCE ? "RES" : "IND",
                                user.type == CalendarAppData.ATTENDEE_TYPE_OPTIONAL ? "OPT" : "REQ",
                                partStatOf(user.status), Boolean.TRUE, null, null, null, null));
                    }
                }
            }
            // The method follows the final attendee list, so removing every other attendee turns a
            // request into PUBLISH.
            inv.setMethod(inv.hasOtherAttendees() ? "REQUEST" : "PUBLISH");
            // Alarms are rebuilt from the sent reminder; a negative reminder leaves the event
            // without one.
            inv.clearAlarms();
            if (d.reminder >= 0) {
                inv.addAlarm(Alarm.minutesBeforeStart(d.reminder));
            }
        }
        if (d.recurrence == null) {
            inv.setRecurrence(null);
        } else {
            // No dates are excluded here; setCalendarItem sets the recurrence again with the
            // deleted starts.
            setRecurrence(inv, d.recurrence, Collections.<ParsedDateTime>emptyList());
        }
        return inv;
    }

    /**
     * Gives the invite the recurrence, less the instances that start at the deleted times.
     */
    private static void setRecurrence(Invite inv, EventRecurrence r, List<ParsedDateTime> deleted)
            throws ServiceException {
        // An invite without a start keeps whatever recurrence it had.
        if (r == null || inv.getStartTime() == null) {
            return;
        }
        ParsedDateTime start = inv.getStartTime();
        // Both rules take the invite's own duration, so each instance lasts as long as the event.
        ParsedDuration duration = inv.getEffectiveDuration();
        // The device's recurrence becomes RRULE text, read in the invite's zone map.
        ZRecur zr = new ZRecur(r.toRule(), inv.getTimeZoneMap());
        List<Recurrence.IRecurrence> add = new ArrayList<Recurrence.IRecurrence>();
        add.add(new Recurrence.SimpleRepeatingRule(start, duration, zr, null));
        List<Recurrence.IRecurrence> sub = new ArrayList<Recurrence.IRecurrence>();
        // Excluded dates become one SingleDates subtraction rule; with none, the subtraction list
        // stays empty.
        if (!deleted.isEmpty()) {
            sub.add(new Recurrence.SingleDates(deleted, duration));
        }
        inv.setRecurrence(new Recurrence.RecurrenceRule(start, duration, null, add, sub));
    }

    /**
     * The description of an invite without the summary of the meeting in front of it.
     */
    private static String stripSummary(String description) {
        if (description == null || description.length() == 0) {
            return description;
        }
        // Everything up to and including the separator is dropped, so "Summary\n" + separator +
        // "\nNotes" becomes "Notes".
        int pos = description.indexOf(INVITE_SEPARATOR);
        if (pos >= 0) {
            description = description.substring(pos + INVITE_SEPARATOR.length());
        }
        // The result is trimmed whether or not a separator was found; null and empty input are
        // returned as they are.
        return description.trim();
    }

    private static String stripMailto(String address) {
        // The seven-character prefix is matched without case, so "MAILTO:" is stripped too.
        if (address != null && address.regionMatches(true, 0, "mailto:", 0, 7)) {
            return address.substring(7);
        }
        return address;
    }

    /**
     * Any class other than PRI or CON, null included, is normal.
     */
    private static int sensitivityOf(String classProp) {
        if ("PRI".equals(classProp)) {
            return CalendarAppData.SENSITIVITY_PRIVATE;
        } else if ("CON".equals(classProp)) {
            return CalendarAppData.SENSITIVITY_CONFIDENTIAL;
        }
        return CalendarAppData.SENSITIVITY_NORMAL;
    }

    /**
     * Personal maps to PUB like normal; any other value, such as one the device did not send,
     * keeps the old class or gives PUB.
     */
    private static String classOf(int sensitivity, String old) {
        switch (sensitivity) {
        case CalendarAppData.SENSITIVITY_PRIVATE:
            return "PRI";
        case CalendarAppData.SENSITIVITY_CONFIDENTIAL:
            return "CON";
        case CalendarAppData.SENSITIVITY_NORMAL:
        case CalendarAppData.SENSITIVITY_PERSONAL:
            return "PUB";
        default:
            return old != null ? old : "PUB";
        }
    }

    /**
     * Any other value, null included, is busy.
     */
    private static int busyStatusOf(String freeBusy) {
        if ("F".equals(freeBusy)) {
            return CalendarAppData.BUSY_STATUS_FREE;
        } else if ("T".equals(freeBusy)) {
            return CalendarAppData.BUSY_STATUS_TENTATIVE;
        } else if ("O".equals(freeBusy)) {
            return CalendarAppData.BUSY_STATUS_OUT_OF_OFFICE;
        }
        return CalendarAppData.BUSY_STATUS_BUSY;
    }

    /**
     * null tells callers to keep the old free/busy value.
     */
    private static String freeBusyOf(int busyStatus) {
        switch (busyStatus) {
        case CalendarAppData.BUSY_STATUS_FREE:
            return "F";
        case CalendarAppData.BUSY_STATUS_TENTATIVE:
            return "T";
        case CalendarAppData.BUSY_STATUS_BUSY:
            return "B";
        case CalendarAppData.BUSY_STATUS_OUT_OF_OFFICE:
            return "O";
        default:
            return null;
        }
    }

    /**
     * An unknown or missing status gives the unknown attendee status.
     */
    private static int attendeeStatusOf(String partStat) {
        if ("AC".equals(partStat)) {
            return CalendarAppData.ATTENDEE_STATUS_ACCEPT;
        } else if ("TE".equals(partStat)) {
            return CalendarAppData.ATTENDEE_STATUS_TENTATIVE;
        } else if ("DE".equals(partStat)) {
            return CalendarAppData.ATTENDEE_STATUS_DECLINE;
        } else if ("NE".equals(partStat)) {
            return CalendarAppData.ATTENDEE_STATUS_NOT_RESPONDED;
        }
        return CalendarAppData.ATTENDEE_STATUS_UNKNOWN;
    }

    /**
     * Any status other than accepted, tentative or declined is written as not yet answered.
     */
    private static String partStatOf(int attendeeStatus) {
        switch (attendeeStatus) {
        case CalendarAppData.ATTENDEE_STATUS_ACCEPT:
            return "AC";
        case CalendarAppData.ATTENDEE_STATUS_TENTATIVE:
            return "TE";
        case CalendarAppData.ATTENDEE_STATUS_DECLINE:
            return "DE";
        default:
            return "NE";
        }
    }

    /**
     * A resource or room calendar user type makes the attendee a resource whatever its role.
     */
    private static int attendeeTypeOf(String role, String cuType) {
        if ("RES".equals(cuType) || "ROO".equals(cuType)) {
            return CalendarAppData.ATTENDEE_TYPE_RESOURCE;
        }
        return "OPT".equals(role) ? CalendarAppData.ATTENDEE_TYPE_OPTIONAL : CalendarAppData.ATTENDEE_TYPE_REQUIRED;
    }

    /**
     * Any other status gives no response type.
     */
    private static int responseTypeOf(String partStat) {
        if ("AC".equals(partStat)) {
            return CalendarAppData.RESPONSE_TYPE_ACCEPTED;
        } else if ("TE".equals(partStat)) {
            return CalendarAppData.RESPONSE_TYPE_TENTATIVE;
        } else if ("DE".equals(partStat)) {
            return CalendarAppData.RESPONSE_TYPE_DECLINED;
        } else if ("NE".equals(partStat)) {
            return CalendarAppData.RESPONSE_TYPE_NOT_RESPONDED;
        }
        return CalendarAppData.RESPONSE_TYPE_NONE;
    }

    /**
     * iCalendar's priority: 1 to 4 high, 5 normal, 6 to 9 low.
     */
    private static int importanceOf(String priority) {
        try {
            // null becomes 0 and counts as normal, as do 5 and any text that is not a number; 3
            // gives high and 7 gives low.
            int p = priority == null ? 0 : Integer.parseInt(priority);
            return p >= 1 && p <= 4 ? CalendarAppData.IMPORTANCE_HIGH
                    : p >= 6 ? CalendarAppData.IMPORTANCE_LOW : CalendarAppData.IMPORTANCE_NORMAL;
        } catch (NumberFormatException x) {
            return CalendarAppData.IMPORTANCE_NORMAL;
        }
    }

    /**
     * Any other importance keeps the old priority, which may be null.
     */
    private static String priorityOf(int importance, String old) {
        switch (importance) {
        case CalendarAppData.IMPORTANCE_HIGH:
            return "1";
        case CalendarAppData.IMPORTANCE_LOW:
            return "9";
        case CalendarAppData.IMPORTANCE_NORMAL:
            return "5";
        default:
            return old;
        }
    }

    /**
     * The minutes before the start of the invite's first alarm that is set relative to its start,
     * or -1.
     */
    private static int reminderOf(Invite inv) {
        // Only the first alarm that is relative to the start is read; alarms relative to the end
        // or at a fixed time are passed over.
        for (Alarm alarm : inv.getAlarms()) {
            if (alarm.getTriggerType() == Alarm.TriggerType.RELATIVE && alarm.getTriggerRelative() != null
                    && alarm.getTriggerRelated() != Alarm.TriggerRelated.END) {
                long ms = alarm.getTriggerRelative().getDurationAsMsecs();
                // A trigger 15 minutes before the start, -900000 milliseconds, gives 15; a trigger
                // after the start gives 0.
                return ms <= 0 ? (int) (-ms / 60000L) : 0;
            }
        }
        return -1;
    }

    /**
     * A meeting request of a message, for the MeetingRequest of the message a device is sent: the
     * invite of the message, and the reminder the account sets for appointments (minutes).
     */
    public static class MailboxEventData extends CalendarAppData.EventData {

        public MailboxEventData(OperationContext octxt, CalendarItem calItem, Invite invite, int reminder,
                ProtocolVersion protocolVersion) throws ServiceException {
            // calItem may be null, in which case the zone falls back to UTC and the account's
            // reminder is used.
            Account account = calItem != null ? calItem.getAccount() : null;
            this.protocolVersion = protocolVersion;
            this.uid = invite.getUid();
            this.timeZone = zoneOf(invite, account);
            // The invite of the message fills this data the same way as a calendar item's invite.
            fromInvite(this, invite, this.timeZone);
            // the calendar item's own alarm when it has one, else the account's
            Invite stored = calItem == null ? null
                    : invite.getRecurId() != null ? calItem.getInvite(invite.getRecurId()) : calItem.getDefaultInviteOrNull();
            int storedReminder = stored != null ? reminderOf(stored) : -1;
            // The stored item's own reminder takes precedence; the reminder passed in applies only
            // when the item has none.
            this.reminder = storedReminder >= 0 ? storedReminder : reminder;
            // A message about one instance carries its RecurId time and never a recurrence.
            if (invite.getRecurId() != null) {
                this.recurrenceId = invite.getRecurId().getDt().getUtcTime();
                this.recurrence = null;
            }
            // A negative value means fromInvite did not set it, so a response is requested by
            // default.
            if (this.responseRequested < 0) {
                this.responseRequested = 1;
            }
        }
    }
}
