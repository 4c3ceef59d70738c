// Stand-in for the host server's activity tracker: how often each named activity ran and how long
// it took in all, in milliseconds.
package com.lorlanix.common.stats;

import java.util.Map;
import java.util.TreeMap;

public class ActivityTracker {

    private final String name;
    private final Map<String, Counter> stats = new TreeMap<>();

    public ActivityTracker(String name) {
        this.name = name;
    }

    /** Counts one run of the activity that started at startTime (milliseconds) and ends now. */
    public synchronized void addStat(String activity, long startTime) {
        stats.computeIfAbsent(activity, a -> new Counter()).increment(System.currentTimeMillis() - startTime);
    }
}
