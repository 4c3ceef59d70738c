/*
 * Tests calendar operations through CreateItem, FindItem and GetItem calls made as different
 * accounts, and checks the answers with the XPath helper from EwsAvailabilityTest. A test creates
 * meetings or series first, then reads inboxes and calendars, sometimes after an attendee's
 * answer, so the steps in each test depend on their order. The tests cover invitations and the
 * three response kinds, expansion of a weekly series in a calendar view, view errors, answering a
 * whole series from one occurrence, a reminder asked as an extra property, and how the meeting
 * time zone is reported and applied.
 */
package com.lorlanix.ews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorlanix.cs.account.Account;

import java.util.Date;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

public class EwsCalendarTest {

    @BeforeClass
    public static void start() throws Exception {
        EwsTestSupport.start();
    }

    /**
     * Same string rules as EwsAvailabilityTest.xpath: a count gives digits, the first match gives
     * its text, and no match gives "".
     */
    static String x(String xml, String expr) throws Exception {
        return EwsAvailabilityTest.xpath(xml, expr);
    }

    /**
     * Matches an element by local name at any depth, so appending it to another path, as in item +
     * el("Attendee"), searches below that item.
     */
    static String el(String name) {
        return "//*[local-name()='" + name + "']";
    }

    /** A meeting of the organizer's with the attendee, invitations sent; the answer. */
    static String meeting(Account organizer, Account attendee, String subject, String day) throws Exception {
        // The meeting runs 14:00 to 15:00Z on the given day with a 15-minute reminder and location
        // "Room 2". The day is pasted in front of the time, so it must be in yyyy-MM-dd form.
        return EwsTestSupport.call(organizer, "<m:CreateItem SendMeetingInvitations=\"SendToAllAndSaveCopy\">"
                + "<m:SavedItemFolderId><t:DistinguishedFolderId Id=\"calendar\"/></m:SavedItemFolderId><m:Items>"
                + "<t:CalendarItem><t:Subject>" + subject + "</t:Subject><t:Body BodyType=\"HTML\">Agenda</t:Body>"
                + "<t:ReminderIsSet>true</t:ReminderIsSet><t:ReminderMinutesBeforeStart>15</t:ReminderMinutesBeforeStart>"
                + "<t:Start>" + day + "T14:00:00Z</t:Start><t:End>" + day + "T15:00:00Z</t:End>"
                + "<t:IsAllDayEvent>false</t:IsAllDayEvent><t:LegacyFreeBusyStatus>Busy</t:LegacyFreeBusyStatus>"
                + "<t:Location>Room 2</t:Location><t:RequiredAttendees><t:Attendee><t:Mailbox>"
                + "<t:EmailAddress>" + attendee.getName() + "</t:EmailAddress></t:Mailbox></t:Attendee></t:RequiredAttendees>"
                + "</t:CalendarItem></m:Items></m:CreateItem>");
    }

    /**
     * An empty view pages the first 100 items from the start of the folder; otherwise the caller's
     * view element, usually a CalendarView, is inserted as given. MyResponseType is requested as
     * an extra property beside AllProperties so that answers can be checked.
     */
    static String findItems(Account account, String folder, String view) throws Exception {
        return EwsTestSupport.call(account, "<m:FindItem Traversal=\"Shallow\"><m:ItemShape><t:BaseShape>AllProperties</t:BaseShape>"
                + "<t:AdditionalProperties><t:FieldURI FieldURI=\"calendar:MyResponseType\"/></t:AdditionalProperties></m:ItemShape>"
                + (view.isEmpty() ? "<m:IndexedPageItemView MaxEntriesReturned=\"100\" Offset=\"0\" BasePoint=\"Beginning\"/>" : view)
                + "<m:ParentFolderIds><t:DistinguishedFolderId Id=\"" + folder + "\"/></m:ParentFolderIds></m:FindItem>");
    }

    /** Creates a calendar item of the given fields, then reads the one field back; GetItem's answer. */
    static String createThenGet(Account account, String fields, String fieldUri) throws Exception {
        // The created item's id is taken from the first ItemId in the CreateItem answer, so fields
        // must describe a single item.
        String created = EwsTestSupport.call(account, "<m:CreateItem SendMeetingInvitations=\"SendToNone\">"
                + "<m:SavedItemFolderId><t:DistinguishedFolderId Id=\"calendar\"/></m:SavedItemFolderId><m:Items>"
                + "<t:CalendarItem>" + fields + "</t:CalendarItem></m:Items></m:CreateItem>");
        // IdOnly plus the one requested field, so the answer holds little besides that field.
        return EwsTestSupport.call(account, "<m:GetItem><m:ItemShape><t:BaseShape>IdOnly</t:BaseShape><t:AdditionalProperties>"
                + "<t:FieldURI FieldURI=\"" + fieldUri + "\"/></t:AdditionalProperties></m:ItemShape>"
                + "<m:ItemIds><t:ItemId Id=\"" + x(created, el("ItemId") + "/@Id") + "\"/></m:ItemIds></m:GetItem>");
    }

