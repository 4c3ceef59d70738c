/*
 * Holds an appointment or a task and moves it between its fields and ActiveSync WBXML:
 * encodeEvent, encodeTask and encodeMeetingRequest write an EventData through a BinarySerializer
 * in a fixed element order, and decodeEventElement and decodeTaskElement fill one from a
 * BinaryParser one element at a time, returning false for elements they do not take so the caller
 * can skip them. EventException wraps one instance of a series and hands its own elements to an
 * EventData, and EventRecurrence carries the series rule and can restate it as an iCalendar RRULE.
 * isEquivalent compares a stored event with one a device sent, looking only at the fields the
 * device filled in. The static helpers parse times, convert RTF, and turn a Java TimeZone into a
 * base64 Windows TIME_ZONE_INFORMATION and back, scanning a year to find the daylight-time changes
 * in both directions.
 */
package com.lorlanix.zimbrasync.data;

import com.lorlanix.common.calendar.ICalTimeZone;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.util.SyncUtil;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.IOException;
import java.text.ParseException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.codec.binary.Base64;

/**
 * An appointment or a task as Calendar (POOMCAL) and Tasks (POOMTASKS) carry it: its UID, its
 * time zone, the data of the event or the series, and the exceptions of a series. Times are kept
 * in UTC milliseconds; 0 stands for a time that is not set, -1 for a number that is not set.
 */
public class CalendarAppData {

    /**
     * BusyStatus numbers as written and read; the EventData field holds -1 when none was sent, and
     * then no BusyStatus is written.
     */
    static final int BUSY_STATUS_FREE = 0;
    static final int BUSY_STATUS_TENTATIVE = 1;
    static final int BUSY_STATUS_BUSY = 2;
    static final int BUSY_STATUS_OUT_OF_OFFICE = 3;

    /**
     * Sensitivity numbers; SENSITIVITY_NORMAL is the default written in a meeting request and the
     * value isEquivalent treats as matching an unset sensitivity.
     */
    static final int SENSITIVITY_NORMAL = 0;
    static final int SENSITIVITY_PERSONAL = 1;
    static final int SENSITIVITY_PRIVATE = 2;
    static final int SENSITIVITY_CONFIDENTIAL = 3;

    /**
     * MeetingStatus numbers, written as they are stored.
     */
    static final int MEETING_STATUS_APPOINTMENT = 0;
    static final int MEETING_STATUS_ORGANIZER = 1;
    static final int MEETING_STATUS_RECEIVED = 3;
    static final int MEETING_STATUS_CANCELED = 5;
    static final int MEETING_STATUS_CANCELED_RECEIVED = 7;

    /**
     * AttendeeStatus numbers, written only from protocol 12.0 on and only when not -1.
     */
    static final int ATTENDEE_STATUS_UNKNOWN = 0;
    static final int ATTENDEE_STATUS_TENTATIVE = 2;
    static final int ATTENDEE_STATUS_ACCEPT = 3;
    static final int ATTENDEE_STATUS_DECLINE = 4;
    static final int ATTENDEE_STATUS_NOT_RESPONDED = 5;

    /**
     * AttendeeType numbers; ATTENDEE_TYPE_REQUIRED is written for an attendee whose type is
     * unknown (-1) or not positive.
     */
    static final int ATTENDEE_TYPE_REQUIRED = 1;
    static final int ATTENDEE_TYPE_OPTIONAL = 2;
    static final int ATTENDEE_TYPE_RESOURCE = 3;

    /**
     * ResponseType numbers, written only from protocol 14.0 on.
     */
    static final int RESPONSE_TYPE_NONE = 0;
    static final int RESPONSE_TYPE_ORGANIZER = 1;
    static final int RESPONSE_TYPE_TENTATIVE = 2;
    static final int RESPONSE_TYPE_ACCEPTED = 3;
    static final int RESPONSE_TYPE_DECLINED = 4;
    static final int RESPONSE_TYPE_NOT_RESPONDED = 5;

    /**
     * Recurrence Type numbers; toRule maps the two monthly ones to MONTHLY and every number not
     * listed as daily, weekly or monthly to YEARLY.
     */
    static final int RECURRENCE_TYPE_DAILY = 0;
    static final int RECURRENCE_TYPE_WEEKLY = 1;
    static final int RECURRENCE_TYPE_MONTHLY_BY_MONTHDAY = 2;
    static final int RECURRENCE_TYPE_MONTHLY_BY_WEEKDAY = 3;
    static final int RECURRENCE_TYPE_YEARLY_BY_MONTHDAY = 5;
    static final int RECURRENCE_TYPE_YEARLY_BY_WEEKDAY = 6;

    /**
     * Importance numbers; IMPORTANCE_NORMAL is written for a task with no importance set.
     */
    static final int IMPORTANCE_LOW = 0;
    static final int IMPORTANCE_NORMAL = 1;
    static final int IMPORTANCE_HIGH = 2;

    /**
     * Code-page names passed to the serializer and compared with parser.getNamespace(); the
     * ComposeMail page of forwardees is written as a literal instead.
     */
    private static final String NS_CAL = "POOMCAL";
    private static final String NS_TASKS = "POOMTASKS";
    private static final String NS_MAIL = "POOMMAIL";
    private static final String NS_BASE = "AirSyncBase";

    /**
     * The UID of the whole item; a meeting request uses the uid field of its EventData, not this
     * one.
     */
    public String uid;
    /**
     * The zone the event's times are shown in; null for UTC.
     */
    ICalTimeZone timeZone;
    /**
     * The event itself, or the master of a series; exceptions holds the instances that differ, in
     * the order added.
     */
    EventData main = new EventData();
    /**
     * EventException does not override equals, so this set holds each object once by identity and
     * does not merge two exceptions with the same start time.
     */
    Set<EventException> exceptions = new LinkedHashSet<EventException>();

    /**
     * Number of exceptions currently in the set, deleted ones included.
     */
    public int getExceptionCount() {
        return exceptions.size();
    }

    /**
     * Returns the set itself, so a caller that adds or removes entries changes this object.
     */
    public Set<EventException> getExceptions() {
        return exceptions;
    }

    /**
     * An organizer or an attendee: name, address, and for an attendee the status of its answer
     * and its type, -1 when not known.
     */
    static class EventUser {
        /**
         * Either part may be null; toString and the encoders check both before use.
         */
        String name;
        String email;
        /**
         * -1 means no AttendeeStatus was read, and encodeEvent then writes none.
         */
        int status = -1;
        /**
         * -1 means no AttendeeType was read; encodeEvent writes required for any value not above
         * 0.
         */
        int type = -1;

        EventUser() {
        }

        EventUser(String name, String email) {
            this.name = name;
            this.email = email;
        }

        /**
         * {@code "Name" <email>}, or the address alone without a name.
         */
        @Override
        public String toString() {
            // With name "Name" and email "n@x" this gives "Name" <n@x> in quotes; with no email
            // only the quoted name; with no name just the address or an empty string.
            if (name != null && name.length() > 0) {
                return '"' + name + '"' + (email != null && email.length() > 0 ? " <" + email + ">" : "");
            }
            return email == null ? "" : email;
        }
    }

