// Stand-in for the host server's iCalendar date or date-time (RFC 5545 3.3.4, 3.3.5): a date, or a
// time in UTC, in a named zone or floating in the local zone.
package com.lorlanix.common.calendar;

import com.lorlanix.common.calendar.ZCalendar.ICalTok;
import com.lorlanix.common.calendar.ZCalendar.ZParameter;
import com.lorlanix.common.calendar.ZCalendar.ZProperty;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ParsedDateTime implements Comparable<ParsedDateTime> {

    /** yyyyMMdd['T'HHmmss[Z]], or the extended form yyyy-MM-dd['T'HH:mm:ss[.SSS][Z]]. */
    private static final Pattern DATE_TIME = Pattern.compile(
            "(\\d{4})-?(\\d{2})-?(\\d{2})(?:[T ](\\d{2}):?(\\d{2})(?::?(\\d{2}))?(?:\\.\\d+)?)?\\s*(Z)?", Pattern.CASE_INSENSITIVE);

    /** The latest time that the calendar uses for "no end". */
    public static final ParsedDateTime MAX_DATETIME;

    static {
        GregorianCalendar cal = new GregorianCalendar(ICalTimeZone.getUTC());
        cal.clear();
        cal.set(2099, Calendar.DECEMBER, 31, 23, 59, 59);
        MAX_DATETIME = new ParsedDateTime(cal, ICalTimeZone.getUTC(), true);
    }

    private final GregorianCalendar cal;
    private final ICalTimeZone tz;
    private boolean hasTime;

    private ParsedDateTime(GregorianCalendar cal, ICalTimeZone tz, boolean hasTime) {
        this.cal = cal;
        this.tz = tz;
        this.hasTime = hasTime;
    }

    /** The time of the UTC milliseconds, shown in the zone (UTC when null). */
    public static ParsedDateTime fromUTCTime(long utc, ICalTimeZone tz) {
        ICalTimeZone zone = tz == null ? ICalTimeZone.getUTC() : tz;
        GregorianCalendar cal = new GregorianCalendar(zone);
        cal.setTimeInMillis(utc);
        return new ParsedDateTime(cal, zone, true);
    }

    public static ParsedDateTime fromUTCTime(long utc) {
        return fromUTCTime(utc, null);
    }

    /** A date-time that must be in UTC, in the basic or the extended form. */
    public static ParsedDateTime parseUtcOnly(String str) throws ParseException {
        ParsedDateTime dt = parse(str, null, ICalTimeZone.getUTC(), ICalTimeZone.getUTC());
        if (dt.hasTime && !str.trim().toUpperCase().endsWith("Z")) {
            throw new ParseException("not a UTC date-time: " + str, 0);
        }
        return dt;
    }

    public static ParsedDateTime parse(String str, TimeZoneMap tzmap) throws ParseException {
        ICalTimeZone local = tzmap == null ? ICalTimeZone.getUTC() : tzmap.getLocalTimeZone();
        return parse(str, tzmap, null, local);
    }

    /**
     * The value, which may carry its zone as "TZID=zone:value"; a value without zone and not in
     * UTC is in tz, else in localTz. A date has no time and is midnight in the zone.
     */
    public static ParsedDateTime parse(String str, TimeZoneMap tzmap, ICalTimeZone tz, ICalTimeZone localTz)
            throws ParseException {
        if (str == null) {
            throw new ParseException("no date-time", 0);
        }
        String value = str.trim();
        if (value.toUpperCase().startsWith("TZID=")) {
            int colon = value.lastIndexOf(':');
            if (colon < 0) {
                throw new ParseException("malformed date-time: " + str, 0);
            }
            String tzid = value.substring(5, colon);
            if (tzid.startsWith("\"") && tzid.endsWith("\"") && tzid.length() > 1) {
                tzid = tzid.substring(1, tzid.length() - 1);
            }
            ICalTimeZone named = tzmap != null ? tzmap.lookupAndAdd(tzid) : ICalTimeZone.lookupByTZID(tzid);
            if (named != null) {
                tz = named;
            }
            value = value.substring(colon + 1);
        }
        Matcher m = DATE_TIME.matcher(value);
        if (!m.matches()) {
            throw new ParseException("malformed date-time: " + str, 0);
        }
        boolean hasTime = m.group(4) != null;
        boolean utc = m.group(7) != null;
        ICalTimeZone zone = utc ? ICalTimeZone.getUTC() : tz != null ? tz : localTz != null ? localTz : ICalTimeZone.getUTC();
        GregorianCalendar cal = new GregorianCalendar(zone);
        cal.clear();
        cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                hasTime ? Integer.parseInt(m.group(4)) : 0, hasTime ? Integer.parseInt(m.group(5)) : 0,
                m.group(6) != null ? Integer.parseInt(m.group(6)) : 0);
        cal.getTimeInMillis();
        return new ParsedDateTime(cal, zone, hasTime);
    }

    /** The value of a DTSTART-like property, in the zone its TZID names (VALUE=DATE makes it a date). */
    public static ParsedDateTime parse(ZProperty prop, TimeZoneMap tzmap) throws ParseException {
        String tzid = prop.getParameterVal(ICalTok.TZID, null);
        ICalTimeZone tz = null;
        if (tzid != null) {
            tz = tzmap != null ? tzmap.lookupAndAdd(tzid) : ICalTimeZone.lookupByTZID(tzid);
        }
        ICalTimeZone local = tzmap == null ? ICalTimeZone.getUTC() : tzmap.getLocalTimeZone();
        return parse(prop.getValue(), tzmap, tz, local);
    }

    public long getUtcTime() {
        return cal.getTimeInMillis();
    }

    public Date getDate() {
        return new Date(cal.getTimeInMillis());
    }

    public GregorianCalendar getCalendarCopy() {
        return (GregorianCalendar) cal.clone();
    }

    public ICalTimeZone getTimeZone() {
        return tz;
    }

    public boolean isUTC() {
        return tz == ICalTimeZone.getUTC() || (tz != null && "UTC".equals(tz.getID()));
    }

    /** The TZID of the zone, or null for a date or a time in UTC. */
    public String getTZName() {
        return !hasTime || tz == null || isUTC() ? null : tz.getID();
    }

    public boolean hasTime() {
        return hasTime;
    }

    public boolean hasZeroTime() {
        return cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0 && cal.get(Calendar.SECOND) == 0;
    }

    public int getYear() {
        return cal.get(Calendar.YEAR);
    }

    /** The month, 0 for January. */
    public int getMonth() {
        return cal.get(Calendar.MONTH);
    }

    public int getDay() {
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    public int getHour() {
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return cal.get(Calendar.MINUTE);
    }

    public int getSecond() {
        return cal.get(Calendar.SECOND);
    }

    /** yyyyMMdd for a date, else yyyyMMdd'T'HHmmss with Z when in UTC. */
    public String getDateTimePartString() {
        return getDateTimePartString(true);
    }

    public String getDateTimePartString(boolean useZ) {
        String date = String.format("%04d%02d%02d", getYear(), getMonth() + 1, getDay());
        if (!hasTime) {
            return date;
        }
        return date + String.format("T%02d%02d%02d", getHour(), getMinute(), getSecond()) + (useZ && isUTC() ? "Z" : "");
    }

    /** The same instant in UTC (a date stays a date). */
    public ParsedDateTime toUTC() {
        if (!hasTime) {
            return this;
        }
        return fromUTCTime(getUtcTime(), ICalTimeZone.getUTC());
    }

    /** The same instant shown in the other zone. */
    public ParsedDateTime toTimeZone(ICalTimeZone zone) {
        if (!hasTime) {
            return this;
        }
        return fromUTCTime(getUtcTime(), zone);
    }

    /** The date of this value, without its time. */
    public ParsedDateTime forceDateOnly() {
        GregorianCalendar copy = (GregorianCalendar) cal.clone();
        copy.set(Calendar.HOUR_OF_DAY, 0);
        copy.set(Calendar.MINUTE, 0);
        copy.set(Calendar.SECOND, 0);
        copy.set(Calendar.MILLISECOND, 0);
        return new ParsedDateTime(copy, tz, false);
    }

    public ParsedDateTime add(ParsedDuration dur) {
        GregorianCalendar copy = (GregorianCalendar) cal.clone();
        dur.addTo(copy);
        return new ParsedDateTime(copy, tz, hasTime);
    }

    /** The value moved by the milliseconds, in the same zone. */
    public ParsedDateTime add(long millis) {
        GregorianCalendar copy = (GregorianCalendar) cal.clone();
        copy.setTimeInMillis(getUtcTime() + millis);
        return new ParsedDateTime(copy, tz, hasTime);
    }

    /** The duration from the other value to this one. */
    public ParsedDuration difference(ParsedDateTime other) {
        if (!hasTime && !other.hasTime) {
            long days = Math.round((getUtcTime() - other.getUtcTime()) / 86400000.0);
            return ParsedDuration.parse(days < 0, 0, (int) Math.abs(days), 0, 0, 0);
        }
        return ParsedDuration.fromMillis(getUtcTime() - other.getUtcTime());
    }

    /** The value as a property of the name, with its TZID or VALUE=DATE. */
    public ZProperty toProperty(ICalTok tok, boolean useOutlookCompat) {
        return toProperty(tok.toString());
    }

    public ZProperty toProperty(String name) {
        ZProperty prop = new ZProperty(name, getDateTimePartString());
        if (!hasTime) {
            prop.addParameter(new ZParameter(ICalTok.VALUE, ICalTok.DATE.toString()));
        } else if (getTZName() != null) {
            prop.addParameter(new ZParameter(ICalTok.TZID, getTZName()));
        }
        return prop;
    }

    public int compareTo(long utc) {
        return Long.compare(getUtcTime(), utc);
    }

    @Override
    public int compareTo(ParsedDateTime other) {
        return Long.compare(getUtcTime(), other.getUtcTime());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ParsedDateTime)) {
            return false;
        }
        ParsedDateTime other = (ParsedDateTime) o;
        return hasTime == other.hasTime && getUtcTime() == other.getUtcTime();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(getUtcTime());
    }

    /** The value as iCalendar writes it, with its zone in front: [TZID=zone:]value. */
    @Override
    public String toString() {
        String tzName = getTZName();
        return (tzName != null ? "TZID=" + tzName + ":" : "") + getDateTimePartString();
    }

    /** The Java zone of the value, for callers that format it. */
    public TimeZone getJavaTimeZone() {
        return cal.getTimeZone();
    }

    /** Marks the value as a date-time (true) or a date only (false), its instant unchanged. */
    public void setHasTime(boolean hasTime) {
        this.hasTime = hasTime;
    }

    /** Whether the other value is the same instant (in whatever zone). */
    public boolean sameTime(ParsedDateTime other) {
        return other != null && getUtcTime() == other.getUtcTime();
    }
}
