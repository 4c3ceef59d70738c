/*
 * Runs the same device-driven Sync checks as the calendar tests, for the Contacts (7) and Tasks
 * (15) collections, reusing CalendarSyncTest.sync to build requests. Contacts are created from
 * field maps, and tasks from VTODO iCalendar added to the Tasks folder. Each test threads SyncKeys
 * from answer to request on a fresh account and device. Further tests check that a window of one
 * spreads two contacts over two answers even when cached sync state is dropped between them. They
 * also check that a key issued for one collection is refused for another.
 */
package com.lorlanix.zimbrasync.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lorlanix.common.calendar.ZCalendar.ZCalendarBuilder;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.Contact;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.mime.ParsedContact;
import com.lorlanix.zimbrasync.SyncTestSupport;
import com.lorlanix.zimbrasync.SyncTestSupport.Client;
import com.lorlanix.zimbrasync.wbxml.Node;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sync of the Contacts (7) and Tasks (15) folders, driven over HTTP as a device does. */
public class ContactsTasksSyncTest {

    @BeforeClass
    public static void start() throws Exception {
        // Guarded in SyncTestSupport, so calling it from each test class registers only once.
        SyncTestSupport.start();
    }

    /**
     * Returns the contact's item id, which the answers carry as ServerId.
     */
    static int contact(Mailbox mbox, String first, String email) throws Exception {
        Map<String, String> fields = new HashMap<>();
        fields.put("firstName", first);
        fields.put("email", email);
        return mbox.createContact(null, new ParsedContact(fields, null), Mailbox.ID_FOLDER_CONTACTS, null).getId();
    }

    static int task(Account account, String uid, String summary) throws Exception {
        // A VTODO with start and due times. It goes into the Tasks folder, and the added item is
        // later checked to be of type TASK.
        String ical = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:test\r\nMETHOD:PUBLISH\r\nBEGIN:VTODO\r\nUID:" + uid
                + "\r\nSUMMARY:" + summary + "\r\nDTSTART:20261220T100000Z\r\nDUE:20261224T100000Z"
                + "\r\nDTSTAMP:20260101T000000Z\r\nEND:VTODO\r\nEND:VCALENDAR\r\n";
        Invite inv = Invite.createFromCalendar(account, null, ZCalendarBuilder.build(ical), true).get(0);
        return SyncTestSupport.mailbox(account).addInvite(null, inv, Mailbox.ID_FOLDER_TASKS).calItemId;
    }

    @Test
    public void contactsFirstSyncServerChangeAndClientCommands() throws Exception {
        Account account = SyncTestSupport.account("con");
        Mailbox mbox = SyncTestSupport.mailbox(account);
        Client client = new Client(account, "condev1");
        int ann = contact(mbox, "Ann", "ann@example.test");
        // Key "0" returns only a key, and the contacts arrive in the next request.
        String key = client.post("Sync", CalendarSyncTest.sync("0", "7", null, null)).text("Collections/Collection/SyncKey");
        Node initial = client.post("Sync", CalendarSyncTest.sync(key, "7", null, null));
                assertEquals(String.valueOf(ann), initial.text("Collections/Collection/Commands/Add/ServerId"));
        assertEquals("Ann", initial.text("Collections/Collection/Commands/Add/ApplicationData/FirstName"));
        key = initial.text("Collections/Collection/SyncKey");

        // Added after the first key, so it comes as a later Add rather than in the first batch.
        int bob = contact(mbox, "Bob", "bob@example.test");
        Node change = client.post("Sync", CalendarSyncTest.sync(key, "7", null, null));
        assertEquals(String.valueOf(bob), change.text("Collections/Collection/Commands/Add/ServerId"));
        key = change.text("Collections/Collection/SyncKey");

        // Add, Change and Delete travel in one request. Only the Add gets an entry under
        // Responses.
        Node answer = client.post("Sync", CalendarSyncTest.sync(key, "7", null, out -> {
            out.openTag("AirSync", "Add");
            out.textElement("AirSync", "ClientId", "c1");
            out.openTag("AirSync", "ApplicationData");
            out.textElement("POOMCONTACTS", "FirstName", "Cid");
            out.textElement("POOMCONTACTS", "Email1Address", "cid@example.test");
            out.closeTag();
            out.closeTag();
            out.openTag("AirSync", "Change");
            out.textElement("AirSync", "ServerId", String.valueOf(ann));
            out.openTag("AirSync", "ApplicationData");
            out.textElement("POOMCONTACTS", "FirstName", "Anne");
            out.textElement("POOMCONTACTS", "Email1Address", "ann@example.test");
            out.closeTag();
            out.closeTag();
            out.openTag("AirSync", "Delete");
            out.textElement("AirSync", "ServerId", String.valueOf(bob));
            out.closeTag();
        }));
        String cid = answer.text("Collections/Collection/Responses/Add/ServerId");
        assertNotNull(cid);
        // FirstName from the device is stored under the "firstName" field.
        assertEquals("Cid", ((Contact) mbox.getItemById(null, Integer.parseInt(cid), MailItem.Type.CONTACT)).get("firstName"));
        assertEquals("Anne", ((Contact) mbox.getItemById(null, ann, MailItem.Type.CONTACT)).get("firstName"));
        // A Delete from the device moves the contact to Trash, so it can still be found by id.
        assertEquals(Mailbox.ID_FOLDER_TRASH, mbox.getItemById(null, bob, MailItem.Type.CONTACT).getFolderId());

        // a contact deleted on the server leaves the device
        mbox.delete(null, Integer.parseInt(cid), MailItem.Type.CONTACT);
        // Uses the key from the Add/Change/Delete answer, not the earlier one.
        Node deleted = client.post("Sync", CalendarSyncTest.sync(answer.text("Collections/Collection/SyncKey"), "7", null, null));
        assertEquals(cid, deleted.text("Collections/Collection/Commands/Delete/ServerId"));
    }

