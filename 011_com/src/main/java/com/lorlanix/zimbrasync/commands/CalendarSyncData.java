/*
 * Converts calendar invites to and from the POOMCAL and POOMMAIL elements of a binary sync stream.
 * EventData.inviteToEventData copies an Invite into plain fields, and encode or
 * encodeMeetingRequest then writes those fields either as a calendar item or as a meeting request.
 * decodeNextElement goes the other way, one element per call, for a caller that loops over a
 * parser. EventRecurrence translates between a ZRecur rule and the numeric Type, DayOfWeek,
 * WeekOfMonth and related fields, building a rule string when decoding. Event groups a main
 * EventData with EventException entries, each of which describes one changed or deleted
 * occurrence.
 */
package com.lorlanix.zimbrasync.commands;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.calendar.ICalTimeZone;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.cs.mailbox.calendar.RecurId;
import com.lorlanix.common.calendar.TimeZoneMap;
import com.lorlanix.cs.mailbox.calendar.ZAttendee;
import com.lorlanix.cs.mailbox.calendar.ZOrganizer;
import com.lorlanix.cs.mailbox.calendar.ZRecur;
import com.lorlanix.zimbrasync.BinaryCodecException;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.wbxml.BinaryCodec;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract, so it is never instantiated; its nested static classes and protocol code constants are
 * used directly by the sync commands.
 */
public abstract class CalendarSyncData extends BinaryCodec {
    
    /**
     * The only sensitivity value this class produces: inviteToEventData always sets it, and
     * encodeMeetingRequest always writes it.
     */
    static final int SENSITIVITY_NORMAL = 0;
    
    /**
     * BusyStatus codes; inviteToEventData maps the invite's free/busy letters F, T and O to free,
     * tentative and out of office, and any other letter to busy.
     */
    static final int BUSY_STATUS_FREE = 0;
    static final int BUSY_STATUS_TENTATIVE = 1;
    static final int BUSY_STATUS_BUSY = 2;
    static final int BUSY_STATUS_OUT_OF_OFFICE = 3;
    
    /**
     * MeetingStatus codes, which inviteToEventData chooses from the invite's attendee count and
     * its status string.
     */
    static final int MEETING_STATUS_SELF_ONLY = 0;
    static final int MEETING_STATUS_TENTATIVE = 1;
    static final int MEETING_STATUS_CONFIRMED = 3;
    static final int MEETING_STATUS_CANCELLED = 4;
    
    /**
     * Recurrence Type codes; EventRecurrence.encode picks one from the rule's frequency and its BY
     * lists, and decode maps each code back to a frequency.
     */
    static final int RECURRENCE_TYPE_DAILY = 0;
    static final int RECURRENCE_TYPE_WEEKLY = 1;
    static final int RECURRENCE_TYPE_MONTHLY_BY_MONTHDAY = 2;
    static final int RECURRENCE_TYPE_MONTHLY_BY_WEEKDAY = 3;
    static final int RECURRENCE_TYPE_YEARLY_BY_MONTHDAY = 5;
    static final int RECURRENCE_TYPE_YEARLY_BY_WEEKDAY = 6;

    /**
     * Name and address pair used for the organizer and for each attendee; either part may be null
     * or empty.
     */
    static class EventUser {
        String name;  // Display Name
        String email; // Email (SMTP)

        /**
         * With name N and email E this gives "N" <E> including the quotes; with only a name it
         * gives "N", with only an email it gives the bare E, and with neither it gives an empty
         * string.
         */
        public String toString() {
            String user = "";
            if (name != null && name.length() > 0) {
                user = '"' + name + '"';
                if (email != null && email.length() > 0)
                    user += " <" + email + ">";
            } else if (email != null && email.length() > 0) {
                user = email;
            }
            return user;
        }
    }
    
    /**
     * Flat, protocol-shaped copy of one event or one occurrence. It is filled either from an
     * Invite or from parsed elements. Integer fields left at -1 mean "not present" and are omitted
     * on output.
     */
    static class EventData {
        String uid;
        int invId;        // invite ID: server id
        int componentNum; // component number: (optional) server id
        
        // DtStamp (utc)                                   // -> timestamp in invite
        String timeStamp;
        
        // Start Time (utc)                                // -> dtstart in invite
        String startTime;
        
        // End Time (utc)                                  // -> dtend in invite
        String endTime;
        
        // Subject                                         // -> name in invite
        String subject;
        
        // Location                                        // -> location in invite
        String location;
        
        // Body                                            // -> desc in invite
        String body;
        
        // if true, the body is also sent as RTF
        boolean useRtf;
        
        // Organizer name and e-mail address               // -> organizer in invite
        EventUser organizer;
        /**
         * Created lazily by addAttendee, so it stays null when there are no attendees, and encode
         * then leaves out the Attendees element.
         */
        ArrayList<EventUser> attendees;
        
        // Sensitivity
        int sensitivity = -1;
        
