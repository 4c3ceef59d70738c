/*
 * Drives GetUserAvailability requests for accounts whose calendars these tests fill first, then
 * reads the answers with XPath. appointment saves one item without invitations, ask builds the
 * request from a zone, one MailboxData per address and a block of view options, and availability
 * fixes the window to one UTC day at hourly slots. The tests check per-mailbox events, the merged
 * digit strings, zone and daylight offsets, an unknown address and a request with no view. The
 * other test classes also reuse xpath from here.
 */
package com.lorlanix.ews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorlanix.cs.account.Account;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

public class EwsAvailabilityTest {

    /**
     * A UTC zone: each bias is zero, so the daylight rule is present but shifts nothing. Other
     * zones are made from it by string replacement, so the opening Bias text and the DaylightTime
     * elements must stay exactly as those replacements expect.
     */
    private static final String UTC_ZONE = "<t:TimeZone><t:Bias>0</t:Bias>"
            + "<t:StandardTime><t:Bias>0</t:Bias><t:Time>02:00:00</t:Time><t:DayOrder>5</t:DayOrder><t:Month>10</t:Month><t:DayOfWeek>Sunday</t:DayOfWeek></t:StandardTime>"
            + "<t:DaylightTime><t:Bias>0</t:Bias><t:Time>02:00:00</t:Time><t:DayOrder>1</t:DayOrder><t:Month>4</t:Month><t:DayOfWeek>Sunday</t:DayOfWeek></t:DaylightTime>"
            + "</t:TimeZone>";

    @BeforeClass
    public static void start() throws Exception {
        EwsTestSupport.start();
    }

    /**
     * Saves one calendar item with SendToNone, a fixed body and location "Room 1", and fails the
     * test with the whole answer unless it reports Success. The arguments go into the XML
     * unescaped, so they must be plain text with no markup characters.
     */
    static void appointment(Account account, String subject, String start, String end, String status) throws Exception {
        String answer = EwsTestSupport.call(account, "<m:CreateItem SendMeetingInvitations=\"SendToNone\">"
                + "<m:SavedItemFolderId><t:DistinguishedFolderId Id=\"calendar\"/></m:SavedItemFolderId><m:Items>"
                + "<t:CalendarItem><t:Subject>" + subject + "</t:Subject><t:Body BodyType=\"Text\">x</t:Body>"
                + "<t:Start>" + start + "</t:Start><t:End>" + end + "</t:End>"
                + "<t:LegacyFreeBusyStatus>" + status + "</t:LegacyFreeBusyStatus><t:Location>Room 1</t:Location>"
                + "</t:CalendarItem></m:Items></m:CreateItem>");
        assertTrue(answer, answer.contains("ResponseClass=\"Success\""));
    }

    /**
     * The window is 2027-03-01 00:00 to 2027-03-02 00:00 in UTC at 60-minute slots, so a merged
     * string has 24 digits, one per hour.
     */
    static String availability(Account caller, String view, String... addresses) throws Exception {
        return ask(caller, UTC_ZONE, "<t:FreeBusyViewOptions><t:TimeWindow><t:StartTime>2027-03-01T00:00:00</t:StartTime>"
                + "<t:EndTime>2027-03-02T00:00:00</t:EndTime></t:TimeWindow>"
                + "<t:MergedFreeBusyIntervalInMinutes>60</t:MergedFreeBusyIntervalInMinutes>"
                + "<t:RequestedView>" + view + "</t:RequestedView></t:FreeBusyViewOptions>", addresses);
    }

    /**
     * Appends one MailboxData per address, in the order given; the answer has one FreeBusyResponse
     * per address in that same order, which the tests index as [1] and [2]. The zone goes before
     * MailboxDataArray and the options after it, following the request's element order. With no
     * addresses the array is empty.
     */
    static String ask(Account caller, String zone, String options, String... addresses) throws Exception {
        StringBuilder data = new StringBuilder();
        for (String address : addresses) {
            data.append("<t:MailboxData><t:Email><t:Address>").append(address).append("</t:Address></t:Email>")
                    .append("<t:AttendeeType>Required</t:AttendeeType><t:ExcludeConflicts>false</t:ExcludeConflicts></t:MailboxData>");
        }
        return EwsTestSupport.call(caller, "<m:GetUserAvailabilityRequest>" + zone
                + "<m:MailboxDataArray>" + data + "</m:MailboxDataArray>" + options
                + "</m:GetUserAvailabilityRequest>");
    }