    @Test
    public void meetingInvitationAndResponses() throws Exception {
        Account organizer = EwsTestSupport.account("org");
        Account attendee = EwsTestSupport.account("att");
        // Three parallel arrays, one entry per round: the response element the attendee sends, the
        // response type that should then show on both calendars, and the subject prefix of the
        // reply that reaches the organizer.
        String[] verbs = { "AcceptItem", "DeclineItem", "TentativelyAcceptItem" };
        String[] answers = { "Accept", "Decline", "Tentative" };
        String[] replies = { "Accepted", "Declined", "Tentative" };
        for (int i = 0; i < verbs.length; i++) {
            String subject = "Meeting " + i;
            // Round i is on 2027-04-0(5+i): the 5th, 6th and 7th. This form only works while there
            // are fewer than five rounds.
            String created = meeting(organizer, attendee, subject, "2027-04-0" + (5 + i));
            assertEquals(created, "NoError", x(created, el("ResponseCode")));
            // the attendee has the invitation
            String inbox = findItems(attendee, "inbox", "");
            // The invitation is found by its subject, which is unique for each round.
            String invitation = el("Items") + "/*[*[local-name()='Subject']='" + subject + "']";
            assertEquals(inbox, "1", x(inbox, "count(" + invitation + ")"));
            // The id and change key of the invitation in the attendee's inbox are what the
            // response element refers to.
            String id = x(inbox, invitation + "/*[local-name()='ItemId']/@Id");
            String changeKey = x(inbox, invitation + "/*[local-name()='ItemId']/@ChangeKey");
            // the attendee answers it
            String answer = EwsTestSupport.call(attendee, "<m:CreateItem MessageDisposition=\"SendAndSaveCopy\"><m:Items>"
                    + "<t:" + verbs[i] + "><t:ReferenceItemId Id=\"" + id + "\" ChangeKey=\"" + changeKey + "\"/></t:" + verbs[i] + ">"
                    + "</m:Items></m:CreateItem>");
            // Each answer is sent and a copy is saved.
            assertEquals(answer, "NoError", x(answer, el("ResponseCode")));
        }
        // the attendee's calendar, the organizer's and the organizer's replies show each answer
        String view = "<m:CalendarView StartDate=\"2027-04-01T00:00:00Z\" EndDate=\"2027-04-10T00:00:00Z\"/>";
        // The view from 04-01 to 04-10 covers all three meeting days.
        String calendar = findItems(attendee, "calendar", view);
        String organizerCalendar = findItems(organizer, "calendar", view);
        String organizerInbox = findItems(organizer, "inbox", "");
        for (int i = 0; i < verbs.length; i++) {
            String item = el("Items") + "/*[*[local-name()='Subject']='Meeting " + i + "']";
            assertEquals(calendar, answers[i], x(calendar, item + "/*[local-name()='MyResponseType']"));
            // The organizer sees each answer on the attendee entry of its own copy.
            assertEquals(organizerCalendar, answers[i], x(organizerCalendar, item + el("Attendee") + "/*[local-name()='ResponseType']"));
            // Replies are matched by their subject text, for example "Accepted: Meeting 0".
            assertTrue(organizerInbox, organizerInbox.contains(">" + replies[i] + ": Meeting " + i + "<"));
        }
    }

