/*
 * Pairs a calendar item with one of its instances so that lists of these pairs can be sorted by
 * instance start date.
 */
package com.lorlanix.operation.data;

import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.calendar.cache.InstanceData;

public class EwsCalendarInstance implements Comparable<EwsCalendarInstance> {

	private CalendarItem zCal;
	private InstanceData instance;

	public EwsCalendarInstance(CalendarItem zCal, InstanceData instance) {
		this.zCal = zCal;
		this.instance = instance;
	}

	public CalendarItem getCalendarItem() {
		return zCal;
	}

	public InstanceData getInstance() {
		return instance;
	}

	/**
	 * An entry with no instance or no start date sorts first. Two such entries compare as
	 * equal.
	 */
	public int compareTo(EwsCalendarInstance that) {
		// that must not be null, because it is dereferenced on the right-hand side as well.
		if(this.instance == null || this.instance.getDtStart() == null)
			return (that.instance == null || that.instance.getDtStart() == null) ? 0 : -1;

		if(that.instance == null || that.instance.getDtStart() == null)
			return 1;

		// Both start dates are present at this point. Equal starts return 0 even when the two
		// entries belong to different calendar items.
		return this.instance.getDtStart().compareTo(that.instance.getDtStart());
	}
}
