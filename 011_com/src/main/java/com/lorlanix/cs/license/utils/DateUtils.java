/*
 * Parses and formats date-time text; several helpers share the compact yyyyMMddHHmmss form, so
 * getCurrentTimeStamp produces exactly what isTimestampPastThreshold and convertDateFormat read
 * back.
 */
package com.lorlanix.cs.license.utils;

import com.lorlanix.common.util.LorlanixLog;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

public class DateUtils {

	public static LocalDate parseDate(String date, String pattern) {
		DateTimeFormatter df = DateTimeFormatter.ofPattern(pattern);
		LocalDate localDate = LocalDate.parse(date, df);
		return localDate;
	}

	public static LocalDateTime parseDateTime(String date, String pattern){
		DateTimeFormatter df = DateTimeFormatter.ofPattern(pattern);
		LocalDateTime localDateTime = LocalDateTime.parse(date, df);
		return localDateTime;
	}

	public static String getCurrentTimeStamp() {
		// Reads the clock in the system default time zone, as the comparison in
		// isTimestampPastThreshold does.
		LocalDateTime now = LocalDateTime.now();
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
		return now.format(formatter);
	}

	/**
	 * Adds days to the parsed timestamp and returns true only when the current local time is
	 * strictly later; a timestamp plus days=30 is still false at exactly that instant. Unparseable
	 * text is logged and counts as not past.
	 */
	public static boolean isTimestampPastThreshold(String timestamp, long days) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
		LocalDateTime timestampDateTime;

		try {
			timestampDateTime = LocalDateTime.parse(timestamp, formatter);
		} catch (DateTimeParseException e) {
			LorlanixLog.system.error("Invalid timestamp format");
			return false;
		}

		LocalDateTime thresholdDateTime = timestampDateTime.plusDays(days);
		LocalDateTime now = LocalDateTime.now();

		return now.isAfter(thresholdDateTime);
	}

	public static String convertDateFormat(String timeStamp) {
		DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
		LocalDateTime dateTime = LocalDateTime.parse(timeStamp, inputFormatter);
		// Output is the day without a leading zero, a hyphen, the full English month name, a space
		// and the year; unlike isTimestampPastThreshold, bad input throws DateTimeParseException
		// here.
		DateTimeFormatter outputFormatter =  DateTimeFormatter.ofPattern("d-MMMM yyyy", Locale.ENGLISH);
		return dateTime.format(outputFormatter);
	}

	public static LocalDateTime parseToLocalDateTime(String timeStamp, String pattern) {
		// Accepts text in the given pattern and throws DateTimeParseException
		// otherwise.
		DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern(pattern);
		return LocalDateTime.parse(timeStamp, inputFormatter);
	}
}
