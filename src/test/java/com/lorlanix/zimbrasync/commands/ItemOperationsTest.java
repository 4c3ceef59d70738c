/*
 * Checks ValidateCert on a certificate made for the test, and ItemOperations fetches of a message,
 * of its attachment and of several items in one multipart reply. The message is parsed from MIME,
 * which GetAttachmentTest reuses. The attachment is fetched by the FileReference the item fetch
 * returns, so the fetches must run in that order. The multipart case reads the binary layout of
 * the reply by hand to find the WBXML part and the attachment's part.
 */
package com.lorlanix.zimbrasync.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.DeliveryOptions;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.cs.util.JMSession;
import com.lorlanix.zimbrasync.SyncTestSupport;
import com.lorlanix.zimbrasync.SyncTestSupport.Client;
import com.lorlanix.zimbrasync.wbxml.Node;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/** ValidateCert and the ItemOperations fetches of an item and of an attachment. */
public class ItemOperationsTest {

    /**
     * Starts the shared test server before the tests of this class.
     */
    @BeforeClass
    public static void start() throws Exception {
        SyncTestSupport.start();
    }

    @Test
    public void validateCertOfSelfSignedCertificate() throws Exception {
        // A fresh RSA key pair signs a certificate whose issuer and subject are one name, serial
        // 1, valid from now for one day (86,400,000 ms).
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=device.sync.test");
        byte[] der = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        Client client = new Client(SyncTestSupport.account("vc"), "vcdev1");
        Node answer = client.post("ValidateCert", SyncTestSupport.wbxml(out -> {
            out.openTag("ValidateCert", "ValidateCert");
            out.openTag("ValidateCert", "Certificates");
            out.textElement("ValidateCert", "Certificate", Base64.getEncoder().encodeToString(der));
            out.closeTag();
            out.closeTag();
        }));
        // The request as a whole succeeds with 1, while this certificate gets 4.
        assertEquals("1", answer.text("Status"));
        assertEquals("4", answer.text("Certificate/Status"));
    }

    /**
     * A two-part multipart/mixed message with CRLF line ends: a text body and a text/plain
     * attachment, notes.txt, whose content is "file body".
     */
    static final String MIME = "From: a@sync.test\r\nTo: b@sync.test\r\nSubject: with file\r\nMIME-Version: 1.0\r\n"
            + "Content-Type: multipart/mixed; boundary=XX\r\n\r\n--XX\r\nContent-Type: text/plain\r\n\r\nSee the file\r\n"
            + "--XX\r\nContent-Type: text/plain; name=notes.txt\r\nContent-Disposition: attachment; filename=notes.txt\r\n\r\n"
            + "file body\r\n--XX--\r\n";

