// Stand-in for the host server's free/busy of a user over a time range: the range cut into intervals
// at every start and end of the instances of the user's calendar items, each with the strongest
// status of the instances in it (O out of office > B busy > T tentative > F free; N no data).
package com.lorlanix.cs.fb;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.calendar.IcalXmlStrMap;
import com.lorlanix.cs.mailbox.calendar.Invite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class FreeBusy implements Iterable<FreeBusy.Interval> {

    public static final String FBTYPE_FREE = IcalXmlStrMap.FBTYPE_FREE;
    public static final String FBTYPE_BUSY = IcalXmlStrMap.FBTYPE_BUSY;
    public static final String FBTYPE_BUSY_TENTATIVE = IcalXmlStrMap.FBTYPE_BUSY_TENTATIVE;
    public static final String FBTYPE_BUSY_UNAVAILABLE = IcalXmlStrMap.FBTYPE_BUSY_UNAVAILABLE;
    public static final String FBTYPE_NODATA = "N";

    /** An instance that makes its interval busy: its appointment, times and status. */
    public static class FBInstance {
        private final String freeBusy;
        private final long start;
        private final long end;
        private final int apptId;
        private final long recurIdDt;

        FBInstance(String freeBusy, long start, long end, int apptId, long recurIdDt) {
            this.freeBusy = freeBusy;
            this.start = start;
            this.end = end;
            this.apptId = apptId;
            this.recurIdDt = recurIdDt;
        }

        public String getFreeBusy() {
            return freeBusy;
        }

        public long getStartTime() {
            return start;
        }

        public long getEndTime() {
            return end;
        }

        public int getApptId() {
            return apptId;
        }

        /** The start of the series instance that the instance is, 0 for a single appointment. */
        public long getRecurIdDt() {
            return recurIdDt;
        }
    }

    /** A time span with one status, and the instances that gave it. */
    public static class Interval {
        private final long start;
        private final long end;
        private final String status;
        private final List<FBInstance> instances;

        Interval(long start, long end, String status, List<FBInstance> instances) {
            this.start = start;
            this.end = end;
            this.status = status;
            this.instances = instances;
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }

        public String getStatus() {
            return status;
        }

        public List<FBInstance> getInstances() {
            return Collections.unmodifiableList(instances);
        }
    }

    private final String name;
    private final long start;
    private final long end;
    private final List<Interval> intervals;

    private FreeBusy(String name, long start, long end, List<Interval> intervals) {
        this.name = name;
        this.start = start;
        this.end = end;
        this.intervals = intervals;
    }

    /** The free/busy of the intervals (in order, covering [start, end)). */
    static FreeBusy of(String name, long start, long end, List<Interval> intervals) {
        return new FreeBusy(name, start, end, intervals);
    }

    /** No data for the whole range (an address that has no calendar here). */
    public static FreeBusy nodataFreeBusy(String name, long start, long end) {
        List<Interval> list = new ArrayList<>();
        list.add(new Interval(start, end, FBTYPE_NODATA, new ArrayList<>()));
        return new FreeBusy(name, start, end, list);
    }

    /**
     * The free/busy of the mailbox's calendar items (of the folder, or of every folder but the
     * Trash for -1) in [start, end), leaving out the calendar item of excludeId.
     */
    public static FreeBusy getFreeBusyList(String name, Mailbox mbox, long start, long end, int folderId, int excludeId)
            throws ServiceException {
        List<FBInstance> busy = new ArrayList<>();
        int[] exclude = folderId == -1 ? new int[] { Mailbox.ID_FOLDER_TRASH } : null;
        for (CalendarItem calItem : mbox.getCalendarItemsForRange(null, start, end, folderId, exclude)) {
            if (calItem.getId() == excludeId || calItem.getType() != MailItem.Type.APPOINTMENT || calItem.inTrash()) {
                continue;
            }
            for (CalendarItem.Instance inst : calItem.expandInstances(start, end, false)) {
                Invite inv = inst.getInvite();
                String fb = inv.getFreeBusyActual();
                if (!FBTYPE_FREE.equals(fb)) {
                    long recurIdDt = inv.hasRecurId() ? inv.getRecurId().getDt().getUtcTime()
                            : inv.isRecurrence() ? inst.getStart() : 0;
                    busy.add(new FBInstance(fb, Math.max(start, inst.getStart()), Math.min(end, inst.getEnd()),
                            calItem.getId(), recurIdDt));
                }
            }
        }
        TreeSet<Long> cuts = new TreeSet<>();
        cuts.add(start);
        cuts.add(end);
        for (FBInstance i : busy) {
            if (i.getEndTime() > i.getStartTime()) {
                cuts.add(i.getStartTime());
                cuts.add(i.getEndTime());
            }
        }
        List<Interval> list = new ArrayList<>();
        Long prev = null;
        for (long cut : cuts) {
            if (prev != null && cut > prev) {
                String status = FBTYPE_FREE;
                List<FBInstance> in = new ArrayList<>();
                for (FBInstance i : busy) {
                    if (i.getStartTime() < cut && i.getEndTime() > prev) {
                        in.add(i);
                        status = stronger(status, i.getFreeBusy());
                    }
                }
                Interval last = list.isEmpty() ? null : list.get(list.size() - 1);
                if (last != null && last.getStatus().equals(status) && last.getEnd() == prev) {
                    List<FBInstance> merged = new ArrayList<>(last.instances);
                    for (FBInstance i : in) {
                        if (!merged.contains(i)) {
                            merged.add(i);
                        }
                    }
                    list.set(list.size() - 1, new Interval(last.getStart(), cut, status, merged));
                } else {
                    list.add(new Interval(prev, cut, status, in));
                }
            }
            prev = cut;
        }
        return new FreeBusy(name, start, end, list);
    }

    private static int rank(String status) {
        switch (status) {
            case FBTYPE_BUSY_UNAVAILABLE:
                return 3;
            case FBTYPE_BUSY:
                return 2;
            case FBTYPE_BUSY_TENTATIVE:
                return 1;
            default:
                return 0;
        }
    }

    private static String stronger(String a, String b) {
        return rank(b) > rank(a) ? b : a;
    }

    public String getName() {
        return name;
    }

    public long getStartTime() {
        return start;
    }

    public long getEndTime() {
        return end;
    }

    @Override
    public Iterator<Interval> iterator() {
        return Collections.unmodifiableList(intervals).iterator();
    }
}
