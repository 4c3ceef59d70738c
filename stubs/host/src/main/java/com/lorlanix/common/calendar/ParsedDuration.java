// Stand-in for the host server's iCalendar duration (RFC 5545 3.3.6): [-]P[nW][nD][T[nH][nM][nS]].
package com.lorlanix.common.calendar;

import com.lorlanix.common.service.ServiceException;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ParsedDuration {

    private static final Pattern DURATION = Pattern.compile(
            "([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?", Pattern.CASE_INSENSITIVE);

    public static final ParsedDuration ONE_DAY = parse(false, 0, 1, 0, 0, 0);
    public static final ParsedDuration NEGATIVE_ONE_SECOND = parse(true, 0, 0, 0, 0, 1);

    private final boolean negative;
    private final int weeks;
    private final int days;
    private final int hours;
    private final int mins;
    private final int secs;

    private ParsedDuration(boolean negative, int weeks, int days, int hours, int mins, int secs) {
        this.negative = negative;
        this.weeks = weeks;
        this.days = days;
        this.hours = hours;
        this.mins = mins;
        this.secs = secs;
    }

    public static ParsedDuration parse(boolean negative, int weeks, int days, int hours, int mins, int secs) {
        return new ParsedDuration(negative, weeks, days, hours, mins, secs);
    }

    public static ParsedDuration parse(String value) throws ServiceException {
        Matcher m = value == null ? null : DURATION.matcher(value.trim());
        if (m == null || !m.matches()) {
            throw ServiceException.INVALID_REQUEST("malformed duration: " + value, null);
        }
        return new ParsedDuration("-".equals(m.group(1)), num(m.group(2)), num(m.group(3)), num(m.group(4)),
                num(m.group(5)), num(m.group(6)));
    }

    /** The duration of the milliseconds, in days, hours, minutes and seconds. */
    public static ParsedDuration fromMillis(long millis) {
        boolean negative = millis < 0;
        long secs = Math.abs(millis) / 1000;
        return new ParsedDuration(negative, 0, (int) (secs / 86400), (int) (secs % 86400 / 3600), (int) (secs % 3600 / 60),
                (int) (secs % 60));
    }

    private static int num(String s) {
        return s == null ? 0 : Integer.parseInt(s);
    }

    public boolean isNegative() {
        return negative;
    }

    public int getWeeks() {
        return weeks;
    }

    public int getDays() {
        return days;
    }

    public int getHours() {
        return hours;
    }

    public int getMins() {
        return mins;
    }

    public int getSecs() {
        return secs;
    }

    public ParsedDuration abs() {
        return new ParsedDuration(false, weeks, days, hours, mins, secs);
    }

    public ParsedDuration negate() {
        return new ParsedDuration(!negative, weeks, days, hours, mins, secs);
    }

    /** The duration in milliseconds, days counted as 24 hours. */
    public long getDurationAsMsecs() {
        long ms = ((((weeks * 7L + days) * 24 + hours) * 60 + mins) * 60 + secs) * 1000L;
        return negative ? -ms : ms;
    }

    /** The duration in milliseconds from the date, days counted as calendar days. */
    public long getDurationAsMsecs(Date start) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(start);
        addTo(cal);
        return cal.getTimeInMillis() - start.getTime();
    }

    /** Adds the duration to the calendar, weeks and days in calendar days. */
    public void addTo(Calendar cal) {
        int sign = negative ? -1 : 1;
        cal.add(Calendar.DAY_OF_MONTH, sign * (weeks * 7 + days));
        cal.add(Calendar.HOUR_OF_DAY, sign * hours);
        cal.add(Calendar.MINUTE, sign * mins);
        cal.add(Calendar.SECOND, sign * secs);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (negative) {
            sb.append('-');
        }
        sb.append('P');
        if (weeks > 0) {
            sb.append(weeks).append('W');
        }
        if (days > 0) {
            sb.append(days).append('D');
        }
        if (hours > 0 || mins > 0 || secs > 0) {
            sb.append('T');
            if (hours > 0) {
                sb.append(hours).append('H');
            }
            if (mins > 0) {
                sb.append(mins).append('M');
            }
            if (secs > 0) {
                sb.append(secs).append('S');
            }
        }
        if (sb.charAt(sb.length() - 1) == 'P') {
            sb.append("T0S");
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ParsedDuration && ((ParsedDuration) o).getDurationAsMsecs() == getDurationAsMsecs();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(getDurationAsMsecs());
    }
}
