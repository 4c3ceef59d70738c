// Stand-in for the host server's debug switches: flags read once from the local config.
package com.lorlanix.common.localconfig;

public final class DebugConfig {

    /** When set, a TZID is used as given rather than mapped to its canonical id first. */
    public static final boolean disableCalendarTZMatchByID = LC.debug_disable_calendar_tz_match_by_id.booleanValue();

    private DebugConfig() {
    }
}
