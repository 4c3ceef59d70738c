/*
 * Exercises the HTTP entry of the sync servlet and the folder hierarchy commands as a device
 * would: OPTIONS and GET probes, FolderSync, FolderCreate and FolderDelete. Each request body is
 * built as WBXML by the static builders at the end, and each reply is read back as a Node. Keys
 * are chained: each command returns a new SyncKey for the next request, and the tests also check
 * which older keys are refused with status 9. Mailbox and provisioning changes made between
 * requests show which changes reach the device and which of its own are not sent back to it.
 */
package com.lorlanix.zimbrasync.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;

import com.lorlanix.zimbrasync.SyncTestSupport;
import com.lorlanix.zimbrasync.SyncTestSupport.Client;
import com.lorlanix.zimbrasync.SyncTestSupport.Response;
import com.lorlanix.zimbrasync.wbxml.Node;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/** The servlet's front door and the folder hierarchy commands, driven over HTTP as a device does. */
public class FolderSyncTest {

    /**
     * Starts the shared test server before the tests of this class.
     */
    @BeforeClass
    public static void start() throws Exception {
        SyncTestSupport.start();
    }

    @Test
    public void optionsGetAndWrongPassword() throws Exception {
        Client client = new Client(SyncTestSupport.account("opt"), "optdev1");
        // OPTIONS needs no command and no body; its headers list the protocol versions and the
        // commands, FolderSync among them.
        Response options = client.send("OPTIONS", null, null);
        assertEquals(200, options.status);
        assertNotNull(options.header("MS-ASProtocolVersions"));
        assertTrue(options.header("MS-ASProtocolCommands").contains("FolderSync"));
        Response get = client.send("GET", null, null);
        assertEquals(200, get.status);
        // A plain GET answers 200 with this fixed text, trailing newline included.
        assertEquals("Mobile service is up & running.\n", new String(get.body, StandardCharsets.UTF_8));
        // Changing only the client's password makes the next POST fail authentication with 401.
        client.password = "wrong";
        assertEquals(401, client.send("POST", "FolderSync", folderSync("0")).status);
    }

    @Test
    public void folderSyncListsThenFollowsChanges() throws Exception {
        Client client = new Client(SyncTestSupport.account("fs"), "fsdev1");
        // Key "0" lists the hierarchy, and the Inbox appears in it as an Add.
        Node first = client.post("FolderSync", folderSync("0"));
        assertEquals("1", first.text("Status"));
        assertEquals("Inbox", first.text("Changes/Add/DisplayName"));
        String key = first.text("SyncKey");
        // Nothing changed since, so the same key comes back with a Count of 0.
        Node same = client.post("FolderSync", folderSync(key));
        assertEquals(key, same.text("SyncKey"));
        assertEquals("0", same.text("Changes/Count"));

        Mailbox mbox = SyncTestSupport.mailbox(client.account);
        // A folder made on the server under the Inbox reaches the device as an Add with ParentId
        // 2, the Inbox's id, and Type 12.
        Folder made = mbox.createFolder(null, "Projects", Mailbox.ID_FOLDER_INBOX,
                new Folder.FolderOptions().setDefaultView(MailItem.Type.MESSAGE));
        Node added = client.post("FolderSync", folderSync(key));
        assertEquals(String.valueOf(made.getId()), added.text("Changes/Add/ServerId"));
        assertEquals("2", added.text("Changes/Add/ParentId"));
        assertEquals("12", added.text("Changes/Add/Type"));
        key = added.text("SyncKey");

        // Parent "0" puts the new folder at the user root, where the lookup below finds it, and
        // the folder gets message view.
        Node created = client.post("FolderCreate", folderCreate(key, "0", "Phone"));
        assertEquals("1", created.text("Status"));
        Folder phone = mbox.getFolderByName(null, Mailbox.ID_FOLDER_USER_ROOT, "Phone");
        assertEquals(String.valueOf(phone.getId()), created.text("ServerId"));
        assertEquals(MailItem.Type.MESSAGE, phone.getDefaultView());

        // Deleting with the ServerId and key from the create reply removes the folder, so the
        // lookup below must throw.
        Node deleted = client.post("FolderDelete", folderDelete(created.text("SyncKey"), created.text("ServerId")));
        assertEquals("1", deleted.text("Status"));
        try {
            mbox.getFolderById(null, phone.getId());
            fail("the folder is still there");
        } catch (ServiceException expected) {
        }
        // A deletion on the server side, set against the folder the device deleted itself.
        mbox.delete(null, made.getId(), MailItem.Type.FOLDER);
        Node gone = client.post("FolderSync", folderSync(deleted.text("SyncKey")));
        // Once, and not the folder that the device deleted itself.
        assertEquals("1", gone.text("Changes/Count"));
        assertEquals(String.valueOf(made.getId()), gone.text("Changes/Delete/ServerId"));
        // Keys below the last confirmed one are stale, whatever their token.
        assertEquals("9", client.post("FolderSync", folderSync(key)).text("Status"));
        assertEquals("9", client.post("FolderDelete", folderDelete(key, created.text("ServerId"))).text("Status"));
        // A fresh random GUID in braces is refused with 9 as well.
        assertEquals("9", client.post("FolderSync", folderSync("{" + UUID.randomUUID() + "}1")).text("Status"));
    }