    @Test
    public void fetchItemThenItsAttachment() throws Exception {
        Account account = SyncTestSupport.account("io");
        MimeMessage mm = new MimeMessage(JMSession.getSession(), new ByteArrayInputStream(MIME.getBytes(StandardCharsets.UTF_8)));
        // This ParsedMessage is built without a received date, unlike the ones in the sync tests.
        Message msg = SyncTestSupport.mailbox(account).addMessage(null, new ParsedMessage(mm, false),
                new DeliveryOptions().setFolderId(Mailbox.ID_FOLDER_INBOX), null);
        Client client = new Client(account, "iodev1");
        // Fetches the message from the Mailbox store by collection and ServerId, asking for a
        // plain-text body (Type 1).
        Node item = client.post("ItemOperations", SyncTestSupport.wbxml(out -> {
            out.openTag("ItemOperations", "ItemOperations");
            out.openTag("ItemOperations", "Fetch");
            out.textElement("ItemOperations", "Store", "Mailbox");
            out.textElement("AirSync", "CollectionId", String.valueOf(Mailbox.ID_FOLDER_INBOX));
            out.textElement("AirSync", "ServerId", String.valueOf(msg.getId()));
            out.openTag("ItemOperations", "Options");
            out.openTag("AirSyncBase", "BodyPreference");
            out.textElement("AirSyncBase", "Type", "1");
            out.closeTag();
            out.closeTag();
            out.closeTag();
            out.closeTag();
        }));
        Node fetch = item.find("Response/Fetch");
        assertEquals("1", fetch.text("Status"));
        assertEquals("Email", fetch.text("Class"));
        assertTrue(fetch.text("Properties/Body/Data").contains("See the file"));
        // The attachment's FileReference is all the second fetch needs to name it.
        String fileReference = fetch.text("Properties/Attachments/Attachment/FileReference");
        assertNotNull(fileReference);

        Node file = client.post("ItemOperations", SyncTestSupport.wbxml(out -> {
            out.openTag("ItemOperations", "ItemOperations");
            out.openTag("ItemOperations", "Fetch");
            out.textElement("ItemOperations", "Store", "Mailbox");
            out.textElement("AirSyncBase", "FileReference", fileReference);
            out.closeTag();
            out.closeTag();
        }));
        Node attachment = file.find("Response/Fetch");
        assertEquals("1", attachment.text("Status"));
        // The attachment comes inline, Base64-encoded in Properties/Data.
        assertEquals("file body", new String(Base64.getDecoder().decode(attachment.text("Properties/Data")),
                StandardCharsets.UTF_8).trim());

        // One fetch failing leaves the others; with multipart the n-th fetch's body is part n.
        client.headers.put("MS-ASAcceptMultiPart", "T");
        // With the multipart header set above, three fetches: one from the DocumentLibrary store
        // (status 2), one of unknown item 99999 (status 6), and one of the attachment, which
        // succeeds.
        SyncTestSupport.Response multi = client.send("POST", "ItemOperations", SyncTestSupport.wbxml(out -> {
            out.openTag("ItemOperations", "ItemOperations");
            out.openTag("ItemOperations", "Fetch");
            out.textElement("ItemOperations", "Store", "DocumentLibrary");
            out.textElement("AirSync", "CollectionId", "2");
            out.textElement("AirSync", "ServerId", String.valueOf(msg.getId()));
            out.closeTag();
            out.openTag("ItemOperations", "Fetch");
            out.textElement("ItemOperations", "Store", "Mailbox");
            out.textElement("AirSync", "CollectionId", "2");
            out.textElement("AirSync", "ServerId", "99999");
            out.closeTag();
            out.openTag("ItemOperations", "Fetch");
            out.textElement("ItemOperations", "Store", "Mailbox");
            out.textElement("AirSyncBase", "FileReference", fileReference);
            out.closeTag();
            out.closeTag();
        }));
        assertEquals("application/vnd.ms-sync.multipart", multi.header("Content-Type"));
        // The reply starts with little-endian ints: the part count, then an offset and a length
        // for each part, part 0 being the WBXML.
        ByteBuffer parts = ByteBuffer.wrap(multi.body).order(ByteOrder.LITTLE_ENDIAN);
        // Four parts, the attachment fetch, third of three, naming part 3.
        assertEquals(4, parts.getInt());
        int wbxmlOffset = parts.getInt();
        int wbxmlLength = parts.getInt();
        List<Node> fetches = Node.parse(Arrays.copyOfRange(multi.body, wbxmlOffset, wbxmlOffset + wbxmlLength)).all("Fetch");
        assertEquals("2", fetches.get(0).text("Status"));
        assertEquals("6", fetches.get(1).text("Status"));
        assertEquals("3", fetches.get(2).text("Properties/Part"));
        // The entry of part 3 follows the 4-byte count and three 8-byte entries: 4 + 3 × 8 = 28.
        parts.position(4 + 3 * 8);
        int offset = parts.getInt();
        // Reads part 3's offset, then its length, and decodes those bytes.
        assertEquals("file body", new String(multi.body, offset, parts.getInt(), StandardCharsets.UTF_8).trim());
    }
}