        // Busy Status
        int busyStatus = -1;
        
        // All day event
        int allDayEvent = -1;
        
        // Meeting Status
        int meetingStatus = -1;
        
        // Reminder
        int reminder = -1;
        
        // Recurrence
        EventRecurrence evRecur;
        
        // only valid for recurring event invites
        Calendar dtStart;
        
        // only valid for EventException (event instance) invites
        RecurId recurId;
        
        /**
         * Creates the organizer on first use, so the name and the email can arrive in either
         * order, whether from the invite or from separate OrganizerName and OrganizerEmail
         * elements.
         */
        void setOrganizerName(String name) {
            if (organizer == null)
                organizer = new EventUser();
            organizer.name = name;
        }
        
        void setOrganizerEmail(String email) {
            if (organizer == null)
                organizer = new EventUser();
            organizer.email = email;
        }
        
        /**
         * Appends in call order; duplicates are kept.
         */
        void addAttendee(EventUser attendee) {
            if (attendees == null)
                attendees = new ArrayList<EventUser>();
            attendees.add(attendee);
        }
        
        /**
         * Create EventData from invite.
         * @param invite
         * @param useRtf also return the body as rtf
         * @param reminder
         * @throws ServiceException
         */
        void inviteToEventData(Invite invite, boolean useRtf, int reminder)
                throws ServiceException {
            // Delegates with asMeetingRequest false; in the delegate that flag is only passed on
            // to SyncUtils when the time stamps are formatted.
            inviteToEventData(invite, useRtf, reminder, false);
        }
        
        /**
         * Create EventData from invite.
         * @param invite
         * @param useRtf also return the body as rtf
         * @param reminder
         * @param asMeetingRequest
         * @throws ServiceException
         */
        void inviteToEventData(Invite invite, boolean useRtf, int reminder,
                boolean asMeetingRequest)
                throws ServiceException {
            // Every scalar field is overwritten, but attendees are appended to whatever list
            // already exists, so this expects a fresh EventData.
            this.useRtf = useRtf;
            
            uid = invite.getUid();
            invId = invite.getMailItemId();
            componentNum = invite.getComponentNum();
            
            // DtStamp is always set. StartTime and EndTime stay null when the invite has no start
            // or no effective end time.
            timeStamp = SyncUtils.getFormattedUtcDateTime(invite.getDTStamp(), asMeetingRequest);            
            ParsedDateTime invStartTime = invite.getStartTime();
            if (invStartTime != null) {
                startTime = SyncUtils.getFormattedUtcDateTime(invStartTime.getDate().getTime(), asMeetingRequest);
            }
            ParsedDateTime invEndTime = invite.getEffectiveEndTime();
            if (invEndTime != null) {
                endTime = SyncUtils.getFormattedUtcDateTime(invEndTime.getDate().getTime(), asMeetingRequest);
            }
            
            subject = invite.getName();
            location = invite.getLocation();
            body = invite.getDescription();
            // For a description such as "Agenda", newline, the separator line, newline, "Notes",
            // only "Notes" survives. Text without the separator is only trimmed.
            if (body != null && body.length() > 0) {
                // Remove everything up to and including the separator line.
                String separator = "*~*~*~*~*~*~*~*~*~*";
                int pos = body.indexOf(separator);
                if (pos >= 0)
                    body = body.substring(pos + separator.length());
                // Remove surrounding whitespace.
                body = body.trim();
            }
            // The organizer's common name and address are stored separately, so encode can fall
            // back to the address when the name is empty.
            if (invite.hasOrganizer()) {
                ZOrganizer zor = invite.getOrganizer();
                setOrganizerName(zor.getCn());
                setOrganizerEmail(zor.getAddress());
            }
            
            // This local list hides the attendees field, so the meeting-status test below checks
            // the invite's own attendee count; each entry is copied into the field through
            // addAttendee.
            List attendees = invite.getAttendees();
            for (Iterator it = attendees.iterator(); it.hasNext(); ) {
                ZAttendee zat = (ZAttendee) it.next();
                EventUser user = new EventUser();
                user.name = zat.getCn();
                user.email = zat.getAddress();
                // Strips a seven-character MAILTO: prefix written all in upper or all in lower
                // case, so "mailto:x" becomes "x"; a mixed-case prefix such as "Mailto:" is left
                // in place.
                if (user.email.startsWith("MAILTO:") || user.email.startsWith("mailto:"))
                    user.email = user.email.substring(7);
                addAttendee(user);
            }
            
            // Always 1 or 0, so AllDayEvent is always written for data built from an invite.
            allDayEvent = invite.isAllDayEvent() ? 1 : 0;
            
            // Sensitivity is fixed at normal. The busy status below falls back to busy for any
            // free/busy code other than F, T or O. The meeting status is self-only whenever the
            // invite has no attendees, whatever its status string says.
            sensitivity = SENSITIVITY_NORMAL;
            
            // BusyStatus
            if (invite.getFreeBusy().equals("F"))
                busyStatus = BUSY_STATUS_FREE;
            else if (invite.getFreeBusy().equals("T"))
                busyStatus = BUSY_STATUS_TENTATIVE;
            else if (invite.getFreeBusy().equals("O"))
                busyStatus = BUSY_STATUS_OUT_OF_OFFICE;
            else
                busyStatus = BUSY_STATUS_BUSY;
            
            // MeetingStatus
            if (attendees.size() == 0)
                meetingStatus = MEETING_STATUS_SELF_ONLY;
            else if (invite.getStatus().equals("CONF"))
                meetingStatus = MEETING_STATUS_CONFIRMED;
            else if (invite.getStatus().equals("CANC"))
                meetingStatus = MEETING_STATUS_CANCELLED;
            else
                meetingStatus = MEETING_STATUS_TENTATIVE;
            
            // dtStart is copied only for recurring invites, because EventRecurrence.encode reads
            // it for defaults the rule leaves out: the weekday for weekly rules, the day of month
            // for monthly and yearly rules, and the month for yearly rules.
            ZRecur zr = CalendarSyncUtils.getRecur(invite);
            if (zr != null) {
                dtStart = invite.getStartTime().getCalendarCopy();
                evRecur = new EventRecurrence(zr);
            }
            
            // When this is set, encodeMeetingRequest sends InstanceType 3, adds a RecurrenceId
            // element, and passes the recurrence time into the GlobalObjId.
            recurId = invite.getRecurId();
            
            // The reminder comes from the caller, not from the invite.
            this.reminder = reminder;
        }
        