    @Test
    public void folderCreateRefusalsAndAFolderOfTheDeviceDeletedOnTheServer() throws Exception {
        Client client = new Client(SyncTestSupport.account("fc"), "fcdev1");
        String key = client.post("FolderSync", folderSync("0")).text("SyncKey");
        // Parent 6 is refused with 3, a name already at the root (Inbox) with 2, and a key never
        // issued with 9.
        assertEquals("3", client.post("FolderCreate", folderCreate(key, "6", "Sub")).text("Status"));
        assertEquals("2", client.post("FolderCreate", folderCreate(key, "0", "Inbox")).text("Status"));
        assertEquals("9", client.post("FolderCreate", folderCreate("{x}1", "0", "New")).text("Status"));
        Node made = client.post("FolderCreate", folderCreate(key, "0", "Made"));
        // The folder the device created is deleted on the server, and the next FolderSync must
        // report it, once.
        SyncTestSupport.mailbox(client.account).delete(null, Integer.parseInt(made.text("ServerId")), MailItem.Type.FOLDER);
        Node gone = client.post("FolderSync", folderSync(made.text("SyncKey")));
        assertEquals("1", gone.text("Changes/Count"));
        assertEquals(made.text("ServerId"), gone.text("Changes/Delete/ServerId"));
    }

    @Test
    public void calendarTurnedOffIsDeletedFromTheDevice() throws Exception {
        Client client = new Client(SyncTestSupport.account("cf"), "cfdev1");
        String key = client.post("FolderSync", folderSync("0")).text("SyncKey");
        // Turning the calendar feature off for the account makes the next FolderSync send a Delete
        // for ServerId 10.
        Provisioning.getInstance().modifyAttrs(client.account,
                Collections.singletonMap("lorlanixFeatureCalendarEnabled", "FALSE"));
        Node off = client.post("FolderSync", folderSync(key));
        assertEquals("10", off.text("Changes/Delete/ServerId"));
    }

    @Test
    public void backslashInThePassword() throws Exception {
        Client client = new Client(SyncTestSupport.account("bs"), "bsdev1");
        // The stored password holds a real backslash (the literal "se\\cret" is se\cret), the
        // client sends the same, and a FolderSync with it still succeeds.
        Provisioning.getInstance().modifyAttrs(client.account,
                Collections.singletonMap(Provisioning.A_userPassword, "se\\cret"));
        client.password = "se\\cret";
        assertEquals("1", client.post("FolderSync", folderSync("0")).text("Status"));
    }

    /**
     * FolderCreate with a fixed Type of 12, the type reported above for a folder with message
     * view.
     */
    static byte[] folderCreate(String key, String parentId, String name) throws Exception {
        return SyncTestSupport.wbxml(out -> {
            out.openTag("FolderHierarchy", "FolderCreate");
            out.textElement("FolderHierarchy", "SyncKey", key);
            out.textElement("FolderHierarchy", "ParentId", parentId);
            out.textElement("FolderHierarchy", "DisplayName", name);
            out.textElement("FolderHierarchy", "Type", "12");
            out.closeTag();
        });
    }

    /**
     * FolderDelete of one folder by ServerId, under the given key.
     */
    static byte[] folderDelete(String key, String serverId) throws Exception {
        return SyncTestSupport.wbxml(out -> {
            out.openTag("FolderHierarchy", "FolderDelete");
            out.textElement("FolderHierarchy", "SyncKey", key);
            out.textElement("FolderHierarchy", "ServerId", serverId);
            out.closeTag();
        });
    }

    /**
     * FolderSync with only a key; "0" asks for the whole hierarchy.
     */
    static byte[] folderSync(String key) throws Exception {
        return SyncTestSupport.wbxml(out -> {
            out.openTag("FolderHierarchy", "FolderSync");
            out.textElement("FolderHierarchy", "SyncKey", key);
            out.closeTag();
        });
    }
}