    /**
     * The data of an event, of a task, or of one instance of a series. What the device did not
     * send stays unset.
     */
    public static class EventData {
        /**
         * The time fields are UTC milliseconds and 0 means unset; the encoders skip a 0 time
         * except the three a meeting request always writes.
         */
        long dtStamp;
        long startTime;
        long endTime;
        String subject;
        String location;
        /** The body as plain text, and as HTML when there is an HTML form. */
        String body;
        String bodyHtml;
        /**
         * Set when a body element was read, even an empty one, so isEquivalent can tell a body the
         * device cleared from one it did not send.
         */
        boolean hasBody;
        EventUser organizer;
        List<EventUser> attendees;
        /**
         * Set by an Attendees element even when it holds no attendee, so isEquivalent compares
         * against an empty list and an attendee list the device cleared counts as a change.
         */
        boolean hasAttendees;
        /**
         * The int fields use -1 for not sent; every encoder tests >= 0 or == 1 before writing, and
         * isEquivalent ignores a -1 on the sent side.
         */
        int sensitivity = -1;
        int busyStatus = -1;
        int allDayEvent = -1;
        int meetingStatus = -1;
        int reminder = -1;
        int responseRequested = -1;
        int responseType = -1;
        /**
         * Written only from protocol 14.0 on and only when not 0.
         */
        long appointmentReplyTime;
        /**
         * null when the item is not a series; encoders then write no Recurrence and isEquivalent
         * requires both sides to be null.
         */
        EventRecurrence recurrence;

        // tasks
        int complete = -1;
        long dateCompleted;
        long startDate;
        long dueDate;
        int importance = -1;
        int reminderSet = -1;
        long reminderTime;

        // a meeting request in a message
        String uid;
        ICalTimeZone timeZone;
        /** The original start of the instance the request is about; 0 for a whole event. */
        long recurrenceId;
        /**
         * Filled by generateForwardees and written only when protocolVersion is 16.1 or later.
         */
        List<Forwardee> forwardees;
        /**
         * May be null; encodeMeetingRequest then writes Location in the Email code page and leaves
         * out forwardees.
         */
        ProtocolVersion protocolVersion;

        /**
         * Replaces the whole organizer, so decodeEventElement passes the half it is not reading to
         * keep it.
         */
        void setOrganizer(String name, String email) {
            organizer = new EventUser(name, email);
        }

        /**
         * Creates the list on the first attendee and marks hasAttendees, so a list once made is
         * never null.
         */
        void addAttendee(EventUser attendee) {
            if (attendees == null) {
                attendees = new ArrayList<EventUser>();
            }
            attendees.add(attendee);
            hasAttendees = true;
        }

        /**
         * Whether a meeting request has what a device needs to show it: the UID, the start, end
         * and time stamp, and the organizer.
         */
        public boolean checkMandatoryFields() {
            // For example a request with a UID and all three times but an organizer without an
            // address fails; any time left at 0 fails too.
            return uid != null && uid.length() > 0 && startTime != 0 && endTime != 0 && dtStamp != 0
                    && organizer != null && organizer.email != null && organizer.email.length() > 0;
        }

        /**
         * The recipients of a forwarded meeting request, who are the message's To and Cc.
         */
        public void generateForwardees(MimeMessage mm) throws MessagingException {
            // Replaces any earlier list; recipients come To first, then Cc, duplicates kept, and
            // entries that are not InternetAddress are left out.
            forwardees = new ArrayList<Forwardee>();
            for (javax.mail.Message.RecipientType type : new javax.mail.Message.RecipientType[] {
                    javax.mail.Message.RecipientType.TO, javax.mail.Message.RecipientType.CC }) {
                Address[] addrs = mm.getRecipients(type);
                // getRecipients returns null when the header is absent, so that type is skipped.
                if (addrs == null) {
                    continue;
                }
                for (Address addr : addrs) {
                    if (addr instanceof InternetAddress) {
                        InternetAddress ia = (InternetAddress) addr;
                        forwardees.add(new Forwardee(ia.getPersonal(), ia.getAddress()));
                    }
                }
            }
        }

        /**
         * Writes the MeetingRequest of a message (MS-ASEMAIL), whose times are in the extended
         * form.
         */
        public void encodeMeetingRequest(BinarySerializer serializer) throws BinaryCodecException, IOException {
            // Only an AllDayEvent of 1 gives 1; -1 and 0 give 0.
            serializer.integerElement(NS_MAIL, "AllDayEvent", allDayEvent == 1 ? 1 : 0);
            // Unlike encodeEvent these three times are written even when 0, and in the extended
            // form the Email class uses.
            serializer.textElement(NS_MAIL, "StartTime", SyncUtil.getFormattedUtcDateTime(startTime, true));
            serializer.textElement(NS_MAIL, "DtStamp", SyncUtil.getFormattedUtcDateTime(dtStamp, true));
            serializer.textElement(NS_MAIL, "EndTime", SyncUtil.getFormattedUtcDateTime(endTime, true));
            // 0 a single event, 1 the master of a series, 3 an instance of a series
            int instanceType = recurrenceId != 0 ? 3 : recurrence != null ? 1 : 0;
            serializer.integerElement(NS_MAIL, "InstanceType", instanceType);
            if (location != null && location.length() > 0) {
                // From 16.0 the location is an AirSyncBase Location with a DisplayName; before, or
                // with no version known, a plain Email Location.
                if (protocolVersion != null && protocolVersion.isAtLeast16dot0()) {
                    serializer.openTag(NS_BASE, "Location");
                    serializer.textElementWithEscapeCheck(NS_BASE, "DisplayName", location);
                    serializer.closeTag();
                } else {
                    serializer.textElementWithEscapeCheck(NS_MAIL, "Location", location);
                }
            }
            if (organizer != null) {
                // An organizer with a name is written as its toString form with the address in
                // angle brackets; without a name only the address, inside angle brackets.
                String org = organizer.name != null && organizer.name.length() > 0 ? organizer.toString()
                        : '<' + organizer.email + '>';
                serializer.textElementWithEscapeCheck(NS_MAIL, "Organizer", org);
            }
            if (recurrenceId != 0) {
                serializer.textElement(NS_MAIL, "RecurrenceId", SyncUtil.getFormattedUtcDateTime(recurrenceId, true));
            }
            // A reminder of 0 is written; only -1 is left out.
            if (reminder >= 0) {
                serializer.integerElement(NS_MAIL, "Reminder", reminder);
            }
            // Only an explicit 0 gives 0; both 1 and an unset -1 ask for a response.
            serializer.integerElement(NS_MAIL, "ResponseRequested", responseRequested == 0 ? 0 : 1);
            // The rule is sent only for the series itself, not for a request about one instance,
            // which carries RecurrenceId instead.
            if (recurrence != null && recurrenceId == 0) {
                serializer.openTag(NS_MAIL, "Recurrences");
                recurrence.encodeMeetingRequest(serializer);
                serializer.closeTag();
            }
            // An unset sensitivity goes out as normal, 0.
            serializer.integerElement(NS_MAIL, "Sensitivity", sensitivity >= 0 ? sensitivity : SENSITIVITY_NORMAL);
            if (busyStatus >= 0) {
                serializer.integerElement(NS_MAIL, "BusyStatus", busyStatus);
            }
            // Written even with no zone; encodeTimeZone treats null as UTC.
            serializer.textElement(NS_MAIL, "TimeZone", encodeTimeZone(timeZone));
            // Built from uid and recurrenceId, so a request about one instance gets a different
            // GlobalObjId than the series.
            serializer.textElement(NS_MAIL, "GlobalObjId", CalendarUID.uidToGlobalObjId(uid, recurrenceId));
            // Forwardees need a known version of at least 16.1 and a non-empty list; otherwise the
            // element is not written at all.
            if (forwardees != null && !forwardees.isEmpty() && protocolVersion != null
                    && protocolVersion.isAtLeast16dot1()) {
                serializer.openTag("ComposeMail", "Forwardees");
                for (Forwardee fwd : forwardees) {
                    serializer.openTag("ComposeMail", "Forwardee");
                    if (fwd.getName() != null && fwd.getName().length() > 0) {
                        serializer.textElementWithEscapeCheck("ComposeMail", "Name", fwd.getName());
                    }
                    // The address is written without a null check, while the name is left out when
                    // empty.
                    serializer.textElementWithEscapeCheck("ComposeMail", "Email", fwd.getEmail());
                    serializer.closeTag();
                }
                serializer.closeTag();
            }
        }

