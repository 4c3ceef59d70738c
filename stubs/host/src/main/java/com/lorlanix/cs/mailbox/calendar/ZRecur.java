// Stand-in for the host server's recurrence rule (RRULE, RFC 5545 3.3.10): its parts, its text, and
// the starts of the instances it gives from a DTSTART within a time range.
package com.lorlanix.cs.mailbox.calendar;

import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.calendar.TimeZoneMap;
import com.lorlanix.common.calendar.ZWeekDay;
import com.lorlanix.common.service.ServiceException;

import java.text.ParseException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Parses an RRULE text into a frequency, an interval, COUNT, UNTIL and the BY-lists, writes the
 * rule back with its parts in a fixed order, and expands it into instance starts.
 * expandRecurrenceOverRange counts the start as the first instance. It then steps through the
 * periods with next, asks candidates for the dates that the BY-lists and BYSETPOS pick in each
 * period at the start's local time of day, skips any date not after the start, and converts each
 * one with toUtc in the start's zone. COUNT also counts instances before rangeStart, so those use
 * up the count without being returned. The walk stops at COUNT, at UNTIL (a date-only UNTIL means
 * 23:59:59 that day in the start's zone), at rangeEnd, past year 9999, or after MAX_PERIODS
 * periods.
 */
public class ZRecur implements Cloneable {

    public enum Frequency {
        SECONDLY, MINUTELY, HOURLY, DAILY, WEEKLY, MONTHLY, YEARLY
    }

    /** A day of the week with its ordinal in the month or year (0 for every such day; -1 for the last). */
    public static class ZWeekDayNum {
        public int mOrdinal;
        public ZWeekDay mDay;

        public ZWeekDayNum(int ordinal, ZWeekDay day) {
            mOrdinal = ordinal;
            mDay = day;
        }

        public int getOrdinal() {
            return mOrdinal;
        }

        public ZWeekDay getDay() {
            return mDay;
        }

        static ZWeekDayNum parse(String s) throws ServiceException {
            String v = s.trim().toUpperCase(Locale.ROOT);
            if (v.length() < 2) {
                throw ServiceException.INVALID_REQUEST("malformed BYDAY value: " + s, null);
            }
            String day = v.substring(v.length() - 2);
            String num = v.substring(0, v.length() - 2).replace("+", "");
            try {
                return new ZWeekDayNum(num.isEmpty() ? 0 : Integer.parseInt(num), ZWeekDay.valueOf(day));
            } catch (IllegalArgumentException e) {
                throw ServiceException.INVALID_REQUEST("malformed BYDAY value: " + s, e);
            }
        }

        @Override
        public String toString() {
            return (mOrdinal != 0 ? Integer.toString(mOrdinal) : "") + mDay.name();
        }
    }

    /** How many periods the expansion looks at before it gives up on a rule that yields nothing. */
    private static final int MAX_PERIODS = 100000;

    private Frequency frequency = Frequency.WEEKLY;
    private int interval = 1;
    private int count;
    private ParsedDateTime until;
    private List<ZWeekDayNum> byDayList = new ArrayList<>();
    private List<Integer> byMonthDayList = new ArrayList<>();
    private List<Integer> byMonthList = new ArrayList<>();
    private List<Integer> byYearDayList = new ArrayList<>();
    private List<Integer> byWeekNoList = new ArrayList<>();
    private List<Integer> bySetPosList = new ArrayList<>();
    private ZWeekDay wkSt;

    /** Reads the rule's text (FREQ=WEEKLY;BYDAY=MO,WE;...); an empty text gives a weekly rule to fill in. */
    public ZRecur(String str, TimeZoneMap tzmap) throws ServiceException {
        String value = str == null ? "" : str.trim();
        if (value.toUpperCase(Locale.ROOT).startsWith("RRULE:")) {
            value = value.substring(6);
        }
        for (String part : value.split(";")) {
            if (part.trim().isEmpty()) {
                continue;
            }
            String[] kv = part.split("=", 2);
            if (kv.length != 2) {
                throw ServiceException.INVALID_REQUEST("malformed recurrence rule part: " + part, null);
            }
            String key = kv[0].trim().toUpperCase(Locale.ROOT);
            String val = kv[1].trim();
            try {
                switch (key) {
                    case "FREQ":
                        frequency = Frequency.valueOf(val.toUpperCase(Locale.ROOT));
                        break;
                    case "INTERVAL":
                        interval = Math.max(1, Integer.parseInt(val));
                        break;
                    case "COUNT":
                        count = Integer.parseInt(val);
                        break;
                    case "UNTIL":
                        until = ParsedDateTime.parse(val, tzmap);
                        break;
                    case "BYDAY":
                        for (String d : val.split(",")) {
                            byDayList.add(ZWeekDayNum.parse(d));
                        }
                        break;
                    case "BYMONTHDAY":
                        byMonthDayList = ints(val);
                        break;
                    case "BYMONTH":
                        byMonthList = ints(val);
                        break;
                    case "BYYEARDAY":
                        byYearDayList = ints(val);
                        break;
                    case "BYWEEKNO":
                        byWeekNoList = ints(val);
                        break;
                    case "BYSETPOS":
                        bySetPosList = ints(val);
                        break;
                    case "WKST":
                        wkSt = ZWeekDay.valueOf(val.toUpperCase(Locale.ROOT));
                        break;
                    default:
                        // BYHOUR, BYMINUTE, BYSECOND and X- parts are not used by the calendar
                        break;
                }
            } catch (ParseException | IllegalArgumentException e) {
                throw ServiceException.INVALID_REQUEST("malformed recurrence rule part: " + part, e);
            }
        }
    }

    private static List<Integer> ints(String val) {
        List<Integer> list = new ArrayList<>();
        for (String s : val.split(",")) {
            if (!s.trim().isEmpty()) {
                list.add(Integer.parseInt(s.trim().replace("+", "")));
            }
        }
        return list;
    }

    public Frequency getFrequency() {
        return frequency;
    }

    public void setFrequency(Frequency frequency) {
        this.frequency = frequency;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = Math.max(1, interval);
    }

    /** The number of instances, 0 when the rule has no COUNT. */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public ParsedDateTime getUntil() {
        return until;
    }

    public void setUntil(ParsedDateTime until) {
        this.until = until;
    }

    public List<ZWeekDayNum> getByDayList() {
        return byDayList;
    }

    public void setByDayList(List<ZWeekDayNum> byDayList) {
        this.byDayList = byDayList == null ? new ArrayList<>() : new ArrayList<>(byDayList);
    }

    public List<Integer> getByMonthDayList() {
        return byMonthDayList;
    }

    public void setByMonthDayList(List<Integer> list) {
        this.byMonthDayList = list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public List<Integer> getByMonthList() {
        return byMonthList;
    }

    public void setByMonthList(List<Integer> list) {
        this.byMonthList = list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public List<Integer> getByYearDayList() {
        return byYearDayList;
    }

    public void setByYearDayList(List<Integer> list) {
        this.byYearDayList = list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public List<Integer> getByWeekNoList() {
        return byWeekNoList;
    }

    public void setByWeekNoList(List<Integer> list) {
        this.byWeekNoList = list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public List<Integer> getBySetPosList() {
        return bySetPosList;
    }

    public void setBySetPosList(List<Integer> list) {
        this.bySetPosList = list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public ZWeekDay getWkSt() {
        return wkSt;
    }

    public void setWkSt(ZWeekDay wkSt) {
        this.wkSt = wkSt;
    }

    @Override
    public ZRecur clone() {
        try {
            ZRecur copy = (ZRecur) super.clone();
            copy.byDayList = new ArrayList<>();
            for (ZWeekDayNum d : byDayList) {
                copy.byDayList.add(new ZWeekDayNum(d.mOrdinal, d.mDay));
            }
            copy.byMonthDayList = new ArrayList<>(byMonthDayList);
            copy.byMonthList = new ArrayList<>(byMonthList);
            copy.byYearDayList = new ArrayList<>(byYearDayList);
            copy.byWeekNoList = new ArrayList<>(byWeekNoList);
            copy.bySetPosList = new ArrayList<>(bySetPosList);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The rule's text, as the RRULE value. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("FREQ=").append(frequency.name());
        if (until != null) {
            sb.append(";UNTIL=").append(until.hasTime() ? until.toUTC().getDateTimePartString() : until.getDateTimePartString());
        }
        if (count > 0) {
            sb.append(";COUNT=").append(count);
        }
        if (interval > 1) {
            sb.append(";INTERVAL=").append(interval);
        }
        appendList(sb, "BYMONTHDAY", byMonthDayList);
        appendList(sb, "BYYEARDAY", byYearDayList);
        appendList(sb, "BYWEEKNO", byWeekNoList);
        appendList(sb, "BYMONTH", byMonthList);
        if (!byDayList.isEmpty()) {
            sb.append(";BYDAY=");
            for (int i = 0; i < byDayList.size(); i++) {
                sb.append(i > 0 ? "," : "").append(byDayList.get(i));
            }
        }
        appendList(sb, "BYSETPOS", bySetPosList);
        if (wkSt != null) {
            sb.append(";WKST=").append(wkSt.name());
        }
        return sb.toString();
    }

    private static void appendList(StringBuilder sb, String name, List<Integer> list) {
        if (!list.isEmpty()) {
            sb.append(';').append(name).append('=');
            for (int i = 0; i < list.size(); i++) {
                sb.append(i > 0 ? "," : "").append(list.get(i));
            }
        }
    }

    /**
     * The starts of the instances that the rule gives from the start (the start itself the first of
     * them), that fall in [rangeStart, rangeEnd), in order. Times repeat in the start's zone at its
     * local time of day.
     */
    public List<Date> expandRecurrenceOverRange(ParsedDateTime dtStart, long rangeStart, long rangeEnd) {
        List<Date> result = new ArrayList<>();
        TimeZone zone = dtStart.getJavaTimeZone();
        LocalDateTime first = LocalDateTime.of(dtStart.getYear(), dtStart.getMonth() + 1, dtStart.getDay(),
                dtStart.getHour(), dtStart.getMinute(), dtStart.getSecond());
        long untilUtc = until == null ? Long.MAX_VALUE : untilLimit(zone);
        int produced = 0;
        long firstUtc = toUtc(first, zone);
        if (firstUtc <= untilUtc) {
            produced++;
            if (firstUtc >= rangeStart && firstUtc < rangeEnd) {
                result.add(new Date(firstUtc));
            }
        }
        LocalDateTime period = first;
        for (int p = 0; p < MAX_PERIODS; p++) {
            List<LocalDateTime> candidates = candidates(period, first);
            for (LocalDateTime c : candidates) {
                if (!c.isAfter(first)) {
                    continue;
                }
                long utc = toUtc(c, zone);
                if ((count > 0 && produced >= count) || utc > untilUtc || utc >= rangeEnd) {
                    return result;
                }
                produced++;
                if (utc >= rangeStart) {
                    result.add(new Date(utc));
                }
            }
            if (count > 0 && produced >= count) {
                return result;
            }
            period = next(period, p + 1, first);
            long periodUtc = toUtc(period, zone);
            if ((untilUtc != Long.MAX_VALUE && periodUtc - 7 * 86400000L > untilUtc) || periodUtc - 7 * 86400000L >= rangeEnd) {
                return result;
            }
            if (period.getYear() > 9999) {
                return result;
            }
        }
        return result;
    }

    /** UNTIL as a UTC time: a date means through the end of that day in the start's zone. */
    private long untilLimit(TimeZone zone) {
        if (until.hasTime()) {
            return until.getUtcTime();
        }
        LocalDateTime endOfDay = LocalDateTime.of(until.getYear(), until.getMonth() + 1, until.getDay(), 23, 59, 59);
        return toUtc(endOfDay, zone);
    }

    private static long toUtc(LocalDateTime ldt, TimeZone zone) {
        GregorianCalendar cal = new GregorianCalendar(zone);
        cal.clear();
        cal.set(ldt.getYear(), ldt.getMonthValue() - 1, ldt.getDayOfMonth(), ldt.getHour(), ldt.getMinute(), ldt.getSecond());
        return cal.getTimeInMillis();
    }

    /** The start of the n-th period after the first one. */
    private LocalDateTime next(LocalDateTime period, int n, LocalDateTime first) {
        long step = (long) interval * n;
        switch (frequency) {
            case YEARLY:
                return first.withDayOfMonth(1).plusYears(step);
            case MONTHLY:
                return first.withDayOfMonth(1).plusMonths(step);
            case WEEKLY:
                return first.plusWeeks(step);
            case DAILY:
                return first.plusDays(step);
            case HOURLY:
                return first.plusHours(step);
            case MINUTELY:
                return first.plusMinutes(step);
            default:
                return first.plusSeconds(step);
        }
    }

    /** The instances that the rule gives in the period that starts at the time, in order. */
    private List<LocalDateTime> candidates(LocalDateTime period, LocalDateTime first) {
        LocalTime time = first.toLocalTime();
        TreeSet<LocalDate> dates = new TreeSet<>();
        switch (frequency) {
            case YEARLY: {
                int year = period.getYear();
                List<Integer> months = new ArrayList<>(byMonthList);
                if (!byYearDayList.isEmpty()) {
                    for (int yd : byYearDayList) {
                        int len = LocalDate.of(year, 1, 1).lengthOfYear();
                        int d = yd > 0 ? yd : len + yd + 1;
                        if (d >= 1 && d <= len) {
                            dates.add(LocalDate.ofYearDay(year, d));
                        }
                    }
                    break;
                }
                if (months.isEmpty()) {
                    if (!byDayList.isEmpty() && byMonthDayList.isEmpty()) {
                        // BYDAY alone on a yearly rule: the weekdays of the whole year
                        for (ZWeekDayNum wd : byDayList) {
                            dates.addAll(weekdaysIn(LocalDate.of(year, 1, 1), LocalDate.of(year, 12, 31), wd));
                        }
                        break;
                    }
                    months.add(first.getMonthValue());
                }
                for (int month : months) {
                    if (month >= 1 && month <= 12) {
                        dates.addAll(monthDays(YearMonth.of(year, month), first));
                    }
                }
                break;
            }
            case MONTHLY: {
                YearMonth ym = YearMonth.of(period.getYear(), period.getMonthValue());
                if (byMonthList.isEmpty() || byMonthList.contains(ym.getMonthValue())) {
                    dates.addAll(monthDays(ym, first));
                }
                break;
            }
            case WEEKLY: {
                DayOfWeek weekStart = toDayOfWeek(wkSt == null ? ZWeekDay.MO : wkSt);
                LocalDate ws = period.toLocalDate().with(TemporalAdjusters.previousOrSame(weekStart));
                if (byDayList.isEmpty()) {
                    dates.add(period.toLocalDate());
                } else {
                    for (int i = 0; i < 7; i++) {
                        LocalDate d = ws.plusDays(i);
                        for (ZWeekDayNum wd : byDayList) {
                            if (toDayOfWeek(wd.mDay) == d.getDayOfWeek()) {
                                dates.add(d);
                            }
                        }
                    }
                }
                dates.removeIf(d -> !byMonthList.isEmpty() && !byMonthList.contains(d.getMonthValue()));
                break;
            }
            case DAILY: {
                LocalDate d = period.toLocalDate();
                if (matchesFilters(d)) {
                    dates.add(d);
                }
                break;
            }
            default: {
                List<LocalDateTime> one = new ArrayList<>();
                if (matchesFilters(period.toLocalDate())) {
                    one.add(period);
                }
                return one;
            }
        }
        List<LocalDateTime> list = new ArrayList<>();
        for (LocalDate d : dates) {
            list.add(LocalDateTime.of(d, time));
        }
        return applySetPos(list);
    }

    private boolean matchesFilters(LocalDate d) {
        if (!byMonthList.isEmpty() && !byMonthList.contains(d.getMonthValue())) {
            return false;
        }
        if (!byMonthDayList.isEmpty()) {
            int len = d.lengthOfMonth();
            boolean match = false;
            for (int md : byMonthDayList) {
                if (md == d.getDayOfMonth() || (md < 0 && len + md + 1 == d.getDayOfMonth())) {
                    match = true;
                }
            }
            if (!match) {
                return false;
            }
        }
        if (!byDayList.isEmpty()) {
            boolean match = false;
            for (ZWeekDayNum wd : byDayList) {
                if (toDayOfWeek(wd.mDay) == d.getDayOfWeek()) {
                    match = true;
                }
            }
            return match;
        }
        return true;
    }

    /** The days of the month that BYMONTHDAY and BYDAY give (their intersection when both are set). */
    private List<LocalDate> monthDays(YearMonth ym, LocalDateTime first) {
        List<LocalDate> byMonthDay = new ArrayList<>();
        for (int md : byMonthDayList) {
            int d = md > 0 ? md : ym.lengthOfMonth() + md + 1;
            if (d >= 1 && d <= ym.lengthOfMonth()) {
                byMonthDay.add(ym.atDay(d));
            }
        }
        List<LocalDate> byDay = new ArrayList<>();
        for (ZWeekDayNum wd : byDayList) {
            byDay.addAll(weekdaysIn(ym.atDay(1), ym.atEndOfMonth(), wd));
        }
        if (!byMonthDayList.isEmpty() && !byDayList.isEmpty()) {
            byMonthDay.retainAll(byDay);
            return byMonthDay;
        } else if (!byMonthDayList.isEmpty()) {
            return byMonthDay;
        } else if (!byDayList.isEmpty()) {
            return byDay;
        }
        List<LocalDate> same = new ArrayList<>();
        if (first.getDayOfMonth() <= ym.lengthOfMonth()) {
            same.add(ym.atDay(first.getDayOfMonth()));
        }
        return same;
    }

    /** The weekday's days between the two dates: all of them, or the nth (from the end when negative). */
    private static List<LocalDate> weekdaysIn(LocalDate from, LocalDate to, ZWeekDayNum wd) {
        List<LocalDate> all = new ArrayList<>();
        DayOfWeek dow = toDayOfWeek(wd.mDay);
        for (LocalDate d = from.with(TemporalAdjusters.nextOrSame(dow)); !d.isAfter(to); d = d.plusWeeks(1)) {
            all.add(d);
        }
        if (wd.mOrdinal == 0) {
            return all;
        }
        int idx = wd.mOrdinal > 0 ? wd.mOrdinal - 1 : all.size() + wd.mOrdinal;
        List<LocalDate> one = new ArrayList<>();
        if (idx >= 0 && idx < all.size()) {
            one.add(all.get(idx));
        }
        return one;
    }

    private List<LocalDateTime> applySetPos(List<LocalDateTime> list) {
        if (bySetPosList.isEmpty() || list.isEmpty()) {
            return list;
        }
        TreeSet<LocalDateTime> picked = new TreeSet<>();
        for (int pos : bySetPosList) {
            int idx = pos > 0 ? pos - 1 : list.size() + pos;
            if (idx >= 0 && idx < list.size()) {
                picked.add(list.get(idx));
            }
        }
        return new ArrayList<>(picked);
    }

    static DayOfWeek toDayOfWeek(ZWeekDay day) {
        int cal = day.getCalendarDay();
        return cal == Calendar.SUNDAY ? DayOfWeek.SUNDAY : DayOfWeek.of(cal - 1);
    }
}
