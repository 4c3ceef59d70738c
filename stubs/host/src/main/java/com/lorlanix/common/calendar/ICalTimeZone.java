// Stand-in for the host server's calendar time zone: a Java time zone under its iCalendar id, made
// from a zone id, from the standard and daylight rules of a VTIMEZONE, or written back as one.
package com.lorlanix.common.calendar;

import com.lorlanix.common.calendar.ZCalendar.ICalTok;
import com.lorlanix.common.calendar.ZCalendar.ZComponent;
import com.lorlanix.common.calendar.ZCalendar.ZProperty;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransitionRule;
import java.time.zone.ZoneRules;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class ICalTimeZone extends TimeZone {

    private static final long serialVersionUID = 1L;

    private static final ICalTimeZone UTC = new ICalTimeZone(TimeZone.getTimeZone("UTC"));

    private final TimeZone zone;
    /** The VTIMEZONE rules when the zone was made from them (offsets in [-]HHMM), else null. */
    private int standardOffsetHHMM;
    private String standardDtStart;
    private String standardRule;
    private int daylightOffsetHHMM;
    private String daylightDtStart;
    private String daylightRule;
    private boolean fromRules;
    /** The TZNAME of the VTIMEZONE's standard part, when it has one. */
    private String standardTzname;
    /** The Java zone id whose rules a zone known by another name (a Windows name) follows. */
    String javaZoneId;

    public ICalTimeZone(TimeZone zone) {
        this.zone = (TimeZone) zone.clone();
        setID(zone.getID());
    }

    /**
     * The zone of a VTIMEZONE: standard offset (such as -800 for -08:00), the local time at which
     * standard time starts and its yearly rule, and the same for daylight time; a zone without
     * daylight time gives null rules.
     */
    public ICalTimeZone(String tzId, int standardOffset, String standardDtStart, String standardRule,
            int daylightOffset, String daylightDtStart, String daylightRule) {
        this(buildZone(tzId, standardOffset, standardDtStart, standardRule, daylightOffset, daylightDtStart, daylightRule));
        this.standardOffsetHHMM = standardOffset;
        this.standardDtStart = standardDtStart;
        this.standardRule = standardRule;
        this.daylightOffsetHHMM = daylightOffset;
        this.daylightDtStart = daylightDtStart;
        this.daylightRule = daylightRule;
        this.fromRules = true;
    }

    public static ICalTimeZone getUTC() {
        return UTC;
    }

    /** The zone of a Java or iCalendar zone id ("UTC", "Z" and "GMT" are UTC), or null when the id is unknown. */
    public static ICalTimeZone lookupByTZID(String tzid) {
        if (tzid == null) {
            return null;
        }
        String id = tzid.trim();
        if (id.startsWith("/")) {
            id = id.substring(1);
        }
        if (id.equalsIgnoreCase("UTC") || id.equalsIgnoreCase("Z") || id.equalsIgnoreCase("GMT")) {
            return UTC;
        }
        try {
            return new ICalTimeZone(TimeZone.getTimeZone(ZoneId.of(id)));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static TimeZone buildZone(String tzId, int standardOffset, String standardDtStart, String standardRule,
            int daylightOffset, String daylightDtStart, String daylightRule) {
        int raw = hhmmToMillis(standardOffset);
        if (daylightRule == null || standardRule == null || daylightOffset == standardOffset) {
            return new SimpleTimeZone(raw, tzId);
        }
        int[] start = ruleFields(daylightRule, daylightDtStart);
        int[] end = ruleFields(standardRule, standardDtStart);
        int savings = hhmmToMillis(daylightOffset) - raw;
        if (start == null || end == null || savings <= 0) {
            return new SimpleTimeZone(raw, tzId);
        }
        return new SimpleTimeZone(raw, tzId, start[0], start[1], start[2], start[3], SimpleTimeZone.WALL_TIME,
                end[0], end[1], end[2], end[3], SimpleTimeZone.WALL_TIME, savings);
    }

    /** -800 is -08:00 and 530 is +05:30, in milliseconds. */
    static int hhmmToMillis(int hhmm) {
        int sign = hhmm < 0 ? -1 : 1;
        int abs = Math.abs(hhmm);
        return sign * ((abs / 100) * 3600000 + (abs % 100) * 60000);
    }

    static int millisToHHMM(int millis) {
        int sign = millis < 0 ? -1 : 1;
        int mins = Math.abs(millis) / 60000;
        return sign * ((mins / 60) * 100 + mins % 60);
    }

    /**
     * SimpleTimeZone's month, day, day of week and time of a yearly rule: BYMONTH with BYDAY=nDD
     * (the nth, or last for -1, weekday), BYDAY=DD with BYMONTHDAY (the weekday on or after the
     * first listed day), or BYMONTHDAY alone (that date).
     */
    private static int[] ruleFields(String rule, String dtStart) {
        int month = -1;
        int ordinal = 0;
        int dow = 0;
        int monthDay = 0;
        for (String part : rule.split(";")) {
            String[] kv = part.split("=", 2);
            if (kv.length != 2) {
                continue;
            }
            String key = kv[0].trim().toUpperCase(Locale.ROOT);
            String value = kv[1].trim().toUpperCase(Locale.ROOT);
            if ("BYMONTH".equals(key)) {
                month = Integer.parseInt(value.split(",")[0]) - 1;
            } else if ("BYDAY".equals(key)) {
                String day = value.split(",")[0];
                int split = day.length() - 2;
                ordinal = split > 0 ? Integer.parseInt(day.substring(0, split).replace("+", "")) : 0;
                dow = ZWeekDay.valueOf(day.substring(split)).getCalendarDay();
            } else if ("BYMONTHDAY".equals(key)) {
                monthDay = Integer.parseInt(value.split(",")[0]);
            }
        }
        int millis = 0;
        if (dtStart != null) {
            int t = dtStart.indexOf('T');
            if (t >= 0 && dtStart.length() >= t + 7) {
                millis = Integer.parseInt(dtStart.substring(t + 1, t + 3)) * 3600000
                        + Integer.parseInt(dtStart.substring(t + 3, t + 5)) * 60000
                        + Integer.parseInt(dtStart.substring(t + 5, t + 7)) * 1000;
            }
            if (month < 0 && dtStart.length() >= 8) {
                month = Integer.parseInt(dtStart.substring(4, 6)) - 1;
            }
        }
        if (month < 0) {
            return null;
        }
        if (dow != 0 && ordinal != 0) {
            return new int[] { month, ordinal, dow, millis };
        } else if (dow != 0 && monthDay > 0) {
            return new int[] { month, monthDay, -dow, millis };
        } else if (monthDay > 0) {
            return new int[] { month, monthDay, 0, millis };
        }
        return null;
    }

    /** The zone of a VTIMEZONE component, from its STANDARD and DAYLIGHT parts. */
    public static ICalTimeZone fromVTimeZone(ZComponent vtz) {
        String tzid = vtz.getPropVal(ICalTok.TZID, null);
        ICalTimeZone known = lookupByTZID(tzid);
        ZComponent std = null;
        ZComponent day = null;
        for (Iterator<ZComponent> it = vtz.getComponentIterator(); it.hasNext(); ) {
            ZComponent comp = it.next();
            if (comp.getTok() == ICalTok.STANDARD) {
                std = comp;
            } else if (comp.getTok() == ICalTok.DAYLIGHT) {
                day = comp;
            }
        }
        if (std == null && day == null) {
            return known != null ? known : new ICalTimeZone(new SimpleTimeZone(0, tzid == null ? "UTC" : tzid));
        }
        if (std == null) {
            std = day;
            day = null;
        }
        int stdOffset = parseOffset(std.getPropVal(ICalTok.TZOFFSETTO, "+0000"));
        if (day == null) {
            ICalTimeZone tz = new ICalTimeZone(tzid, stdOffset, std.getPropVal(ICalTok.DTSTART, null), null, stdOffset, null, null);
            tz.standardTzname = std.getPropVal(ICalTok.TZNAME, null);
            return tz;
        }
        int dayOffset = parseOffset(day.getPropVal(ICalTok.TZOFFSETTO, "+0000"));
        ICalTimeZone tz = new ICalTimeZone(tzid, stdOffset, std.getPropVal(ICalTok.DTSTART, null), std.getPropVal(ICalTok.RRULE, null),
                dayOffset, day.getPropVal(ICalTok.DTSTART, null), day.getPropVal(ICalTok.RRULE, null));
        tz.standardTzname = std.getPropVal(ICalTok.TZNAME, null);
        return tz;
    }

    /** "+0530" or "-0800" (seconds ignored) as [-]HHMM. */
    private static int parseOffset(String value) {
        String v = value.trim();
        int sign = v.startsWith("-") ? -1 : 1;
        if (v.startsWith("-") || v.startsWith("+")) {
            v = v.substring(1);
        }
        return sign * Integer.parseInt(v.substring(0, Math.min(4, v.length())));
    }

    private static String formatOffset(int hhmm) {
        return (hhmm < 0 ? "-" : "+") + String.format("%04d", Math.abs(hhmm));
    }

    /** The zone as a VTIMEZONE component with its STANDARD and, when it has one, DAYLIGHT rule. */
    public ZComponent newToVTimeZone() {
        ZComponent vtz = new ZComponent(ICalTok.VTIMEZONE);
        vtz.addProperty(new ZProperty(ICalTok.TZID, getID()));
        int stdOffset;
        int dayOffset;
        String stdStart;
        String stdRule;
        String dayStart;
        String dayRule;
        if (fromRules) {
            stdOffset = standardOffsetHHMM;
            dayOffset = daylightOffsetHHMM;
            stdStart = standardDtStart;
            stdRule = standardRule;
            dayStart = daylightDtStart;
            dayRule = daylightRule;
        } else {
            stdOffset = millisToHHMM(zone.getRawOffset());
            dayOffset = millisToHHMM(zone.getRawOffset() + zone.getDSTSavings());
            stdStart = dayStart = "16010101T000000";
            stdRule = dayRule = null;
            ZoneRules rules = null;
            try {
                rules = (javaZoneId != null ? ZoneId.of(javaZoneId) : zone.toZoneId()).getRules();
            } catch (RuntimeException e) {
                // a zone of an id that java.time does not know keeps its standard offset only
            }
            if (rules != null && zone.useDaylightTime() && rules.getTransitionRules().size() == 2) {
                for (ZoneOffsetTransitionRule r : rules.getTransitionRules()) {
                    // the wall time (in the offset before the change) at which the change happens
                    java.time.LocalDateTime before = r.createTransition(2000).getDateTimeBefore();
                    String start = String.format("1601%02d%02dT%02d%02d00", r.getMonth().getValue(),
                            Math.max(1, r.getDayOfMonthIndicator()), before.getHour(), before.getMinute());
                    String rrule = "FREQ=YEARLY;BYMONTH=" + r.getMonth().getValue() + ";BYDAY=" + byDay(r);
                    if (r.getOffsetAfter().getTotalSeconds() > r.getOffsetBefore().getTotalSeconds()) {
                        dayStart = start;
                        dayRule = rrule;
                    } else {
                        stdStart = start;
                        stdRule = rrule;
                    }
                }
            }
        }
        boolean hasDaylight = dayRule != null && stdRule != null && dayOffset != stdOffset;
        ZComponent std = new ZComponent(ICalTok.STANDARD);
        std.addProperty(new ZProperty(ICalTok.DTSTART, stdStart == null ? "16010101T000000" : stdStart));
        std.addProperty(new ZProperty(ICalTok.TZOFFSETTO, formatOffset(stdOffset)));
        std.addProperty(new ZProperty(ICalTok.TZOFFSETFROM, formatOffset(hasDaylight ? dayOffset : stdOffset)));
        if (hasDaylight) {
            std.addProperty(new ZProperty(ICalTok.RRULE, stdRule));
        }
        vtz.addComponent(std);
        if (hasDaylight) {
            ZComponent day = new ZComponent(ICalTok.DAYLIGHT);
            day.addProperty(new ZProperty(ICalTok.DTSTART, dayStart));
            day.addProperty(new ZProperty(ICalTok.TZOFFSETTO, formatOffset(dayOffset)));
            day.addProperty(new ZProperty(ICalTok.TZOFFSETFROM, formatOffset(stdOffset)));
            day.addProperty(new ZProperty(ICalTok.RRULE, dayRule));
            vtz.addComponent(day);
        }
        return vtz;
    }

    private static String byDay(ZoneOffsetTransitionRule r) {
        DayOfWeek dow = r.getDayOfWeek() == null ? DayOfWeek.SUNDAY : r.getDayOfWeek();
        String day = ZWeekDay.values()[dow.getValue() % 7].name();
        int dom = r.getDayOfMonthIndicator();
        if (dom < 0 || dom > r.getMonth().minLength() - 7) {
            return "-1" + day;
        }
        return ((dom - 1) / 7 + 1) + day;
    }

    /**
     * The name of the zone's standard time: the TZNAME of its VTIMEZONE's standard part, or, for a
     * zone of Java's rules, Java's short name of it (such as "PST"); null for rules without a TZNAME.
     */
    public String getStandardTzname() {
        if (fromRules) {
            return standardTzname;
        }
        TimeZone named = javaZoneId != null ? TimeZone.getTimeZone(javaZoneId) : zone;
        return named.getDisplayName(false, TimeZone.SHORT, Locale.US);
    }

    /** The offset from UTC of standard time, in milliseconds. */
    public int getStandardOffset() {
        return zone.getRawOffset();
    }

    /** The offset from UTC of daylight time (the standard one for a zone without daylight time). */
    public int getDaylightOffset() {
        return zone.getRawOffset() + (zone.useDaylightTime() ? zone.getDSTSavings() : 0);
    }

    public boolean sameAsUTC() {
        return zone.getRawOffset() == 0 && !zone.useDaylightTime();
    }

    @Override
    public int getOffset(int era, int year, int month, int day, int dayOfWeek, int milliseconds) {
        return zone.getOffset(era, year, month, day, dayOfWeek, milliseconds);
    }

    @Override
    public int getOffset(long date) {
        return zone.getOffset(date);
    }

    @Override
    public void setRawOffset(int offsetMillis) {
        zone.setRawOffset(offsetMillis);
    }

    @Override
    public int getRawOffset() {
        return zone.getRawOffset();
    }

    @Override
    public int getDSTSavings() {
        return zone.getDSTSavings();
    }

    @Override
    public boolean useDaylightTime() {
        return zone.useDaylightTime();
    }

    @Override
    public boolean inDaylightTime(Date date) {
        return zone.inDaylightTime(date);
    }

    /**
     * When a change of offset happens each year: the month (1 to 12), the day of the month (of the
     * date, or the first day on or after which the weekday falls; 0 for a weekday of a week), the
     * weekday (Calendar's SUNDAY 1 .. SATURDAY 7; 0 for a plain date) and the local time.
     */
    public static class SimpleOnset {
        private final int month;
        private final int dayOfMonth;
        private final int dayOfWeek;
        private final int hour;
        private final int minute;
        private final int second;

        SimpleOnset(int month, int dayOfMonth, int dayOfWeek, int hour, int minute, int second) {
            this.month = month;
            this.dayOfMonth = dayOfMonth;
            this.dayOfWeek = dayOfWeek;
            this.hour = hour;
            this.minute = minute;
            this.second = second;
        }

        public int getMonth() {
            return month;
        }

        public int getDayOfMonth() {
            return dayOfMonth;
        }

        public int getDayOfWeek() {
            return dayOfWeek;
        }

        public int getHour() {
            return hour;
        }

        public int getMinute() {
            return minute;
        }

        public int getSecond() {
            return second;
        }
    }

    /** When daylight time begins each year, or null for a zone without daylight time. */
    public SimpleOnset getDaylightOnset() {
        return onset(ICalTok.DAYLIGHT);
    }

    /** When standard time begins each year, or null for a zone without daylight time. */
    public SimpleOnset getStandardOnset() {
        return onset(ICalTok.STANDARD);
    }

    /** The onset of the observance of the zone's VTIMEZONE form, when the zone has daylight time. */
    private SimpleOnset onset(ICalTok observance) {
        ZComponent vtz = newToVTimeZone();
        if (vtz.getComponent(ICalTok.DAYLIGHT) == null) {
            return null;
        }
        ZComponent comp = vtz.getComponent(observance);
        String rule = comp.getPropVal(ICalTok.RRULE, null);
        int[] f = rule == null ? null : ruleFields(rule, comp.getPropVal(ICalTok.DTSTART, null));
        if (f == null) {
            return null;
        }
        int seconds = f[3] / 1000;
        int dayOfMonth = f[2] > 0 ? 0 : f[1];
        int dayOfWeek = Math.abs(f[2]);
        return new SimpleOnset(f[0] + 1, dayOfMonth, dayOfWeek, seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