        /**
         * Writes the event, or an instance of it inside an Exception, in the Calendar class; the
         * body as bodyType, at most truncationSize characters of it.
         */
        void encodeEvent(BinarySerializer serializer, ProtocolVersion version, BodyType bodyType,
                int truncationSize, int allOrNone, boolean isException) throws BinaryCodecException, IOException {
            // Writes the elements in this fixed order, each only when it is set; isException drops
            // the organizer and ResponseRequested and, before 14.0, the attendees, for an instance
            // inside an Exception.
            if (allDayEvent >= 0) {
                serializer.integerElement(NS_CAL, "AllDayEvent", allDayEvent);
            }
            // The body comes right after AllDayEvent and before BusyStatus.
            encodeBody(serializer, NS_CAL, version, bodyType, truncationSize, allOrNone);
            if (busyStatus >= 0) {
                serializer.integerElement(NS_CAL, "BusyStatus", busyStatus);
            }
            if (!isException && organizer != null) {
                // OrganizerName falls back to the address when there is no name, so a device gets
                // a name whenever an address is known.
                if (organizer.name != null && organizer.name.length() > 0) {
                    serializer.textElementWithEscapeCheck(NS_CAL, "OrganizerName", organizer.name);
                } else if (organizer.email != null && organizer.email.length() > 0) {
                    serializer.textElementWithEscapeCheck(NS_CAL, "OrganizerName", organizer.email);
                }
                if (organizer.email != null && organizer.email.length() > 0) {
                    serializer.textElementWithEscapeCheck(NS_CAL, "OrganizerEmail", organizer.email);
                }
            }
            // Calendar times use the compact form (false), e.g. 20091112T004506Z, while Tasks and
            // Email use the extended one (true).
            if (dtStamp != 0) {
                serializer.textElement(NS_CAL, "DtStamp", SyncUtil.getFormattedUtcDateTime(dtStamp, false));
            }
            if (endTime != 0) {
                serializer.textElement(NS_CAL, "EndTime", SyncUtil.getFormattedUtcDateTime(endTime, false));
            }
            if (location != null && location.length() > 0) {
                // From 16.0 the location moves into AirSyncBase, as in encodeMeetingRequest, but
                // here the version is a required argument.
                if (version.isAtLeast16dot0()) {
                    serializer.openTag(NS_BASE, "Location");
                    serializer.textElementWithEscapeCheck(NS_BASE, "DisplayName", location);
                    serializer.closeTag();
                } else {
                    serializer.textElementWithEscapeCheck(NS_CAL, "Location", location);
                }
            }
            if (reminder >= 0) {
                serializer.integerElement(NS_CAL, "Reminder", reminder);
            }
            if (sensitivity >= 0) {
                serializer.integerElement(NS_CAL, "Sensitivity", sensitivity);
            }
            if (subject != null && subject.length() > 0) {
                serializer.textElementWithEscapeCheck(NS_CAL, "Subject", subject);
            }
            if (startTime != 0) {
                serializer.textElement(NS_CAL, "StartTime", SyncUtil.getFormattedUtcDateTime(startTime, false));
            }
            if (meetingStatus >= 0) {
                serializer.integerElement(NS_CAL, "MeetingStatus", meetingStatus);
            }
            // A main event writes attendees at every version; an exception only from 14.0, and an
            // empty list writes nothing.
            if (attendees != null && !attendees.isEmpty() && (!isException || version.isAtLeast14dot0())) {
                serializer.openTag(NS_CAL, "Attendees");
                for (EventUser attendee : attendees) {
                    serializer.openTag(NS_CAL, "Attendee");
                    serializer.textElementWithEscapeCheck(NS_CAL, "Email", attendee.email);
                    // Name falls back to the address, so Name is never empty when the address is
                    // not.
                    serializer.textElementWithEscapeCheck(NS_CAL, "Name",
                            attendee.name != null && attendee.name.length() > 0 ? attendee.name : attendee.email);
                    // AttendeeStatus and AttendeeType exist only from 12.0; for earlier versions
                    // an attendee carries just Email and Name.
                    if (version.isAtLeast12dot0()) {
                        if (attendee.status >= 0) {
                            serializer.integerElement(NS_CAL, "AttendeeStatus", attendee.status);
                        }
                        serializer.integerElement(NS_CAL, "AttendeeType",
                                attendee.type > 0 ? attendee.type : ATTENDEE_TYPE_REQUIRED);
                    }
                    serializer.closeTag();
                }
                serializer.closeTag();
            }
            // AppointmentReplyTime, ResponseType and ResponseRequested are written only from 14.0
            // on, the last only for the main event.
            if (version.isAtLeast14dot0()) {
                if (!isException && responseRequested >= 0) {
                    serializer.integerElement(NS_CAL, "ResponseRequested", responseRequested);
                }
                if (appointmentReplyTime != 0) {
                    serializer.textElement(NS_CAL, "AppointmentReplyTime",
                            SyncUtil.getFormattedUtcDateTime(appointmentReplyTime, false));
                }
                if (responseType >= 0) {
                    serializer.integerElement(NS_CAL, "ResponseType", responseType);
                }
            }
        }

        /**
         * Writes the task in the Tasks class.
         */
        void encodeTask(BinarySerializer serializer, ProtocolVersion version, ICalTimeZone tz, BodyType bodyType,
                int truncationSize, int allOrNone) throws BinaryCodecException, IOException {
            // Unlike encodeEvent the body comes first in a task, then Subject and Importance,
            // which is always written, normal when unset.
            encodeBody(serializer, NS_TASKS, version, bodyType, truncationSize, allOrNone);
            if (subject != null && subject.length() > 0) {
                serializer.textElementWithEscapeCheck(NS_TASKS, "Subject", subject);
            }
            serializer.integerElement(NS_TASKS, "Importance", importance >= 0 ? importance : IMPORTANCE_NORMAL);
            if (startDate != 0) {
                // Each date goes out twice, as UTC and as local wall-clock time written as if UTC;
                // e.g. 2009-11-12T00:00Z in a zone one hour ahead gives StartDate
                // 2009-11-12T01:00:00.000Z.
                serializer.textElement(NS_TASKS, "UtcStartDate", SyncUtil.getFormattedUtcDateTime(startDate, true));
                serializer.textElement(NS_TASKS, "StartDate", SyncUtil.getFormattedUtcDateTime(toLocal(startDate, tz), true));
            }
            if (dueDate != 0) {
                serializer.textElement(NS_TASKS, "UtcDueDate", SyncUtil.getFormattedUtcDateTime(dueDate, true));
                serializer.textElement(NS_TASKS, "DueDate", SyncUtil.getFormattedUtcDateTime(toLocal(dueDate, tz), true));
            }
            // A task rule's Start is the start date, or the due date when the task has no start.
            if (recurrence != null) {
                recurrence.encode(serializer, NS_TASKS, startDate != 0 ? startDate : dueDate);
            }
            // DateCompleted is written only for a task marked complete, even if a date was read
            // for an incomplete one.
            serializer.integerElement(NS_TASKS, "Complete", complete == 1 ? 1 : 0);
            if (complete == 1 && dateCompleted != 0) {
                serializer.textElement(NS_TASKS, "DateCompleted", SyncUtil.getFormattedUtcDateTime(dateCompleted, true));
            }
            if (sensitivity >= 0) {
                serializer.integerElement(NS_TASKS, "Sensitivity", sensitivity);
            }
            // A reminder needs both ReminderSet 1 and a time; a set flag without a time goes out
            // as ReminderSet 0.
            if (reminderSet == 1 && reminderTime != 0) {
                serializer.textElement(NS_TASKS, "ReminderTime", SyncUtil.getFormattedUtcDateTime(reminderTime, true));
                serializer.integerElement(NS_TASKS, "ReminderSet", 1);
            } else {
                serializer.integerElement(NS_TASKS, "ReminderSet", 0);
            }
        }

