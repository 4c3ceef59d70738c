/*
 * Drives Sync requests for mail collections over HTTP through SyncTestSupport.Client and checks
 * both directions: server mail reaching the device as Adds, Changes, Deletes and SoftDeletes, and
 * device Changes, Deletes and Adds changing the mailbox. Each test uses its own account and device
 * id, so the sync state of one test never leaks into another. Requests are built as WBXML by sync,
 * which writes the collection frame and leaves options and commands to a lambda; replies are read
 * as Node trees by path. A conversation starts with key "0", and the key each reply returns must
 * be sent with the next request to get changes.
 */
package com.lorlanix.zimbrasync.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.DeliveryOptions;
import com.lorlanix.cs.mailbox.Flag;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.zimbrasync.SyncTestSupport;
import com.lorlanix.zimbrasync.SyncTestSupport.Client;
import com.lorlanix.zimbrasync.wbxml.Node;

import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sync of the Inbox (class Email), driven over HTTP as a device does. */
public class EmailSyncTest {

    /**
     * Starts the shared test server before the tests of this class; each test then makes its own
     * account.
     */
    @BeforeClass
    public static void start() throws Exception {
        SyncTestSupport.start();
    }

    @Test
    public void inboxSyncFollowsBothSides() throws Exception {
        // A fresh account and device id give this test its own mailbox and its own sync state.
        Client client = new Client(SyncTestSupport.account("em"), "emdev1");
        Mailbox mbox = SyncTestSupport.mailbox(client.account);
        // Dated before the late one's second: the sync tracks mail by its date in seconds.
        Message hello = deliver(mbox, "Hello", "hello there", System.currentTimeMillis() - 60_000L);
        Message old = deliver(mbox, "Old", "old news", System.currentTimeMillis() - 3_600_000L);

        // Key "0" only primes the state: the reply has status 1 and no Commands, and sync leaves
        // out GetChanges for this key.
        Node first = client.post("Sync", sync("0", out -> { }));
        assertEquals("1", first.text("Collections/Collection/Status"));
        assertNull(first.find("Collections/Collection/Commands"));
        // With the key from the first reply, both existing messages come as Adds; ids are compared
        // sorted, so the server's order does not matter.
        Node second = client.post("Sync", sync(key(first), out -> { }));
        assertEquals(ids(hello, old), addedIds(second));
        Node helloAdd = added(second, hello);
        assertEquals("Hello", helloAdd.text("ApplicationData/Subject"));
        assertEquals("hello there", helloAdd.text("ApplicationData/Body/Data").trim());
        // Read is "0" because deliver sets the unread flag.
        assertEquals("0", helloAdd.text("ApplicationData/Read"));

        // Delivered after the second sync, so at the third sync only this message is new.
        Message late = deliver(mbox, "Late", "late mail", System.currentTimeMillis());
        Node third = client.post("Sync", sync(key(second), out -> { }));
        assertEquals(ids(late), addedIds(third));

        // One request carries a Change marking hello read and flagged (FlagStatus 2) and a Delete
        // of old; the three closeTags after FlagStatus end Flag, ApplicationData and Change, and
        // the last one ends Commands.
        Node fourth = client.post("Sync", sync(key(third), out -> {
            out.openTag("AirSync", "Commands");
            out.openTag("AirSync", "Change");
            out.textElement("AirSync", "ServerId", String.valueOf(hello.getId()));
            out.openTag("AirSync", "ApplicationData");
            out.integerElement("POOMMAIL", "Read", 1);
            out.openTag("POOMMAIL", "Flag");
            out.integerElement("POOMMAIL", "FlagStatus", 2);
            out.closeTag();
            out.closeTag();
            out.closeTag();
            out.openTag("AirSync", "Delete");
            out.textElement("AirSync", "ServerId", String.valueOf(old.getId()));
            out.closeTag();
            out.closeTag();
        }));
        assertEquals("1", fourth.text("Collections/Collection/Status"));
        Message changed = mbox.getMessageById(null, hello.getId());
        assertFalse(changed.isUnread());
        assertTrue(changed.isFlagged());
        // A Delete from the device moves the message to Trash rather than removing it, as this
        // assertion checks.
        assertEquals(Mailbox.ID_FOLDER_TRASH, mbox.getItemById(null, old.getId(), MailItem.Type.MESSAGE).getFolderId());

        // Server-side changes: a read mark comes down as a Change, a deletion as a Delete.
        mbox.alterTag(null, late.getId(), MailItem.Type.MESSAGE, Flag.FlagInfo.UNREAD, false, null);
        mbox.delete(null, hello.getId(), MailItem.Type.MESSAGE);
        Node fifth = client.post("Sync", sync(key(fourth), out -> { }));
        // The reply to the next key holds both server changes: late's read mark as a Change with
        // Read "1", hello's deletion as a Delete.
        assertEquals("1", fifth.text("Collections/Collection/Commands/Change/ApplicationData/Read"));
        assertEquals(String.valueOf(late.getId()), fifth.text("Collections/Collection/Commands/Change/ServerId"));
        assertEquals(String.valueOf(hello.getId()), fifth.text("Collections/Collection/Commands/Delete/ServerId"));
    }

