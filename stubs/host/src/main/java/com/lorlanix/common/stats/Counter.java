// Stand-in for the host server's statistics counter: a count of values and their total.
package com.lorlanix.common.stats;

public class Counter {

    private long count;
    private long total;

    public synchronized void increment(long value) {
        count++;
        total += value;
    }

    /** The mean of the values counted, or 0 when none were. */
    public synchronized double getAverage() {
        return count == 0 ? 0 : (double) total / count;
    }
}
