/*
 * Unit-tests the classes that turn mailbox items into ActiveSync data and back. These cover
 * version and body-preference parsing, folder-type and code-page mapping, meeting and orphan
 * invite ids, and time-zone blobs with recurrence rules. Contacts and appointments are written
 * with BinarySerializer inside an AirSync ApplicationData element, then read with a parser that
 * parserOf has already moved into that element. The last test uses a real provisioned account and
 * mailbox: it stores a device-style recurring appointment with exceptions, reads it back, and
 * updates it.
 */
package com.lorlanix.zimbrasync.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorlanix.common.calendar.ICalTimeZone;
import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.calendar.TimeZoneMap;
import com.lorlanix.common.mailbox.ContactConstants;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.mailbox.calendar.Recurrence;
import com.lorlanix.cs.mailbox.calendar.ZAttendee;
import com.lorlanix.cs.mailbox.calendar.ZOrganizer;
import com.lorlanix.cs.mailbox.calendar.ZRecur;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

/**
 * The data of synced items: the protocol version, body preferences, folder types, meeting ids,
 * time zones, and contacts and appointments written to WBXML and read back.
 */
public class SyncDataTest {

    @Test
    public void protocolVersion() {
        // "14.1" counts as at least 12.0 and 14.1 but lower than 16.0, and getDesc gives the same
        // string back.
        ProtocolVersion v = new ProtocolVersion("14.1");
        assertTrue(v.isAtLeast12dot0());
        assertTrue(v.isAtLeast14dot1());
        assertFalse(v.isAtLeast16dot0());
        assertFalse(v.isLowerThan14dot1());
        assertTrue(v.isLowerThan16dot0());
        assertEquals("14.1", v.getDesc());
        // Both null and an unparseable "x" fall back to version 2.5.
        assertEquals("2.5", new ProtocolVersion(null).toString());
        assertEquals("2.5", new ProtocolVersion("x").toString());
        assertTrue(new ProtocolVersion("2.5").isLowerThan12dot1());
        assertTrue(new ProtocolVersion("16.1").isAtLeast16dot1());
        // A bare "12" is taken as 12.0.
        assertEquals("12.0", new ProtocolVersion("12").getDesc());
    }

    @Test
    public void bodyTypesAndPreferences() throws ServiceException {
        // BodyType.HTML is the number 2, 4 maps to MIME, and an unknown 9 falls back to PlainText.
        assertEquals(2, BodyType.getBodyType(BodyType.HTML));
        assertSame(BodyType.MIME, BodyType.getBodyType(4));
        assertSame(BodyType.PlainText, BodyType.getBodyType(9));

        BodyPreference pref = new BodyPreference();
        // A new preference starts as PlainText.
        assertEquals(BodyType.PlainText, pref.getType());
        pref.setType(BodyType.HTML);
        pref.setTruncationSize(51200);
        pref.setAllOrNone(1);
        // encode writes type, truncation size and all-or-none joined by colons: HTML 2, 51200 and
        // 1 give "2:51200:1". decode reads the same form back.
        assertEquals("2:51200:1", pref.encode());
        BodyPreference read = new BodyPreference();
        read.decode(pref.encode());
        assertEquals(BodyType.HTML, read.getType());
        assertEquals(51200, read.getTruncationSize());
        assertEquals(1, read.getAllOrNone());
        assertEquals(pref.toString(), read.toString());
        try {
            // A non-numeric truncation size makes decode throw ServiceException; reaching fail
            // means it did not.
            read.decode("2:x");
            fail("bad preference read");
        } catch (ServiceException expected) {
        }
    }

