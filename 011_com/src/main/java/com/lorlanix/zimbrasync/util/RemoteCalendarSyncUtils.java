/*
 * Builds a localized plain-text and an HTML summary of a calendar invite, writing both side by
 * side into builders that the caller supplies. encodeInviteIntoText adds the heading and the
 * subject, organizer and location rows. It gets the time value from setTimeDisplayString and the
 * recurrence sentence from getRecurrenceDisplayString, which reads weekday names from getWeekDays.
 * It then adds attendees, a separator and the description. Values from the invite are run through
 * escapeHtml before they go into the HTML, but the time and recurrence strings are appended
 * unescaped.
 */
package com.lorlanix.zimbrasync.util;

import com.lorlanix.client.ZInvite;
import com.lorlanix.common.calendar.ICalTimeZone;
import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.calendar.TimeZoneMap;
import com.lorlanix.common.calendar.ZWeekDay;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.L10nUtil;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.calendar.Util;
import com.lorlanix.soap.mail.type.ByDayRule;
import com.lorlanix.soap.mail.type.ByMonthDayRule;
import com.lorlanix.soap.mail.type.ByMonthRule;
import com.lorlanix.soap.mail.type.CalendarAttendee;
import com.lorlanix.soap.mail.type.InviteComponent;
import com.lorlanix.soap.mail.type.RecurrenceInfo;
import com.lorlanix.soap.mail.type.SimpleRepeatingRule;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Stateless static helpers; nothing is kept between calls, so the same builders can be passed
 * again to append a second invite after the first.
 */
public class RemoteCalendarSyncUtils {

	private static final String NEW_LINE = "\n";
	/**
	 * Used with the next two constants, each HTML row reads as a left-aligned th holding "Label: "
	 * followed by a td holding the value.
	 */
	private static final String TABLE_ROW_HEDADER_START_HTML = "<tr><th " + "align=\"left\">";
	private static final String TABLE_HEADER_COLUMN_HTML = "</th><td>";
	private static final String TABLE_COLUMN_ROW_END_HTML = "</td></tr>";
	private static final String COLON_WITH_SPACE = ": ";
	private static final String COMMA_WITH_SPACE = ", ";
	/**
	 * Separator line that divides the invite summary from the free-text description in both
	 * outputs.
	 */
	private static final String INVITE_END = "*~*~*~*~*~*~*~*~*~*";
	private static final String SPACE = " ";
	private static final String TO_WITH_SPACE = " to ";

