/*
 * Exercises Sync of the Calendar collection through Client. Appointments are put on the server by
 * building an iCalendar string and adding its invite to the Calendar folder. Device requests are
 * built by sync(), and the WBXML answers are checked by element path. Each test uses a fresh
 * account and device id, and passes the SyncKey from each answer into the next request. A "0" key
 * restarts the collection. The tests cover first and later adds, client Add, Change and Delete,
 * FilterType windows with SoftDelete, conflict choice, declined invites and replay of an old key.
 */
package com.lorlanix.zimbrasync.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lorlanix.common.calendar.ZCalendar.ZCalendarBuilder;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.zimbrasync.SyncTestSupport;
import com.lorlanix.zimbrasync.SyncTestSupport.Client;
import com.lorlanix.zimbrasync.wbxml.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sync of the Calendar folder (10), driven over HTTP as a device does. */
public class CalendarSyncTest {

    @BeforeClass
    public static void start() throws Exception {
        // Guarded in SyncTestSupport, so each test class can call it without registering twice.
        SyncTestSupport.start();
    }

    /**
     * Returns the calendar item id, which the tests compare with ServerId as a decimal string.
     */
    static int appointment(Account account, String uid, String summary, String start, String end) throws Exception {
        // DTSTAMP is fixed. start and end are UTC times in basic form, such as 20261220T100000Z.
        String ical = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:test\r\nMETHOD:PUBLISH\r\nBEGIN:VEVENT\r\nUID:" + uid
                + "\r\nSUMMARY:" + summary + "\r\nDTSTART:" + start + "\r\nDTEND:" + end
                + "\r\nDTSTAMP:20260101T000000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
        // Only the first invite parsed from the single VEVENT is added.
        Invite inv = Invite.createFromCalendar(account, null, ZCalendarBuilder.build(ical), true).get(0);
        return SyncTestSupport.mailbox(account).addInvite(null, inv, Mailbox.ID_FOLDER_CALENDAR).calItemId;
    }

    @Test
    public void firstSyncServerChangeAndClientCommands() throws Exception {
        Account account = SyncTestSupport.account("cal");
        Mailbox mbox = SyncTestSupport.mailbox(account);
        Client client = new Client(account, "caldev1");
        int first = appointment(account, "uid-1", "Planning", "20261220T100000Z", "20261220T110000Z");
        // sync() sends no GetChanges with key "0", so this answer gives only a key. The items
        // arrive in the next request.
        String key = client.post("Sync", sync("0", "10", null, null)).text("Collections/Collection/SyncKey");
        Node initial = client.post("Sync", sync(key, "10", null, null));
        assertEquals(String.valueOf(first), initial.text("Collections/Collection/Commands/Add/ServerId"));
        assertEquals("Planning", initial.text("Collections/Collection/Commands/Add/ApplicationData/Subject"));
        key = initial.text("Collections/Collection/SyncKey");

        int second = appointment(account, "uid-2", "Review", "20261221T100000Z", "20261221T110000Z");
        Node change = client.post("Sync", sync(key, "10", null, null));
        assertEquals(String.valueOf(second), change.text("Collections/Collection/Commands/Add/ServerId"));
        key = change.text("Collections/Collection/SyncKey");

        // One request carries Add, Change and Delete. The added item's id comes back under
        // Responses/Add, while the Change and Delete act on existing ids.
        Node added = client.post("Sync", sync(key, "10", null, out -> {
            out.openTag("AirSync", "Add");
            out.textElement("AirSync", "ClientId", "c1");
            out.openTag("AirSync", "ApplicationData");
            out.textElement("POOMCAL", "Subject", "From phone");
            out.textElement("POOMCAL", "StartTime", "20261222T090000Z");
            out.textElement("POOMCAL", "EndTime", "20261222T100000Z");
            out.textElement("POOMCAL", "UID", "phone-uid-1");
            out.closeTag();
            out.closeTag();
            // Keeps the "Planning" time slot and changes only the subject.
            change(first, "Planning moved").write(out);
            out.openTag("AirSync", "Delete");
            out.textElement("AirSync", "ServerId", String.valueOf(second));
            out.closeTag();
        }));
        String newId = added.text("Collections/Collection/Responses/Add/ServerId");
        assertNotNull(newId);
        assertEquals("From phone", mbox.getCalendarItemById(null, Integer.parseInt(newId)).getSubject());
        assertEquals("Planning moved", mbox.getCalendarItemById(null, first).getSubject());
        // A Delete from the device moves the appointment to Trash, so looking it up by id still
        // works.
        assertEquals(Mailbox.ID_FOLDER_TRASH, mbox.getItemById(null, second, MailItem.Type.APPOINTMENT).getFolderId());
    }

