// Stand-in for the host server's localized messages: each key's English text, formatted with its
// arguments as java.text.MessageFormat does.
package com.lorlanix.common.util;

import java.text.MessageFormat;
import java.util.Locale;

public final class L10nUtil {

    private L10nUtil() {
    }

    public enum MsgKey {
        twoFactorAuthCodeEmailSubject("Your two-factor authentication code"),
        twoFactorAuthCodeEmailBodyText("Your two-factor authentication code is {0}.\nIt expires on {1}."),
        twoFactorAuthCodeEmailBodyHtml("<p>Your two-factor authentication code is <b>{0}</b>.</p><p>It expires on {1}.</p>"),
        errMessageNotFound("The requested item was not found."),
        mobile_notification_skip_item_reason_cannot_permit("the server does not permit it to go to the device"),
        mobile_notification_skip_item_reason_choke_device("the device failed to take it too many times"),
        mobile_notification_skip_item_reason_other("it could not be sent to the device"),
        licenseFeaureOnHoldNotifierSubject("Licensed features on hold"),
        licenseFeaureOnHoldNotifierBodyText("These licensed features are on hold:\n{0}\nThey stop after {1} days unless the licence allows their use."),
        licenseFeaureOnHoldNotifierBodyHtml("<p>These licensed features are on hold:</p><p>{0}</p><p>They stop after {1} days unless the licence allows their use.</p>"),
        zsApptNew("A new meeting request:"),
        zsApptModified("This meeting has been changed:"),
        zsApptInstanceModified("One instance of this meeting has been changed:"),
        zsSubject("Subject"),
        zsOrganizer("Organizer"),
        zsLocation("Location"),
        zsTime("Time"),
        zsRecurrence("Recurrence"),
        zsInvitees("Invitees"),
        zsAllDay("All day"),
        zsRecurDailyEveryDay("Every day"),
        zsRecurDailyEveryNumDays("Every {0} days"),
        zsRecurDailyEveryWeekday("Every weekday"),
        zsRecurWeeklyEveryWeekday("Every {0,date,EEEE}"),
        zsRecurWeeklyEveryNumWeeksDate("Every {0} weeks on {1,date,EEEE}"),
        zsRecurMonthlyEveryNumMonthsDate("Day {0} of every {1} month(s)"),
        zsRecurMonthlyEveryNumMonthsNumDay("The {0,choice,-1#last|0#|1#first|2#second|3#third|4#fourth|5#last} {1,date,EEEE} of every {2} month(s)"),
        zsRecurYearlyEveryDate("Every year on {0,date,MMMM} {1}"),
        zsRecurYearlyEveryMonthNumDay("The {0,choice,-1#last|0#|1#first|2#second|3#third|4#fourth|5#last} {2,date,EEEE} of {1,date,MMMM} every year"),
        zsRecurStart("starting {0,date,long}"),
        zsRecurEndNumber("for {0} occurrences"),
        zsRecurEndByDate("until {0,date,long}"),
        zsRecurEndNone("with no end date"),
        zsRecurBlurb("{0}, {1}, {2}"),
        calendarReplySubjectAccept("Accepted"),
        calendarReplySubjectDecline("Declined"),
        calendarReplySubjectTentative("Tentative"),
        calendarDefaultReplyAccept("{0} has accepted your invitation."),
        calendarDefaultReplyDecline("{0} has declined your invitation."),
        calendarDefaultReplyTentativelyAccept("{0} has tentatively accepted your invitation."),
        calendarCancelAppointment("This meeting has been cancelled."),
        calendarCancelAppointmentInstance("One instance of this meeting has been cancelled."),
        calendarCancelRemovedFromAttendeeList("You have been removed from the attendees of this meeting."),
        calendarSubjectWithheld("Private appointment"),
        shareNotifSubject("Share Created"),
        shareModifySubject("Share Modified"),
        shareRevokeSubject("Share Revoked"),
        shareExpireSubject("Share Expired"),
        sharedBySubject(": {0} shared by {1}");

        private final String text;

        MsgKey(String text) {
            this.text = text;
        }
    }

    public static String getMessage(MsgKey key, Locale locale, Object... args) {
        return new MessageFormat(key.text, locale == null ? Locale.ENGLISH : locale).format(args);
    }

    public static String getMessage(MsgKey key, Object... args) {
        return getMessage(key, Locale.ENGLISH, args);
    }
}