    @Test
    public void folderTypesAndCodePages() {
        // The Inbox maps to 2, Trash to 4 and the Calendar to 8. Other folders map by item type:
        // messages give 12, contacts give 14, and documents give 0.
        assertEquals(2, FolderType.getActiveSyncFolderType(Mailbox.ID_FOLDER_INBOX, MailItem.Type.MESSAGE));
        assertEquals(4, FolderType.getActiveSyncFolderType(Mailbox.ID_FOLDER_TRASH, MailItem.Type.MESSAGE));
        assertEquals(8, FolderType.getActiveSyncFolderType(Mailbox.ID_FOLDER_CALENDAR, MailItem.Type.APPOINTMENT));
        assertEquals(12, FolderType.getActiveSyncFolderType(300, MailItem.Type.MESSAGE));
        assertEquals(14, FolderType.getActiveSyncFolderType(301, MailItem.Type.CONTACT));
        assertEquals(0, FolderType.getActiveSyncFolderType(302, MailItem.Type.DOCUMENT));
        // Folder type 13 maps back to appointments, type 1 to no item type, and an unknown 99 to
        // UNKNOWN_FOLDER.
        assertEquals(MailItem.Type.APPOINTMENT, FolderType.getFolderType(13).getZMailItemType());
        assertEquals(MailItem.Type.UNKNOWN, FolderType.getFolderType(1).getZMailItemType());
        assertEquals(FolderType.UNKNOWN_FOLDER, FolderType.getFolderType(99));
        // Charset names map to their code-page numbers, with "iso-8859-1" given in lowercase.
        assertEquals(65001, InternetCPID.getInternetCPID("UTF-8"));
        assertEquals(28591, InternetCPID.getInternetCPID("iso-8859-1"));
    }

    @Test
    public void globalObjectIds() {
        // An instance time of 0 gives an id for the whole series. Decoded from Base64 and parsed,
        // it gives back the UID and is not an exception.
        String id = CalendarUID.uidToGlobalObjId("abc-123@example.com", 0);
        byte[] bytes = Base64.decodeBase64(id);
        CalendarUID.InviteStub stub = CalendarUID.makeInviteIdFromGlobalObjId(bytes);
        assertEquals("abc-123@example.com", stub.getUid());
        assertFalse(stub.isException());

        // A nonzero instance time gives an exception id. It matches that instance's recurrence id
        // and not one a day, 86400000 ms, later.
        long instance = ParsedDateTime.fromUTCTime(1700000000000L).getUtcTime();
        bytes = Base64.decodeBase64(CalendarUID.uidToGlobalObjId("abc-123@example.com", instance));
        stub = CalendarUID.makeInviteIdFromExceptionGlobalObjId(bytes);
        assertEquals("abc-123@example.com", stub.getUid());
        assertTrue(stub.isException());
        assertTrue(stub.isEquivRecurrenceId(instance));
        assertFalse(stub.isEquivRecurrenceId(instance + 86400000L));

        // an Outlook id is its own UID, in hex
        StringBuilder hex = new StringBuilder("040000008200E00074C5B7101A82E008");
        // Adds 24 zero bytes, written as hex pairs, after the fixed prefix.
        for (int i = 0; i < 24; i++) {
            hex.append("00");
        }
        hex.append("04000000DEADBEEF");
        // A hex global object id stays the UID unchanged. Turning it back into an id gives the
        // same bytes, compared as uppercase hex through Base64ToHex.
        stub = CalendarUID.makeInviteIdFromGlobalObjId(hex.toString());
        assertEquals(hex.toString(), stub.getUid());
        assertEquals(hex.toString(), Base64ToHex(CalendarUID.uidToGlobalObjId(hex.toString(), 0)));
        // A string that is not a hex object id is kept as the UID.
        assertEquals("plain-uid", CalendarUID.makeInviteIdFromGlobalObjId("plain-uid").getUid());
    }

