/*
 * Lists the fixed day offsets before license expiry that reminders use, and exposes them as an
 * ordered set of day counts.
 */
package com.lorlanix.cs.license.common;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

public enum LicenseExpiryReminderInterval {
    NINETY_DAYS(90L),
    SIXTY_DAYS(60L),
    FORTY_FIVE_DAYS(45L),
    THIRTY_DAYS(30L),
    FIFTEEN_DAYS(15L),
    ONE_DAY(1L);

    private final long daysBefore;

    LicenseExpiryReminderInterval(long daysBefore) {
        this.daysBefore = daysBefore;
    }

    public long getDaysBefore() {
        return daysBefore;
    }

    /**
     * Sorts by daysBefore, largest first, so the LinkedHashSet keeps the order 90, 60, 45, 30, 15,
     * 1 whatever the declaration order is. Two constants with the same day value would collapse
     * into one entry.
     */
    public static Set<Long> getAllDays() {
        return Arrays.stream(values())
                .sorted(Comparator.comparingLong(LicenseExpiryReminderInterval::getDaysBefore).reversed())
                .map(LicenseExpiryReminderInterval::getDaysBefore)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
