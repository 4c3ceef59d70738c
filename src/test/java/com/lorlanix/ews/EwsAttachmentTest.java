/*
 * Tests the EWS attachment operations by sending request bodies through EwsTestSupport.call and
 * checking the answer text. Each test calls EwsTestSupport.start, makes its own account, and puts
 * items into the mailbox either directly or with CreateItem. It then sends GetAttachment,
 * CreateAttachment and DeleteAttachment requests. Attachment ids take the form item id,
 * underscore, file name; xpath pulls the ids out of one answer to build the next request.
 */
package com.lorlanix.ews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.Contact;
import com.lorlanix.cs.mailbox.DeliveryOptions;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mime.ParsedContact;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.cs.util.JMSession;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class EwsAttachmentTest {

    /**
     * A multipart message with a plain-text body and one attachment, notes.txt, separated by
     * boundary b1, with CRLF line ends as MIME requires.
     */
    private static final String MIME = "From: a@ews.test\r\nTo: b@ews.test\r\nSubject: with file\r\nMIME-Version: 1.0\r\n"
            + "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n--b1\r\nContent-Type: text/plain\r\n\r\nbody\r\n"
            + "--b1\r\nContent-Type: text/plain; name=\"notes.txt\"\r\nContent-Disposition: attachment; filename=\"notes.txt\"\r\n\r\n"
            + "file text\r\n--b1--\r\n";

    /**
     * Builds one AttachmentIds list with an AttachmentId for each argument, in the order given;
     * the ids are inserted without escaping.
     */
    private static String ids(String... ids) {
        StringBuilder sb = new StringBuilder("<m:AttachmentIds>");
        for (String id : ids) {
            sb.append("<t:AttachmentId Id=\"").append(id).append("\"/>");
        }
        return sb.append("</m:AttachmentIds>").toString();
    }

    /**
     * A CreateAttachment request for a PNG file attachment under parentId; the content is the
     * Base64 of "png bytes", which the tests later expect back.
     */
    private static String attachment(String parentId, String name) {
        return "<m:CreateAttachment><m:ParentItemId Id=\"" + parentId + "\"/><m:Attachments><t:FileAttachment>"
                + "<t:Name>" + name + "</t:Name><t:ContentType>image/png</t:ContentType><t:ContentLocation>http://localhost/p.png</t:ContentLocation><t:IsInline>false</t:IsInline>"
                + "<t:IsContactPhoto>true</t:IsContactPhoto><t:Content>"
                + Base64.getEncoder().encodeToString("png bytes".getBytes(StandardCharsets.UTF_8))
                + "</t:Content></t:FileAttachment></m:Attachments></m:CreateAttachment>";
    }

    private static String xpath(String xml, String path) throws Exception {
        javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        // Parsed namespace-aware, so the tests' paths use local-name() to match elements whatever
        // their prefix.
        f.setNamespaceAware(true);
        org.w3c.dom.Document doc = f.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)));
        // Returns the string value of the first matching node in document order, or an empty
        // string if nothing matches.
        return javax.xml.xpath.XPathFactory.newInstance().newXPath().evaluate(path, doc);
    }

    @Test
    public void createGetDelete() throws Exception {
        EwsTestSupport.start();
        Account account = EwsTestSupport.account("attach");
        Mailbox mbox = MailboxManager.getInstance().getMailboxByAccount(account);
        MimeMessage mm = new MimeMessage(JMSession.getSession(),
                new ByteArrayInputStream(MIME.getBytes(StandardCharsets.US_ASCII)));
        // Stored straight into the mailbox, without an EWS call.
        Message msg = mbox.addMessage(null, new ParsedMessage(mm, true), new DeliveryOptions(), null);

        // a message's file attachment
        String answer = EwsTestSupport.call(account, "<m:GetAttachment><m:AttachmentShape><t:IncludeMimeContent>false</t:IncludeMimeContent>"
                + "</m:AttachmentShape>" + ids(msg.getId() + "_notes.txt") + "</m:GetAttachment>");
        assertTrue(answer, answer.contains("ResponseClass=\"Success\""));
        // The answer holds the Base64 of the file's text.
        assertTrue(answer, answer.contains(Base64.getEncoder().encodeToString("file text".getBytes(StandardCharsets.UTF_8))));

        // refused: a message is given no attachment, an id that is not "<item>_<name>"
        answer = EwsTestSupport.call(account, attachment(String.valueOf(msg.getId()), "x.png"));
        assertTrue(answer, answer.contains("ResponseClass=\"Error\""));
        // An id with no item part is rejected as invalid.
        answer = EwsTestSupport.call(account, "<m:GetAttachment>" + ids("notes.txt") + "</m:GetAttachment>");
        assertTrue(answer, answer.contains("ErrorInvalidAttachmentId"));

        // a contact's photo: created, read, deleted
        Contact contact = mbox.createContact(null, new ParsedContact(Collections.singletonMap("firstName", "Ann")),
                Mailbox.ID_FOLDER_CONTACTS, null);
        answer = EwsTestSupport.call(account, attachment(String.valueOf(contact.getId()), "photo.png"));
        assertTrue(answer, answer.contains("ResponseClass=\"Success\""));
        // The new photo's id is read from the CreateAttachment answer.
        String id = xpath(answer, "//*[local-name()='AttachmentId']/@Id");
        answer = EwsTestSupport.call(account, "<m:GetAttachment>" + ids(id) + "</m:GetAttachment>");
        assertTrue(answer, answer.contains(Base64.getEncoder().encodeToString("png bytes".getBytes(StandardCharsets.UTF_8))));
        answer = EwsTestSupport.call(account, "<m:DeleteAttachment>" + ids(id) + "</m:DeleteAttachment>");
        assertTrue(answer, answer.contains("ResponseClass=\"Success\""));
        // Re-reads the contact from the mailbox to confirm the photo is gone from the stored item.
        assertEquals(0, ((Contact) mbox.getItemById(null, contact.getId(), com.lorlanix.cs.mailbox.MailItem.Type.CONTACT)).getAttachments().size());

        // an appointment's file: created into its MIME, read, deleted
        answer = EwsTestSupport.call(account, "<m:CreateItem SendMeetingInvitations=\"SendToNone\"><m:SavedItemFolderId>"
                + "<t:DistinguishedFolderId Id=\"calendar\"/></m:SavedItemFolderId><m:Items><t:CalendarItem>"
                + "<t:Subject>Review</t:Subject><t:Body BodyType=\"Text\">agenda</t:Body>"
                + "<t:Start>2030-01-10T10:00:00Z</t:Start><t:End>2030-01-10T11:00:00Z</t:End>"
                + "</t:CalendarItem></m:Items></m:CreateItem>");
        // The first ItemId in the CreateItem answer is the new appointment.
        String apptId = xpath(answer, "//*[local-name()='ItemId']/@Id");
        answer = EwsTestSupport.call(account, attachment(apptId, "plan.png"));
        assertTrue(answer, answer.contains("ResponseClass=\"Success\""));
        id = xpath(answer, "//*[local-name()='AttachmentId']/@Id");
        answer = EwsTestSupport.call(account, "<m:GetAttachment>" + ids(id) + "</m:GetAttachment>");
        assertTrue(answer, answer.contains(Base64.getEncoder().encodeToString("png bytes".getBytes(StandardCharsets.UTF_8))));
        // a second file keeps the first; the first deleted, the second stays
        answer = EwsTestSupport.call(account, attachment(apptId, "two.png"));
        // The answer to the second create lists both attachments; the second id in document order
        // is the new file.
        String second = xpath(answer, "(//*[local-name()='AttachmentId'])[2]/@Id");
        // The new file's id is the appointment id, an underscore and its name.
        assertEquals(answer, apptId + "_two.png", second);
        answer = EwsTestSupport.call(account, "<m:DeleteAttachment>" + ids(id) + "</m:DeleteAttachment>");
        assertTrue(answer, answer.contains("ResponseClass=\"Success\""));
        answer = EwsTestSupport.call(account, "<m:GetAttachment>" + ids(id) + "</m:GetAttachment>");
        // The deleted first file can no longer be read.
        assertTrue(answer, answer.contains("ResponseClass=\"Error\""));
        answer = EwsTestSupport.call(account, "<m:GetAttachment>" + ids(second) + "</m:GetAttachment>");
        // The second file is still readable after the first is deleted.
        assertTrue(answer, answer.contains("<t:Name>two.png</t:Name>"));
    }

    /** An attached mail comes back with its own text as body. */
    @Test
    public void attachedMailBody() throws Exception {
        EwsTestSupport.start();
        Account account = EwsTestSupport.account("attachmail");
        // The inner mail, which becomes a message/rfc822 attachment named in.eml.
        String inner = "From: c@ews.test\r\nSubject: inner\r\nDate: Mon, 7 Jan 2030 10:00:00 +0000\r\n"
                + "Content-Type: text/plain\r\n\r\ninner text\r\n";
        String outer = "From: a@ews.test\r\nTo: b@ews.test\r\nSubject: fwd\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n--b1\r\nContent-Type: text/plain\r\n\r\nsee\r\n"
                + "--b1\r\nContent-Type: message/rfc822\r\nContent-Disposition: attachment; filename=\"in.eml\"\r\n\r\n"
                + inner + "--b1--\r\n";
        Message msg = MailboxManager.getInstance().getMailboxByAccount(account).addMessage(null, new ParsedMessage(
                new MimeMessage(JMSession.getSession(), new ByteArrayInputStream(outer.getBytes(StandardCharsets.US_ASCII))), true),
                new DeliveryOptions(), null);
        // The attached mail is fetched by its file name, like any other attachment.
        String answer = EwsTestSupport.call(account, "<m:GetAttachment>" + ids(msg.getId() + "_in.eml") + "</m:GetAttachment>");
        // trim drops the trailing CRLF that ends the inner text.
        assertEquals(answer, "inner text", xpath(answer, "//*[local-name()='Message']/*[local-name()='Body']").trim());
    }
}
