// Stand-in for the host server's day of the week of iCalendar recurrence rules (SU .. SA).
package com.lorlanix.common.calendar;

import java.util.Calendar;

public enum ZWeekDay {
    SU(Calendar.SUNDAY), MO(Calendar.MONDAY), TU(Calendar.TUESDAY), WE(Calendar.WEDNESDAY), TH(Calendar.THURSDAY),
    FR(Calendar.FRIDAY), SA(Calendar.SATURDAY);

    private final int calendarDay;

    ZWeekDay(int calendarDay) {
        this.calendarDay = calendarDay;
    }

    /** The day as java.util.Calendar numbers it (Calendar.SUNDAY is 1). */
    public int getCalendarDay() {
        return calendarDay;
    }

    /** The day of a java.util.Calendar day number. */
    public static ZWeekDay lookup(int calendarDay) {
        for (ZWeekDay day : values()) {
            if (day.calendarDay == calendarDay) {
                return day;
            }
        }
        throw new IllegalArgumentException("no such day of the week: " + calendarDay);
    }
}