	/**
	 * Encode the invite as plain text and HTML.
	 * 
	 * @param inviteComponent
	 *            invite component
	 * @param account
	 *            account of the component
	 * @param plainSb
	 *            plain string builder
	 * @param htmlSb
	 *            html string builder
	 * @param tzMap
	 *            time zone map
	 * @throws ParseException
	 *             parse exception in case date time parsing is wrong
	 * @throws ServiceException
	 *             service exception
	 */
	public static void encodeInviteIntoText(InviteComponent inviteComponent, Account account, StringBuilder plainSb,
			StringBuilder htmlSb, TimeZoneMap tzMap) throws ServiceException, ParseException {

		// The h3 stays open until the heading text is appended. The body and html are only closed
		// at the end, so an exception partway through leaves a partial document in htmlSb.
		htmlSb.append("<html lang=\"en-US\" dir=\"ltr\"><body " + "id=\"htmlmode\"><h3>");

		Locale lc = account.getLocale();

		// A set recurrence id selects the instance-modified heading; without one, the
		// new-appointment heading is used.
		if (inviteComponent.getRecurIdZ() != null) {
			plainSb.append(L10nUtil.getMessage(L10nUtil.MsgKey.zsApptInstanceModified, lc));
			htmlSb.append(L10nUtil.getMessage(L10nUtil.MsgKey.zsApptInstanceModified, lc));
		} else {
			plainSb.append(L10nUtil.getMessage(L10nUtil.MsgKey.zsApptNew, lc));
			htmlSb.append(L10nUtil.getMessage(L10nUtil.MsgKey.zsApptNew, lc));
		}
		// The plain text gets a blank line after the heading; the HTML closes the h3 and opens the
		// table that every following row goes into.
		plainSb.append("\n\n");
		htmlSb.append("</h3><div><table border=\"0\">");

		// A null or empty subject drops the row from both outputs rather than printing an empty
		// label.
		if (inviteComponent.getName() != null && inviteComponent.getName().length() > 0) {

			plainSb.append(L10nUtil.getMessage(L10nUtil.MsgKey.zsSubject, lc)).append(COLON_WITH_SPACE)
					.append(inviteComponent.getName()).append(NEW_LINE);

			htmlSb.append(TABLE_ROW_HEDADER_START_HTML)
					.append(L10nUtil.getMessage(L10nUtil.MsgKey.zsSubject, lc))
					.append(COLON_WITH_SPACE).append(TABLE_HEADER_COLUMN_HTML)
					.append(escapeHtml(inviteComponent.getName())).append(TABLE_COLUMN_ROW_END_HTML);

		}
		// Only the organizer object is checked here, not its address.
		if (inviteComponent.getOrganizer() != null) {

			plainSb.append(L10nUtil.getMessage(L10nUtil.MsgKey.zsOrganizer, lc)).append(COLON_WITH_SPACE)
					.append(inviteComponent.getOrganizer().getAddress()).append(NEW_LINE);

			htmlSb.append(TABLE_ROW_HEDADER_START_HTML)
					.append(L10nUtil.getMessage(L10nUtil.MsgKey.zsOrganizer, lc))
					.append(COLON_WITH_SPACE).append(TABLE_HEADER_COLUMN_HTML)
					.append(escapeHtml(inviteComponent.getOrganizer().getAddress())).append(TABLE_COLUMN_ROW_END_HTML);
		}

		if (inviteComponent.getLocation() != null && inviteComponent.getLocation().length() > 0) {

			plainSb.append(L10nUtil.getMessage(L10nUtil.MsgKey.zsLocation, lc)).append(COLON_WITH_SPACE)
					.append(inviteComponent.getLocation()).append("\n");

			htmlSb.append(TABLE_ROW_HEDADER_START_HTML)
					.append(L10nUtil.getMessage(L10nUtil.MsgKey.zsLocation, lc))
					.append(COLON_WITH_SPACE).append(TABLE_HEADER_COLUMN_HTML)
					.append(escapeHtml(inviteComponent.getLocation())).append(TABLE_COLUMN_ROW_END_HTML);
		}

		// The Time row is opened in both builders but left open; setTimeDisplayString fills in the
		// value, and the row is closed after the optional zone name.
		plainSb.append(L10nUtil.getMessage(L10nUtil.MsgKey.zsTime, lc)).append(COLON_WITH_SPACE);

		htmlSb.append(TABLE_ROW_HEDADER_START_HTML).append(L10nUtil.getMessage(L10nUtil.MsgKey.zsTime, lc))
				.append(COLON_WITH_SPACE).append(TABLE_HEADER_COLUMN_HTML);

		setTimeDisplayString(inviteComponent, lc, tzMap, plainSb, htmlSb);

		// add time zone name
		if (account.getBooleanAttr("lorlanixPrefUseTimeZoneListInCalendar", false)) {
			// Get the account's time zone.
			ICalTimeZone tz = Util.getAccountTimeZone(account);
			// The zone display name goes to the plain text only; the HTML row never shows it.
			plainSb.append(",").append(SPACE).append(tz.getDisplayName(lc));
		}

		plainSb.append("\n");
		htmlSb.append(TABLE_COLUMN_ROW_END_HTML);

		// The recurrence text is built once and shared by both outputs, so it is not HTML-escaped.
		if (inviteComponent.getRecurrence() != null) {
			// The start is parsed again here, because the recurrence text falls back on its
			// weekday, day of month and month when the rule gives none.
			String recurrence = getRecurrenceDisplayString(inviteComponent.getRecurrence(),
					ParsedDateTime.parse(inviteComponent.getDtStart().getDateTime(), tzMap).getCalendarCopy(), lc,
					tzMap);

			plainSb.append(L10nUtil.getMessage(L10nUtil.MsgKey.zsRecurrence, lc)).append(COLON_WITH_SPACE)
					.append(recurrence).append("\n");

			htmlSb.append(TABLE_ROW_HEDADER_START_HTML).append(L10nUtil.getMessage(L10nUtil.MsgKey.zsRecurrence, lc))
					.append(COLON_WITH_SPACE).append(TABLE_HEADER_COLUMN_HTML).append(recurrence)
					.append(TABLE_COLUMN_ROW_END_HTML);
		}

		List<CalendarAttendee> attendees = inviteComponent.getAttendees();

		if (attendees != null && !attendees.isEmpty()) {

			plainSb.append(L10nUtil.getMessage(L10nUtil.MsgKey.zsInvitees, lc)).append(COLON_WITH_SPACE);

			htmlSb.append(TABLE_ROW_HEDADER_START_HTML).append(L10nUtil.getMessage(L10nUtil.MsgKey.zsInvitees, lc))
					.append(COLON_WITH_SPACE).append(TABLE_HEADER_COLUMN_HTML);

			// A separator goes before every attendee except the first, so attendees a, b and c
			// come out as "a, b, c".
			boolean firstAdded = false;

			for (CalendarAttendee attendee : attendees) {
				if (firstAdded) {
					plainSb.append(COMMA_WITH_SPACE);
					htmlSb.append(COMMA_WITH_SPACE);
				} else {
					firstAdded = true;
				}

				plainSb.append(attendee.getAddress());
				htmlSb.append(escapeHtml(attendee.getAddress()));
			}
			plainSb.append("\n");
			htmlSb.append(TABLE_COLUMN_ROW_END_HTML);
		}
		// In the HTML the separator is placed after the table has been closed, in its own div.
		plainSb.append(INVITE_END).append("\n");
		htmlSb.append("</table></div><div>");
		htmlSb.append(INVITE_END).append("</div><br />");

		String description = inviteComponent.getDescription();

		// Only null skips this block; an empty description still adds a newline and an empty div.
		if (description != null) {
			plainSb.append(description).append("\n");
			htmlSb.append("<div>").append(escapeHtml(description)).append("</div>");
		}
		htmlSb.append("</body></html>");
	}

