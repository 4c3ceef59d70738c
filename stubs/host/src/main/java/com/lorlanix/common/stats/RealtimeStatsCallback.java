// Stand-in for the host server's real-time statistics source: the values it reports, by stat name.
package com.lorlanix.common.stats;

import java.util.Map;

public interface RealtimeStatsCallback {

    Map<String, Object> getStatData();
}
