/*
 * Tests the Ping command against an Inbox that a device has fully synced. A change made before the
 * Ping is reported at once, an idle Ping lasts its whole heartbeat, and a delivery during the wait
 * ends it early. The private helpers build the Sync and Ping bodies, and deliver adds a plain
 * message straight to the Inbox. An empty Ping relies on the interval and folders the same device
 * sent in an earlier Ping. The class setup lowers the minimum heartbeat to 2 seconds so that short
 * heartbeats can be tested.
 */
package com.lorlanix.zimbrasync.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorlanix.common.localconfig.LC;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.DeliveryContext;
import com.lorlanix.cs.mailbox.DeliveryOptions;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.cs.util.JMSession;
import com.lorlanix.zimbrasync.SyncTestSupport;
import com.lorlanix.zimbrasync.SyncTestSupport.Client;
import com.lorlanix.zimbrasync.wbxml.Node;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Ping command: folders that change within the heartbeat, and intervals out of range. */
public class PingTest {

    /**
     * The Inbox id as text, used as the Sync collection, as the folder each Ping watches, and as
     * the folder the answers must name.
     */
    private static final String INBOX = String.valueOf(Mailbox.ID_FOLDER_INBOX);

    @BeforeClass
    public static void start() throws Exception {
        SyncTestSupport.start();
        // With the minimum at 2, ping(3) is accepted and ping(1) falls below the range.
        LC.lorlanix_activesync_heartbeat_interval_min.setDefault(2);
    }

    @Test
    public void answersChangedFoldersAtOnceOrWhenTheyChange() throws Exception {
        Account account = SyncTestSupport.account("ping");
        Mailbox mbox = SyncTestSupport.mailbox(account);
        Client client = new Client(account, "pingdev1");
        client.post("FolderSync", FolderSyncTest.folderSync("0"));
        deliver(mbox, "first");
        // Key 0 only yields a key, the second sync returns the first message, and the third
        // acknowledges it, so nothing is pending for this device.
        String key = sync(client, "0").text("Collections/Collection/SyncKey");
        key = sync(client, key).text("Collections/Collection/SyncKey");
        sync(client, key);

        // A change made before the Ping answers at once.
        deliver(mbox, "second");
        Node changed = client.post("Ping", ping(60));
        // Status 2 lists changed folders; here it is the Inbox, because "second" arrived after the
        // last sync.
        assertEquals("2", changed.text("Status"));
        assertEquals(INBOX, changed.text("Folders/Folder"));

        // With nothing new the Ping waits out its heartbeat (status 1); a message that arrives
        // within the heartbeat ends the wait.
        Client device = new Client(account, "pingdev2");
        // A second device is synced the same way after "second" arrived, so unlike the first
        // device it starts with no pending change.
        device.post("FolderSync", FolderSyncTest.folderSync("0"));
        key = sync(device, "0").text("Collections/Collection/SyncKey");
        key = sync(device, key).text("Collections/Collection/SyncKey");
        sync(device, key);
        long start = System.currentTimeMillis();
        Node quiet = device.post("Ping", ping(3));
        assertEquals("1", quiet.text("Status"));
        // The quiet answer came no sooner than the 3-second heartbeat.
        assertTrue(System.currentTimeMillis() - start >= 3000);
        CompletableFuture<Node> waiting = CompletableFuture.supplyAsync(() -> {
            try {
                return device.post("Ping", ping(60));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The two-second pause lets the Ping start waiting before the delivery, so the early
        // answer comes from the delivery and not from a first check.
        Thread.sleep(2000);
        assertTrue(!waiting.isDone());
        deliver(mbox, "third");
        // The 30-second limit is well under the 60-second heartbeat, so only the delivery can end
        // the wait in time.
        Node resumed = waiting.get(30, TimeUnit.SECONDS);
        assertEquals("2", resumed.text("Status"));
        assertEquals(INBOX, resumed.text("Folders/Folder"));

        // A Ping with no body elements uses the device's cached interval and folders.
        Node cached = device.post("Ping", emptyPing());
        // The device has not synced since "third", so the cached Inbox is reported as changed.
        assertEquals(INBOX, cached.text("Folders/Folder"));
    }

    @Test
    public void intervalOutOfRangeOrNoFolders() throws Exception {
        Client client = new Client(SyncTestSupport.account("pingbad"), "pingdev3");
        client.post("FolderSync", FolderSyncTest.folderSync("0"));
        Node low = client.post("Ping", ping(1));
        // Heartbeat 1 is below the minimum of 2: status 5, with the allowed minimum returned in
        // HeartbeatInterval.
        assertEquals("5", low.text("Status"));
        assertEquals("2", low.text("HeartbeatInterval"));
        // A device that never named its folders is asked for them.
        Node unknown = new Client(SyncTestSupport.account("pingnew"), "pingdev4").post("Ping", emptyPing());
        assertEquals("3", unknown.text("Status"));
    }

    /**
     * A Sync for the Inbox alone, with the given key and no options.
     */
    private static Node sync(Client client, String key) throws Exception {
        return client.post("Sync", SyncTestSupport.wbxml(out -> {
            out.openTag("AirSync", "Sync");
            out.openTag("AirSync", "Collections");
            out.openTag("AirSync", "Collection");
            out.textElement("AirSync", "SyncKey", key);
            out.textElement("AirSync", "CollectionId", INBOX);
            out.closeTag();
            out.closeTag();
            out.closeTag();
        }));
    }

    /**
     * A Ping that watches only the Inbox, as an Email folder, with the given heartbeat.
     */
    private static byte[] ping(int heartbeat) throws Exception {
        return SyncTestSupport.wbxml(out -> {
            out.openTag("Ping", "Ping");
            out.integerElement("Ping", "HeartbeatInterval", heartbeat);
            out.openTag("Ping", "Folders");
            out.openTag("Ping", "Folder");
            out.textElement("Ping", "Id", INBOX);
            out.textElement("Ping", "Class", "Email");
            out.closeTag();
            out.closeTag();
            out.closeTag();
        });
    }

    /**
     * A Ping element with no children, so the interval and folders must come from the device's
     * earlier Ping.
     */
    private static byte[] emptyPing() throws Exception {
        return SyncTestSupport.wbxml(out -> {
            out.openTag("Ping", "Ping");
            out.closeTag();
        });
    }

    /**
     * Adds the message to the Inbox with addMessage, without any mail sending.
     */
    private static void deliver(Mailbox mbox, String subject) throws Exception {
        MimeMessage mm = new MimeMessage(JMSession.getSession());
        mm.setSubject(subject);
        mm.setFrom("sender@" + SyncTestSupport.DOMAIN);
        mm.setText("body of " + subject);
        // saveChanges fills in the headers before the message is parsed.
        mm.saveChanges();
        mbox.addMessage(new OperationContext(mbox), new ParsedMessage(mm, false),
                new DeliveryOptions().setFolderId(Mailbox.ID_FOLDER_INBOX), new DeliveryContext());
    }
}
