// Stand-in for the host server's attendee of a calendar component (the ATTENDEE property): its
// type, role, participation status (kept as the short codes AC, TE, DE, NE, ...) and RSVP.
package com.lorlanix.cs.mailbox.calendar;

import com.lorlanix.common.calendar.ZCalendar.ICalTok;
import com.lorlanix.common.calendar.ZCalendar.ZParameter;
import com.lorlanix.common.calendar.ZCalendar.ZProperty;

import java.util.List;

/**
 * Keeps an attendee's ATTENDEE parameters on top of CalendarUser. readParameter turns CUTYPE, ROLE
 * and PARTSTAT into short codes through IcalXmlStrMap.toXml and keeps MEMBER and the delegation
 * values as given. addParameters writes each non-null field back, turning the codes into iCalendar
 * text with toIcal. RSVP is true only for the text TRUE, in any case. The copy constructor passes
 * no x-parameters, and getPartStat reports NE when no status is set.
 */
public class ZAttendee extends CalendarUser {

    private String cuType;
    private String role;
    private String partStat;
    private Boolean rsvp;
    private String member;
    private String delegatedTo;
    private String delegatedFrom;

    public ZAttendee(String address) {
        super(address, null, null, null, null, null);
    }

    public ZAttendee(String address, String cn, String sentBy, String dir, String language, String cuType, String role,
            String partStat, Boolean rsvp, String member, String delegatedTo, String delegatedFrom,
            List<ZParameter> xparams) {
        super(address, cn, sentBy, dir, language, xparams);
        this.cuType = cuType;
        this.role = role;
        this.partStat = partStat;
        this.rsvp = rsvp;
        this.member = member;
        this.delegatedTo = delegatedTo;
        this.delegatedFrom = delegatedFrom;
    }

    public ZAttendee(ZProperty prop) {
        super(prop);
    }

    public ZAttendee(ZAttendee other) {
        this(other.getAddress(), other.getCn(), other.getSentBy(), other.getDir(), other.getLanguage(), other.cuType,
                other.role, other.partStat, other.rsvp, other.member, other.delegatedTo, other.delegatedFrom, null);
    }

    @Override
    boolean readParameter(ICalTok tok, String value) {
        switch (tok) {
            case CUTYPE:
                cuType = IcalXmlStrMap.toXml("CUTYPE", value);
                return true;
            case ROLE:
                role = IcalXmlStrMap.toXml("ROLE", value);
                return true;
            case PARTSTAT:
                partStat = IcalXmlStrMap.toXml("PARTSTAT", value);
                return true;
            case RSVP:
                rsvp = "TRUE".equalsIgnoreCase(value);
                return true;
            case MEMBER:
                member = value;
                return true;
            case DELEGATED_TO:
                delegatedTo = value;
                return true;
            case DELEGATED_FROM:
                delegatedFrom = value;
                return true;
            default:
                return false;
        }
    }

    @Override
    void addParameters(ZProperty prop) {
        if (cuType != null) {
            prop.addParameter(new ZParameter(ICalTok.CUTYPE, IcalXmlStrMap.toIcal("CUTYPE", cuType)));
        }
        if (role != null) {
            prop.addParameter(new ZParameter(ICalTok.ROLE, IcalXmlStrMap.toIcal("ROLE", role)));
        }
        if (partStat != null) {
            prop.addParameter(new ZParameter(ICalTok.PARTSTAT, IcalXmlStrMap.toIcal("PARTSTAT", partStat)));
        }
        if (rsvp != null) {
            prop.addParameter(new ZParameter(ICalTok.RSVP, rsvp));
        }
        if (member != null) {
            prop.addParameter(new ZParameter(ICalTok.MEMBER, member));
        }
        if (delegatedTo != null) {
            prop.addParameter(new ZParameter(ICalTok.DELEGATED_TO, delegatedTo));
        }
        if (delegatedFrom != null) {
            prop.addParameter(new ZParameter(ICalTok.DELEGATED_FROM, delegatedFrom));
        }
    }

    public ZProperty toProperty() {
        return toProperty(ICalTok.ATTENDEE);
    }

    /** The calendar user type code (IND, GRO, RES, ROO, UNK), or null. */
    public String getCUType() {
        return cuType;
    }

    public void setCUType(String cuType) {
        this.cuType = cuType;
    }

    public boolean hasRole() {
        return role != null && !role.isEmpty();
    }

    /** The role code (CHA, REQ, OPT, NON), or null. */
    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public boolean hasPartStat() {
        return partStat != null && !partStat.isEmpty();
    }

    /** The participation status code (NE, AC, TE, DE, ...); an attendee without one needs action (NE). */
    public String getPartStat() {
        return hasPartStat() ? partStat : IcalXmlStrMap.PARTSTAT_NEEDS_ACTION;
    }

    public void setPartStat(String partStat) {
        this.partStat = partStat;
    }

    public boolean hasRsvp() {
        return rsvp != null;
    }

    public Boolean getRsvp() {
        return rsvp;
    }

    public void setRsvp(boolean rsvp) {
        this.rsvp = rsvp;
    }

    public String getMember() {
        return member;
    }

    public String getDelegatedTo() {
        return delegatedTo;
    }

    public String getDelegatedFrom() {
        return delegatedFrom;
    }

    /** Whether the other attendee has the same address (in any case). */
    public boolean addressesMatch(ZAttendee other) {
        return other != null && addressMatches(other.getAddress());
    }
}