    @Test
    public void filterTypeLeavesOutPastAppointments() throws Exception {
        Account account = SyncTestSupport.account("calf");
        Client client = new Client(account, "calfdev1");
        int old = appointment(account, "old-1", "Long ago", "20200101T100000Z", "20200101T110000Z");
        int recent = appointment(account, "new-1", "Soon", "20261230T100000Z", "20261230T110000Z");
        // A lone 2020 instance with a RECURRENCE-ID and an organizer, added with METHOD:REQUEST.
        // It is synced as an item-invite with a ServerId of its own.
        String orphan = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:test\r\nMETHOD:REQUEST\r\nBEGIN:VEVENT\r\nUID:orph-1"
                + "\r\nSUMMARY:One instance\r\nRECURRENCE-ID:20200106T100000Z\r\nDTSTART:20200106T100000Z"
                + "\r\nDTEND:20200106T110000Z\r\nDTSTAMP:20200101T000000Z\r\nORGANIZER:mailto:boss@example.test"
                + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
        Mailbox.AddInviteData instance = SyncTestSupport.mailbox(account).addInvite(null,
                Invite.createFromCalendar(account, null, ZCalendarBuilder.build(orphan), false).get(0), Mailbox.ID_FOLDER_CALENDAR);
        // The filter goes in Options on both the key "0" request and the next one.
        String key = client.post("Sync", sync("0", "10", filter("4"), null)).text("Collections/Collection/SyncKey");
        Node twoWeeks = client.post("Sync", sync(key, "10", filter("4"), null));
        // Under filter 4, only "recent" is added. The 2020 appointment and the 2020 instance are
        // left out.
        assertEquals(1, twoWeeks.all("Add").size());
        assertEquals(String.valueOf(recent), twoWeeks.text("Collections/Collection/Commands/Add/ServerId"));
        // Key "0" restarts the collection with filter 0, so the next answer adds all three: both
        // appointments and the instance.
        Node all = client.post("Sync", sync("0", "10", filter("0"), null));
        key = all.text("Collections/Collection/SyncKey");
        Node both = client.post("Sync", sync(key, "10", filter("0"), null));
        assertEquals(3, both.all("Add").size());
        // narrowing the filter takes the old appointment and the old instance (item-invite) off the device, once each
        Node narrowed = client.post("Sync", sync(both.text("Collections/Collection/SyncKey"), "10", filter("4"), null));
        List<String> softDeleted = new ArrayList<>();
        for (Node softDelete : narrowed.all("SoftDelete")) {
            // Collects the ServerIds in answer order, so the assert below checks both order and
            // count.
            softDeleted.add(softDelete.text("ServerId"));
        }
        // An instance's ServerId joins item and invite ids. For example, item 300 with invite 2
        // gives "300-2".
        assertEquals(Arrays.asList(instance.calItemId + "-" + instance.invId, String.valueOf(old)), softDeleted);
    }

    static SyncTestSupport.Body filter(String type) {
        // Goes inside Options, as the options argument of sync().
        return out -> out.textElement("AirSync", "FilterType", type);
    }

    /**
     * A Change for the given ServerId. The times are fixed at the "Planning" slot, and only the
     * subject varies.
     */
    static SyncTestSupport.Body change(int id, String subject) {
        return out -> {
            out.openTag("AirSync", "Change");
            out.textElement("AirSync", "ServerId", String.valueOf(id));
            out.openTag("AirSync", "ApplicationData");
            out.textElement("POOMCAL", "Subject", subject);
            out.textElement("POOMCAL", "StartTime", "20261220T100000Z");
            out.textElement("POOMCAL", "EndTime", "20261220T110000Z");
            out.closeTag();
            out.closeTag();
        };
    }