    @Test
    public void calendarViewExpandsWeeklySeries() throws Exception {
        Account account = EwsTestSupport.account("series");
        Account guest = EwsTestSupport.account("guest");
        String created = EwsTestSupport.call(account, "<m:CreateItem SendMeetingInvitations=\"SendToNone\">"
                + "<m:SavedItemFolderId><t:DistinguishedFolderId Id=\"calendar\"/></m:SavedItemFolderId><m:Items>"
                + "<t:CalendarItem><t:Subject>Weekly</t:Subject><t:Body BodyType=\"Text\">x</t:Body>"
                + "<t:Start>2027-05-03T09:00:00Z</t:Start><t:End>2027-05-03T09:30:00Z</t:End>"
                + "<t:Recurrence><t:WeeklyRecurrence><t:Interval>1</t:Interval><t:DaysOfWeek>Monday</t:DaysOfWeek></t:WeeklyRecurrence>"
                + "<t:NumberedRecurrence><t:StartDate>2027-05-03</t:StartDate><t:NumberOfOccurrences>10</t:NumberOfOccurrences></t:NumberedRecurrence>"
                + "</t:Recurrence><t:RequiredAttendees><t:Attendee><t:Mailbox><t:EmailAddress>" + guest.getName()
                + "</t:EmailAddress></t:Mailbox></t:Attendee></t:RequiredAttendees></t:CalendarItem></m:Items></m:CreateItem>");
        // Ten Mondays from 2027-05-03, with the guest listed but not invited.
        assertEquals(created, "NoError", x(created, el("ResponseCode")));
        // SendToNone: the attendee gets nothing
        String inbox = findItems(guest, "inbox", "");
        // No item at all in the guest's inbox.
        assertEquals(inbox, "0", x(inbox, "count(" + el("Items") + "/*)"));
        String found = findItems(account, "calendar",
                "<m:CalendarView StartDate=\"2027-05-01T00:00:00Z\" EndDate=\"2027-05-25T00:00:00Z\"/>");
        String items = el("Items") + "/*[local-name()='CalendarItem']";
        // Of the ten Mondays, the window from 05-01 to 05-25 holds 05-03, 05-10, 05-17 and 05-24,
        // and each comes back as an Occurrence rather than as the series master.
        assertEquals(found, "4", x(found, "count(" + items + ")"));
        assertEquals(found, "4", x(found, "count(" + items + "[*[local-name()='CalendarItemType']='Occurrence'])"));
        // The fourth occurrence starts on 05-24 at the series' 09:00.
        assertTrue(found, x(found, "(" + items + ")[4]/*[local-name()='Start']").startsWith("2027-05-24T09:00:00"));
    }

    @Test
    public void calendarViewErrors() throws Exception {
        Account account = EwsTestSupport.account("views");
        String reversed = findItems(account, "calendar",
                "<m:CalendarView StartDate=\"2027-05-25T00:00:00Z\" EndDate=\"2027-05-01T00:00:00Z\"/>");
        // A start after the end is an error in the response message, with its text in the answer.
        assertEquals(reversed, "Error", x(reversed, el("FindItemResponseMessage") + "/@ResponseClass"));
        assertTrue(reversed, reversed.contains("Start date should not be greater"));
        String notCalendar = findItems(account, "inbox",
                "<m:CalendarView StartDate=\"2027-05-01T00:00:00Z\" EndDate=\"2027-05-25T00:00:00Z\"/>");
        // A CalendarView over the inbox is an error as well.
        assertEquals(notCalendar, "Error", x(notCalendar, el("FindItemResponseMessage") + "/@ResponseClass"));
        assertTrue(notCalendar, notCalendar.contains("CalendarView can only be used with Appointment folder type"));
    }

    @Test
    public void seriesAnsweredFromItsCalendarItem() throws Exception {
        Account organizer = EwsTestSupport.account("org");
        Account attendee = EwsTestSupport.account("att");
        String created = EwsTestSupport.call(organizer, "<m:CreateItem SendMeetingInvitations=\"SendToAllAndSaveCopy\">"
                + "<m:SavedItemFolderId><t:DistinguishedFolderId Id=\"calendar\"/></m:SavedItemFolderId><m:Items>"
                + "<t:CalendarItem><t:Subject>Weekly sync</t:Subject><t:Start>2027-05-03T09:00:00Z</t:Start><t:End>2027-05-03T09:30:00Z</t:End>"
                + "<t:RequiredAttendees><t:Attendee><t:Mailbox><t:EmailAddress>" + attendee.getName() + "</t:EmailAddress></t:Mailbox></t:Attendee></t:RequiredAttendees>"
                + "<t:Recurrence><t:WeeklyRecurrence><t:Interval>1</t:Interval><t:DaysOfWeek>Monday</t:DaysOfWeek></t:WeeklyRecurrence>"
                + "<t:NumberedRecurrence><t:StartDate>2027-05-03</t:StartDate><t:NumberOfOccurrences>3</t:NumberOfOccurrences></t:NumberedRecurrence>"
                + "</t:Recurrence></t:CalendarItem></m:Items></m:CreateItem>");
        assertEquals(created, "NoError", x(created, el("ResponseCode")));
        String view = "<m:CalendarView StartDate=\"2027-05-01T00:00:00Z\" EndDate=\"2027-05-25T00:00:00Z\"/>";
        String calendar = findItems(attendee, "calendar", view);
        // All three occurrences, 05-03, 05-10 and 05-17, fall in the view.
        assertEquals(calendar, "3", x(calendar, "count(" + el("CalendarItem") + ")"));
        // The first ItemId in the view belongs to an occurrence, and no change key is sent with
        // it.
        String answer = EwsTestSupport.call(attendee, "<m:CreateItem MessageDisposition=\"SendAndSaveCopy\"><m:Items><t:TentativelyAcceptItem>"
                + "<t:ReferenceItemId Id=\"" + x(calendar, el("ItemId") + "/@Id") + "\"/></t:TentativelyAcceptItem></m:Items></m:CreateItem>");
        assertEquals(answer, "NoError", x(answer, el("ResponseCode")));
        calendar = findItems(attendee, "calendar", view);
        // Answering that one occurrence marks all three as Tentative for the attendee.
        assertEquals(calendar, "3", x(calendar, "count(" + el("CalendarItem") + "[*[local-name()='MyResponseType']='Tentative'])"));
        String organizerCalendar = findItems(organizer, "calendar", view);
        // The organizer's copy of every occurrence shows the attendee as Tentative.
        assertEquals(organizerCalendar, "3", x(organizerCalendar, "count(" + el("Attendee") + "[*[local-name()='ResponseType']='Tentative'])"));
    }