    @Test
    public void bodyPreferenceAndFilterTypeApply() throws Exception {
        Client client = new Client(SyncTestSupport.account("bp"), "bpdev1");
        Mailbox mbox = SyncTestSupport.mailbox(client.account);
        // One hour old, inside the window that FilterType 1 keeps in this test; ancient is three
        // days old (3 × 86,400,000 ms = 259,200,000 ms) and falls outside it.
        Message recent = deliver(mbox, "Recent", "a body longer than ten", System.currentTimeMillis() - 3_600_000L);
        Message ancient = deliver(mbox, "Ancient", "long ago", System.currentTimeMillis() - 3 * 86_400_000L);

        // options(out, 1, 1, 10) asks for filter 1, body type 1 and truncation at 10 characters;
        // the same options go with the priming request too.
        Node first = client.post("Sync", sync("0", out -> options(out, 1, 1, 10)));
        Node oneDay = client.post("Sync", sync(key(first), out -> options(out, 1, 1, 10)));
        assertEquals(ids(recent), addedIds(oneDay));
        // Truncation at 10: the first 7 characters "a body " plus "..." make exactly 10, and
        // Truncated is "1".
        assertEquals("a body ...", added(oneDay, recent).text("ApplicationData/Body/Data"));
        assertEquals("1", added(oneDay, recent).text("ApplicationData/Body/Truncated"));

        // Widening to filter 0 with body type 4 and a large truncation brings ancient as a new
        // Add; its body holds the whole message with headers, hence the Subject line.
        Node all = client.post("Sync", sync(key(oneDay), out -> options(out, 0, 4, 100000)));
        assertEquals(ids(ancient), addedIds(all));
        assertTrue(added(all, ancient).text("ApplicationData/Body/Data").contains("Subject: Ancient"));

        // Narrowing back to filter 1 takes ancient off the device as a SoftDelete, not as a
        // Delete.
        Node narrowed = client.post("Sync", sync(key(all), out -> options(out, 1, 1, 10)));
        assertEquals(String.valueOf(ancient.getId()), narrowed.text("Collections/Collection/Commands/SoftDelete/ServerId"));
    }

    @Test
    public void clientAddSavesADraft() throws Exception {
        Client client = new Client(SyncTestSupport.account("dr"), "drdev1");
        // Runs under protocol 16.0 and syncs the Drafts folder rather than the Inbox.
        client.version = "16.0";
        Mailbox mbox = SyncTestSupport.mailbox(client.account);
        Node first = client.post("Sync", sync(Mailbox.ID_FOLDER_DRAFTS, "0", out -> { }));
        // A client Add with ClientId c1 and a plain-text body (Type 1); the reply answers it under
        // Responses/Add with a Status and the ServerId of the new message.
        Node added = client.post("Sync", sync(Mailbox.ID_FOLDER_DRAFTS, key(first), out -> {
            out.openTag("AirSync", "Commands");
            out.openTag("AirSync", "Add");
            out.textElement("AirSync", "ClientId", "c1");
            out.openTag("AirSync", "ApplicationData");
            out.textElement("POOMMAIL", "To", "friend@" + SyncTestSupport.DOMAIN);
            out.textElement("POOMMAIL", "Subject", "Draft one");
            out.openTag("AirSyncBase", "Body");
            out.integerElement("AirSyncBase", "Type", 1);
            out.textElement("AirSyncBase", "Data", "to be finished");
            out.closeTag();
            out.closeTag();
            out.closeTag();
            out.closeTag();
        }));
        assertEquals("1", added.text("Collections/Collection/Responses/Add/Status"));
        Message draft = mbox.getMessageById(null, Integer.parseInt(added.text("Collections/Collection/Responses/Add/ServerId")));
        assertEquals(Mailbox.ID_FOLDER_DRAFTS, draft.getFolderId());
        assertEquals("Draft one", draft.getSubject());
        // The saved draft's MIME content holds the body text the device sent.
        assertTrue(new String(draft.getContent(), "UTF-8").contains("to be finished"));
    }

