/*
 * Reduces a start and end timestamp to minutes since local midnight, plus the start's day of week.
 * It uses a GregorianCalendar in the JVM default time zone, so the same timestamps can give
 * different values on hosts set to different zones.
 */
package com.lorlanix.operation.data;

import com.lorlanix.common.util.LorlanixLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class WorkingHoursData {

	private int startMinutes;
	private int endMinutes;
	/**
	 * Uses Calendar numbering, from SUNDAY = 1 through SATURDAY = 7, and is taken from the start
	 * time only.
	 */
	private int dayOfWeek;

	public WorkingHoursData(long startDate, long endDate) {
		Calendar calendar = new GregorianCalendar();

		calendar.setTimeInMillis(startDate);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		LorlanixLog.ews.debug(sdf.format(calendar.getTime()));

		//extract the day of week, hours and min calculate start Minutes
		dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

		int hours = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);

		// For example, 09:30 gives 9 * 60 + 30 = 570, and seconds are dropped.
		this.startMinutes = hours * 60 + min;
		// Only the time of day of endDate is kept. A start at 09:30 with an end at 08:00 the next
		// day gives 570 and 480, so the end can come out below the start.
		calendar.setTimeInMillis(endDate);

		LorlanixLog.ews.debug(sdf.format(calendar.getTime()));

		hours = calendar.get(Calendar.HOUR_OF_DAY);
		min = calendar.get(Calendar.MINUTE);

		this.endMinutes = hours * 60 + min;
	}

	public int getStartMinutes() {
		return startMinutes;
	}

	public int getEndMinutes() {
		return endMinutes;
	}

	public int getDayOfWeek() {
		return dayOfWeek;
	}
}