    @Test
    public void conflictsDeclinedItemsAndStaleKey() throws Exception {
        Account account = SyncTestSupport.account("calr");
        Mailbox mbox = SyncTestSupport.mailbox(account);
        Client client = new Client(account, "calrdev1");
        int id = appointment(account, "r-1", "Draft", "20261220T100000Z", "20261220T110000Z");
        String ical = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:test\r\nMETHOD:REQUEST\r\nBEGIN:VEVENT\r\nUID:r-2"
                + "\r\nSUMMARY:Invited\r\nDTSTART:20261221T100000Z\r\nDTEND:20261221T110000Z\r\nDTSTAMP:20261201T000000Z"
                + "\r\nORGANIZER:mailto:boss@example.test\r\nATTENDEE;PARTSTAT=NEEDS-ACTION:mailto:" + account.getName()
                + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
        // Invited with NEEDS-ACTION for this account, so its status can be changed below.
        int invited = mbox.addInvite(null, Invite.createFromCalendar(account, null, ZCalendarBuilder.build(ical), false).get(0),
                Mailbox.ID_FOLDER_CALENDAR).calItemId;
        // The key from the first "0" request, kept to be replayed after newer keys have replaced
        // it.
        String stale = client.post("Sync", sync("0", "10", null, null)).text("Collections/Collection/SyncKey");
        Node initial = client.post("Sync", sync(stale, "10", null, null));
        // Both the appointment and the invite arrive as Adds.
        assertEquals(2, initial.all("Add").size());
        String key = initial.text("Collections/Collection/SyncKey");

        // edited on both sides: the server's version wins by default, and a declined invite leaves the device
        appointment(account, "r-1", "Server edit", "20261220T100000Z", "20261220T110000Z");
        // Sets this account's participation status on the invite to "DE".
        mbox.modifyPartStat(null, invited, null, null, account.getName(), null, null, "DE", false, 0, 0);
        // The phone's own Change to the same item goes in with the server edit still unsent.
        Node serverWins = client.post("Sync", sync(key, "10", null, change(id, "Phone edit")));
        assertEquals("Server edit", mbox.getCalendarItemById(null, id).getSubject());
        assertEquals("Server edit", serverWins.text("Collections/Collection/Commands/Change/ApplicationData/Subject"));
        assertEquals(String.valueOf(invited), serverWins.text("Collections/Collection/Commands/Delete/ServerId"));
        key = serverWins.text("Collections/Collection/SyncKey");

        // Conflict 0: the client's version wins
        appointment(account, "r-1", "Server again", "20261220T100000Z", "20261220T110000Z");
        // Conflict 0 is sent in Options, so this time the phone's Change is kept.
        client.post("Sync", sync(key, "10", out -> out.textElement("AirSync", "Conflict", "0"), change(id, "Phone edit")));
        assertEquals("Phone edit", mbox.getCalendarItemById(null, id).getSubject());

        // a stale key: the client is asked to retry once, then told it is out of sync
        assertEquals("1", client.post("Sync", sync(stale, "10", null, null)).text("Collections/Collection/Status"));
        assertEquals("3", client.post("Sync", sync(stale, "10", null, null)).text("Collections/Collection/Status"));
    }

    /**
     * Builds a Sync request for one collection. GetChanges is added only when the key is not "0",
     * and Options always come before Commands.
     */
    static byte[] sync(String key, String collection, SyncTestSupport.Body options, SyncTestSupport.Body commands)
            throws Exception {
        return SyncTestSupport.wbxml(out -> {
            out.openTag("AirSync", "Sync");
            out.openTag("AirSync", "Collections");
            out.openTag("AirSync", "Collection");
            out.textElement("AirSync", "SyncKey", key);
            out.textElement("AirSync", "CollectionId", collection);
            if (!"0".equals(key)) {
                out.textElement("AirSync", "GetChanges", "1");
            }
            if (options != null) {
                out.openTag("AirSync", "Options");
                options.write(out);
                out.closeTag();
            }
            if (commands != null) {
                out.openTag("AirSync", "Commands");
                commands.write(out);
                out.closeTag();
            }
            // Closes Collection, Collections and Sync, in that order.
            out.closeTag();
            out.closeTag();
            out.closeTag();
        });
    }
}