        /**
         * Writes the calendar-item form. The three time elements are always written; text elements
         * only when non-empty; integer elements only when not -1. Reminder is written only when
         * positive, so a reminder of 0 is dropped here but sent by encodeMeetingRequest.
         */
        void encode(BinarySerializer serializer)
                throws LorlanixSyncException, BinaryCodecException, IOException {
            serializer.textElement("POOMCAL", "DtStamp", timeStamp);
            serializer.textElement("POOMCAL", "StartTime", startTime);
            serializer.textElement("POOMCAL", "EndTime", endTime);
            if (subject != null && subject.length() > 0)
                serializer.textElement("POOMCAL", "Subject", subject);
            if (location != null && location.length() > 0)
                serializer.textElement("POOMCAL", "Location", location);
            // Rtf is derived from the same plain-text body, so it can only appear when a body
            // exists.
            if (body != null && body.length() > 0) {
                serializer.textElement("POOMCAL", "Body", body);
                if (useRtf)
                    serializer.textElement("POOMCAL", "Rtf", SyncUtils.textToRtf(body));
            }
            if (organizer != null) {
                if (organizer.email != null && organizer.email.length() > 0)
                    serializer.textElement("POOMCAL", "OrganizerEmail", organizer.email);
                // if organizer name is missing we can use email
                if (organizer.name != null && organizer.name.length() > 0)
                    serializer.textElement("POOMCAL", "OrganizerName", organizer.name);
                else if (organizer.email != null && organizer.email.length() > 0)
                    serializer.textElement("POOMCAL", "OrganizerName", organizer.email);
            }
            // Each Attendee holds Email before Name, and Name falls back to the email. An attendee
            // with neither still produces an empty Attendee element.
            if (attendees != null && attendees.size() > 0) {
                serializer.openTag("POOMCAL", "Attendees");
                for (Iterator j = attendees.iterator(); j.hasNext(); ) {
                    EventUser user = (EventUser) j.next();
                    serializer.openTag("POOMCAL", "Attendee");
                    if (user.email != null && user.email.length() > 0)
                        serializer.textElement("POOMCAL", "Email", user.email);
                    if (user.name != null && user.name.length() > 0)
                        serializer.textElement("POOMCAL", "Name", user.name);
                    else
                        // use email if name is missing
                        if (user.email != null && user.email.length() > 0)
                            serializer.textElement("POOMCAL", "Name", user.email);
                    serializer.closeTag(); // Attendee
                }
                serializer.closeTag(); // Attendees
            }
            if (busyStatus != -1)
                serializer.integerElement("POOMCAL", "BusyStatus", busyStatus);
            if (allDayEvent != -1)
                serializer.integerElement("POOMCAL", "AllDayEvent", allDayEvent);
            if (reminder > 0)
                serializer.integerElement("POOMCAL", "Reminder", reminder);
            if (meetingStatus != -1)
                serializer.integerElement("POOMCAL", "MeetingStatus", meetingStatus);
            // Recurrence is written last, in the POOMCAL namespace; inviteToEventData sets dtStart
            // together with evRecur, which the weekly, monthly and yearly fallbacks rely on.
            if (evRecur != null)
                evRecur.encode(serializer, dtStart, false);
        }
        