    /** The reminder's minutes asked alone, beside the IdOnly shape of a calendar view. */
    @Test
    public void reminderMinutesAsAdditionalProperty() throws Exception {
        Account organizer = EwsTestSupport.account("org");
        meeting(organizer, EwsTestSupport.account("att"), "Reminded", "2027-06-07");
        // IdOnly with only the reminder minutes added; the window from 06-01 to 06-10 contains the
        // meeting on 06-07.
        String found = EwsTestSupport.call(organizer, "<m:FindItem Traversal=\"Shallow\"><m:ItemShape><t:BaseShape>IdOnly</t:BaseShape>"
                + "<t:AdditionalProperties><t:FieldURI FieldURI=\"item:ReminderMinutesBeforeStart\"/></t:AdditionalProperties></m:ItemShape>"
                + "<m:CalendarView StartDate=\"2027-06-01T00:00:00Z\" EndDate=\"2027-06-10T00:00:00Z\"/>"
                + "<m:ParentFolderIds><t:DistinguishedFolderId Id=\"calendar\"/></m:ParentFolderIds></m:FindItem>");
        // The 15 minutes that meeting() sets.
        assertEquals(found, "15", x(found, el("ReminderMinutesBeforeStart")));
    }

    /** An all-day event in a zone of no offset: its meeting time zone. */
    @Test
    public void meetingTimeZoneOfNoOffset() throws Exception {
        // A whole day, 06-14 to 06-15 in UTC, with the start zone named UTC.
        String answer = createThenGet(EwsTestSupport.account("allday"), "<t:Subject>Holiday</t:Subject>"
                + "<t:Start>2027-06-14T00:00:00Z</t:Start><t:End>2027-06-15T00:00:00Z</t:End>"
                + "<t:IsAllDayEvent>true</t:IsAllDayEvent><t:StartTimeZone Id=\"UTC\"/>", "calendar:MeetingTimeZone");
        // A zero base offset is written as PT0H.
        assertEquals(answer, "PT0H", x(answer, el("BaseOffset")));
    }

    /** A start without an offset is read in the MeetingTimeZone as it stands on the meeting's date. */
    @Test
    public void meetingTimeZoneOnTheMeetingsDate() throws Exception {
        // a date whose daylight time differs from the server zone's today
        String day = TimeZone.getDefault().inDaylightTime(new Date()) ? "2027-01-12" : "2027-07-12";
        // The times carry no offset, so 10:00 is local to the meeting zone named here.
        String answer = createThenGet(EwsTestSupport.account("mtz"), "<t:Subject>Call</t:Subject><t:Start>" + day
                + "T10:00:00</t:Start><t:End>" + day + "T11:00:00</t:End><t:MeetingTimeZone TimeZoneName=\"Eastern Standard Time\"/>",
                "calendar:Start");
        // In July, Eastern daylight time is UTC-4, so 10:00 local is 14:00Z; in January, standard
        // time is UTC-5, giving 15:00Z.
        assertEquals(answer, day + (day.contains("-07-") ? "T14:00:00.000Z" : "T15:00:00.000Z"), x(answer, el("Start")));
    }
}
