/*
 * Checks MoveItems over HTTP. One test syncs the Inbox and a new Archive folder up to current
 * keys, moves one message, and then expects a Delete in the Inbox sync and an Add in the Archive
 * sync. The other sends five moves that cannot succeed in one request and expects a separate
 * Response with its own status for each, with the message left where it was. moveItems builds the
 * request from flat triples of item, source and destination, and EmailSyncTest supplies delivery
 * and the Sync request and result helpers.
 */
package com.lorlanix.zimbrasync.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.zimbrasync.SyncTestSupport;
import com.lorlanix.zimbrasync.SyncTestSupport.Client;
import com.lorlanix.zimbrasync.wbxml.Node;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** MoveItems, driven over HTTP as a device does. */
public class MoveItemsTest {

    @BeforeClass
    public static void start() throws Exception {
        SyncTestSupport.start();
    }

    @Test
    public void movedMessageLeavesTheSourceAndComesInTheTarget() throws Exception {
        Client client = new Client(SyncTestSupport.account("mv"), "mvdev1");
        Mailbox mbox = SyncTestSupport.mailbox(client.account);
        Folder archive = mbox.createFolder(null, "Archive", Mailbox.ID_FOLDER_USER_ROOT,
                new Folder.FolderOptions().setDefaultView(MailItem.Type.MESSAGE));
        Message msg = EmailSyncTest.deliver(mbox, "Keep", "for later", System.currentTimeMillis() - 60_000L);
        // Each folder is synced twice: key 0 only obtains a key, and the second call returns the
        // contents; the key from the second call is the baseline for the checks after the move.
        Node inbox = client.post("Sync", EmailSyncTest.sync("0", out -> { }));
        inbox = client.post("Sync", EmailSyncTest.sync(EmailSyncTest.key(inbox), out -> { }));
        assertEquals(EmailSyncTest.ids(msg), EmailSyncTest.addedIds(inbox));
        Node target = client.post("Sync", EmailSyncTest.sync(archive.getId(), "0", out -> { }));
        target = client.post("Sync", EmailSyncTest.sync(archive.getId(), EmailSyncTest.key(target), out -> { }));

        // Moves the message from folder 2, where it was delivered, to the Archive.
        Node moved = client.post("MoveItems", moveItems(String.valueOf(msg.getId()), "2", String.valueOf(archive.getId())));
        assertEquals(String.valueOf(msg.getId()), moved.text("Response/SrcMsgId"));
        // Status 3 comes back together with a real move, and DstMsgId equals the source id, so the
        // item keeps its id across folders.
        assertEquals("3", moved.text("Response/Status"));
        assertEquals(String.valueOf(msg.getId()), moved.text("Response/DstMsgId"));
        assertEquals(archive.getId(), mbox.getMessageById(null, msg.getId()).getFolderId());

        // Syncing again from the saved keys shows the move to the device as a Delete in the Inbox
        // and an Add in the Archive.
        Node left = client.post("Sync", EmailSyncTest.sync(EmailSyncTest.key(inbox), out -> { }));
        assertEquals(String.valueOf(msg.getId()), left.text("Collections/Collection/Commands/Delete/ServerId"));
        Node came = client.post("Sync", EmailSyncTest.sync(archive.getId(), EmailSyncTest.key(target), out -> { }));
        assertEquals(EmailSyncTest.ids(msg), EmailSyncTest.addedIds(came));
    }

    @Test
    public void eachMoveGetsItsOwnStatus() throws Exception {
        Client client = new Client(SyncTestSupport.account("ms"), "msdev1");
        Mailbox mbox = SyncTestSupport.mailbox(client.account);
        Message msg = EmailSyncTest.deliver(mbox, "Stay", "here", System.currentTimeMillis());
        String id = String.valueOf(msg.getId());
        // Five moves: a wrong source folder, an unknown item 9999, an unknown destination 9999,
        // the same folder as source and destination, and a non-numeric item id. They give statuses
        // 1, 1, 2, 4 and 1, in request order.
        Node answer = client.post("MoveItems", moveItems(id, "5", "3", "9999", "2", "3", id, "2", "9999",
                id, "2", "2", "x", "2", "3"));
        List<Node> responses = answer.all("Response");
        assertEquals(5, responses.size());
        String[] expected = { "1", "1", "2", "4", "1" };
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], responses.get(i).text("Status"));
            assertNull(responses.get(i).find("DstMsgId"));
        }
        // None of the five moved the message, so it is still in the Inbox.
        assertEquals(Mailbox.ID_FOLDER_INBOX, mbox.getMessageById(null, msg.getId()).getFolderId());
    }

    /** Moves of (item, source folder, destination folder), three values each. */
    static byte[] moveItems(String... moves) throws Exception {
        return SyncTestSupport.wbxml(out -> {
            out.openTag("Move", "MoveItems");
            // The test i + 2 < length keeps only whole triples: 15 values give 5 moves, and a 16th
            // or 17th value is ignored.
            for (int i = 0; i + 2 < moves.length; i += 3) {
                out.openTag("Move", "Move");
                out.textElement("Move", "SrcMsgId", moves[i]);
                out.textElement("Move", "SrcFldId", moves[i + 1]);
                out.textElement("Move", "DstFldId", moves[i + 2]);
                out.closeTag();
            }
            out.closeTag();
        });
    }
}
