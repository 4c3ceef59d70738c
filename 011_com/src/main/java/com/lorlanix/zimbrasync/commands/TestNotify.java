package com.lorlanix.zimbrasync.commands;

import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import junit.framework.TestCase;

public class TestNotify extends TestCase {
    
    /**
     * Each 0x01 closes the most recently opened tag, so the two end tokens close the nested tags
     * inner first.
     */
    private byte[] FOLDERSYNC_REQUEST = new byte[] {
        // WBXML version  = 3
        0x03,
        // public id = 1
        0x01,
        // UTF-8
        0x6a,
        // string table length = 0
        0x00,
        // switch to code page 3
        0x00, 0x03,
        // two nested start tags with content
        0x45, 0x49,
        // matching end tags
        0x01, 0x01
    };

    public void testNotify() throws Exception {
        // The command is built with a null mailbox, so this request runs with no mailbox at all.
        Notify cmd = new Notify(null, "IH1POXENA", "SmartPhone");
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        
        cmd.parseRequest(new BinaryParser(new ByteArrayInputStream(FOLDERSYNC_REQUEST)));
        cmd.process();
        cmd.encodeResponse(new BinarySerializer(bao));
    }
}
