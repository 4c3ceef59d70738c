/*
 * Turns a calendar invite into a localized plain-text summary for sync clients.
 * encodeInviteIntoText builds a header block (status, subject, organizer, location, time,
 * recurrence and invitees) and then appends the invite's description. It hands the time line to
 * getTimeDisplayString and the recurrence line to getRecurrenceDisplayString. All labels come from
 * L10nUtil messages in the account's locale, so both the wording and the date formats follow that
 * locale. The methods keep no state and can be called in any order.
 */
package com.lorlanix.zimbrasync.commands;

import com.lorlanix.common.calendar.ICalTimeZone;
import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.L10nUtil;
import com.lorlanix.common.util.L10nUtil.MsgKey;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.mailbox.calendar.Util;
import com.lorlanix.cs.mailbox.calendar.ZAttendee;
import com.lorlanix.cs.mailbox.calendar.ZRecur;
import com.lorlanix.cs.mailbox.calendar.ZRecur.ZWeekDayNum;
import com.lorlanix.zimbrasync.util.SyncUtil;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.mail.MessagingException;

public abstract class CalendarSyncUtils {

    /**
     * Only events get the header block and the closing separator line. For any other invite the
     * result is just the description plus a newline, or an empty string when the description is
     * null.
     */
    public static String encodeInviteIntoText(Invite invite, boolean isModified, Account account) throws ServiceException, MessagingException {

        StringBuilder sb = new StringBuilder();
        if (invite.isEvent()) {
            Locale lc = account.getLocale();
            // A recurrence id marks a single changed instance of a series, so it takes precedence
            // over isModified. Only when it is absent does the flag choose between the modified
            // and new headings.
            if (invite.getRecurId() != null)
                sb.append(L10nUtil.getMessage(MsgKey.zsApptInstanceModified, lc));
            else if (isModified)
                sb.append(L10nUtil.getMessage(MsgKey.zsApptModified, lc));
            else
                sb.append(L10nUtil.getMessage(MsgKey.zsApptNew, lc));
            sb.append("\n\n");
            // The subject and location lines are left out when null or empty, so a bare event goes
            // straight from the heading to the time line.
            if (invite.getName() != null && invite.getName().length() > 0)
                sb.append(L10nUtil.getMessage(MsgKey.zsSubject, lc)).append(": ").append(invite.getName()).append("\n");
            if (invite.hasOrganizer())
                sb.append(L10nUtil.getMessage(MsgKey.zsOrganizer, lc)).append(": ").append(invite.getOrganizer().getAddress()).append("\n");
            if (invite.getLocation() != null && invite.getLocation().length() > 0)
                sb.append(L10nUtil.getMessage(MsgKey.zsLocation, lc)).append(": ").append(invite.getLocation()).append("\n");
            sb.append(L10nUtil.getMessage(MsgKey.zsTime, lc)).append(": ");
            sb.append(getTimeDisplayString(invite.getStartTime(), invite.getEndTime(), invite.isRecurrence(), invite.isAllDayEvent(), lc));
            // The time zone name is added only when the account attribute is set, which defaults
            // to false. The name shown is the account's zone, not a zone stored on the invite.
            if (account.getBooleanAttr(Provisioning.A_lorlanixPrefUseTimeZoneListInCalendar, false)) {
                ICalTimeZone tz = Util.getAccountTimeZone(account);
                sb.append(", ").append(tz.getDisplayName(lc));
            }
            sb.append("\n");
            ZRecur zr = SyncUtil.getRecur(invite);
            if (zr != null) {
                sb.append(L10nUtil.getMessage(MsgKey.zsRecurrence, lc)).append(": ");
                // The start is passed as a Calendar copy so the recurrence formatter can read its
                // weekday, day of month and month as fallbacks.
                sb.append(getRecurrenceDisplayString(zr, invite.getStartTime().getCalendarCopy(), lc)).append("\n");
            }
            List<ZAttendee> attendees = invite.getAttendees();
            if (attendees != null && !attendees.isEmpty()) {
                sb.append(L10nUtil.getMessage(MsgKey.zsInvitees, lc)).append(": ");
                // firstAdded puts the separator before every address except the first: attendees a
                // and b give "a, b" with no trailing comma.
                boolean firstAdded = false;
                for (ZAttendee attendee : attendees) {
                    if (firstAdded)
                        sb.append(", ");
                    else
                        firstAdded = true;
                    sb.append(attendee.getAddress());
                }
                sb.append("\n");
            }
            sb.append("*~*~*~*~*~*~*~*~*~*\n");
        }
        String description = invite.getDescription();
        if (description != null)
            sb.append(description).append("\n");
        return sb.toString();
    }

