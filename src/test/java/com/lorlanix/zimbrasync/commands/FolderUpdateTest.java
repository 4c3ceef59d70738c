/*
 * Checks FolderUpdate over HTTP: a rename with a move applied to the mailbox, and the status of
 * each refused update. The first test shows that the device's own update is left out of the next
 * FolderSync while a server change made meanwhile is still sent. Requests are built by
 * folderUpdate, and FolderSync bodies come from FolderSyncTest.
 */
package com.lorlanix.zimbrasync.commands;

import static org.junit.Assert.assertEquals;

import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.zimbrasync.SyncTestSupport;
import com.lorlanix.zimbrasync.SyncTestSupport.Client;
import com.lorlanix.zimbrasync.wbxml.Node;

import org.junit.BeforeClass;
import org.junit.Test;

/** FolderUpdate, driven over HTTP as a device does. */
public class FolderUpdateTest {

    /**
     * Starts the shared test server before the tests of this class.
     */
    @BeforeClass
    public static void start() throws Exception {
        SyncTestSupport.start();
    }

    @Test
    public void renameAndMoveIsNotSentBackButOtherChangesAre() throws Exception {
        Client client = new Client(SyncTestSupport.account("fu"), "fudev1");
        Mailbox mbox = SyncTestSupport.mailbox(client.account);
        // Old is made before the first FolderSync, so the device already knows it; Other is made
        // after, so it stays pending as an Add.
        Folder old = mbox.createFolder(null, "Old", Mailbox.ID_FOLDER_USER_ROOT,
                new Folder.FolderOptions().setDefaultView(MailItem.Type.MESSAGE));
        String key = client.post("FolderSync", FolderSyncTest.folderSync("0")).text("SyncKey");
        Folder other = mbox.createFolder(null, "Other", Mailbox.ID_FOLDER_USER_ROOT,
                new Folder.FolderOptions().setDefaultView(MailItem.Type.MESSAGE));

        // Renames Old to New and moves it under parent 2, which the assertion below shows to be
        // the Inbox.
        Node updated = client.post("FolderUpdate", folderUpdate(key, String.valueOf(old.getId()), "2", "New"));
        assertEquals("1", updated.text("Status"));
        Folder now = mbox.getFolderById(null, old.getId());
        assertEquals("New", now.getName());
        assertEquals(Mailbox.ID_FOLDER_INBOX, now.getParentId());
        // Sent with the key from the update reply, so the FolderSync reports only what the device
        // does not have yet.
        Node next = client.post("FolderSync", FolderSyncTest.folderSync(updated.text("SyncKey")));
        assertEquals("1", next.text("Status"));
        // The server's own change, and not the update that the device made itself.
        assertEquals("1", next.text("Changes/Count"));
        assertEquals(String.valueOf(other.getId()), next.text("Changes/Add/ServerId"));
    }

    @Test
    public void refusals() throws Exception {
        Client client = new Client(SyncTestSupport.account("fr"), "frdev1");
        Mailbox mbox = SyncTestSupport.mailbox(client.account);
        Folder mine = mbox.createFolder(null, "Mine", Mailbox.ID_FOLDER_USER_ROOT,
                new Folder.FolderOptions().setDefaultView(MailItem.Type.MESSAGE));
        String id = String.valueOf(mine.getId());
        String key = client.post("FolderSync", FolderSyncTest.folderSync("0")).text("SyncKey");
        // Refusals in turn: a key never issued gets 9, a non-numeric ServerId 10, an unknown
        // ServerId 4, renaming folder 2 gets 3, an unknown parent 5, and a name already at the
        // root 2.
        assertEquals("9", status(client, folderUpdate("{x}1", id, "0", "A")));
        assertEquals("10", status(client, folderUpdate(key, "mine", "0", "A")));
        assertEquals("4", status(client, folderUpdate(key, "9999", "0", "A")));
        assertEquals("3", status(client, folderUpdate(key, "2", "0", "Box")));
        assertEquals("5", status(client, folderUpdate(key, id, "9999", "A")));
        assertEquals("2", status(client, folderUpdate(key, id, "0", "Inbox")));
        // None of the refused updates renamed the folder.
        assertEquals("Mine", mbox.getFolderById(null, mine.getId()).getName());
    }

    /**
     * Posts a FolderUpdate and returns only the top-level Status.
     */
    private static String status(Client client, byte[] body) throws Exception {
        return client.post("FolderUpdate", body).text("Status");
    }

    static byte[] folderUpdate(String key, String serverId, String parentId, String name) throws Exception {
        return SyncTestSupport.wbxml(out -> {
            out.openTag("FolderHierarchy", "FolderUpdate");
            out.textElement("FolderHierarchy", "SyncKey", key);
            out.textElement("FolderHierarchy", "ServerId", serverId);
            out.textElement("FolderHierarchy", "ParentId", parentId);
            out.textElement("FolderHierarchy", "DisplayName", name);
            out.closeTag();
        });
    }
}