        /**
         * From 12.0 on, AirSyncBase's Body of the type asked for; before, the class's Body, or its
         * Rtf when RTF is asked for.
         */
        private void encodeBody(BinarySerializer serializer, String ns, ProtocolVersion version, BodyType bodyType,
                int truncationSize, int allOrNone) throws BinaryCodecException, IOException {
            // Nothing is written when there is no text body, even if bodyHtml is set; decodeBody
            // always fills body along with bodyHtml.
            if (body == null || body.length() == 0) {
                return;
            }
            if (version.isAtLeast12dot0()) {
                String data;
                // HTML uses the HTML that was read when there is one, otherwise the text body
                // converted to HTML.
                if (bodyType == BodyType.HTML) {
                    data = bodyHtml != null && bodyHtml.length() > 0 ? bodyHtml
                            : com.lorlanix.zimbrasync.commands.EmailSyncUtils.textToHtml(body);
                } else {
                    data = body;
                    // Every type but HTML and RTF, MIME included, is answered as plain text, and
                    // the Type written says so.
                    bodyType = bodyType == BodyType.RTF ? BodyType.RTF : BodyType.PlainText;
                }
                // EstimatedDataSize is the UTF-8 byte count of all the data, while truncation
                // counts chars, so ten chars of é give a size of 20; for RTF it is the size of the
                // text before conversion.
                int size = data.getBytes(StandardCharsets.UTF_8).length;
                // A negative truncationSize means no limit; 0 cuts any non-empty body.
                boolean truncated = truncationSize >= 0 && data.length() > truncationSize;
                serializer.openTag(NS_BASE, "Body");
                serializer.integerElement(NS_BASE, "Type", BodyType.getBodyType(bodyType));
                serializer.integerElement(NS_BASE, "EstimatedDataSize", size);
                if (truncated) {
                    serializer.integerElement(NS_BASE, "Truncated", 1);
                }
                // With AllOrNone 1 a body that is too long is not cut but left out: e.g. 60000
                // chars against 51200 write Type, size and Truncated with no Data, while AllOrNone
                // 0 writes the first 51200 chars.
                if (!(truncated && allOrNone == 1)) {
                    // For RTF the text is cut first and then converted, so the limit applies to
                    // the text, not to the RTF written.
                    String text = truncated ? data.substring(0, truncationSize) : data;
                    serializer.textElementWithEscapeCheck(NS_BASE, "Data",
                            bodyType == BodyType.RTF ? SyncUtil.textToRtf(text) : text);
                }
                serializer.closeTag();
            } else if (bodyType == BodyType.RTF) {
                serializer.textElement(ns, "Rtf", SyncUtil.textToRtf(body));
            } else {
                // Before 12.0 the text body is cut to truncationSize chars and BodyTruncated marks
                // the cut; HTML is not offered at these versions.
                boolean truncated = truncationSize >= 0 && body.length() > truncationSize;
                serializer.textElementWithEscapeCheck(ns, "Body", truncated ? body.substring(0, truncationSize) : body);
                if (truncated) {
                    serializer.integerElement(ns, "BodyTruncated", 1);
                }
            }
        }

        /**
         * Reads one element of an event, or of an instance in an Exception, in the Calendar
         * class; false when it is not one of them.
         */
        boolean decodeEventElement(BinaryParser parser)
                throws LorlanixSyncException, BinaryCodecException, IOException {
            // Called with the parser on the element's start; on false nothing has been read, so
            // the caller can skip the element.
            String name = parser.getName();
            String ns = parser.getNamespace();
            // The AirSyncBase Body and Location are checked before the namespace test, which would
            // otherwise turn them down as not Calendar.
            if (NS_BASE.equals(ns) && "Body".equals(name)) {
                decodeBody(parser);
            } else if (NS_BASE.equals(ns) && "Location".equals(name)) {
                // Reads the children of Location, keeping only DisplayName and skipping the rest.
                while (parser.next() == 2) {
                    if ("DisplayName".equals(parser.getName())) {
                        location = parser.nextText();
                    } else {
                        parser.skipUnknownElement();
                    }
                }
            } else if (!NS_CAL.equals(ns)) {
                return false;
            } else if ("DtStamp".equals(name)) {
                // parseTime takes both the compact and the extended form and throws
                // LorlanixSyncException on other text.
                dtStamp = parseTime(parser.nextText());
            } else if ("StartTime".equals(name)) {
                startTime = parseTime(parser.nextText());
            } else if ("EndTime".equals(name)) {
                endTime = parseTime(parser.nextText());
            } else if ("Subject".equals(name)) {
                subject = parser.nextText();
            } else if ("Location".equals(name)) {
                location = parser.nextText();
            } else if ("Body".equals(name)) {
                // The Calendar Body and Rtf elements of versions before 12.0; RTF is turned into
                // plain text so body always holds text.
                body = parser.nextText();
                hasBody = true;
            } else if ("Rtf".equals(name)) {
                body = rtfToText(parser.nextText());
                hasBody = true;
            } else if ("OrganizerName".equals(name)) {
                // OrganizerName and OrganizerEmail may arrive in either order; each keeps the half
                // the other one set.
                setOrganizer(parser.nextText(), organizer == null ? null : organizer.email);
            } else if ("OrganizerEmail".equals(name)) {
                setOrganizer(organizer == null ? null : organizer.name, parser.nextText());
            } else if ("Attendees".equals(name)) {
                // Marked before the empty check, so an empty Attendees element still means the
                // device sent an empty list.
                hasAttendees = true;
                if (parser.isEmptyElementTag()) {
                    parser.closeTag();
                    return true;
                }
                while (parser.next() == 2) {
                    // Elements other than Attendee inside Attendees are skipped whole.
                    if (!"Attendee".equals(parser.getName())) {
                        parser.skipUnknownElement();
                        continue;
                    }
                    EventUser attendee = new EventUser();
                    while (parser.next() == 2) {
                        if ("Name".equals(parser.getName())) {
                            attendee.name = parser.nextText();
                        } else if ("Email".equals(parser.getName())) {
                            attendee.email = parser.nextText();
                        } else if ("AttendeeStatus".equals(parser.getName())) {
                            attendee.status = parser.nextIntegerContent();
                        } else if ("AttendeeType".equals(parser.getName())) {
                            attendee.type = parser.nextIntegerContent();
                        } else {
                            parser.skipUnknownElement();
                        }
                    }
                    // An attendee without an address is dropped; sameAttendees and encodeEvent use
                    // the address of every attendee, and sameAttendees calls toLowerCase on it.
                    if (attendee.email != null && attendee.email.length() > 0) {
                        addAttendee(attendee);
                    }
                }
            } else if ("Sensitivity".equals(name)) {
                sensitivity = parser.nextIntegerContent();
            } else if ("BusyStatus".equals(name)) {
                busyStatus = parser.nextIntegerContent();
            } else if ("AllDayEvent".equals(name)) {
                allDayEvent = parser.nextIntegerContent();
            } else if ("Reminder".equals(name)) {
                String value = parser.nextText();
                // An empty Reminder reads as unset; any other text is trimmed and parsed, and text
                // that is not a number throws NumberFormatException.
                reminder = value.length() == 0 ? -1 : Integer.parseInt(value.trim());
            } else if ("MeetingStatus".equals(name)) {
                meetingStatus = parser.nextIntegerContent();
            } else if ("ResponseRequested".equals(name)) {
                responseRequested = parser.nextIntegerContent();
            } else if ("ResponseType".equals(name)) {
                responseType = parser.nextIntegerContent();
            } else if ("AppointmentReplyTime".equals(name)) {
                appointmentReplyTime = parseTime(parser.nextText());
            } else if ("Recurrence".equals(name)) {
                // A second Recurrence replaces the first.
                recurrence = EventRecurrence.decode(parser);
            } else {
                return false;
            }
            return true;
        }

