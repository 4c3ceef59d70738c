// Stand-in for the host server's calendar summary instance: the start of one instance of a calendar
// item and, for an instance of a series, its recurrence id in UTC.
package com.lorlanix.cs.mailbox.calendar.cache;

public class InstanceData {

    private final String recurIdZ;
    private final Long dtStart;

    public InstanceData(String recurIdZ, Long dtStart) {
        this.recurIdZ = recurIdZ;
        this.dtStart = dtStart;
    }

    /** The instance's recurrence id (yyyyMMdd'T'HHmmss'Z'), or null for an item that does not recur. */
    public String getRecurIdZ() {
        return recurIdZ;
    }

    /** The instance's start, in milliseconds. */
    public Long getDtStart() {
        return dtStart;
    }
}
