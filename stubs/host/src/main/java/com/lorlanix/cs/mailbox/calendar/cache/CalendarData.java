// Stand-in for the host server's calendar summary of a folder: the calendar items that have instances
// in a range, with those instances.
package com.lorlanix.cs.mailbox.calendar.cache;

import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.calendar.Invite;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class CalendarData {

    private final List<CalendarItemData> items = new ArrayList<>();

    /**
     * The summary of the calendar items for [start, end): each with its instances in the range; an
     * instance of a series has the series' recurrence id of its start, one that an exception
     * replaces is a full instance with the exception's recurrence id.
     */
    public static CalendarData summarize(Collection<CalendarItem> calItems, long start, long end) {
        CalendarData data = new CalendarData();
        for (CalendarItem calItem : calItems) {
            List<InstanceData> instances = new ArrayList<>();
            for (CalendarItem.Instance inst : calItem.expandInstances(start, end, false)) {
                Invite inv = inst.getInvite();
                if (inst.isException()) {
                    instances.add(new FullInstanceData(inv.getRecurId().getDtZ(), inst.getStart()));
                } else if (inv.isRecurrence()) {
                    instances.add(new InstanceData(recurIdZ(inst.getStart()), inst.getStart()));
                } else {
                    instances.add(new InstanceData(null, inst.getStart()));
                }
            }
            if (!instances.isEmpty()) {
                data.items.add(new CalendarItemData(calItem.getId(), instances));
            }
        }
        return data;
    }

    private static String recurIdZ(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    public Iterator<CalendarItemData> calendarItemIterator() {
        return items.iterator();
    }
}
