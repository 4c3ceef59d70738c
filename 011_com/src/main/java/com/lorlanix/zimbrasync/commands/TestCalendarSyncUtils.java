/*
 * Exercises the CalendarSyncUtils formatters for event times and recurrence rules, printing each
 * result to standard output instead of comparing it, so a test fails only if a call throws. The
 * time test runs one fixed UTC start and end pair through all four combinations of the two boolean
 * flags, then widens the range across midnight. The recurrence test builds a time zone map around
 * a single zone and formats weekly, daily, monthly and yearly rules. Every recurrence call gets
 * the same Calendar and locale.
 */
package com.lorlanix.zimbrasync.commands;

import com.lorlanix.common.calendar.ICalTimeZone;
import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.calendar.TimeZoneMap;
import com.lorlanix.cs.mailbox.calendar.ZRecur;

import java.util.Calendar;
import java.util.Locale;

import junit.framework.TestCase;

public class TestCalendarSyncUtils extends TestCase {

    public void testGetTimeDisplayString() throws Exception
    {
        // Both instants fall on the same UTC day, two hours apart, so the next four calls differ
        // only in their flags.
        ParsedDateTime start = ParsedDateTime.parseUtcOnly("20061225T160000Z");
        ParsedDateTime end = ParsedDateTime.parseUtcOnly("20061225T180000Z");
        
        // dateOnly=false, allDay=false
        String s = CalendarSyncUtils.getTimeDisplayString(start, end, false, false, Locale.US);
        System.out.println(s);
        
        // dateOnly=true, allDay=false
        s = CalendarSyncUtils.getTimeDisplayString(start, end, true, false, Locale.US);
        System.out.println(s);
        
        // dateOnly=false, allDay=true
        s = CalendarSyncUtils.getTimeDisplayString(start, end, false, true, Locale.US);
        System.out.println(s);
        
        // dateOnly=true, allDay=true
        s = CalendarSyncUtils.getTimeDisplayString(start, end, true, true, Locale.US);
        System.out.println(s);
        
        // Multiple-day event
        end = ParsedDateTime.parseUtcOnly("20061226T100000Z");
        s = CalendarSyncUtils.getTimeDisplayString(start, end, false, false, Locale.US);
        System.out.println(s);
    }
    
    public void testGetRecurrenceDisplayString() throws Exception
    {
        // The zone carries two iCalendar rules: one on the last Sunday of October and one on the
        // first Sunday of April, both at 02:00 local time.
        ICalTimeZone tz = new ICalTimeZone("(GMT-08.00) Pacific Time (US & Canada) / Tijuana", -800,
                "16010101T020000", "FREQ=YEARLY;WKST=MO;INTERVAL=1;BYMONTH=10;BYDAY=-1SU",
                -700, "16010101T020000", "FREQ=YEARLY;WKST=MO;INTERVAL=1;BYMONTH=4;BYDAY=1SU");
        TimeZoneMap tzmap = new TimeZoneMap(tz);
        Calendar cal = Calendar.getInstance();
        // Calendar.getInstance starts from the current time, and setting DAY_OF_WEEK moves that
        // date to the Thursday of the same week.
        cal.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);

        // Weekly recurrence pattern
        ZRecur zr = new ZRecur("FREQ=WEEKLY;BYDAY=TU;INTERVAL=1;UNTIL=20071220T065959Z", tzmap);
        String s = CalendarSyncUtils.getRecurrenceDisplayString(zr, cal, Locale.US);
        System.out.println(s);
        
        // Daily recurrence pattern
        zr = new ZRecur("FREQ=DAILY;INTERVAL=2;COUNT=3", tzmap);
        s = CalendarSyncUtils.getRecurrenceDisplayString(zr, cal, Locale.US);
        System.out.println(s);
        
        // Monthly recurrence pattern
        zr = new ZRecur("FREQ=MONTHLY;BYDAY=-1FR;INTERVAL=2", tzmap);
        s = CalendarSyncUtils.getRecurrenceDisplayString(zr, cal, Locale.US);
        System.out.println(s);
        
        // Yearly recurrence pattern
        zr = new ZRecur("FREQ=YEARLY;BYDAY=-1FR;BYMONTH=10;BYMONTHDAY=18", tzmap);
        s = CalendarSyncUtils.getRecurrenceDisplayString(zr, cal, Locale.US);
        System.out.println(s);
    }
}