        /**
         * Reads one element of a task in the Tasks class; false when it is not one of them.
         */
        boolean decodeTaskElement(BinaryParser parser) throws LorlanixSyncException, BinaryCodecException, IOException {
            // Only the UTC dates are read; the local StartDate and DueDate fall through to false,
            // since encodeTask writes them from the UTC values.
            String name = parser.getName();
            String ns = parser.getNamespace();
            if (NS_BASE.equals(ns) && "Body".equals(name)) {
                // As for events, an AirSyncBase Body is taken before the namespace test.
                decodeBody(parser);
            } else if (!NS_TASKS.equals(ns)) {
                return false;
            } else if ("Subject".equals(name)) {
                subject = parser.nextText();
            } else if ("Body".equals(name)) {
                body = parser.nextText();
                hasBody = true;
            } else if ("Rtf".equals(name)) {
                body = rtfToText(parser.nextText());
                hasBody = true;
            } else if ("Importance".equals(name)) {
                importance = parser.nextIntegerContent();
            } else if ("UtcStartDate".equals(name)) {
                startDate = parseTime(parser.nextText());
            } else if ("UtcDueDate".equals(name)) {
                dueDate = parseTime(parser.nextText());
            } else if ("Complete".equals(name)) {
                complete = parser.nextIntegerContent();
            } else if ("DateCompleted".equals(name)) {
                dateCompleted = parseTime(parser.nextText());
            } else if ("Sensitivity".equals(name)) {
                sensitivity = parser.nextIntegerContent();
            } else if ("ReminderSet".equals(name)) {
                reminderSet = parser.nextIntegerContent();
            } else if ("ReminderTime".equals(name)) {
                reminderTime = parseTime(parser.nextText());
            } else if ("Recurrence".equals(name)) {
                recurrence = EventRecurrence.decode(parser);
            } else {
                return false;
            }
            return true;
        }

        /**
         * Type defaults to plain text when the element has none; Type and Data may come in either
         * order because both are only stored until the loop ends.
         */
        private void decodeBody(BinaryParser parser) throws LorlanixSyncException, BinaryCodecException, IOException {
            int type = BodyType.getBodyType(BodyType.PlainText);
            String data = null;
            while (parser.next() == 2) {
                if ("Type".equals(parser.getName())) {
                    type = parser.nextIntegerContent();
                } else if ("Data".equals(parser.getName())) {
                    data = parser.nextText();
                } else {
                    parser.skipUnknownElement();
                }
            }
            // A Body without Data leaves body, bodyHtml and hasBody as they were.
            if (data == null) {
                return;
            }
            // RTF is turned into text; HTML keeps both forms; every other type, MIME included, is
            // taken as text.
            if (type == BodyType.getBodyType(BodyType.RTF)) {
                body = rtfToText(data);
            } else if (type == BodyType.getBodyType(BodyType.HTML)) {
                bodyHtml = data;
                body = com.lorlanix.zimbrasync.commands.EmailSyncUtils.HtmltoText(data);
            } else {
                body = data;
            }
            hasBody = true;
        }

        /**
         * Whether an event the device sent says what this one says: the fields it sent are the
         * same here.
         */
        boolean isEquivalent(EventData sent) {
            // Each test is skipped when the sent field is unset, so a device that sends only a
            // subject matches on the subject alone; reminder and recurrence are compared even when
            // the device sent none.
            return (sent.subject == null || Objects.equals(emptyToNull(subject), emptyToNull(sent.subject)))
                    && (sent.location == null || Objects.equals(emptyToNull(location), emptyToNull(sent.location)))
                    && (sent.startTime == 0 || startTime == sent.startTime)
                    && (sent.endTime == 0 || endTime == sent.endTime)
                    && (sent.allDayEvent < 0 || (allDayEvent == 1) == (sent.allDayEvent == 1))
                    && (sent.busyStatus < 0 || busyStatus == sent.busyStatus)
                    && (sent.sensitivity < 0 || sensitivity == sent.sensitivity
                            || (sensitivity < 0 && sent.sensitivity == SENSITIVITY_NORMAL))
                    && reminder == sent.reminder
                    && (!sent.hasBody || Objects.equals(trimmed(body), trimmed(sent.body)))
                    && (!sent.hasAttendees || sameAttendees(attendees, sent.attendees))
                    && Objects.equals(recurrence, sent.recurrence)
                    && (sent.complete < 0 || (complete == 1) == (sent.complete == 1))
                    && (sent.importance < 0 || importance == sent.importance)
                    && (sent.dueDate == 0 || dueDate == sent.dueDate)
                    && (sent.startDate == 0 || startDate == sent.startDate);
        }

        /**
         * Lets isEquivalent treat null and "" alike for subject and location.
         */
        private static String emptyToNull(String s) {
            return s == null || s.length() == 0 ? null : s;
        }

        private static String trimmed(String s) {
            return s == null ? "" : s.trim();
        }

        /**
         * Compares the sets of addresses without case; names, status, type, order and duplicates
         * are ignored, and a null list equals an empty one.
         */
        private static boolean sameAttendees(List<EventUser> a, List<EventUser> b) {
            Set<String> left = new LinkedHashSet<String>();
            Set<String> right = new LinkedHashSet<String>();
            if (a != null) {
                for (EventUser u : a) {
                    left.add(u.email.toLowerCase());
                }
            }
            if (b != null) {
                for (EventUser u : b) {
                    right.add(u.email.toLowerCase());
                }
            }
            return left.equals(right);
        }
    }

    /**
     * One instance of a series that differs from it: deleted, or with data of its own; named by
     * its original start (ExceptionStartTime).
     */
    public static class EventException {
        /**
         * Set by decode only for Deleted 1; any other value clears it.
         */
        boolean deleted = false;
        /** The original start of the instance, UTC milliseconds. */
        long exceptionStartTime;
        /**
         * null when the Exception held nothing but Deleted and ExceptionStartTime; encode then
         * writes it as deleted.
         */
        EventData instance;

        /**
         * The original start of the instance, as Calendar carries it (20091112T004506Z).
         */
        public String getExceptionStartTime() {
            // The compact form used by Calendar, also used here as the name of the instance.
            return SyncUtil.getFormattedUtcDateTime(exceptionStartTime, false);
        }

        void encode(BinarySerializer serializer, ProtocolVersion version, BodyType bodyType, int truncationSize,
                int allOrNone) throws BinaryCodecException, IOException {
            serializer.openTag(NS_CAL, "Exception");
            // An exception without instance data is written as deleted even when the flag is
            // false.
            if (deleted || instance == null) {
                serializer.integerElement(NS_CAL, "Deleted", 1);
            }
            // ExceptionStartTime is written for every exception, deleted or not, after Deleted and
            // before the instance's own elements.
            serializer.textElement(NS_CAL, "ExceptionStartTime", getExceptionStartTime());
            if (!deleted && instance != null) {
                instance.encodeEvent(serializer, version, bodyType, truncationSize, allOrNone, true);
            }
            serializer.closeTag();
        }

