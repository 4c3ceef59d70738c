// Stand-in for the host server's client invite: an invite of a calendar item as the mail SOAP types
// give it (its component's status, times, method, organizer flag, attendees and recurrence).
package com.lorlanix.client;

import com.lorlanix.common.calendar.ICalTimeZone;
import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.calendar.TimeZoneMap;
import com.lorlanix.soap.mail.type.CalendarAttendee;
import com.lorlanix.soap.mail.type.DtTimeInfo;
import com.lorlanix.soap.mail.type.Invitation;
import com.lorlanix.soap.mail.type.InviteComponent;
import com.lorlanix.soap.mail.type.RecurrenceInfo;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ZInvite {

    public enum ZStatus {
        TENT, CONF, CANC, NEED, COMP, INPR, WAITING, DEFERRED;

        /** The status of the code, in any case; CONF when there is none. */
        public static ZStatus fromString(String s) {
            if (s == null || s.isEmpty()) {
                return CONF;
            }
            try {
                return valueOf(s.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return CONF;
            }
        }

        public boolean isCancelled() {
            return this == CANC;
        }

        public boolean isDeferred() {
            return this == DEFERRED;
        }

        public boolean isTentative() {
            return this == TENT;
        }

        public boolean isConfirmed() {
            return this == CONF;
        }
    }

    /** The frequency of a rule by the first three letters of its name. */
    public enum ZFrequency {
        SEC, MIN, HOU, DAI, WEE, MON, YEA;

        public static ZFrequency fromString(String s) {
            return valueOf(s.substring(0, 3).toUpperCase(Locale.ROOT));
        }
    }

    public enum ZInviteType {
        appt, task;

        public static ZInviteType fromString(String s) {
            return "task".equalsIgnoreCase(s) ? task : appt;
        }

        public boolean isAppointment() {
            return this == appt;
        }

        public boolean isTask() {
            return this == task;
        }
    }

    public enum ZMethod {
        PUBLISH, REQUEST, REPLY, ADD, CANCEL, REFRESH, COUNTER, DECLINECOUNTER;

        /** The method of the name, in any case; PUBLISH when there is none. */
        public static ZMethod fromString(String s) {
            if (s == null || s.isEmpty()) {
                return PUBLISH;
            }
            try {
                return valueOf(s.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return PUBLISH;
            }
        }

        public boolean isPublish() {
            return this == PUBLISH;
        }

        public boolean isRequest() {
            return this == REQUEST;
        }

        public boolean isReply() {
            return this == REPLY;
        }

        public boolean isCancel() {
            return this == CANCEL;
        }

        public boolean isCounter() {
            return this == COUNTER;
        }
    }

    public enum ZParticipantStatus {
        NE, AC, TE, DE, DG, CO, IN;

        /** The status of the code; NE (needs action) when there is none. */
        public static ZParticipantStatus fromString(String s) {
            if (s == null || s.isEmpty()) {
                return NE;
            }
            try {
                return valueOf(s.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return NE;
            }
        }

        public boolean isNeedsAction() {
            return this == NE;
        }

        public boolean isAccepted() {
            return this == AC;
        }

        public boolean isTentative() {
            return this == TE;
        }

        public boolean isDeclined() {
            return this == DE;
        }
    }

    /** An attendee of the component. */
    public static class ZAttendee {
        private final CalendarAttendee at;

        ZAttendee(CalendarAttendee at) {
            this.at = at;
        }

        public String getAddress() {
            return at.getAddress();
        }

        public String getPersonalName() {
            return at.getDisplayName();
        }

        public String getRole() {
            return at.getRole();
        }

        public ZParticipantStatus getParticipantStatus() {
            return ZParticipantStatus.fromString(at.getPartStat());
        }

        public boolean getRSVP() {
            return Boolean.TRUE.equals(at.getRsvp());
        }
    }

    /** A time of the component: its value, its zone and its instant. */
    public static class ZDateTime {
        private final DtTimeInfo dt;

        ZDateTime(DtTimeInfo dt) {
            this.dt = dt;
        }

        public String getDateTime() {
            return dt.getDateTime();
        }

        public String getTimeZoneId() {
            return dt.getTimezone();
        }

        /** The instant (a date is its midnight in UTC when the value gives no instant). */
        public Date getDate() {
            if (dt.getUtcTime() != null) {
                return new Date(dt.getUtcTime());
            }
            try {
                ICalTimeZone tz = dt.getTimezone() == null ? null : ICalTimeZone.lookupByTZID(dt.getTimezone());
                return ParsedDateTime.parse(dt.getDateTime(), new TimeZoneMap(ICalTimeZone.getUTC()), tz,
                        ICalTimeZone.getUTC()).getDate();
            } catch (ParseException e) {
                throw new IllegalArgumentException("malformed date-time: " + dt.getDateTime(), e);
            }
        }
    }

    /** The component (VEVENT or VTODO) of the invite. */
    public static class ZComponent {
        private final InviteComponent comp;

        ZComponent(InviteComponent comp) {
            this.comp = comp;
        }

        public ZStatus getStatus() {
            return ZStatus.fromString(comp.getStatus());
        }

        public int getSequenceNumber() {
            return comp.getSequence() == null ? 0 : comp.getSequence();
        }

        public ZMethod getMethod() {
            return ZMethod.fromString(comp.getMethod());
        }

        public boolean getIsOrganizer() {
            return Boolean.TRUE.equals(comp.getIsOrganizer());
        }

        public boolean isException() {
            return Boolean.TRUE.equals(comp.getIsException());
        }

        public boolean isAllDay() {
            return Boolean.TRUE.equals(comp.getIsAllDay());
        }

        public String getName() {
            return comp.getName();
        }

        public String getLocation() {
            return comp.getLocation();
        }

        public String getUid() {
            return comp.getUid();
        }

        public String getOrganizerAddress() {
            return comp.getOrganizer() == null ? null : comp.getOrganizer().getAddress();
        }

        public ZDateTime getStart() {
            return comp.getDtStart() == null ? null : new ZDateTime(comp.getDtStart());
        }

        /** The end, or the start when the component has none. */
        public ZDateTime getEnd() {
            DtTimeInfo end = comp.getDtEnd() != null ? comp.getDtEnd() : comp.getDtStart();
            return end == null ? null : new ZDateTime(end);
        }

        /** The recurrence of a series, null for a single appointment or an exception. */
        public RecurrenceInfo getRecurrence() {
            return comp.getRecurrence();
        }

        public List<ZAttendee> getAttendees() {
            List<ZAttendee> list = new ArrayList<>();
            for (CalendarAttendee at : comp.getAttendees()) {
                list.add(new ZAttendee(at));
            }
            return list;
        }

        public String getDescription() {
            return comp.getDescription();
        }
    }

    private final int invId;
    private final ZInviteType type;
    private final List<ZComponent> components;

    public ZInvite(Invitation invitation) {
        this.invId = invitation.getId() == null ? 0 : invitation.getId();
        this.type = ZInviteType.fromString(invitation.getCalItemType());
        this.components = invitation.getInviteComponent() == null ? Collections.emptyList()
                : Collections.singletonList(new ZComponent(invitation.getInviteComponent()));
    }

    /** The id of the invite (the mail item that carried it). */
    public int getInvId() {
        return invId;
    }

    public ZInviteType getType() {
        return type;
    }

    public List<ZComponent> getComponents() {
        return components;
    }

    /** The first component, or null. */
    public ZComponent getComponent() {
        return components.isEmpty() ? null : components.get(0);
    }
}