        /**
         * Writes the meeting-request form in the POOMMAIL namespace, in its own order. StartTime
         * comes before DtStamp here, ResponseRequested is always 1, and Sensitivity, TimeZone and
         * GlobalObjId are always present.
         */
        void encodeMeetingRequest(BinarySerializer serializer)
                throws LorlanixSyncException, BinaryCodecException, IOException {
            if (allDayEvent != -1)
                serializer.integerElement("POOMMAIL", "AllDayEvent", allDayEvent);
            
            serializer.textElement("POOMMAIL", "StartTime", startTime);
            serializer.textElement("POOMMAIL", "DtStamp", timeStamp);
            serializer.textElement("POOMMAIL", "EndTime", endTime);
            
            // An occurrence with a recurrence id gives 3, a recurring master gives 1, and anything
            // else stays 0.
            int instanceType = 0; // single instance
            if (recurId != null) {
                assert(evRecur == null);
                instanceType = 3; // instance of a recurring event
            } else if (evRecur != null) {
                instanceType = 1; // master recurring event
            }
            serializer.integerElement("POOMMAIL", "InstanceType", instanceType);
            
            if (location != null && location.length() > 0)
                serializer.textElement("POOMMAIL", "Location", location);
            if (organizer != null) {
                // A non-null name goes through toString, giving "name" <email>. An empty name
                // makes toString return the bare email. A null name gives the email wrapped in
                // angle brackets.
                String org = null;
                if (organizer.name != null)
                    // name {space} <email>
                    org = organizer.toString();
                else {
                    assert(organizer.email != null);
                    // <email>
                    org = '<' + organizer.email + '>';
                }
                serializer.textElement("POOMMAIL", "Organizer", org);
            }
            if (recurId != null) {
                assert(evRecur == null);
                // The occurrence's recurrence date-time is sent in UTC, formatted with the
                // meeting-request flag set.
                serializer.textElement("POOMMAIL", "RecurrenceId", SyncUtils.getFormattedUtcDateTime(recurId.getDt().getUtcTime(), true));
            }
            // Unlike encode, a reminder of 0 is written here; only the unset value -1 is skipped.
            if (reminder != -1)
                serializer.integerElement("POOMMAIL", "Reminder", reminder);
            serializer.integerElement("POOMMAIL", "ResponseRequested", 1);
            if (evRecur != null)
                evRecur.encode(serializer, dtStart, true);
            serializer.integerElement("POOMMAIL", "Sensitivity", SENSITIVITY_NORMAL);
            if (busyStatus != -1)
                serializer.integerElement("POOMMAIL", "BusyStatus", busyStatus);
            
            // TimeZone -- Base64 of an all-zero time zone structure.
            serializer.textElement("POOMMAIL", "TimeZone", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA==");
            
            // GlobalObjId
            String globalObjId = CalendarUID.uidToGlobalObjId(uid, recurId == null ? 0 : recurId.getDt().getUtcTime());
            // Built from the uid and, for an occurrence, the UTC time of its recurrence id; events
            // that are not occurrences pass 0 in place of a time.
            serializer.textElement("POOMMAIL", "GlobalObjId", globalObjId);
        }
        /**
         * @param parser
         * @return true if parser is on one of EventData element
         * @throws IOException
         * @throws BinaryCodecException
         * @throws LorlanixSyncException
         */
        boolean decodeNextElement(BinaryParser parser)
                throws LorlanixSyncException, BinaryCodecException, IOException {
            // 2 = start tag, 3 = end tag
            parser.require(2, "POOMCAL", null);
            // The caller must be positioned on a POOMCAL start tag. Each matching branch consumes
            // its element. An unrecognised name returns false without consuming anything, so the
            // caller can skip it.
            if ("DtStamp".equals(parser.getName())) {
                timeStamp = parser.nextText();
            } else
            if ("StartTime".equals(parser.getName())) {
                startTime = parser.nextText();
            } else
            if ("EndTime".equals(parser.getName())) {
                endTime = parser.nextText();
            } else
            if ("Subject".equals(parser.getName()))
                subject = parser.nextText();
            else
            if ("Location".equals(parser.getName()))
                location = parser.nextText();
            else
            if ("Body".equals(parser.getName())) {
                // Body is kept only if nothing has set it yet, while Rtf below overwrites it
                // unconditionally, so a decoded Rtf body wins whichever of the two elements comes
                // first.
                String text = parser.nextText();
                // keep a body that was already set
                if (body == null)
                    body = text;
            } else
            if ("Rtf".equals(parser.getName()))
                body = SyncUtils.decodeCompressedRtf(parser.nextText());
            else
            if ("OrganizerName".equals(parser.getName()))
                setOrganizerName(parser.nextText());
            else
            if ("OrganizerEmail".equals(parser.getName()))
                setOrganizerEmail(parser.nextText());
            else
            if ("Attendees".equals(parser.getName())) {
                // Reads Attendee children until the next token is not a POOMCAL Attendee start
                // tag; that token must then be the Attendees end tag.
                while (parser.next() == 2 && "POOMCAL".equals(parser.getNamespace()) && "Attendee".equals(parser.getName())) {
                    EventUser attendee = new EventUser();
                    // Inside one Attendee, Name and Email may come in either order. The loop stops
                    // at the first token that is not a POOMCAL start tag, which must be the
                    // Attendee end tag.
                    while (parser.next() == 2 && "POOMCAL".equals(parser.getNamespace())) {
                        if ("Name".equals(parser.getName())) {
                            attendee.name = parser.nextText();
                        } else
                        if ("Email".equals(parser.getName())) {
                            attendee.email = parser.nextText();
                        } else {
                            assert(false);
                        }
                    }
                    parser.require(3, "POOMCAL", "Attendee");
                    // The attendee is added even when it carried neither a name nor an email.
                    addAttendee(attendee);
                }
                parser.require(3, "POOMCAL", "Attendees");
            } else
            if ("Sensitivity".equals(parser.getName()))
                sensitivity = parser.nextIntegerContent();
            else
            if ("BusyStatus".equals(parser.getName()))
                busyStatus = parser.nextIntegerContent();
            else
            if ("AllDayEvent".equals(parser.getName()))
                allDayEvent = parser.nextIntegerContent();
            else
            if ("Reminder".equals(parser.getName()))
                reminder = parser.nextIntegerContent();
            else
            if ("MeetingStatus".equals(parser.getName()))
                meetingStatus = parser.nextIntegerContent();
            else
                return false;
            // Reached only by the branches that consumed an element.
            return true;
        }
    }
    
