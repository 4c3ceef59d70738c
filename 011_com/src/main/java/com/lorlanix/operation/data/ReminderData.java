/*
 * Mutable reminder record: whether a reminder is set, minutes before start, a flag due time, a
 * reminder time and a changed marker. All fields start at false or 0 until they are set.
 */
package com.lorlanix.operation.data;

public class ReminderData {
	
	private boolean reminderSet = false;
	/**
	 * 0 is the default, so reading 0 back does not by itself show that a value was set; read it
	 * together with reminderSet.
	 */
	private int reminderMinBeforeStart = 0;
	private long reminderFlagDueTime = 0L;
	private long reminderTime = 0L;
	/**
	 * Defaults to false like reminderSet, but toString does not print it.
	 */
	private boolean reminderChanged;
	
	public boolean isReminderSet() {
		return reminderSet;
	}
	public void setReminderSet(boolean reminderSet) {
		this.reminderSet = reminderSet;
	}
	public int getReminderMinBeforeStart() {
		return reminderMinBeforeStart;
	}
	public void setReminderMinBeforeStart(int reminderMinBeforeStart) {
		this.reminderMinBeforeStart = reminderMinBeforeStart;
	}
	
	public long getReminderFlagDueTime() {
		return reminderFlagDueTime;
	}
	
	public void setReminderFlagDueTime(long reminderFlagDueTime) {
		this.reminderFlagDueTime = reminderFlagDueTime;
	}
	
	public long getReminderTime() {
		return reminderTime;
	}
	public void setReminderTime(long reminderTime) {
		this.reminderTime = reminderTime;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ReminderData [reminderSet=");
		builder.append(this.reminderSet);
		builder.append(", reminderMinBeforeStart=");
		builder.append(this.reminderMinBeforeStart);
		builder.append(", reminderFlagDueTime=");
		builder.append(this.reminderFlagDueTime);
		builder.append(", reminderTime=");
		builder.append(this.reminderTime);
		builder.append("]");
		return builder.toString();
	}
	public boolean isReminderChanged() {
		return reminderChanged;
	}
	public void setReminderChanged(boolean reminderChanged) {
		this.reminderChanged = reminderChanged;
	}
}