    @Test
    public void tasksFirstSyncServerChangeAndClientCommands() throws Exception {
        Account account = SyncTestSupport.account("task");
        Mailbox mbox = SyncTestSupport.mailbox(account);
        Client client = new Client(account, "taskdev1");
        int first = task(account, "t-1", "Write report");
        String key = client.post("Sync", CalendarSyncTest.sync("0", "15", null, null)).text("Collections/Collection/SyncKey");
        Node initial = client.post("Sync", CalendarSyncTest.sync(key, "15", null, null));
                assertEquals(String.valueOf(first), initial.text("Collections/Collection/Commands/Add/ServerId"));
        assertEquals("Write report", initial.text("Collections/Collection/Commands/Add/ApplicationData/Subject"));
        key = initial.text("Collections/Collection/SyncKey");

        int second = task(account, "t-2", "Call back");
        Node change = client.post("Sync", CalendarSyncTest.sync(key, "15", null, null));
        assertEquals(String.valueOf(second), change.text("Collections/Collection/Commands/Add/ServerId"));
        key = change.text("Collections/Collection/SyncKey");

        Node answer = client.post("Sync", CalendarSyncTest.sync(key, "15", null, out -> {
            out.openTag("AirSync", "Add");
            out.textElement("AirSync", "ClientId", "c1");
            out.openTag("AirSync", "ApplicationData");
            out.textElement("POOMTASKS", "Subject", "Buy milk");
            // Task dates use the extended form with milliseconds, unlike the basic-form times in
            // the calendar tests.
            out.textElement("POOMTASKS", "UtcDueDate", "2026-12-23T10:00:00.000Z");
            out.closeTag();
            out.closeTag();
            out.openTag("AirSync", "Change");
            out.textElement("AirSync", "ServerId", String.valueOf(first));
            out.openTag("AirSync", "ApplicationData");
            out.textElement("POOMTASKS", "Subject", "Write report");
            // Complete 1 with a DateCompleted is read back below as the invite status "COMP".
            out.textElement("POOMTASKS", "Complete", "1");
            out.textElement("POOMTASKS", "DateCompleted", "2026-12-21T10:00:00.000Z");
            out.closeTag();
            out.closeTag();
            out.openTag("AirSync", "Delete");
            out.textElement("AirSync", "ServerId", String.valueOf(second));
            out.closeTag();
        }));
        String added = answer.text("Collections/Collection/Responses/Add/ServerId");
        assertNotNull(added);
        assertEquals("Buy milk", mbox.getCalendarItemById(null, Integer.parseInt(added)).getSubject());
        // An item added through the Tasks collection is stored as a TASK, not as an appointment.
        assertEquals(MailItem.Type.TASK, mbox.getCalendarItemById(null, Integer.parseInt(added)).getType());
        assertEquals("COMP", mbox.getCalendarItemById(null, first).getDefaultInviteOrNull().getStatus());
        assertEquals(Mailbox.ID_FOLDER_TRASH, mbox.getItemById(null, second, MailItem.Type.TASK).getFolderId());
    }

    @Test
    public void contactsLeftOverForTheNextWindow() throws Exception {
        Account account = SyncTestSupport.account("conwin");
        // With a window of 1, the two contacts take two answers, one Add in each.
        account.modify(Map.of("lorlanixSyncWindowSize", "1"));
        Mailbox mbox = SyncTestSupport.mailbox(account);
        Client client = new Client(account, "conwin1");
        int ann = contact(mbox, "Ann", "ann@example.test");
        int bob = contact(mbox, "Bob", "bob@example.test");
        String key = client.post("Sync", CalendarSyncTest.sync("0", "7", null, null)).text("Collections/Collection/SyncKey");
        Node first = client.post("Sync", CalendarSyncTest.sync(key, "7", null, null));
        // The cache key joins mailbox id, device id, folder name and collection id. For mailbox 12
        // it would be "12:conwin1:Contacts:7". It must match the cache's own key for the
        // invalidation to take effect.
        SyncStateCache.getInstance().invalidate(mbox.getId() + ":conwin1:Contacts:7"); // read back, as after a restart
        Node second = client.post("Sync", CalendarSyncTest.sync(first.text("Collections/Collection/SyncKey"), "7", null, null));
        // The comparison is order-free, so either contact may come first. If both answers held the
        // same id, Set.of would throw, and that fails the test too.
        assertEquals(Set.of(String.valueOf(ann), String.valueOf(bob)), Set.of(first.text("Collections/Collection/Commands/Add/ServerId"),
                second.text("Collections/Collection/Commands/Add/ServerId")));
    }

    @Test
    public void keyOfAnotherCollectionIsRefused() throws Exception {
        // A fresh account and device, so neither collection has state from other tests.
        Client client = new Client(SyncTestSupport.account("conkey"), "conkey1");
        String contactsKey = client.post("Sync", CalendarSyncTest.sync("0", "7", null, null)).text("Collections/Collection/SyncKey");
        // Starts Tasks as well, so collection 15 has a key of its own before the Contacts key is
        // sent against it.
        client.post("Sync", CalendarSyncTest.sync("0", "15", null, null));
        // Expects status 3 when the Contacts key is sent with collection 15.
        assertEquals("3", client.post("Sync", CalendarSyncTest.sync(contactsKey, "15", null, null)).text("Status"));
    }
}