    /**
     * One synced calendar item. The main EventData exists from construction. The exception list is
     * created on the first addException and holds the changed or deleted occurrences of a
     * recurring master.
     */
    static class Event extends CollectionSync.AirSyncCommand {
        String uid;
        ICalTimeZone tz;
        String timezone;
        EventData main = new EventData();
        ArrayList<EventException> exceptions; // for master recurring event
        
        void addException(EventException evx) {
            if (exceptions == null)
                exceptions = new ArrayList<EventException>();
            exceptions.add(evx);
        }
    }
    
    /**
     * Wraps a ZRecur rule and converts it to and from the numeric fields of the Recurrence
     * element.
     */
    static class EventRecurrence {
        ZRecur recur;
        
        EventRecurrence(ZRecur recur) {
            this.recur = recur;
        }
        
        /**
         * ORs one bit per listed weekday, ignoring the week numbers. For example Monday, Wednesday
         * and Friday give 2 | 8 | 32 = 42.
         */
        private int dayOfWeek(List<ZRecur.ZWeekDayNum> byDayList) {
            assert(!byDayList.isEmpty());
            int dayOfWeek = 0;
            for (ZRecur.ZWeekDayNum wd : byDayList)
                dayOfWeek |= dayOfWeek(wd.mDay.getCalendarDay());
            return dayOfWeek;
        }
        
        /**
         * Calendar.SUNDAY is 1, so Sunday maps to bit 0 (value 1), Monday (2) to value 2, and
         * Saturday (7) to bit 6 (value 64).
         */
        private int dayOfWeek(int calendarDay) {
            // Calendar.DAY_OF_WEEK - Calendar.SUNDAY
            return 1 << (calendarDay - 1);
        }
        
        /**
         * An offset of -1 becomes 5; positive offsets pass through unchanged.
         */
        private int weekOfMonth(ZRecur recur) {
            int offset = CalendarSyncUtils.weekOfMonth(recur);
            // Sync spec defines 5 - last in month.
            // Recur defines -1 for last in month.
            if (offset < 0)
                offset += 6;
            return offset;
        }
        