    @Test
    public void syncRefusalsStaleKeysAndTheEmptySyncThatRepeatsTheLastOne() throws Exception {
        Client client = new Client(SyncTestSupport.account("sr"), "srdev1");
        Mailbox mbox = SyncTestSupport.mailbox(client.account);
        // A Sync with no body, before any Sync it could repeat, gets status 13 at the top level.
        assertEquals("13", client.post("Sync", null).text("Status"));
        // An unknown collection id (9999) gets 12, and a key the server never issued gets 3.
        assertEquals("12", client.post("Sync", sync(9999, "0", out -> { })).text("Status"));
        assertEquals("3", client.post("Sync", sync("{x}1", out -> { })).text("Status"));
        // A Sync holding only a Wait of 100 is refused with 14, and the reply gives 59 as the
        // Limit.
        Node wait = client.post("Sync", SyncTestSupport.wbxml(out -> {
            out.openTag("AirSync", "Sync");
            out.integerElement("AirSync", "Wait", 100);
            out.closeTag();
        }));
        assertEquals("14", wait.text("Status"));
        assertEquals("59", wait.text("Limit"));

        // stale is the key of the priming reply; using it once moves the state on, so it is no
        // longer the latest key.
        deliver(mbox, "First", "one", System.currentTimeMillis() - 60_000L);
        String stale = key(client.post("Sync", sync("0", out -> { })));
        client.post("Sync", sync(stale, out -> { }));
        Message late = deliver(mbox, "Later", "more", System.currentTimeMillis());
        // A Sync with no body repeats the last request, so its reply carries the mail delivered
        // since.
        Node repeated = client.post("Sync", null);
        assertEquals(ids(late), addedIds(repeated));
        // A stale key is answered once with the latest key, to retry with; the next time with status 3.
        assertEquals(key(repeated), key(client.post("Sync", sync(stale, out -> { }))));
        assertEquals("3", client.post("Sync", sync(stale, out -> { })).text("Collections/Collection/Status"));
    }

    @Test
    public void htmlMailComesAsTextUnlessHtmlIsPreferred() throws Exception {
        Account account = SyncTestSupport.account("ht");
        MimeMessage mm = new MimeMessage(Session.getInstance(new Properties()));
        mm.setSubject("Html");
        mm.setContent("<html><body><p>Bold <b>news</b></p><script>x()</script></body></html>", "text/html; charset=utf-8");
        mm.saveChanges();
        SyncTestSupport.mailbox(account).addMessage(null, new ParsedMessage(mm, System.currentTimeMillis(), false),
                new DeliveryOptions().setFolderId(Mailbox.ID_FOLDER_INBOX), null);
        // Body types 1 and 2 in turn, each with a new device id, so each run starts from key "0"
        // with its own state.
        for (int type = 1; type <= 2; type++) {
            // Copied because the lambda can capture only an effectively final variable, and type
            // changes in the loop.
            int bodyType = type;
            Client device = new Client(account, "htdev" + type);
            Node first = device.post("Sync", sync("0", out -> options(out, 0, bodyType, 1000)));
            Node body = device.post("Sync", sync(key(first), out -> options(out, 0, bodyType, 1000))).find(
                    "Collections/Collection/Commands/Add/ApplicationData/Body");
            assertEquals(String.valueOf(type), body.text("Type"));
            // Type 1 gives the text with tags and the script removed, "Bold news"; type 2 gives
            // the HTML as it was stored.
            assertEquals(type == 1 ? "Bold news" : mm.getContent(), body.text("Data").trim());
        }
    }

