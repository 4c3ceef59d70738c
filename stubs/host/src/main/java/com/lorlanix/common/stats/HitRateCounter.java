// Stand-in for the host server's hit rate counter: a counter of hits (counted as 100) and misses
// (0), whose average is the hit rate in percent.
package com.lorlanix.common.stats;

public class HitRateCounter extends Counter {
}