        /**
         * Writes Type and the matching day, week and month fields, then Interval, Occurrences and
         * Until. Values the rule leaves out are filled from dtStart.
         */
        void encode(BinarySerializer serializer, Calendar dtStart, boolean isMeetingRequest)
                throws LorlanixSyncException, BinaryCodecException, IOException {
            if (isMeetingRequest)
                serializer.openTag("POOMMAIL", "Recurrence");
            else
                serializer.openTag("POOMCAL", "Recurrence");
            
            String namespace = isMeetingRequest ? "POOMMAIL" : "POOMCAL";
            
            // Daily rules send DayOfWeek only when the rule restricts the days.
            if (recur.getFrequency().equals(ZRecur.Frequency.DAILY)) {
                serializer.integerElement(namespace, "Type", RECURRENCE_TYPE_DAILY);
                
                List<ZRecur.ZWeekDayNum> dayList = recur.getByDayList();
                if (dayList != null && !dayList.isEmpty())
                    serializer.integerElement(namespace, "DayOfWeek", dayOfWeek(dayList));
            } else
            if (recur.getFrequency().equals(ZRecur.Frequency.WEEKLY)) {
                serializer.integerElement(namespace, "Type", RECURRENCE_TYPE_WEEKLY);
                
                // Without BYDAY the start date's weekday is used; a Thursday start
                // (Calendar.THURSDAY is 5) sends DayOfWeek 16.
                List<ZRecur.ZWeekDayNum> dayList = recur.getByDayList();
                if (dayList != null && !dayList.isEmpty())
                    serializer.integerElement(namespace, "DayOfWeek", dayOfWeek(dayList));
                else
                    serializer.integerElement(namespace, "DayOfWeek", dayOfWeek(dtStart.get(Calendar.DAY_OF_WEEK)));
            } else
            if (recur.getFrequency().equals(ZRecur.Frequency.MONTHLY)) {
                // A BYMONTHDAY value takes precedence; BYDAY is checked only when there is none.
                List<Integer> monthdayList = recur.getByMonthDayList();
                if (monthdayList != null && !monthdayList.isEmpty()) {
                    assert monthdayList.size() == 1;
                    serializer.integerElement(namespace, "Type", RECURRENCE_TYPE_MONTHLY_BY_MONTHDAY);
                    
                    serializer.integerElement(namespace, "DayOfMonth", monthdayList.get(0));
                } else {
                    // By-weekday form: a single BYDAY entry gives both the weekday bit and the
                    // week of month, so "last Tuesday" sends DayOfWeek 4 and WeekOfMonth 5.
                    List<ZRecur.ZWeekDayNum> weekdayList = recur.getByDayList();
                    if (weekdayList != null && !weekdayList.isEmpty()) {
                        assert weekdayList.size() == 1;
                        serializer.integerElement(namespace, "Type", RECURRENCE_TYPE_MONTHLY_BY_WEEKDAY);
                        
                        serializer.integerElement(namespace, "DayOfWeek", dayOfWeek(weekdayList));
                        serializer.integerElement(namespace, "WeekOfMonth", weekOfMonth(recur));
                    } else {
                        // With neither list, the rule repeats on the start date's day of month, so
                        // a start on the 15th sends DayOfMonth 15.
                        serializer.integerElement(namespace, "Type", RECURRENCE_TYPE_MONTHLY_BY_MONTHDAY);
                        
                        serializer.integerElement(namespace, "DayOfMonth", dtStart.get(Calendar.DAY_OF_MONTH));
                    }
                }
            } else
            if (recur.getFrequency().equals(ZRecur.Frequency.YEARLY)) {
                List<Integer> monthdayList = recur.getByMonthDayList();
                if (monthdayList != null && !monthdayList.isEmpty()) {
                    assert monthdayList.size() == 1;
                    serializer.integerElement(namespace, "Type", RECURRENCE_TYPE_YEARLY_BY_MONTHDAY);
                    
                    serializer.integerElement(namespace, "DayOfMonth", monthdayList.get(0));
                } else {
                    List<ZRecur.ZWeekDayNum> weekdayList = recur.getByDayList();
                    if (weekdayList != null && !weekdayList.isEmpty()) {
                        assert weekdayList.size() == 1;
                        serializer.integerElement(namespace, "Type", RECURRENCE_TYPE_YEARLY_BY_WEEKDAY);
                        
                        serializer.integerElement(namespace, "DayOfWeek", dayOfWeek(weekdayList));
                        serializer.integerElement(namespace, "WeekOfMonth", weekOfMonth(recur));
                    } else {
                        serializer.integerElement(namespace, "Type", RECURRENCE_TYPE_YEARLY_BY_MONTHDAY);
                        
                        serializer.integerElement(namespace, "DayOfMonth", dtStart.get(Calendar.DAY_OF_MONTH));
                    }
                }
                
                // A BYMONTH value takes precedence; otherwise the start month is used, so a March
                // start (Calendar.MONTH 2) sends MonthOfYear 3.
                List<Integer> monthList = recur.getByMonthList();
                if (monthList != null && !monthList.isEmpty()) {
                    assert monthList.size() == 1;
                    serializer.integerElement(namespace, "MonthOfYear", monthList.get(0));
                } else {
                    // dtStart.get(Calendar.MONTH) is 0 based, Sync spec uses 1 to 12
                    serializer.integerElement(namespace, "MonthOfYear", dtStart.get(Calendar.MONTH) + 1);
                }
            } else {
                assert(false);
            }
            
            // A missing or non-positive interval is sent as 1: an interval of 0 gives 1, and 3
            // stays 3.
            int interval = recur.getInterval() > 1 ? recur.getInterval() : 1;
            serializer.integerElement(namespace, "Interval", interval);
            
            // Occurrences is sent only for a positive count.
            if (recur.getCount() > 0)
                serializer.integerElement(namespace, "Occurrences", recur.getCount());

            ParsedDateTime until = recur.getUntil();
            if (until != null)
                // Until is sent in UTC
                serializer.textElement(namespace, "Until", SyncUtils.getFormattedUtcDateTime(until.getUtcTime()));
            
            // Closes the Recurrence tag opened above, in whichever namespace was chosen.
            serializer.closeTag();
        }
        
