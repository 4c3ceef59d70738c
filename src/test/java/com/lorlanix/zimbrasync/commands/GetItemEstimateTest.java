/*
 * Checks GetItemEstimate against the sync state kept for a device's Inbox. Messages are delivered
 * and Syncs made with EmailSyncTest's helpers, and each estimate request names its collections as
 * key and id pairs. estimates reduces a reply to "status:estimate" strings, one per Response, so a
 * whole answer compares as a list.
 */
package com.lorlanix.zimbrasync.commands;

import static org.junit.Assert.assertEquals;

import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.zimbrasync.SyncTestSupport;
import com.lorlanix.zimbrasync.SyncTestSupport.Client;
import com.lorlanix.zimbrasync.wbxml.Node;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** GetItemEstimate of the Inbox, between the Syncs of a device. */
public class GetItemEstimateTest {

    /**
     * Starts the shared test server before the tests of this class.
     */
    @BeforeClass
    public static void start() throws Exception {
        SyncTestSupport.start();
    }

    @Test
    public void estimateFollowsTheSyncState() throws Exception {
        Client client = new Client(SyncTestSupport.account("gie"), "giedev1");
        Mailbox mbox = SyncTestSupport.mailbox(client.account);
        Message one = EmailSyncTest.deliver(mbox, "One", "one", System.currentTimeMillis() - 60_000L);
        EmailSyncTest.deliver(mbox, "Two", "two", System.currentTimeMillis() - 120_000L);

        String primed = EmailSyncTest.key(client.post("Sync", EmailSyncTest.sync("0", out -> { })));
        // After priming with key "0" nothing has been sent yet, so both messages are pending:
        // status 1, estimate 2.
        assertEquals(List.of("1:2"), estimates(client.post("GetItemEstimate", estimate(primed, "2"))));
        String synced = EmailSyncTest.key(client.post("Sync", EmailSyncTest.sync(primed, out -> { })));
        // The Sync with the primed key sent both messages, leaving 0 for the key it returned.
        assertEquals(List.of("1:0"), estimates(client.post("GetItemEstimate", estimate(synced, "2"))));
        EmailSyncTest.deliver(mbox, "Three", "three", System.currentTimeMillis());
        // A new delivery counts 1 under the same key.
        assertEquals(List.of("1:1"), estimates(client.post("GetItemEstimate", estimate(synced, "2"))));
        // a message moved out of the Inbox is one to delete on the device
        mbox.move(null, one.getId(), MailItem.Type.MESSAGE, Mailbox.ID_FOLDER_TRASH);
        // The move adds a delete to the pending Add, so the count is back to 2.
        assertEquals(List.of("1:2"), estimates(client.post("GetItemEstimate", estimate(synced, "2"))));
    }

    @Test
    public void unknownCollectionsAndKeysThatAreNotTheStates() throws Exception {
        Client client = new Client(SyncTestSupport.account("giebad"), "giebad1");
        String primed = EmailSyncTest.key(client.post("Sync", EmailSyncTest.sync("0", out -> { })));
        // Keeps the key up to its closing brace and sets the counter after it to 9, so a key
        // ending "}1" becomes one ending "}9", which the server has not issued.
        String ahead = primed.substring(0, primed.lastIndexOf('}') + 1) + "9";
        // Four collections: the primed key on unknown collection 99999, an unknown key, the ahead
        // key and key "0", the last three on the Inbox (2).
        Node answer = client.post("GetItemEstimate", estimate(primed, "99999", "{nokey}1", "2", ahead, "2", "0", "2"));
        // No refusal carries an estimate: the unknown collection gets 2, both keys that are not
        // the state get 4, and key "0" gets 3.
        assertEquals(List.of("2:", "4:", "4:", "3:"), estimates(answer));
    }

    /** Each collection's status and estimate, as "status:estimate". */
    private static List<String> estimates(Node answer) {
        // Estimate is read only when present; otherwise the part after the colon is empty.
        return answer.all("Response").stream().map(r -> r.text("Status") + ":"
                + (r.find("Collection/Estimate") == null ? "" : r.text("Collection/Estimate"))).toList();
    }

    /** A request in the form of protocol 14.1, of the collections given as key, id pairs. */
    private static byte[] estimate(String... keysAndIds) throws Exception {
        return SyncTestSupport.wbxml(out -> {
            out.openTag("GetItemEstimate", "GetItemEstimate");
            out.openTag("GetItemEstimate", "Collections");
            // i + 1 < length stops before a key with no id, so an odd trailing argument is
            // dropped.
            for (int i = 0; i + 1 < keysAndIds.length; i += 2) {
                out.openTag("GetItemEstimate", "Collection");
                out.textElement("AirSync", "SyncKey", keysAndIds[i]);
                out.textElement("GetItemEstimate", "CollectionId", keysAndIds[i + 1]);
                out.openTag("AirSync", "Options");
                out.integerElement("AirSync", "FilterType", 0);
                out.closeTag();
                out.closeTag();
            }
            out.closeTag();
            out.closeTag();
        });
    }
}