        void decode(BinaryParser parser) throws LorlanixSyncException, BinaryCodecException, IOException {
            // Deleted and ExceptionStartTime count only in the Calendar code page; every other
            // element goes to the instance.
            while (parser.next() == 2) {
                if ("Deleted".equals(parser.getName()) && NS_CAL.equals(parser.getNamespace())) {
                    deleted = parser.nextIntegerContent() == 1;
                } else if ("ExceptionStartTime".equals(parser.getName()) && NS_CAL.equals(parser.getNamespace())) {
                    exceptionStartTime = parseTime(parser.nextText());
                } else {
                    // The instance is made on the first element that is neither, even one the
                    // instance then skips, so an unknown element alone still gives an empty
                    // instance.
                    if (instance == null) {
                        instance = new EventData();
                    }
                    if (!instance.decodeEventElement(parser)) {
                        parser.skipUnknownElement();
                    }
                }
            }
        }
    }

    /**
     * A recurrence as Calendar, Tasks and Email carry it.
     */
    static class EventRecurrence {
        /**
         * Defaults to 0, daily, when no Type is read.
         */
        int type;
        /**
         * 1 when absent; encodeFields writes 1 for anything below 2.
         */
        int interval = 1;
        /**
         * -1 when absent; only a count above 0 is written.
         */
        int occurrences = -1;
        /** The end of the series, UTC milliseconds; 0 for none. */
        long until;
        /** Days of the week, Sunday 1, Monday 2, Tuesday 4, ... Saturday 64; 0 for none. */
        int dayOfWeek;
        int dayOfMonth;
        /** 1 to 4, or 5 for the last week of the month; 0 for none. */
        int weekOfMonth;
        /**
         * 1 to 12, 0 for none; written and put in BYMONTH only when above 0.
         */
        int monthOfYear;

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof EventRecurrence)) {
                return false;
            }
            EventRecurrence r = (EventRecurrence) o;
            // Values that encode the same compare equal: interval 0 and 1, occurrences -1 and 0,
            // and until 1000500 and 1000999 ms, which both give second 1000.
            return type == r.type && Math.max(interval, 1) == Math.max(r.interval, 1)
                    && Math.max(occurrences, 0) == Math.max(r.occurrences, 0) && until / 1000 == r.until / 1000
                    && dayOfWeek == r.dayOfWeek && dayOfMonth == r.dayOfMonth && weekOfMonth == r.weekOfMonth
                    && monthOfYear == r.monthOfYear;
        }

        @Override
        public int hashCode() {
            // Uses only the fields equals compares exactly, so rules equal after rounding still
            // share a hash.
            return Objects.hash(type, dayOfWeek, dayOfMonth, weekOfMonth, monthOfYear);
        }

        /**
         * Writes the Recurrence of an event or a task (whose series start, Start, tasks need).
         */
        void encode(BinarySerializer serializer, String ns, long start)
                throws BinaryCodecException, IOException {
            // Tasks add the series Start after the rule fields; events and meeting requests take
            // no start.
            serializer.openTag(ns, "Recurrence");
            encodeFields(serializer, ns);
            if (NS_TASKS.equals(ns) && start != 0) {
                serializer.textElement(ns, "Start", SyncUtil.getFormattedUtcDateTime(start, true));
            }
            serializer.closeTag();
        }

        /**
         * A meeting request's rule goes in the Email code page, its Until in the compact form.
         */
        void encodeMeetingRequest(BinarySerializer serializer)
                throws BinaryCodecException, IOException {
            serializer.openTag(NS_MAIL, "Recurrence");
            encodeFields(serializer, NS_MAIL);
            serializer.closeTag();
        }

        /**
         * Until wins over Occurrences when both are set; only one of them is written.
         */
        private void encodeFields(BinarySerializer serializer, String ns) throws BinaryCodecException, IOException {
            serializer.integerElement(ns, "Type", type);
            if (NS_TASKS.equals(ns)) {
                // Tasks take Start, Until and Occurrences in their own order
                if (until != 0) {
                    // Tasks write Until in the extended form; Calendar and Email use the compact
                    // one.
                    serializer.textElement(ns, "Until", SyncUtil.getFormattedUtcDateTime(until, true));
                } else if (occurrences > 0) {
                    serializer.integerElement(ns, "Occurrences", occurrences);
                }
            } else if (until != 0) {
                serializer.textElement(ns, "Until", SyncUtil.getFormattedUtcDateTime(until, false));
            } else if (occurrences > 0) {
                serializer.integerElement(ns, "Occurrences", occurrences);
            }
            // Interval is always written and at least 1, so a series read without one round-trips
            // as 1.
            serializer.integerElement(ns, "Interval", interval > 1 ? interval : 1);
            // The day fields are written only when above 0, after Interval.
            if (dayOfWeek > 0) {
                serializer.integerElement(ns, "DayOfWeek", dayOfWeek);
            }
            if (dayOfMonth > 0) {
                serializer.integerElement(ns, "DayOfMonth", dayOfMonth);
            }
            if (weekOfMonth > 0) {
                serializer.integerElement(ns, "WeekOfMonth", weekOfMonth);
            }
            if (monthOfYear > 0) {
                serializer.integerElement(ns, "MonthOfYear", monthOfYear);
            }
        }

        /**
         * Child elements are matched by name alone, without a namespace check, so Calendar, Tasks
         * and Email rules all read here.
         */
        static EventRecurrence decode(BinaryParser parser)
                throws LorlanixSyncException, BinaryCodecException, IOException {
            // Starts from the defaults, so absent elements keep 0, 1 and -1.
            EventRecurrence r = new EventRecurrence();
            while (parser.next() == 2) {
                String name = parser.getName();
                if ("Type".equals(name)) {
                    r.type = parser.nextIntegerContent();
                } else if ("Interval".equals(name)) {
                    r.interval = parser.nextIntegerContent();
                } else if ("Occurrences".equals(name)) {
                    r.occurrences = parser.nextIntegerContent();
                } else if ("Until".equals(name)) {
                    r.until = parseTime(parser.nextText());
                } else if ("DayOfWeek".equals(name)) {
                    r.dayOfWeek = parser.nextIntegerContent();
                } else if ("DayOfMonth".equals(name)) {
                    r.dayOfMonth = parser.nextIntegerContent();
                } else if ("WeekOfMonth".equals(name)) {
                    r.weekOfMonth = parser.nextIntegerContent();
                } else if ("MonthOfYear".equals(name)) {
                    r.monthOfYear = parser.nextIntegerContent();
                } else {
                    parser.skipUnknownElement();
                }
            }
            return r;
        }

        /**
         * The rule as iCalendar states it (FREQ=...), with UNTIL in UTC.
         */
        String toRule() {
            // Builds the rule in the order FREQ, INTERVAL, UNTIL or COUNT, BYDAY, BYSETPOS,
            // BYMONTHDAY, BYMONTH; e.g. type 3, interval 2, occurrences 10, dayOfWeek 4,
            // weekOfMonth 2 gives FREQ=MONTHLY;INTERVAL=2;COUNT=10;BYDAY=2TU.
            StringBuilder rule = new StringBuilder("FREQ=");
            switch (type) {
            case RECURRENCE_TYPE_DAILY:
                rule.append("DAILY");
                break;
            case RECURRENCE_TYPE_WEEKLY:
                rule.append("WEEKLY");
                break;
            case RECURRENCE_TYPE_MONTHLY_BY_MONTHDAY:
            case RECURRENCE_TYPE_MONTHLY_BY_WEEKDAY:
                rule.append("MONTHLY");
                break;
            // Both yearly types, and any number not matched above, give YEARLY.
            default:
                rule.append("YEARLY");
                break;
            }
            if (interval > 1) {
                rule.append(";INTERVAL=").append(interval);
            }
            // UNTIL wins over COUNT, as in encodeFields, and uses the compact UTC form.
            if (until != 0) {
                rule.append(";UNTIL=").append(SyncUtil.getFormattedUtcDateTime(until, false));
            } else if (occurrences > 0) {
                rule.append(";COUNT=").append(occurrences);
            }
            if (dayOfWeek > 0) {
                String days = weekDayList(dayOfWeek);
                // With one day the week goes in front of it: dayOfWeek 2 and weekOfMonth 5 give
                // BYDAY=-1MO, where 5 becomes -1 for the last week.
                if (weekOfMonth > 0 && days.indexOf(',') < 0) {
                    rule.append(";BYDAY=").append(weekOfMonth == 5 ? -1 : weekOfMonth).append(days);
                } else {
                    // With several days the week moves to BYSETPOS: dayOfWeek 62 and weekOfMonth 1
                    // give BYDAY=MO,TU,WE,TH,FR;BYSETPOS=1.
                    rule.append(";BYDAY=").append(days);
                    if (weekOfMonth > 0) {
                        rule.append(";BYSETPOS=").append(weekOfMonth == 5 ? -1 : weekOfMonth);
                    }
                }
            }
            if (dayOfMonth > 0) {
                rule.append(";BYMONTHDAY=").append(dayOfMonth);
            }
            if (monthOfYear > 0) {
                rule.append(";BYMONTH=").append(monthOfYear);
            }
            return rule.toString();
        }

        /**
         * A day mask as iCalendar's list of days, e.g. 10 gives "MO,WE".
         */
        static String weekDayList(int days) {
            // Bit i of the mask stands for names[i], Sunday first; bits from 128 up are ignored
            // and a mask of 0 gives an empty string.
            String[] names = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };
            StringBuilder list = new StringBuilder();
            for (int i = 0; i < 7; i++) {
                if ((days & (1 << i)) != 0) {
                    if (list.length() > 0) {
                        list.append(',');
                    }
                    list.append(names[i]);
                }
            }
            return list.toString();
        }

        /**
         * The bit of a day as java.util.Calendar numbers it (Calendar.SUNDAY is 1).
         */
        static int dayBit(int calendarDay) {
            // Calendar.MONDAY (2) gives bit 2 and Calendar.SATURDAY (7) gives 64, matching the
            // dayOfWeek mask.
            return 1 << (calendarDay - 1);
        }
    }

    /**
     * A time as Calendar (20091112T004506Z) or Email and Tasks (2009-11-12T00:45:06.000Z) carry
     * it.
     */
    static long parseTime(String text) throws LorlanixSyncException {
        try {
            // The text is trimmed first, so padding around a time does not fail the parse.
            return SyncUtil.formattedUtcToDate(text.trim()).getTime();
        } catch (ParseException x) {
            // A ParseException becomes a LorlanixSyncException that keeps the text for the log and
            // the cause.
            throw new LorlanixSyncException("invalid time " + text, x);
        }
    }

    static String rtfToText(String rtf) throws LorlanixSyncException {
        try {
            // The ServiceException of the converter is wrapped so the decoders throw only sync and
            // codec exceptions.
            return SyncUtil.rtfToText(rtf);
        } catch (ServiceException x) {
            throw new LorlanixSyncException(x);
        }
    }

    /**
     * The same wall-clock time as in the zone, written as if it were UTC, as Tasks' StartDate and
     * DueDate carry a local time.
     */
    static long toLocal(long utc, TimeZone tz) {
        // getOffset at the instant includes daylight time then in force; a null zone leaves the
        // time unchanged, as in UTC.
        return tz == null ? utc : utc + tz.getOffset(utc);
    }

    /**
     * The zone as the TimeZone element carries it: a Windows TIME_ZONE_INFORMATION (bias, names,
     * and the day and time of the changes to standard and daylight time), base64-encoded.
     */
    static String encodeTimeZone(TimeZone tz) {
        // 172 bytes, little-endian: bias (4), standard name (64), standard SYSTEMTIME (16),
        // standard bias (4), daylight name (64), daylight SYSTEMTIME (16), daylight bias (4);
        // decodeTimeZone reads these offsets.
        ByteBuffer buf = ByteBuffer.allocate(172).order(ByteOrder.LITTLE_ENDIAN);
        if (tz == null) {
            tz = TimeZone.getTimeZone("UTC");
        }
        // Bias is minutes to add to local time to get UTC, so the sign flips: a zone one hour
        // ahead of UTC, raw offset 3600000, gives -60.
        int bias = -tz.getRawOffset() / 60000;
        buf.putInt(bias);
        // The changes are taken for the current year in the zone; a zone with daylight time whose
        // changes are not both found is written as if it had none.
        long[] changes = tz.useDaylightTime() ? daylightChanges(tz, new GregorianCalendar(tz).get(Calendar.YEAR)) : null;
        putName(buf, tz.getDisplayName(false, TimeZone.LONG));
        if (changes != null) {
            // standard time starts when daylight time ends, in daylight wall-clock time
            putSystemTime(buf, changes[1] + tz.getRawOffset() + tz.getDSTSavings());
        } else {
            // A zeroed SYSTEMTIME has month 0, which decodeTimeZone reads as no daylight time.
            buf.put(new byte[16]);
        }
        // Standard bias is always 0; the offset lives in the bias at the start.
        buf.putInt(0);
        putName(buf, tz.getDisplayName(true, TimeZone.LONG));
        if (changes != null) {
            // Daylight time starts at a standard wall-clock time, so only the raw offset is added
            // to the instant.
            putSystemTime(buf, changes[0] + tz.getRawOffset());
            // Daylight bias is minus the savings in minutes: 3600000 ms of savings gives -60.
            buf.putInt(-tz.getDSTSavings() / 60000);
        } else {
            buf.put(new byte[16]);
            buf.putInt(0);
        }
        // The whole buffer is encoded, including zero padding, so the result always comes from 172
        // bytes.
        return Base64.encodeBase64String(buf.array());
    }

    /**
     * Each name takes 64 bytes of UTF-16LE; at most 62 are copied so the last char is always a
     * zero terminator, and a 40-char name of 80 bytes keeps 31 chars.
     */
    private static void putName(ByteBuffer buf, String name) {
        byte[] bytes = new byte[64];
        byte[] utf16 = name == null ? new byte[0] : name.getBytes(StandardCharsets.UTF_16LE);
        System.arraycopy(utf16, 0, bytes, 0, Math.min(utf16.length, 62));
        buf.put(bytes);
    }

    /**
     * A SYSTEMTIME in its yearly form: year 0, the month, the day of the week, which one of them
     * in the month (5 for the last), and the time; the argument is a local time as if in UTC.
     */
    private static void putSystemTime(ByteBuffer buf, long localAsUtc) {
        // Reads the fields in UTC because the argument is a local time written as if it were UTC.
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(localAsUtc);
        // Days 1 to 7 are week 1, 8 to 14 week 2, and so on; a day within the month's last seven
        // days becomes 5, the last, so 25 March (31 days) gives 5 instead of 4.
        int week = (cal.get(Calendar.DAY_OF_MONTH) - 1) / 7 + 1;
        if (cal.get(Calendar.DAY_OF_MONTH) + 7 > cal.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            week = 5;
        }
        // Year 0 marks the yearly form, repeating every year instead of naming one date.
        buf.putShort((short) 0);
        buf.putShort((short) (cal.get(Calendar.MONTH) + 1));
        // Calendar numbers Sunday as 1, SYSTEMTIME as 0.
        buf.putShort((short) (cal.get(Calendar.DAY_OF_WEEK) - 1));
        buf.putShort((short) week);
        buf.putShort((short) cal.get(Calendar.HOUR_OF_DAY));
        buf.putShort((short) cal.get(Calendar.MINUTE));
        // Seconds and milliseconds are always 0; changes are found only to the minute.
        buf.putShort((short) 0);
        buf.putShort((short) 0);
    }

    /**
     * The instants in the year at which daylight time starts and ends.
     */
    private static long[] daylightChanges(TimeZone tz, int year) {
        // Steps through the UTC calendar year hour by hour, comparing the state an hour ahead with
        // the last one seen, then narrows each change by halving.
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set(year, Calendar.JANUARY, 1);
        long from = cal.getTimeInMillis();
        cal.set(year + 1, Calendar.JANUARY, 1);
        long to = cal.getTimeInMillis();
        long start = 0;
        long end = 0;
        boolean inDaylight = tz.inDaylightTime(new Date(from));
        long hour = 3600000L;
        // If the year has more than one change of the same direction, the last one found is kept.
        for (long t = from; t < to; t += hour) {
            boolean now = tz.inDaylightTime(new Date(t + hour));
            if (now != inDaylight) {
                // to the minute
                long lo = t;
                long hi = t + hour;
                // lo always has the old state and hi the new one; halving stops once they are
                // within a minute, and hi, rounded down to the minute, is the change.
                while (hi - lo > 60000L) {
                    long mid = lo + (hi - lo) / 2;
                    if (tz.inDaylightTime(new Date(mid)) == inDaylight) {
                        lo = mid;
                    } else {
                        hi = mid;
                    }
                }
                // A change exactly on the hour stays on it: every midpoint has the old state, so
                // hi stays at the hour and 01:00 gives 01:00.
                long change = hi / 60000L * 60000L;
                if (now) {
                    start = change;
                } else {
                    end = change;
                }
                inDaylight = now;
            }
        }
        // null unless both a start and an end were found in the year, which callers take as no
        // daylight time.
        return start != 0 && end != 0 ? new long[] { start, end } : null;
    }

    /**
     * The zone of a TimeZone element: the one given when it has the same offsets and changes,
     * otherwise a zone made of the element's rules.
     */
    static ICalTimeZone decodeTimeZone(String encoded, ICalTimeZone preferred) {
        // Input that decodes to fewer than 172 bytes gives the preferred zone unchanged, which may
        // be null.
        byte[] data = Base64.decodeBase64(encoded);
        if (data.length < 172) {
            return preferred;
        }
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int bias = buf.getInt(0);
        String standardName = readName(data, 4);
        short[] standard = readSystemTime(buf, 68);
        String daylightName = readName(data, 88);
        short[] daylight = readSystemTime(buf, 152);
        int daylightBias = buf.getInt(168);
        // Reverses the sign of the bias, so -60 gives a raw offset of 3600000.
        int rawOffset = -bias * 60000;
        TimeZone zone;
        // Month 0 in either SYSTEMTIME or a daylight bias of 0 gives a fixed-offset zone with no
        // daylight time.
        if (standard[1] == 0 || daylight[1] == 0 || daylightBias == 0) {
            zone = new SimpleTimeZone(rawOffset, standardName.length() > 0 ? standardName : "UTC");
        } else {
            // SYSTEMTIME month 1 to 12 becomes Calendar's 0 to 11, week 5 the last week, Sunday 0
            // Calendar's 1; e.g. bias -60, daylight March week 5 Sunday 02:00, standard October
            // week 5 Sunday 03:00, daylight bias -60 gives a zone one hour ahead with an hour of
            // savings from the last Sunday of March to the last Sunday of October.
            zone = new SimpleTimeZone(rawOffset, standardName.length() > 0 ? standardName : "Custom",
                    daylight[1] - 1, ruleDay(daylight[3]), daylight[2] + 1,
                    (daylight[4] * 60 + daylight[5]) * 60000, SimpleTimeZone.WALL_TIME,
                    standard[1] - 1, ruleDay(standard[3]), standard[2] + 1,
                    (standard[4] * 60 + standard[5]) * 60000, SimpleTimeZone.WALL_TIME, -daylightBias * 60000);
        }
        // The zone's changes for the current year are what both the preferred zone and each
        // candidate are tested against.
        long[] changes = zone.useDaylightTime()
                ? daylightChanges(zone, new GregorianCalendar(zone).get(Calendar.YEAR)) : null;
        // The preferred zone is kept when it keeps the same time, so a zone the caller already
        // holds is not replaced by an equal one under another name.
        if (preferred != null && sameRules(preferred, zone, changes)) {
            return preferred;
        }
        // Otherwise the first named zone with this raw offset and the same changes is used; only
        // IDs with a slash after their first char are tried, in the order the JVM lists them.
        for (String id : TimeZone.getAvailableIDs(rawOffset)) {
            TimeZone candidate = TimeZone.getTimeZone(id);
            if (id.indexOf('/') > 0 && sameRules(candidate, zone, changes)) {
                return new ICalTimeZone(candidate);
            }
        }
        LorlanixLog.sync.debug("no known zone for time zone %s / %s", standardName, daylightName);
        // With no named match, the zone built from the element's own rules is used.
        return new ICalTimeZone(zone);
    }

    private static String readName(byte[] data, int offset) {
        // Reads 64 bytes of UTF-16LE and stops at the first zero char, so padding and what follows
        // it are dropped.
        String name = new String(data, offset, 64, StandardCharsets.UTF_16LE);
        int nul = name.indexOf('\0');
        return (nul >= 0 ? name.substring(0, nul) : name).trim();
    }

    private static short[] readSystemTime(ByteBuffer buf, int offset) {
        // The eight shorts of a SYSTEMTIME; decodeTimeZone uses 1 month, 2 day of week, 3 week in
        // month, 4 hour, 5 minute.
        short[] st = new short[8];
        for (int i = 0; i < 8; i++) {
            st[i] = buf.getShort(offset + 2 * i);
        }
        return st;
    }

    /**
     * SimpleTimeZone's day: the nth (or, for 5, the last) day of the week.
     */
    private static int ruleDay(int week) {
        // Any week of 5 or more becomes -1, which SimpleTimeZone takes as the last such day of the
        // month.
        return week >= 5 ? -1 : week;
    }

    /**
     * Whether zone a has the offset of zone b, and changes to and from daylight time at the
     * instants b does (changes, null when b has no daylight time).
     */
    private static boolean sameRules(TimeZone a, TimeZone b, long[] changes) {
        // Zones with different raw offsets, or where only one uses daylight time, never match.
        if (a.getRawOffset() != b.getRawOffset() || a.useDaylightTime() != b.useDaylightTime()) {
            return false;
        }
        if (changes == null) {
            // No changes means b was found to have none, so a matches only without daylight time
            // too.
            return !a.useDaylightTime();
        }
        long minute = 60000L;
        // Probes a minute either side of both changes: a must be in standard time before the start
        // and in daylight time after it, and the reverse around the end.
        return !a.inDaylightTime(new Date(changes[0] - minute)) && a.inDaylightTime(new Date(changes[0] + minute))
                && a.inDaylightTime(new Date(changes[1] - minute)) && !a.inDaylightTime(new Date(changes[1] + minute));
    }
}