        /**
         * Parse recurrence.
         * 
         * @param parser
         * @param tz time zone of the event
         * @param accountLocalTz
         * @return parsed recurrence
         */
        static EventRecurrence decode(BinaryParser parser, ICalTimeZone tz,
                ICalTimeZone accountLocalTz)
                throws LorlanixSyncException, BinaryCodecException, IOException {
            // Collects the fields first and builds the rule text only after the Recurrence end
            // tag, so the children may come in any order; 0 in any field means that element was
            // absent.
            StringBuffer recurBuf = new StringBuffer(100);
            int recurType = 0;
            int interval = 0;
            int count = 0;
            String until = null;
            int dayOfWeek = 0;
            int dayOfMonth = 0;
            int weekOfMonth = 0;
            int monthOfYear = 0;
            // Unknown POOMCAL children are skipped. The loop ends at the first token that is not a
            // POOMCAL start tag, which must be the Recurrence end tag.
            while (parser.next() == 2 && "POOMCAL".equals(parser.getNamespace())) {
                if ("Type".equals(parser.getName())) {
                    recurType = parser.nextIntegerContent();
                } else
                if ("Interval".equals(parser.getName())) {
                    interval = parser.nextIntegerContent();
                } else
                if ("Occurrences".equals(parser.getName())) {
                    count = parser.nextIntegerContent();
                } else
                if ("Until".equals(parser.getName())) {
                    until = parser.nextText();
                } else
                if ("DayOfWeek".equals(parser.getName())) {
                    dayOfWeek = parser.nextIntegerContent();
                } else
                if ("DayOfMonth".equals(parser.getName())) {
                    dayOfMonth = parser.nextIntegerContent();
                } else
                if ("WeekOfMonth".equals(parser.getName())) {
                    weekOfMonth = parser.nextIntegerContent();
                } else
                if ("MonthOfYear".equals(parser.getName())) {
                    monthOfYear = parser.nextIntegerContent();
                } else {
                    parser.skipUnknownElement();
                }
            }
            parser.require(3, "POOMCAL", "Recurrence");
            // Both monthly types map to one frequency and both yearly types to another; the
            // by-weekday versus by-monthday difference is carried by the BY parts added below.
            switch (recurType) {
            case RECURRENCE_TYPE_DAILY:
                recurBuf.append("FREQ=").append(ZRecur.Frequency.DAILY);
                break;
            case RECURRENCE_TYPE_WEEKLY:
                recurBuf.append("FREQ=").append(ZRecur.Frequency.WEEKLY);
                break;
            case RECURRENCE_TYPE_MONTHLY_BY_MONTHDAY:
            case RECURRENCE_TYPE_MONTHLY_BY_WEEKDAY:
                recurBuf.append("FREQ=").append(ZRecur.Frequency.MONTHLY);
                break;
            case RECURRENCE_TYPE_YEARLY_BY_MONTHDAY:
            case RECURRENCE_TYPE_YEARLY_BY_WEEKDAY:
                recurBuf.append("FREQ=").append(ZRecur.Frequency.YEARLY);
                break;
            default:
                assert(false);
            }
            // INTERVAL is added only when positive, so an Interval of 0 or a missing one is left
            // out of the rule.
            if (interval > 0)
                recurBuf.append(";INTERVAL=").append(interval);
            if (count > 0) {
                assert(until == null);
                recurBuf.append(";COUNT=").append(count);
            }
            // The received UTC text is parsed with the account's local zone as the default and
            // rewritten as a local date in the event's zone. If parsing fails, the text is
            // appended exactly as received.
            if (until != null) {
                assert(count == 0);
                try {
                    // Convert to a local date in the event's time zone.
                    ParsedDateTime pdt = ParsedDateTime.parse(until, new TimeZoneMap(accountLocalTz), tz, accountLocalTz);
                    until = SyncUtils.getFormattedLocalDate(pdt.getUtcTime(), tz);
                } catch (ParseException x) {
                }
                recurBuf.append(";UNTIL=").append(until);
            }
            // DayOfWeek 42 with no WeekOfMonth gives ;BYDAY=MO,WE,FR. DayOfWeek 4 with WeekOfMonth
            // 5 gives ;BYDAY=-1TU, and with WeekOfMonth 2 it gives ;BYDAY=2TU.
            if (dayOfWeek > 0) {
                assert(dayOfMonth == 0); // monthly-by-monthday does not have dayOfWeek
                if (weekOfMonth == 0)
                    recurBuf.append(";BYDAY=").append(makeWeekDayList(dayOfWeek));
                else {
                    // monthly-by-weekday or yearly-by-weekday
                    assert(recurType == RECURRENCE_TYPE_MONTHLY_BY_WEEKDAY || recurType == RECURRENCE_TYPE_YEARLY_BY_WEEKDAY);
                    String weekdayStr = makeWeekDayList(dayOfWeek);
                    assert(weekdayStr.length() == 2);
                    // Sync spec defines 5 - last in month.
                    // Recur defines -1 for last in month.
                    recurBuf.append(";BYDAY=")
                            .append(weekOfMonth == 5 ? -1 : weekOfMonth)
                            .append(weekdayStr);
                }
            }
            // For example, DayOfMonth 15 adds ;BYMONTHDAY=15, for monthly and yearly rules alike.
            if (dayOfMonth > 0) {
                // monthly-by-monthday or yearly-by-monthday
                assert(dayOfWeek == 0);
                recurBuf.append(";BYMONTHDAY=").append(dayOfMonth);
            }
            // For example, MonthOfYear 3 adds ;BYMONTH=3.
            if (monthOfYear > 0)
                // yearly
                recurBuf.append(";BYMONTH=").append(monthOfYear);
            // The rule text is handed to the ZRecur constructor with a time zone map built on the
            // account's local zone; a ServiceException from it is rethrown as
            // BinaryCodecException.
            try {
                TimeZoneMap tzmap = new TimeZoneMap(accountLocalTz);
                return new EventRecurrence(new ZRecur(recurBuf.toString(), tzmap));
            } catch (ServiceException x) {
                throw new BinaryCodecException(x);
            }
        }
        
