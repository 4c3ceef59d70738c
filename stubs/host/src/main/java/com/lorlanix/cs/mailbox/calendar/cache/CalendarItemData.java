// Stand-in for the host server's calendar summary of one calendar item: its id and its instances in
// the range asked for.
package com.lorlanix.cs.mailbox.calendar.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CalendarItemData {

    private final int calItemId;
    private final List<InstanceData> instances;

    public CalendarItemData(int calItemId, List<InstanceData> instances) {
        this.calItemId = calItemId;
        this.instances = new ArrayList<>(instances);
    }

    public int getCalItemId() {
        return calItemId;
    }

    public Iterator<InstanceData> instanceIterator() {
        return instances.iterator();
    }
}
