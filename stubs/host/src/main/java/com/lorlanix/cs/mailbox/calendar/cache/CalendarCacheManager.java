// Stand-in for the host server's calendar cache manager: the server's one calendar summary cache.
package com.lorlanix.cs.mailbox.calendar.cache;

public class CalendarCacheManager {

    private static final CalendarCacheManager INSTANCE = new CalendarCacheManager();

    private final CalSummaryCache summaryCache = new CalSummaryCache();

    public static CalendarCacheManager getInstance() {
        return INSTANCE;
    }

    public CalSummaryCache getSummaryCache() {
        return summaryCache;
    }
}
