/*
 * Checks that a device on protocol 2.5 can download an attachment by the AttName a Sync reports.
 * The message comes from ItemOperationsTest.MIME, whose attachment is a text file holding "file
 * body", and the Sync requests are built with EmailSyncTest's helpers. The GetAttachment POST has
 * no body and passes the name as AttachmentName; the reply is read as raw bytes with a text/plain
 * Content-Type.
 */
package com.lorlanix.zimbrasync.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorlanix.cs.mailbox.DeliveryOptions;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.cs.util.JMSession;
import com.lorlanix.zimbrasync.SyncTestSupport;
import com.lorlanix.zimbrasync.SyncTestSupport.Client;
import com.lorlanix.zimbrasync.SyncTestSupport.Response;
import com.lorlanix.zimbrasync.wbxml.Node;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/** GetAttachment of the attachment that a Sync of protocol 2.5 names. */
public class GetAttachmentTest {

    /**
     * Starts the shared test server before the tests of this class.
     */
    @BeforeClass
    public static void start() throws Exception {
        SyncTestSupport.start();
    }

    @Test
    public void attachmentNamedBySyncIsStreamed() throws Exception {
        Client client = new Client(SyncTestSupport.account("ga"), "gadev1");
        // Under 2.5 the Add lists its attachments with an AttName, read here from the second sync
        // reply.
        client.version = "2.5";
        MimeMessage mm = new MimeMessage(JMSession.getSession(),
                new ByteArrayInputStream(ItemOperationsTest.MIME.getBytes(StandardCharsets.UTF_8)));
        SyncTestSupport.mailbox(client.account).addMessage(null, new ParsedMessage(mm, System.currentTimeMillis(), false),
                new DeliveryOptions().setFolderId(Mailbox.ID_FOLDER_INBOX), null);
        Node first = client.post("Sync", EmailSyncTest.sync("0", out -> { }));
        Node second = client.post("Sync", EmailSyncTest.sync(EmailSyncTest.key(first), out -> { }));
        String attName = second.text("Collections/Collection/Commands/Add/ApplicationData/Attachments/Attachment/AttName");

        // No body is sent; the attachment is named only by the AttachmentName value.
        Response file = client.send("POST", "GetAttachment", null, "AttachmentName", attName);
        assertEquals(200, file.status);
        assertTrue(file.header("Content-Type").startsWith("text/plain"));
        assertEquals("file body", new String(file.body, StandardCharsets.UTF_8).trim());

        // Replacing the number after the leading prefix with 99999 names an attachment that does
        // not exist, which gets 404.
        Response missing = client.send("POST", "GetAttachment", null, "AttachmentName",
                attName.replaceFirst("^zS12IbC\\d+", "zS12IbC99999"));
        assertEquals(404, missing.status);
    }
}