        /**
         * Walks bits 0 to 6 in Sunday-first order, so output order is fixed however the mask was
         * built. Higher bits are ignored and a mask of 0 yields an empty string; a mask of 65
         * (bits 0 and 6) gives "SU,SA".
         */
        static String makeWeekDayList(int wkdays) {
            StringBuffer listBuf = new StringBuffer();
            for (int i = 1; i <= 7; i++) {
                if ((wkdays & (1 << (i - 1))) != 0) {
                    if (listBuf.length() > 0)
                        listBuf.append(',');
                    switch (i) {
                    // Calendar.SUNDAY
                    case 1:
                        listBuf.append("SU");
                        break;
                    // Calendar.MONDAY
                    case 2:
                        listBuf.append("MO");
                        break;
                    // Calendar.TUESDAY
                    case 3:
                        listBuf.append("TU");
                        break;
                    // Calendar.WEDNESDAY
                    case 4:
                        listBuf.append("WE");
                        break;
                    // Calendar.THURSDAY
                    case 5:
                        listBuf.append("TH");
                        break;
                    // Calendar.FRIDAY
                    case 6:
                        listBuf.append("FR");
                        break;
                    // Calendar.SATURDAY
                    case 7:
                        listBuf.append("SA");
                        break;
                    }
                }
            }
            return listBuf.toString();
        }
    }
    
    /**
     * One changed or deleted occurrence of a recurring event, identified by its
     * ExceptionStartTime.
     */
    static class EventException {
        boolean isDeleted = false;
        String exceptionStartTime;
        EventData instance;        // exception with changes (or null if deleted)
        
        /**
         * A deleted occurrence, or one with no instance data, is sent only as Deleted 1. Otherwise
         * the instance's full calendar-item elements are nested inside Exception.
         * ExceptionStartTime is always written last.
         */
        void encode(BinarySerializer serializer)
                throws LorlanixSyncException, BinaryCodecException, IOException {
            serializer.openTag("POOMCAL", "Exception");
            if (isDeleted || instance == null)
            {
                assert(instance == null);
                serializer.integerElement("POOMCAL", "Deleted", 1);
            }
            else
                instance.encode(serializer);
            serializer.textElement("POOMCAL", "ExceptionStartTime", exceptionStartTime);
            serializer.closeTag(); // Exception
        }
        
        void decode(BinaryParser parser)
                throws LorlanixSyncException, BinaryCodecException, IOException {
            // Elements other than Deleted and ExceptionStartTime go to a lazily created EventData.
            // Whatever that does not recognise is skipped, so unknown children never end the loop
            // early.
            while (parser.next() == 2 && "POOMCAL".equals(parser.getNamespace())) {
                if ("Deleted".equals(parser.getName())) {
                    // Deleted with any value other than 1 marks the occurrence as present and
                    // makes sure there is an EventData to hold its changes.
                    isDeleted = parser.nextIntegerContent() == 1;
                    if (!isDeleted && instance == null)
                        instance = new EventData();
                } else
                if ("ExceptionStartTime".equals(parser.getName()))
                    exceptionStartTime = parser.nextText();
                else {
                    if (instance == null)
                        instance = new EventData();
                    if (!instance.decodeNextElement(parser))
                        parser.skipUnknownElement();
                }
            }
            // The loop stops on the first token that is not a POOMCAL start tag, which must be the
            // Exception end tag.
            parser.require(3, "POOMCAL", "Exception");
        }
    }
}
