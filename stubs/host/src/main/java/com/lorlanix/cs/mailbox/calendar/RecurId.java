// Stand-in for the host server's recurrence id (RECURRENCE-ID, RFC 5545 3.8.4.4): the start of the
// instance of a series that an exception replaces, with its RANGE.
package com.lorlanix.cs.mailbox.calendar;

import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.calendar.TimeZoneMap;
import com.lorlanix.common.calendar.ZCalendar.ICalTok;
import com.lorlanix.common.calendar.ZCalendar.ZParameter;
import com.lorlanix.common.calendar.ZCalendar.ZProperty;

import java.text.ParseException;

public class RecurId {

    public static final int RANGE_NONE = 1;
    public static final int RANGE_THISANDFUTURE = 2;
    public static final int RANGE_THISANDPRIOR = 3;

    private final ParsedDateTime dt;
    private final int range;

    public RecurId(ParsedDateTime dt, int range) {
        this.dt = dt;
        this.range = range;
    }

    /** The id of the instance with the RANGE (THISANDFUTURE, THISANDPRIOR; none when null). */
    public RecurId(ParsedDateTime dt, String range) {
        this(dt, "THISANDFUTURE".equalsIgnoreCase(range) ? RANGE_THISANDFUTURE
                : "THISANDPRIOR".equalsIgnoreCase(range) ? RANGE_THISANDPRIOR : RANGE_NONE);
    }

    public static RecurId fromProperty(ZProperty prop, TimeZoneMap tzmap) throws ParseException {
        return new RecurId(ParsedDateTime.parse(prop, tzmap), prop.getParameterVal(ICalTok.RANGE, null));
    }

    public ParsedDateTime getDt() {
        return dt;
    }

    public int getRange() {
        return range;
    }

    /** The instance's start in UTC (yyyyMMdd'T'HHmmss'Z'), or its date (yyyyMMdd) for an all-day one. */
    public String getDtZ() {
        return dt.toUTC().getDateTimePartString();
    }

    /** Whether the instance starting at the time is the one this id names, or in its range. */
    public boolean withinRange(long instanceStart) {
        long start = dt.getUtcTime();
        switch (range) {
            case RANGE_THISANDFUTURE:
                return instanceStart >= start;
            case RANGE_THISANDPRIOR:
                return instanceStart <= start;
            default:
                return instanceStart == start;
        }
    }

    public ZProperty toProperty() {
        ZProperty prop = dt.toProperty(ICalTok.RECURRENCE_ID.toString());
        if (range == RANGE_THISANDFUTURE) {
            prop.addParameter(new ZParameter(ICalTok.RANGE, ICalTok.THISANDFUTURE.toString()));
        } else if (range == RANGE_THISANDPRIOR) {
            prop.addParameter(new ZParameter(ICalTok.RANGE, ICalTok.THISANDPRIOR.toString()));
        }
        return prop;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RecurId)) {
            return false;
        }
        RecurId other = (RecurId) o;
        return range == other.range && dt.getUtcTime() == other.dt.getUtcTime();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(dt.getUtcTime()) * 31 + range;
    }

    @Override
    public String toString() {
        return getDtZ() + (range == RANGE_THISANDFUTURE ? ";THISANDFUTURE" : range == RANGE_THISANDPRIOR ? ";THISANDPRIOR" : "");
    }
}