    /**
     * Returns the XPath string value: a count() gives digits such as "2", a node set gives the
     * text of its first node in document order, and no match gives "". Every query in these tests
     * matches on local-name(), so the prefixes used in the answer do not matter.
     */
    static String xpath(String xml, String expr) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        XPath xp = XPathFactory.newInstance().newXPath();
        return xp.evaluate(expr, doc);
    }

    @Test
    public void busyTimesOfTwoMailboxes() throws Exception {
        Account alice = EwsTestSupport.account("avail");
        Account bob = EwsTestSupport.account("avail");
        appointment(alice, "Alice busy", "2027-03-01T09:00:00Z", "2027-03-01T10:00:00Z", "Busy");
        appointment(bob, "Bob tentative", "2027-03-01T13:00:00Z", "2027-03-01T15:00:00Z", "Tentative");

        // Alice asks for herself and for Bob; DetailedMerged returns both the events and the
        // merged string for each mailbox.
        String answer = availability(alice, "DetailedMerged", alice.getName(), bob.getName());
        String resp = "//*[local-name()='FreeBusyResponse']";
        assertEquals(answer, "2", xpath(answer, "count(" + resp + ")"));
        assertEquals(answer, "NoError", xpath(answer, resp + "[1]//*[local-name()='ResponseCode']"));
        String event = resp + "[1]//*[local-name()='CalendarEvent']";
        // Alice has exactly one event in the day, the 09:00 to 10:00Z appointment.
        assertEquals(answer, "1", xpath(answer, "count(" + event + ")"));
        assertEquals(answer, "Busy", xpath(answer, event + "/*[local-name()='BusyType']"));
        assertTrue(answer, xpath(answer, event + "/*[local-name()='StartTime']").startsWith("2027-03-01T09:00:00"));
        assertTrue(answer, xpath(answer, event + "/*[local-name()='EndTime']").startsWith("2027-03-01T10:00:00"));
        // The location comes back in the event details; Bob's is checked the same way below.
        assertEquals(answer, "Room 1", xpath(answer, event + "//*[local-name()='Location']"));
        // one digit an hour: free but for 09:00 (busy) and 13:00-15:00 (tentative)
        assertEquals(answer, "000000000200000000000000", xpath(answer, resp + "[1]//*[local-name()='MergedFreeBusy']"));
        // Bob's 13:00 to 15:00 tentative appointment fills hours 13 and 14, each shown as 1;
        // Alice's single busy hour above is digit 9, shown as 2.
        assertEquals(answer, "000000000000011000000000", xpath(answer, resp + "[2]//*[local-name()='MergedFreeBusy']"));
        event = resp + "[2]//*[local-name()='CalendarEvent']";
        assertEquals(answer, "Tentative", xpath(answer, event + "/*[local-name()='BusyType']"));
        assertTrue(answer, xpath(answer, event + "/*[local-name()='StartTime']").startsWith("2027-03-01T13:00:00"));
        assertEquals(answer, "Room 1", xpath(answer, event + "//*[local-name()='Location']"));
    }

    @Test
    public void zoneViewsUnknownMailboxAndMissingView() throws Exception {
        Account carol = EwsTestSupport.account("avail");
        appointment(carol, "Carol busy", "2027-03-01T15:00:00Z", "2027-03-01T16:30:00Z", "OOF");
        // UTC-5 without daylight time: the window is the local day, the events are in local time
        String zone = UTC_ZONE.replace("<t:TimeZone><t:Bias>0</t:Bias>", "<t:TimeZone><t:Bias>300</t:Bias>");
        String answer = ask(carol, zone, "<t:FreeBusyViewOptions><t:TimeWindow><t:StartTime>2027-03-01T10:00:00</t:StartTime>"
                + "<t:EndTime>2027-03-01T12:00:00</t:EndTime></t:TimeWindow>"
                + "<t:MergedFreeBusyIntervalInMinutes>30</t:MergedFreeBusyIntervalInMinutes>"
                + "<t:RequestedView>FreeBusy</t:RequestedView></t:FreeBusyViewOptions>", carol.getName(), "nobody@" + EwsTestSupport.DOMAIN);
        String resp = "//*[local-name()='FreeBusyResponse']";
        String event = resp + "[1]//*[local-name()='CalendarEvent']";
        assertEquals(answer, "1", xpath(answer, "count(" + event + ")"));
        assertEquals(answer, "OOF", xpath(answer, event + "/*[local-name()='BusyType']"));
        assertTrue(answer, xpath(answer, event + "/*[local-name()='StartTime']").startsWith("2027-03-01T10:00:00"));
        assertTrue(answer, xpath(answer, event + "/*[local-name()='EndTime']").startsWith("2027-03-01T11:30:00"));
        // The FreeBusy view returns events but no merged string.
        assertEquals(answer, "0", xpath(answer, "count(" + resp + "[1]//*[local-name()='MergedFreeBusy'])"));
        // The second address has no account, yet it still gets its own response, with a single
        // NoData event.
        assertEquals(answer, "NoData", xpath(answer, resp + "[2]//*[local-name()='CalendarEvent']/*[local-name()='BusyType']"));
        // the merged view only (with the suggestions options a client adds): one digit a half hour, the last half hour free
        answer = ask(carol, zone, "<t:FreeBusyViewOptions><t:TimeWindow><t:StartTime>2027-03-01T10:00:00</t:StartTime>"
                + "<t:EndTime>2027-03-01T12:00:00</t:EndTime></t:TimeWindow>"
                + "<t:MergedFreeBusyIntervalInMinutes>30</t:MergedFreeBusyIntervalInMinutes>"
                + "<t:RequestedView>MergedOnly</t:RequestedView></t:FreeBusyViewOptions>"
                + "<t:SuggestionsViewOptions><t:GoodThreshold>25</t:GoodThreshold><t:MaximumResultsByDay>10</t:MaximumResultsByDay>"
                + "<t:MaximumNonWorkHourResultsByDay>0</t:MaximumNonWorkHourResultsByDay><t:MeetingDurationInMinutes>30</t:MeetingDurationInMinutes>"
                + "<t:MinimumSuggestionQuality>Fair</t:MinimumSuggestionQuality><t:DetailedSuggestionsWindow><t:StartTime>2027-03-01T00:00:00</t:StartTime>"
                + "<t:EndTime>2027-03-02T00:00:00</t:EndTime></t:DetailedSuggestionsWindow><t:CurrentMeetingTime>2027-03-01T10:00:00</t:CurrentMeetingTime>"
                + "</t:SuggestionsViewOptions>", carol.getName());
        // Four half-hour slots from 10:00 local: 10:00, 10:30 and 11:00 are OOF, shown as 3, and
        // 11:30 is free, shown as 0. MergedOnly returns no events, and the suggestions options do
        // not change that.
        assertEquals(answer, "3330", xpath(answer, resp + "//*[local-name()='MergedFreeBusy']"));
        assertEquals(answer, "0", xpath(answer, "count(" + resp + "//*[local-name()='CalendarEvent'])"));
        // daylight time from the second Sunday of March: on 2027-03-10 the zone is still UTC-5
        String dst = zone.replace("<t:DaylightTime><t:Bias>0</t:Bias>", "<t:DaylightTime><t:Bias>-60</t:Bias>")
                .replace("<t:DayOrder>1</t:DayOrder><t:Month>4</t:Month>", "<t:DayOrder>2</t:DayOrder><t:Month>3</t:Month>");
        // 15:00Z on the 10th, before daylight time begins on 2027-03-14, the second Sunday.
        appointment(carol, "Carol away", "2027-03-10T15:00:00Z", "2027-03-10T16:30:00Z", "OOF");
        answer = ask(carol, dst, "<t:FreeBusyViewOptions><t:TimeWindow><t:StartTime>2027-03-10T10:00:00</t:StartTime>"
                + "<t:EndTime>2027-03-10T12:00:00</t:EndTime></t:TimeWindow>"
                + "<t:MergedFreeBusyIntervalInMinutes>30</t:MergedFreeBusyIntervalInMinutes>"
                + "<t:RequestedView>MergedOnly</t:RequestedView></t:FreeBusyViewOptions>", carol.getName());
        // Still 3330, because the standard bias puts the event at 10:00 to 11:30 local. Applying
        // the daylight bias of -60 would move it to 11:00 to 12:30 and give 0033.
        assertEquals(answer, "3330", xpath(answer, resp + "//*[local-name()='MergedFreeBusy']"));
        // neither a free/busy nor a suggestions view
        answer = ask(carol, UTC_ZONE, "", carol.getName());
        // The error comes back inside the FreeBusyResponse as its ResponseCode.
        assertEquals(answer, "ErrorFreeBusyGenerationFailed", xpath(answer, resp + "//*[local-name()='ResponseCode']"));
    }
}
