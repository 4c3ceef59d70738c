// Stand-in for the host server's calendar time zone: a Java time zone under its iCalendar id.
package com.lorlanix.common.calendar;

import java.util.Date;
import java.util.TimeZone;

public class ICalTimeZone extends TimeZone {

    private static final long serialVersionUID = 1L;

    private final TimeZone zone;

    public ICalTimeZone(TimeZone zone) {
        this.zone = (TimeZone) zone.clone();
        setID(zone.getID());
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
    public boolean useDaylightTime() {
        return zone.useDaylightTime();
    }

    @Override
    public boolean inDaylightTime(Date date) {
        return zone.inDaylightTime(date);
    }
}
