// Stand-in for the host server's TNEF time zone reader: the time zone of a meeting's
// PidLidTimeZoneStruct (MS-OXOCAL 2.2.1.39): biases and the standard and daylight transition dates.
package com.lorlanix.cs.util.tnef.mapi;

import com.lorlanix.common.calendar.ICalTimeZone;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.TimeZone;

import net.freeutils.tnef.RawInputStream;

public final class TnefTimeZone {

    private static final String[] DAYS = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };

    private TnefTimeZone() {
    }

    /**
     * The zone of the structure: lBias, lStandardBias, lDaylightBias (minutes, UTC = local + bias),
     * then the year and SYSTEMTIME of the standard and of the daylight transitions (the day is the
     * week of the month, 5 for the last); null when the data is too short.
     */
    public static TimeZone getTimeZone(RawInputStream in) throws IOException {
        byte[] data = in.toByteArray();
        if (data.length < 48) {
            return null;
        }
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int bias = buf.getInt(0);
        int stdBias = buf.getInt(4);
        int dayBias = buf.getInt(8);
        short[] std = systemTime(buf, 14);
        short[] day = systemTime(buf, 32);
        int stdOffset = toHHMM(-(bias + stdBias));
        int dayOffset = toHHMM(-(bias + dayBias));
        String id = "TNEF" + (stdOffset >= 0 ? "+" : "") + stdOffset;
        if (std[1] == 0 || day[1] == 0) {
            return new ICalTimeZone(id, stdOffset, "16010101T000000", null, stdOffset, null, null);
        }
        return new ICalTimeZone(id, stdOffset, dtStart(std), rule(std), dayOffset, dtStart(day), rule(day));
    }

    /** wYear, wMonth, wDayOfWeek, wDay, wHour, wMinute, wSecond, wMilliseconds. */
    private static short[] systemTime(ByteBuffer buf, int offset) {
        short[] st = new short[8];
        for (int i = 0; i < 8; i++) {
            st[i] = buf.getShort(offset + 2 * i);
        }
        return st;
    }

    private static int toHHMM(int minutes) {
        int sign = minutes < 0 ? -1 : 1;
        int abs = Math.abs(minutes);
        return sign * ((abs / 60) * 100 + abs % 60);
    }

    private static String dtStart(short[] st) {
        return String.format("1601%02d01T%02d%02d%02d", st[1], st[4], st[5], st[6]);
    }

    private static String rule(short[] st) {
        int week = st[3] >= 5 ? -1 : st[3];
        return "FREQ=YEARLY;BYMONTH=" + st[1] + ";BYDAY=" + week + DAYS[Math.max(0, Math.min(6, st[2]))];
    }
}
