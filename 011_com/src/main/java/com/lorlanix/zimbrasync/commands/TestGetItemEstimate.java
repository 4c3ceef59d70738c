/*
 * Runs a GetItemEstimate command against the mailbox with id 1, using a fixed WBXML request that
 * names one calendar collection. The bytes are parsed into the command, the command is processed,
 * and the response is encoded into a buffer that is never inspected. A failure shows only as an
 * exception from one of these three calls.
 */
package com.lorlanix.zimbrasync.commands;

import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import junit.framework.TestCase;

public class TestGetItemEstimate extends TestCase {

    /**
     * Each 0x03 opens an inline string that ends at the next 0x00, and each 0x01 closes the
     * innermost open element. Tags before the 0x00 0x00 switch come from code page 6. FilterType
     * and SyncKey come after it, so they are read from page 0 even though they are still inside
     * Collection.
     */
    private static byte[] SYNC_REQUEST = new byte[] {
        // WBXML version  = 3
        0x03,
        // public id = 1
        0x01,
        // UTF-8
        0x6a,
        // string table length = 0
        0x00,
        // switch to code page 6
        0x00, 0x06,
        // <GetItemEstimate>
        0x45,
        //     <Collections>
        0x47,
        //         <Collection>
        0x48,
        //             <Class>
        0x49,
        //                 Calendar
        0x03,0x43,0x61,0x6c,0x65,0x6e,0x64,0x61,0x72,0x00,
        //             </Class>
        0x01,
        //             <CollectionId>
        0x4a,
        //                 string
        0x03,0x30,0x32,0x38,0x36,0x32,0x34,0x33,0x66,0x63,0x65,0x37,0x39,0x32,0x66,0x34,0x61,0x38,0x32,0x66,0x33,0x36,0x38,0x36,0x61,0x63,0x36,0x31,0x34,0x62,0x63,0x34,0x37,0x2d,0x32,0x37,0x33,0x36,0x00,
        //             </CollectionId>
        0x01,
        //             switch to code page 0
        0x00, 0x00,
        //             <FilterType>
        0x58,
        //                 4
        0x03,0x34,0x00,
        //             </FilterType>
        0x01,
        //             <SyncKey>
        0x4b,
        //                 string
        0x03,0x7b,0x34,0x30,0x37,0x43,0x37,0x44,0x45,0x42,0x2d,0x39,0x30,0x34,0x46,0x2d,0x34,0x38,0x41,0x46,0x2d,0x38,0x37,0x31,0x38,0x2d,0x45,0x31,0x30,0x33,0x37,0x43,0x39,0x43,0x37,0x32,0x35,0x46,0x7d,0x31,0x00,
        //             </SyncKey>
        0x01,
        //         </Collection>
        0x01,
        //     </Collections>
        0x01,
        // </GetItemEstimate>
        0x01
    };
    
    public void testGetItemEstimate() throws Exception {
        // Like the other command tests, this one needs a mailbox with id 1. The device id and type
        // strings are passed straight to the command.
        Mailbox mailbox = MailboxManager.getInstance().getMailboxById(1);
        GetItemEstimate cmd = new GetItemEstimate(mailbox, "IH1POXENA", "SmartPhone");
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        
        // The steps must run in this order: parse, then process, then encode.
        cmd.parseRequest(new BinaryParser(new ByteArrayInputStream(SYNC_REQUEST)));
        cmd.process();
        cmd.encodeResponse(new BinarySerializer(bao));
    }
}