	/**
	 * Replaces the five HTML-special characters with entities, e.g. "a<b & 'c'" becomes "a&lt;b
	 * &amp; &#39;c&#39;". Each input character is handled once, so existing entities get their '&'
	 * escaped again. Null input returns null.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		// The capacity is only a starting size; the builder grows as entities lengthen the text.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Writes the Time value. A one-off event gets its full date, the start time, " to ", the end's
	 * full date if it falls on another calendar day, and then the end time. A recurring event gets
	 * only the times. An all-day event gets just the all-day message, yet both start and end are
	 * still parsed, so a bad end value throws even then.
	 */
	private static void setTimeDisplayString(InviteComponent inviteComponent, Locale lc, TimeZoneMap tzMap,
			StringBuilder plainSb, StringBuilder htmlSb) throws ParseException, ServiceException {

		ParsedDateTime start = ParsedDateTime.parse(inviteComponent.getDtStart().getDateTime(), tzMap);
		ParsedDateTime end = ParsedDateTime.parse(inviteComponent.getDtEnd().getDateTime(), tzMap);

		// The date is left out for recurring events because the recurrence sentence already says
		// when they happen.
		if (inviteComponent.getRecurrence() == null) {
			String date = DateFormat.getDateInstance(DateFormat.FULL, lc).format(start.getDate());
			plainSb.append(date).append(COMMA_WITH_SPACE);
			htmlSb.append(date).append(COMMA_WITH_SPACE);
		}

		if (inviteComponent.getIsAllDay()) {
			plainSb.append(L10nUtil.getMessage(L10nUtil.MsgKey.zsAllDay, lc));
			htmlSb.append(L10nUtil.getMessage(L10nUtil.MsgKey.zsAllDay, lc));
		} else {
			DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.LONG, lc);
			String startTime = timeFormat.format(start.getDate());

			plainSb.append(startTime).append(TO_WITH_SPACE);
			htmlSb.append(startTime).append(TO_WITH_SPACE);

			if (inviteComponent.getRecurrence() == null) {
				Calendar calStart = start.getCalendarCopy();
				Calendar calEnd = end.getCalendarCopy();
				// Year, month and day are compared on copies of the parsed calendars, so a 23:00
				// to 01:00 event counts as two days and repeats the date before the end time.
				boolean isSameday = calStart.get(Calendar.YEAR) == calEnd.get(Calendar.YEAR)
						&& calStart.get(Calendar.MONTH) == calEnd.get(Calendar.MONTH)
						&& calStart.get(Calendar.DAY_OF_MONTH) == calEnd.get(Calendar.DAY_OF_MONTH);
				if (!isSameday) {
					String dateInstance = DateFormat.getDateInstance(DateFormat.FULL, lc).format(end.getDate());
					plainSb.append(dateInstance).append(COMMA_WITH_SPACE);
					htmlSb.append(dateInstance).append(COMMA_WITH_SPACE);
				}
			}

			String endTime = timeFormat.format(end.getDate());
			plainSb.append(endTime);
			htmlSb.append(endTime);
		}
	}

	/**
	 * Describes only the first simple rule of the first add rule; any later rules are ignored. An
	 * empty rule list makes get(0) throw IndexOutOfBoundsException. The repeat phrase, the start
	 * phrase and the end phrase are then combined through the blurb message.
	 */
	private static String getRecurrenceDisplayString(RecurrenceInfo recurrence, Calendar dtStart, Locale lc,
			TimeZoneMap tzMap) throws ParseException, ServiceException {

		String repeat = null;
		SimpleRepeatingRule rule = recurrence.getRulesAdd().get(0).getRulesSimple().get(0);
		ByDayRule dayList = rule.getByDay();
		int interval = rule.getInterval().getIval();
		// The names are always English, whatever the locale; the weekly, monthly and yearly
		// branches use the list only when it is non-empty.
		List<String> weekDaysList = getWeekDays(dayList);

		String frequency = rule.getFrequency();

		// For a daily rule, any BYDAY entry takes precedence and gives the weekday message
		// regardless of the interval; otherwise an interval above 1 gives "every N days".
		if (ZInvite.ZFrequency.DAI.name().equals(frequency)) {
			if (dayList != null && !dayList.getDays().isEmpty()) {
				repeat = L10nUtil.getMessage(L10nUtil.MsgKey.zsRecurDailyEveryWeekday, lc);
			} else if (interval > 1) {
				repeat = L10nUtil.getMessage(L10nUtil.MsgKey.zsRecurDailyEveryNumDays, lc, Integer.valueOf(interval));
			} else {
				repeat = L10nUtil.getMessage(L10nUtil.MsgKey.zsRecurDailyEveryDay, lc);
			}

		} else if (ZInvite.ZFrequency.WEE.name().equals(frequency)) {
			if (!weekDaysList.isEmpty()) {
				Calendar cal = Calendar.getInstance(lc);
				// Only the first BYDAY day is formatted into the message; the remaining days are
				// spliced in from weekDaysList below.
				cal.set(Calendar.DAY_OF_WEEK,
						ZWeekDay.valueOf(dayList.getDays().get(0).getDay()).getCalendarDay());
				if (interval == 1) {
					repeat = L10nUtil.getMessage(L10nUtil.MsgKey.zsRecurWeeklyEveryWeekday, lc, cal.getTime());

					// The localized sentence is split on single spaces and its second word is
					// replaced by the joined list, so with MO and WE the second word becomes
					// "Monday, Wednesday". A sentence with fewer than two words is kept as it is.
					String[] splited = repeat.split(SPACE);
					if (splited.length >= 2) {
						splited[1] = String.join(COMMA_WITH_SPACE, weekDaysList);
						repeat = String.join(SPACE, splited);
					}

					repeat = String.join(SPACE, splited);
				} else {

					repeat = L10nUtil.getMessage(L10nUtil.MsgKey.zsRecurWeeklyEveryNumWeeksDate, lc, interval,
							cal.getTime());

					String[] splited = repeat.split(SPACE);
					// For the every-N-weeks sentence, the fifth word (index 4) is the one
					// replaced, so this needs at least five words.
					if (splited.length >= 5) {
						splited[4] = String.join(COMMA_WITH_SPACE, weekDaysList);
						repeat = String.join(SPACE, splited);
					}
				}

			} else {
				// With no BYDAY, the weekday is taken from the event start.
				int dayOfWeek = dtStart.get(Calendar.DAY_OF_WEEK);

				Calendar cal = Calendar.getInstance(lc);
				cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);

				if (interval == 1) {
					repeat = L10nUtil.getMessage(L10nUtil.MsgKey.zsRecurWeeklyEveryWeekday, lc, cal.getTime());
				} else {
					repeat = L10nUtil.getMessage(L10nUtil.MsgKey.zsRecurWeeklyEveryNumWeeksDate, lc, interval,
							cal.getTime());
				}
			}
		} else if (ZInvite.ZFrequency.MON.name().equals(frequency)) {
			ByMonthDayRule monthdayList = rule.getByMonthDay();

			// For a monthly rule, the first BYMONTHDAY value wins, then BYDAY with its week
			// ordinal, and finally the start's day of month; the day is passed before the
			// interval.
			if (monthdayList != null && monthdayList.getAsList().size() > 0) {
				repeat = L10nUtil.getMessage(L10nUtil.MsgKey.zsRecurMonthlyEveryNumMonthsDate, lc,
						monthdayList.getAsList().get(0), interval);
			} else if (!weekDaysList.isEmpty()) {
				Calendar cal = Calendar.getInstance(lc);
				cal.set(Calendar.DAY_OF_WEEK,
						ZWeekDay.valueOf(dayList.getDays().get(0).getDay()).getCalendarDay());

				repeat = L10nUtil.getMessage(L10nUtil.MsgKey.zsRecurMonthlyEveryNumMonthsNumDay, lc,
						SyncUtil.weekOfMonth(rule), cal.getTime(), interval);
			} else {
				repeat = L10nUtil.getMessage(L10nUtil.MsgKey.zsRecurMonthlyEveryNumMonthsDate, lc,
						dtStart.get(Calendar.DAY_OF_MONTH), interval);
			}

		} else if (ZInvite.ZFrequency.YEA.name().equals(frequency)) {
			ByMonthRule monthList = rule.getByMonth();
			int month = 0;

			if (monthList != null && !monthList.getList().isEmpty()) {
				// The month list is parsed as a single number and shifted to Calendar's zero-based
				// months, so "3" becomes 2 (March); a value such as "3,6" throws
				// NumberFormatException.
				month = Integer.parseInt(monthList.getList()) - 1;
			} else {
				month = dtStart.get(Calendar.MONTH);
			}

			Calendar cal = Calendar.getInstance(lc);
			// Only the month field is set; the Calendar is used purely so the message can format a
			// month name.
			cal.set(Calendar.MONTH, month);

			ByMonthDayRule monthdayList = rule.getByMonthDay();

			if (monthdayList != null && !monthdayList.getAsList().isEmpty()) {
				repeat = L10nUtil.getMessage(L10nUtil.MsgKey.zsRecurYearlyEveryDate, lc, cal.getTime(),
						monthdayList.getAsList().get(0));
			} else if (!weekDaysList.isEmpty()) {
				cal.set(Calendar.DAY_OF_WEEK,
						ZWeekDay.valueOf(dayList.getDays().get(0).getDay()).getCalendarDay());
				// The same Calendar supplies both the month and the weekday arguments, after
				// DAY_OF_WEEK has been set on it.
				repeat = L10nUtil.getMessage(L10nUtil.MsgKey.zsRecurYearlyEveryMonthNumDay, lc,
						SyncUtil.weekOfMonth(rule), cal.getTime(), cal.getTime());

			} else {
				repeat = L10nUtil.getMessage(L10nUtil.MsgKey.zsRecurYearlyEveryDate, lc, cal.getTime(),
						dtStart.get(Calendar.DAY_OF_MONTH));
			}

		} else {
			// This fires only when assertions are enabled; otherwise repeat stays null and is
			// passed to the blurb.
			assert (false);
		}

		// start
		String start = L10nUtil.getMessage(L10nUtil.MsgKey.zsRecurStart, lc, dtStart.getTime());

		// end
		String end = null;

		// A count takes precedence over an until date; with neither, the no-end message is used.
		if (rule.getCount() != null) {
			end = L10nUtil.getMessage(L10nUtil.MsgKey.zsRecurEndNumber, lc, rule.getCount().getNum());

		} else if (rule.getUntil() != null) {
			// The until value is parsed with the same time zone map as the event times.
			Calendar until = ParsedDateTime.parse(rule.getUntil().getDateTime(), tzMap).getCalendarCopy();
			end = L10nUtil.getMessage(L10nUtil.MsgKey.zsRecurEndByDate, lc, until.getTime());
		} else {
			end = L10nUtil.getMessage(L10nUtil.MsgKey.zsRecurEndNone, lc);
		}

		return L10nUtil.getMessage(L10nUtil.MsgKey.zsRecurBlurb, lc, repeat, start, end);
	}

	/**
	 * Maps each BYDAY entry, in order and with duplicates kept, to an English day name; a null or
	 * empty rule gives an empty list, and an unknown day code makes ZWeekDay.valueOf throw
	 * IllegalArgumentException.
	 */
	private static List<String> getWeekDays(ByDayRule dayList) {
		List<String> weekDayList = new ArrayList<>();

		if (dayList != null && !dayList.getDays().isEmpty()) {
			dayList.getDays().forEach(i -> {
				switch (ZWeekDay.valueOf(i.getDay())) {
				case SU:
					weekDayList.add("Sunday");
					break;
				case MO:
					weekDayList.add("Monday");
					break;
				case TU:
					weekDayList.add("Tuesday");
					break;
				case WE:
					weekDayList.add("Wednesday");
					break;
				case TH:
					weekDayList.add("Thursday");
					break;
				case FR:
					weekDayList.add("Friday");
					break;
				case SA:
					weekDayList.add("Saturday");
					break;
				}
			});

		}

		return weekDayList;
	}

}