    /**
     * Writes an Options element: FilterType, then a BodyPreference with body Type and
     * TruncationSize; callers pass the three values in that order.
     */
    static void options(com.lorlanix.zimbrasync.wbxml.BinarySerializer out, int filterType, int bodyType,
            int truncation) throws Exception {
        out.openTag("AirSync", "Options");
        out.integerElement("AirSync", "FilterType", filterType);
        out.openTag("AirSyncBase", "BodyPreference");
        out.integerElement("AirSyncBase", "Type", bodyType);
        out.integerElement("AirSyncBase", "TruncationSize", truncation);
        out.closeTag();
        out.closeTag();
    }

    /**
     * Builds a one-part text message and adds it to the Inbox with the unread flag; date sets both
     * the Date header and the received date given to ParsedMessage, the date the first test's
     * comment says the sync tracks.
     */
    static Message deliver(Mailbox mbox, String subject, String body, long date) throws Exception {
        MimeMessage mm = new MimeMessage(Session.getInstance(new Properties()));
        mm.setFrom("sender@" + SyncTestSupport.DOMAIN);
        mm.setRecipients(javax.mail.Message.RecipientType.TO, "me@" + SyncTestSupport.DOMAIN);
        mm.setSubject(subject);
        mm.setSentDate(new Date(date));
        mm.setText(body);
        mm.saveChanges();
        return mbox.addMessage(null, new ParsedMessage(mm, date, false),
                new DeliveryOptions().setFolderId(Mailbox.ID_FOLDER_INBOX).setFlags(Flag.BITMASK_UNREAD), null);
    }

    /**
     * The key of the first Collection in a Sync reply, which the next request of the conversation
     * must carry.
     */
    static String key(Node response) {
        return response.text("Collections/Collection/SyncKey");
    }

    /**
     * The Add whose ServerId is the message's id; orElseThrow fails the test with
     * NoSuchElementException when the reply has no such Add.
     */
    static Node added(Node response, Message msg) {
        return response.all("Add").stream().filter(add -> add.text("ServerId").equals(String.valueOf(msg.getId())))
                .findFirst().orElseThrow();
    }

    /**
     * ServerIds of all Adds in the reply, sorted as strings, so they compare with ids whatever
     * order the server used.
     */
    static List<String> addedIds(Node response) {
        return response.all("Add").stream().map(add -> add.text("ServerId")).sorted().collect(Collectors.toList());
    }

    /**
     * Message ids as strings, in the same string order as addedIds; for example "9" sorts after
     * "10".
     */
    static List<String> ids(Message... messages) {
        return java.util.Arrays.stream(messages).map(m -> String.valueOf(m.getId())).sorted().collect(Collectors.toList());
    }

    /** A Sync of the Inbox with the key; the rest of the collection (options, commands) is written by rest. */
    static byte[] sync(String key, SyncTestSupport.Body rest) throws Exception {
        return sync(Mailbox.ID_FOLDER_INBOX, key, rest);
    }

    /**
     * Builds the Sync, Collections and Collection frame for one folder; GetChanges is written for
     * every key except "0", and the three closeTags end Collection, Collections and Sync after
     * rest has written its part.
     */
    static byte[] sync(int folderId, String key, SyncTestSupport.Body rest) throws Exception {
        return SyncTestSupport.wbxml(out -> {
            out.openTag("AirSync", "Sync");
            out.openTag("AirSync", "Collections");
            out.openTag("AirSync", "Collection");
            out.textElement("AirSync", "SyncKey", key);
            out.textElement("AirSync", "CollectionId", String.valueOf(folderId));
            if (!"0".equals(key)) {
                out.emptyElement("AirSync", "GetChanges");
            }
            rest.write(out);
            out.closeTag();
            out.closeTag();
            out.closeTag();
        });
    }
}
