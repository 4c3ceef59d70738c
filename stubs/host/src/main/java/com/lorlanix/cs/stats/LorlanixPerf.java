// Stand-in for the host server's performance statistics: the named real-time stats and the sources
// that report them, and the tracker of sync activities.
package com.lorlanix.cs.stats;

import com.lorlanix.common.stats.ActivityTracker;
import com.lorlanix.common.stats.RealtimeStatsCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LorlanixPerf {

    public static final ActivityTracker SYNC_TRACKER = new ActivityTracker("sync.csv");

    private static final List<RealtimeStatsCallback> CALLBACKS = new CopyOnWriteArrayList<>();
    private static final Map<String, String> STAT_NAMES = new ConcurrentHashMap<>();

    private LorlanixPerf() {
    }

    public static void addStatsCallback(RealtimeStatsCallback callback) {
        CALLBACKS.add(callback);
    }

    /** Names a real-time stat, with its description. */
    public static void addRealtimeStatName(String name, String description) {
        STAT_NAMES.put(name, description);
    }
}
