// Stand-in for the host server's date helpers: durations written as a number and a unit.
package com.lorlanix.common.util;

import java.util.concurrent.TimeUnit;

public final class DateUtil {

    private DateUtil() {
    }

    /** Milliseconds in a duration such as "30d", "12h", "10m", "60s" or "500ms"; a bare number is seconds. */
    public static long getTimeInterval(String value) {
        String s = value.trim().toLowerCase();
        if (s.endsWith("ms")) {
            return Long.parseLong(s.substring(0, s.length() - 2));
        }
        char unit = s.charAt(s.length() - 1);
        long amount = Character.isDigit(unit) ? Long.parseLong(s) : Long.parseLong(s.substring(0, s.length() - 1));
        switch (unit) {
        case 'd':
            return TimeUnit.DAYS.toMillis(amount);
        case 'h':
            return TimeUnit.HOURS.toMillis(amount);
        case 'm':
            return TimeUnit.MINUTES.toMillis(amount);
        case 's':
            return TimeUnit.SECONDS.toMillis(amount);
        default:
            if (Character.isDigit(unit)) {
                return TimeUnit.SECONDS.toMillis(amount);
            }
            throw new IllegalArgumentException("invalid duration " + value);
        }
    }
}
