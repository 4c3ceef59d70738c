// Stand-in for the host server's working hours: the account's working hours in a range as free/busy,
// its working time free and the rest unavailable, in the time zone of its preferences.
package com.lorlanix.cs.fb;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.calendar.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public final class WorkingHours {

    /**
     * The working hours when the account's lorlanixPrefCalendarWorkingHours sets none: Monday to
     * Friday, 08:00 to 17:00. Each entry is day (1 Sunday .. 7 Saturday), Y or N, start and end (HHMM).
     */
    private static final String DEFAULT_WORKING_HOURS = "1:N:0800:1700,2:Y:0800:1700,3:Y:0800:1700,4:Y:0800:1700,"
            + "5:Y:0800:1700,6:Y:0800:1700,7:N:0800:1700";

    private WorkingHours() {
    }

    /**
     * The working hours of the account (asked by authAcct) in [start, end): free in the working
     * time of each day, unavailable outside it, named by the name.
     */
    public static FreeBusy getWorkingHours(Account authAcct, boolean asAdmin, Account account, String name, long start,
            long end) throws ServiceException {
        if (account == null) {
            return FreeBusy.nodataFreeBusy(name, start, end);
        }
        String prefs = account.getAttr("lorlanixPrefCalendarWorkingHours");
        int[][] days = parse(prefs == null || prefs.isEmpty() ? DEFAULT_WORKING_HOURS : prefs);
        List<FreeBusy.Interval> intervals = new ArrayList<>();
        GregorianCalendar day = new GregorianCalendar(Util.getAccountTimeZone(account));
        day.setTimeInMillis(start);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long cursor = start;
        while (cursor < end) {
            int[] hours = days[day.get(Calendar.DAY_OF_WEEK)];
            GregorianCalendar next = (GregorianCalendar) day.clone();
            next.add(Calendar.DAY_OF_MONTH, 1);
            if (hours != null) {
                long workStart = at(day, hours[0]);
                long workEnd = at(day, hours[1]);
                cursor = add(intervals, cursor, Math.min(workStart, end), FreeBusy.FBTYPE_BUSY_UNAVAILABLE);
                cursor = add(intervals, cursor, Math.min(workEnd, end), FreeBusy.FBTYPE_FREE);
            }
            cursor = add(intervals, cursor, Math.min(next.getTimeInMillis(), end), FreeBusy.FBTYPE_BUSY_UNAVAILABLE);
            day = next;
        }
        return FreeBusy.of(name, start, end, intervals);
    }

    /** Adds [from, to) with the status (joined to the last interval when that has the same status); the new end. */
    private static long add(List<FreeBusy.Interval> intervals, long from, long to, String status) {
        if (to <= from) {
            return from;
        }
        FreeBusy.Interval last = intervals.isEmpty() ? null : intervals.get(intervals.size() - 1);
        if (last != null && last.getStatus().equals(status) && last.getEnd() == from) {
            intervals.set(intervals.size() - 1, new FreeBusy.Interval(last.getStart(), to, status, new ArrayList<>()));
        } else {
            intervals.add(new FreeBusy.Interval(from, to, status, new ArrayList<>()));
        }
        return to;
    }

    /** The time of the day at HHMM. */
    private static long at(GregorianCalendar day, int hhmm) {
        GregorianCalendar cal = (GregorianCalendar) day.clone();
        cal.set(Calendar.HOUR_OF_DAY, hhmm / 100);
        cal.set(Calendar.MINUTE, hhmm % 100);
        return cal.getTimeInMillis();
    }

    /** The working start and end (HHMM) of each day of the week (by Calendar's day number), null for a day off. */
    private static int[][] parse(String prefs) throws ServiceException {
        int[][] days = new int[8][];
        for (String entry : prefs.split(",")) {
            String[] f = entry.trim().split(":");
            try {
                if (f.length == 4 && "Y".equalsIgnoreCase(f[1])) {
                    days[Integer.parseInt(f[0])] = new int[] { Integer.parseInt(f[2]), Integer.parseInt(f[3]) };
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                throw ServiceException.INVALID_REQUEST("bad working hours: " + entry, e);
            }
        }
        return days;
    }
}
