package com.lorlanix.zimbrasync.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lorlanix.zimbrasync.SyncTestSupport;
import com.lorlanix.zimbrasync.SyncTestSupport.Client;
import com.lorlanix.zimbrasync.SyncTestSupport.Response;
import com.lorlanix.zimbrasync.wbxml.Node;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/** The servlet's front door and the folder hierarchy commands, driven over HTTP as a device does. */
public class FolderSyncTest {

    @BeforeClass
    public static void start() throws Exception {
        SyncTestSupport.start();
    }

    @Test
    public void optionsGetAndWrongPassword() throws Exception {
        Client client = new Client(SyncTestSupport.account("opt"), "optdev1");
        Response options = client.send("OPTIONS", null, null);
        assertEquals(200, options.status);
        assertNotNull(options.header("MS-ASProtocolVersions"));
        assertTrue(options.header("MS-ASProtocolCommands").contains("FolderSync"));
        Response get = client.send("GET", null, null);
        assertEquals(200, get.status);
        assertEquals("Mobile service is up & running.\n", new String(get.body, StandardCharsets.UTF_8));
        client.password = "wrong";
        assertEquals(401, client.send("POST", "FolderSync", folderSync("0")).status);
    }

    @Test
    public void folderSyncListsThenFollowsChanges() throws Exception {
        Client client = new Client(SyncTestSupport.account("fs"), "fsdev1");
        Node first = client.post("FolderSync", folderSync("0"));
        assertEquals("1", first.text("Status"));
        System.out.println(first);
    }

    static byte[] folderSync(String key) throws Exception {
        return SyncTestSupport.wbxml(out -> {
            out.openTag("FolderHierarchy", "FolderSync");
            out.textElement("FolderHierarchy", "SyncKey", key);
            out.closeTag();
        });
    }
}
