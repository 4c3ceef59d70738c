// Stand-in for the host server's calendar summary instance of an exception: an instance that an
// exception invite of the series replaces.
package com.lorlanix.cs.mailbox.calendar.cache;

public class FullInstanceData extends InstanceData {

    public FullInstanceData(String recurIdZ, Long dtStart) {
        super(recurIdZ, dtStart);
    }
}