    /**
     * Decodes Base64 and writes each byte as two uppercase hex digits. The & 0xff stops sign
     * extension, so byte 0xDE prints as "DE", not "FFFFFFDE".
     */
    private static String Base64ToHex(String b64) {
        StringBuilder sb = new StringBuilder();
        for (byte b : Base64.decodeBase64(b64)) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    @Test
    public void orphanInviteUids() {
        // An orphan uid carries both the UID and the mail item id 300, and parsing gives both
        // back. A plain UID parses as not orphan, with the UID unchanged.
        String uid = InviteUid.makeOrphanInviteUid("u-1@x", 300);
        InviteUid parsed = InviteUid.parseOrphanInviteUid(uid);
        assertTrue(parsed.isOrphanInvite());
        assertEquals("u-1@x", parsed.getUid());
        assertEquals(300, parsed.getMailItemId());
        parsed = InviteUid.parseOrphanInviteUid("u-1@x");
        assertFalse(parsed.isOrphanInvite());
        assertEquals("u-1@x", parsed.getUid());
    }

    @Test
    public void timeZones() {
        ICalTimeZone ny = new ICalTimeZone(TimeZone.getTimeZone("America/New_York"));
        String encoded = CalendarAppData.encodeTimeZone(ny);
        // The New York zone encodes to a 172-byte blob once decoded from Base64.
        assertEquals(172, Base64.decodeBase64(encoded).length);
        // With no zone given, decoding builds one with the same raw offset and daylight saving.
        ICalTimeZone read = CalendarAppData.decodeTimeZone(encoded, null);
        assertEquals(ny.getRawOffset(), read.getRawOffset());
        assertTrue(read.useDaylightTime());
        // the zone given is kept when it has the same rules
        assertSame(ny, CalendarAppData.decodeTimeZone(encoded, ny));
        // Encoding null and decoding it gives a zone with offset 0 and no daylight saving.
        ICalTimeZone utc = CalendarAppData.decodeTimeZone(CalendarAppData.encodeTimeZone(null), null);
        assertEquals(0, utc.getRawOffset());
        assertFalse(utc.useDaylightTime());
    }

    @Test
    public void recurrenceRules() throws ServiceException {
        CalendarAppData.EventRecurrence r = new CalendarAppData.EventRecurrence();
        // Monthly by weekday: dayOfWeek 2 is Monday and weekOfMonth 5 means the last week, so
        // BYDAY is -1MO. The rule lists FREQ, INTERVAL, COUNT, then BYDAY.
        r.type = CalendarAppData.RECURRENCE_TYPE_MONTHLY_BY_WEEKDAY;
        r.interval = 2;
        r.occurrences = 5;
        r.dayOfWeek = 2;
        r.weekOfMonth = 5;
        assertEquals("FREQ=MONTHLY;INTERVAL=2;COUNT=5;BYDAY=-1MO", r.toRule());
        // ZRecur parses the produced rule as MONTHLY.
        ZRecur zr = new ZRecur(r.toRule(), new TimeZoneMap(ICalTimeZone.getUTC()));
        assertEquals(ZRecur.Frequency.MONTHLY, zr.getFrequency());
        r = new CalendarAppData.EventRecurrence();
        r.type = CalendarAppData.RECURRENCE_TYPE_WEEKLY;
        // dayOfWeek is a bit mask: 2 | 8 gives Monday and Wednesday. With no interval or count
        // set, the rule has only FREQ and BYDAY.
        r.dayOfWeek = 2 | 8;
        assertEquals("FREQ=WEEKLY;BYDAY=MO,WE", r.toRule());
    }

    /**
     * Moves the parser into the ApplicationData element the serializer opened, so parse starts at
     * the first field, as it would inside a Sync item.
     */
    private static BinaryParser parserOf(ByteArrayOutputStream out) throws Exception {
        BinaryParser parser = new BinaryParser(new ByteArrayInputStream(out.toByteArray()));
        parser.openTag("AirSync", "ApplicationData");
        return parser;
    }

    @Test
    public void contactsRoundTrip() throws Exception {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put(ContactConstants.A_firstName, "Jane");
        fields.put(ContactConstants.A_lastName, "Doe");
        fields.put(ContactConstants.A_email, "jane@example.com");
        fields.put(ContactConstants.A_birthday, "1980-05-17");
        fields.put(ContactConstants.A_nickname, "JD");
        fields.put(ContactConstants.A_notes, "Met at the fair");
        // A field with no ActiveSync meaning, used to show it survives the merge.
        fields.put("customField", "kept");
        MailboxContactAppData contact = new MailboxContactAppData(null, fields, new ProtocolVersion("14.1"), null);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinarySerializer serializer = new BinarySerializer(out);
        serializer.openTag("AirSync", "ApplicationData");
        contact.encode(serializer, true, true, false, -1, false);
        serializer.closeTag();

        MailboxContactAppData read = new MailboxContactAppData(null);
        read.parse(parserOf(out));
        // mergeFields lays the parsed device fields over the existing ones. All the written fields
        // come back, and the custom field is kept.
        Map<String, String> merged = read.mergeFields(fields);
        assertEquals("Jane", merged.get(ContactConstants.A_firstName));
        assertEquals("1980-05-17", merged.get(ContactConstants.A_birthday));
        assertEquals("JD", merged.get(ContactConstants.A_nickname));
        assertEquals("Met at the fair", merged.get(ContactConstants.A_notes));
        assertEquals("kept", merged.get("customField"));

        // a device that leaves a field out takes it off; its notes stay without a body
        out = new ByteArrayOutputStream();
        serializer = new BinarySerializer(out);
        serializer.openTag("AirSync", "ApplicationData");
        // This time the device sends only FirstName.
        serializer.textElement("POOMCONTACTS", "FirstName", "Janet");
        serializer.closeTag();
        read = new MailboxContactAppData(null);
        read.parse(parserOf(out));
        merged = read.mergeFields(fields);
        assertEquals("Janet", merged.get(ContactConstants.A_firstName));
        // lastName was not sent, so the merge removes it, while notes and the custom field stay.
        assertNull(merged.get(ContactConstants.A_lastName));
        assertEquals("Met at the fair", merged.get(ContactConstants.A_notes));
        assertEquals("kept", merged.get("customField"));

        // The instant 1980-05-16T22:00Z gives the date 1980-05-17, not the UTC day. Going back, a
        // date becomes midnight UTC on that day.
        assertEquals("1980-05-17", MailboxContactAppData.fromActiveSyncDate("1980-05-16T22:00:00.000Z"));
        assertEquals("1980-05-17T00:00:00.000Z", MailboxContactAppData.toActiveSyncDate("1980-05-17"));
    }

    @Test
    public void appointmentRoundTrip() throws Exception {
        ICalTimeZone tz = new ICalTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        Invite inv = new Invite(MailItem.Type.APPOINTMENT, "REQUEST", new TimeZoneMap(tz), true);
        inv.setUid("appt-1@example.com");
        inv.setName("Planning");
        inv.setLocation("Room 1");
        inv.setDescription("Agenda", null);
        // 1700042400000 ms is 2023-11-15 10:00 UTC, a Wednesday, which matches BYDAY=WE in the
        // rule below.
        ParsedDateTime start = ParsedDateTime.fromUTCTime(1700042400000L, tz);
        inv.setDtStart(start);
        inv.setDtEnd(start.add(3600000L));
        inv.setFreeBusy("B");
        inv.setOrganizer(new ZOrganizer("boss@example.com", "Boss"));
        inv.addAttendee(new ZAttendee("jane@example.com", "Jane", null, null, null, "IND", "REQ", "AC", Boolean.TRUE,
                null, null, null, null));
        ZRecur zr = new ZRecur("FREQ=WEEKLY;COUNT=4;BYDAY=WE", new TimeZoneMap(tz));
        // The weekly rule is the only recurrence, with no exceptions.
        inv.setRecurrence(new Recurrence.RecurrenceRule(start, inv.getEffectiveDuration(), null,
                Arrays.<Recurrence.IRecurrence>asList(new Recurrence.SimpleRepeatingRule(start,
                        inv.getEffectiveDuration(), zr, null)),
                Collections.<Recurrence.IRecurrence>emptyList()));

        MailboxCalendarAppData appt = new MailboxCalendarAppData(null, null, new ProtocolVersion("14.1"), inv);
        CalendarAppData event = appt.getCalendarAppData();
        assertEquals("appt-1@example.com", event.uid);
        // The converted event has the UID and the organizer meeting status.
        assertEquals(CalendarAppData.MEETING_STATUS_ORGANIZER, event.main.meetingStatus);
        assertNotNull(event.main.recurrence);
        assertEquals(CalendarAppData.RECURRENCE_TYPE_WEEKLY, event.main.recurrence.type);
        // Wednesday alone is mask 8, and COUNT=4 becomes four occurrences.
        assertEquals(8, event.main.recurrence.dayOfWeek);
        assertEquals(4, event.main.recurrence.occurrences);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinarySerializer serializer = new BinarySerializer(out);
        serializer.openTag("AirSync", "ApplicationData");
        // Written as plain text with a 1024 truncation size.
        appt.encode(serializer, false, true, BodyType.PlainText, 1024, 0);
        serializer.closeTag();

        MailboxCalendarAppData read = new MailboxCalendarAppData();
        read.parse(parserOf(out), false);
        assertEquals("appt-1@example.com", read.getCalendarAppData().uid);
        // The start time comes back as the same UTC milliseconds, and the body text is intact.
        assertEquals(1700042400000L, read.getCalendarAppData().main.startTime);
        assertEquals("Agenda", read.getCalendarAppData().main.body);
        // The parsed copy counts as equivalent until its subject changes.
        assertTrue(appt.isEquivalent(read));

        read.getCalendarAppData().main.subject = "Planning, moved";
        assertFalse(appt.isEquivalent(read));
    }

    /**
     * A series with a deleted and a moved instance, as a device adds it, stored in the mailbox
     * and read back; then changed without its exceptions, which stay.
     */
    @Test
    public void appointmentStoredInTheMailbox() throws Exception {
        // A fresh domain and an account with a Berlin time-zone preference give the mailbox its
        // own owner and zone.
        Provisioning prov = Provisioning.getInstance();
        prov.createDomain("calendar.example.com", new HashMap<String, Object>());
        Map<String, Object> attrs = new HashMap<String, Object>();
        attrs.put("lorlanixPrefTimeZoneId", "Europe/Berlin");
        Account account = prov.createAccount("jane@calendar.example.com", "secret", attrs);
        Mailbox mbox = MailboxManager.getInstance().getMailboxByAccount(account);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinarySerializer s = new BinarySerializer(out);
        s.openTag("AirSync", "ApplicationData");
        // The device sends its zone as an encoded blob and times in compact UTC form. The start is
        // 08:00 UTC on Monday 2024-01-08, lasting 15 minutes.
        s.textElement("POOMCAL", "TimeZone", CalendarAppData.encodeTimeZone(TimeZone.getTimeZone("Europe/Berlin")));
        s.textElement("POOMCAL", "Subject", "Standup");
        s.textElement("POOMCAL", "StartTime", "20240108T080000Z");
        s.textElement("POOMCAL", "EndTime", "20240108T081500Z");
        s.textElement("POOMCAL", "UID", "standup-1");
        s.integerElement("POOMCAL", "Reminder", 10);
        s.openTag("POOMCAL", "Recurrence");
        // Recurrence type 0 with 10 occurrences is read back as FREQ=DAILY;COUNT=10.
        s.integerElement("POOMCAL", "Type", 0);
        s.integerElement("POOMCAL", "Occurrences", 10);
        s.closeTag();
        s.openTag("POOMCAL", "Exceptions");
        s.openTag("POOMCAL", "Exception");
        // ExceptionStartTime names the original instance. The 9th is deleted, and the 10th is
        // moved to 09:00 with its own subject.
        s.integerElement("POOMCAL", "Deleted", 1);
        s.textElement("POOMCAL", "ExceptionStartTime", "20240109T080000Z");
        s.closeTag();
        s.openTag("POOMCAL", "Exception");
        s.textElement("POOMCAL", "ExceptionStartTime", "20240110T080000Z");
        s.textElement("POOMCAL", "Subject", "Standup (late)");
        s.textElement("POOMCAL", "StartTime", "20240110T090000Z");
        s.textElement("POOMCAL", "EndTime", "20240110T091500Z");
        s.closeTag();
        s.closeTag();
        s.openTag("POOMCAL", "Categories");
        // The category becomes the item's tag "Work".
        s.textElement("POOMCAL", "Category", "Work");
        s.closeTag();
        s.closeTag();

        MailboxCalendarAppData sent = new MailboxCalendarAppData();
        sent.parse(parserOf(out), false);
        // Parsed data has no organizer. setDefaultOrganizer makes the mailbox owner the organizer.
        assertFalse(sent.isOrganizer(mbox));
        sent.setDefaultOrganizer(mbox);
        assertTrue(sent.isOrganizer(mbox));
        // With no existing item, setCalendarItem creates a new item in the Calendar folder.
        CalendarItem calItem = sent.setCalendarItem(mbox, null, Mailbox.ID_FOLDER_CALENDAR, null, false);
        assertEquals(Arrays.asList("Work"), Arrays.asList(calItem.getTags()));

        // Reading the stored item back gives the UID, the Berlin zone, the 10-minute reminder, the
        // daily rule and both exceptions. The result is equivalent to what was sent.
        MailboxCalendarAppData stored = new MailboxCalendarAppData(null, calItem, new ProtocolVersion("14.1"));
        CalendarAppData event = stored.getCalendarAppData();
        assertEquals("standup-1", event.uid);
        assertEquals("Europe/Berlin", event.timeZone.getID());
        assertEquals(10, event.main.reminder);
        assertEquals("FREQ=DAILY;COUNT=10", event.main.recurrence.toRule());
        assertEquals(2, event.getExceptionCount());
        assertTrue(stored.isEquivalent(sent));
        assertFalse(stored.isDeclined());

        out = new ByteArrayOutputStream();
        // The update carries no TimeZone, UID, exceptions or categories.
        s = new BinarySerializer(out);
        s.openTag("AirSync", "ApplicationData");
        s.textElement("POOMCAL", "Subject", "Daily standup");
        s.textElement("POOMCAL", "StartTime", "20240108T080000Z");
        s.textElement("POOMCAL", "EndTime", "20240108T081500Z");
        s.openTag("POOMCAL", "Recurrence");
        s.integerElement("POOMCAL", "Type", 0);
        s.integerElement("POOMCAL", "Occurrences", 10);
        s.closeTag();
        s.closeTag();
        MailboxCalendarAppData changed = new MailboxCalendarAppData();
        changed.parse(parserOf(out), false);
        // The stored item's UID is copied in, so the update targets the same series.
        changed.getCalendarAppData().uid = calItem.getUid();
        assertFalse(stored.isEquivalent(changed));
        // Passing the existing item updates it in place: the id is unchanged, the subject is new,
        // and both exceptions and the tag stay.
        CalendarItem after = changed.setCalendarItem(mbox, null, Mailbox.ID_FOLDER_CALENDAR, calItem, false);
        assertEquals(calItem.getId(), after.getId());
        stored = new MailboxCalendarAppData(null, after, new ProtocolVersion("14.1"));
        assertEquals("Daily standup", stored.getCalendarAppData().main.subject);
        assertEquals(2, stored.getCalendarAppData().getExceptionCount());
        assertEquals(Arrays.asList("Work"), Arrays.asList(after.getTags()));
    }
}