    /**
     * Builds the value of the time line. Recurring invites skip the start date because the
     * recurrence line already gives the start. All-day events show the all-day label instead of
     * clock times.
     */
    public static String getTimeDisplayString(ParsedDateTime start, ParsedDateTime end, boolean isRecurrence, boolean isAllDayEvent, Locale lc)
            throws ServiceException {
        StringBuilder sb = new StringBuilder();
        if (!isRecurrence)
            sb.append(DateFormat.getDateInstance(DateFormat.FULL, lc).format(start.getDate())).append(", ");
        if (isAllDayEvent)
            sb.append(L10nUtil.getMessage(MsgKey.zsAllDay, lc));
        else {
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.LONG, lc);
            sb.append(timeFormat.format(start.getDate())).append(" - ");
            if (!isRecurrence) {
                Calendar calStart = start.getCalendarCopy();
                Calendar calEnd = end.getCalendarCopy();
                // The end date is printed only when start and end fall on different calendar days.
                // For example, 22:00 on the 1st to 01:00 on the 2nd gives "<date 1>, 22:00 - <date
                // 2>, 01:00", while 10:00 to 11:00 on one day gives the start date followed by
                // just the two times.
                boolean isSameday = calStart.get(Calendar.YEAR) == calEnd.get(Calendar.YEAR)
                        && calStart.get(Calendar.MONTH) == calEnd.get(Calendar.MONTH)
                        && calStart.get(Calendar.DAY_OF_MONTH) == calEnd.get(Calendar.DAY_OF_MONTH);
                if (!isSameday)
                    sb.append(DateFormat.getDateInstance(DateFormat.FULL, lc).format(end.getDate())).append(", ");
            }
            sb.append(timeFormat.format(end.getDate()));
        }
        return sb.toString();
    }

    /**
     * Picks a repeat phrase from the rule's frequency and its BYDAY, BYMONTHDAY and BYMONTH lists.
     * When a list is empty it falls back to fields of dtStart. The phrase is then wrapped with
     * start and end phrases in one blurb message. Only the first entry of each list is used.
     */
    static String getRecurrenceDisplayString(ZRecur zr, Calendar dtStart, Locale lc) {
        String repeat = null;
        if (zr.getFrequency().equals(ZRecur.Frequency.DAILY)) {
            List<ZWeekDayNum> dayList = zr.getByDayList();
            // Any BYDAY list on a daily rule is shown as the every-weekday phrase, whatever days
            // it names. Otherwise an interval above 1 gives every-N-days, so interval 3 reads as
            // every 3 days.
            if (dayList != null && !dayList.isEmpty()) {
                repeat = L10nUtil.getMessage(MsgKey.zsRecurDailyEveryWeekday, lc);
            } else {
                if (zr.getInterval() > 1)
                    repeat = L10nUtil.getMessage(MsgKey.zsRecurDailyEveryNumDays, lc, zr.getInterval());
                else
                    repeat = L10nUtil.getMessage(MsgKey.zsRecurDailyEveryDay, lc);
            }
        } else if (zr.getFrequency().equals(ZRecur.Frequency.WEEKLY)) {
            List<ZWeekDayNum> dayList = zr.getByDayList();
            int dayOfWeek = 0;
            if (dayList != null && !dayList.isEmpty())
                dayOfWeek = dayList.get(0).mDay.getCalendarDay();
            else
                dayOfWeek = dtStart.get(Calendar.DAY_OF_WEEK);

            // The weekday is shown by setting it on a Calendar and passing the resulting Date, so
            // the message format can print a localized day name rather than a number.
            Calendar cal = Calendar.getInstance(lc);
            cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
            if (zr.getInterval() == 1)
                repeat = L10nUtil.getMessage(MsgKey.zsRecurWeeklyEveryWeekday, lc, cal.getTime());
            else
                repeat = L10nUtil.getMessage(MsgKey.zsRecurWeeklyEveryNumWeeksDate, lc, zr.getInterval(), cal.getTime());
        } else if (zr.getFrequency().equals(ZRecur.Frequency.MONTHLY)) {
            List<Integer> monthdayList = zr.getByMonthDayList();
            if (monthdayList != null && !monthdayList.isEmpty()) {
                repeat = L10nUtil.getMessage(MsgKey.zsRecurMonthlyEveryNumMonthsDate, lc, monthdayList.get(0), zr.getInterval());
            } else {
                List<ZWeekDayNum> weekdayList = zr.getByDayList();
                if (weekdayList != null && !weekdayList.isEmpty()) {
                    Calendar cal = Calendar.getInstance(lc);
                    cal.set(Calendar.DAY_OF_WEEK, weekdayList.get(0).mDay.getCalendarDay());
                    repeat = L10nUtil.getMessage(MsgKey.zsRecurMonthlyEveryNumMonthsNumDay, lc, SyncUtil.weekOfMonth(zr), cal.getTime(), zr.getInterval());
                } else {
                    repeat = L10nUtil.getMessage(MsgKey.zsRecurMonthlyEveryNumMonthsDate, lc, dtStart.get(Calendar.DAY_OF_MONTH), zr.getInterval());
                }
            }
        } else if (zr.getFrequency().equals(ZRecur.Frequency.YEARLY)) {
            Calendar cal = Calendar.getInstance(lc);
            // Day of month is set to 1 before the month so a lenient Calendar cannot roll over: on
            // the 31st, setting February would otherwise move the date into March.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            List<Integer> monthList = zr.getByMonthList();

            int month = 0;
            if (monthList != null && !monthList.isEmpty())
                month = (monthList.get(0) - 1); //Java Calendar is 0-based
            else
                month = dtStart.get(Calendar.MONTH);

            cal.set(Calendar.MONTH, month);
            List<Integer> monthdayList = zr.getByMonthDayList();
            if (monthdayList != null && !monthdayList.isEmpty()) {
                repeat = L10nUtil.getMessage(MsgKey.zsRecurYearlyEveryDate, lc, cal.getTime(), monthdayList.get(0));
            } else {
                List<ZWeekDayNum> weekdayList = zr.getByDayList();
                if (weekdayList != null && !weekdayList.isEmpty()) {
                    cal.set(Calendar.DAY_OF_WEEK, weekdayList.get(0).mDay.getCalendarDay());
                    repeat = L10nUtil.getMessage(MsgKey.zsRecurYearlyEveryMonthNumDay, lc, SyncUtil.weekOfMonth(zr), cal.getTime(), cal.getTime());
                } else
                    repeat = L10nUtil.getMessage(MsgKey.zsRecurYearlyEveryDate, lc, cal.getTime(), dtStart.get(Calendar.DAY_OF_MONTH));
            }
        } else
            assert(false);

        String start = L10nUtil.getMessage(MsgKey.zsRecurStart, lc, dtStart.getTime());
        String end = null;
        // A positive count takes precedence over an UNTIL date. With neither, the no-end phrase is
        // used.
        if (zr.getCount() > 0)
            end = L10nUtil.getMessage(MsgKey.zsRecurEndNumber, lc, zr.getCount());
        else if (zr.getUntil() != null)
            end = L10nUtil.getMessage(MsgKey.zsRecurEndByDate, lc, zr.getUntil().getDate());
        else
            end = L10nUtil.getMessage(MsgKey.zsRecurEndNone, lc);
        return L10nUtil.getMessage(MsgKey.zsRecurBlurb, lc, repeat, start, end);
    }
}
