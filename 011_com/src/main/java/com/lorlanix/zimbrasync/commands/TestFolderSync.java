/*
 * Drives one FolderSync command against the mailbox with id 1, in the same order a request takes
 * through the server. A fixed WBXML request is parsed, the command is processed, and the response
 * is encoded into an in-memory buffer that is never read. The test passes unless one of these
 * steps throws.
 */
package com.lorlanix.zimbrasync.commands;

import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import junit.framework.TestCase;

public class TestFolderSync extends TestCase {
    
    private byte[] FOLDERSYNC_REQUEST = new byte[] {
        // WBXML version  = 3
        0x03,
        // public id = 1
        0x01,
        // UTF-8
        0x6a,
        // string table length = 0
        0x00,
        // switch to code page 7
        0x00, 0x07,
        // <FolderSync>
        0x56,
        // <SyncKey>
        0x52,
        //     0
        0x03, 0x30, 0x00,
        // </SyncKey>
        0x01,
        // </FolderSync>
        0x01
    };

    public void testFolderSync() throws Exception {
        // Needs a mailbox with id 1 to already exist, or the lookup cannot give the command a
        // mailbox.
        Mailbox mailbox = MailboxManager.getInstance().getMailboxById(1);
        FolderSync cmd = new FolderSync(mailbox, "IH1POXENA", "SmartPhone");
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        
        // The request must be parsed before process runs, and process must run before the response
        // can be encoded.
        cmd.parseRequest(new BinaryParser(new ByteArrayInputStream(FOLDERSYNC_REQUEST)));
        cmd.process();
        cmd.encodeResponse(new BinarySerializer(bao));
    }
}
