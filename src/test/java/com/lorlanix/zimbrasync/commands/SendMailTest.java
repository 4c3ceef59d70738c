/*
 * Drives SendMail, SmartReply and SmartForward over HTTP as a device would, then checks the
 * recipients' and sender's mailboxes. Those checks cover delivery, Sent copies, reply and forward
 * flags on the original, and the quoted or attached content. mime builds raw RFC 822 text, and
 * deliver puts an original straight into a recipient's inbox. subjects and body read folders back,
 * and compose builds a SendMail WBXML body. keepNoCopyUnlessAsked turns off the account's
 * save-to-sent preference, so a Sent copy appears only when the request asks for one. Setting
 * client.version switches between raw MIME bodies at 12.1 and WBXML at 14.1.
 */
package com.lorlanix.zimbrasync.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorlanix.common.calendar.ZCalendar.ZCalendarBuilder;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.zimbrasync.SyncTestSupport;
import com.lorlanix.zimbrasync.SyncTestSupport.Client;
import com.lorlanix.zimbrasync.wbxml.Node;

import com.lorlanix.cs.mailbox.DeliveryOptions;
import com.lorlanix.cs.mailbox.Flag;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.cs.util.JMSession;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/** SendMail, SmartReply and SmartForward, driven over HTTP as a device does. */
public class SendMailTest {

    @BeforeClass
    public static void start() throws Exception {
        // Starts the shared test environment once for the class, before any account is created or
        // request posted.
        SyncTestSupport.start();
    }

    static String mime(Account from, Account to, String subject) {
        // The default text "Hello there" is what the reply and forward tests look for to prove the
        // original was quoted or attached.
        return mime(from, to, subject, "Hello there");
    }

    static String mime(Account from, Account to, String subject, String text) {
        // Headers end in CRLF and a blank line separates them from the body, so the text parses as
        // one UTF-8 plain-text message.
        return "From: " + from.getName() + "\r\nTo: " + to.getName() + "\r\nSubject: " + subject
                + "\r\nMIME-Version: 1.0\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n" + text + "\r\n";
    }

    /**
     * Collects the subject of every message in the folder in the order getItemList returns them.
     * Duplicates are kept, so the list size counts messages.
     */
    static List<String> subjects(Account account, int folderId) throws Exception {
        List<String> subjects = new ArrayList<>();
        for (MailItem item : SyncTestSupport.mailbox(account).getItemList(null, MailItem.Type.MESSAGE, folderId)) {
            subjects.add(item.getSubject());
        }
        return subjects;
    }

    @Test
    public void sendMailRawAndComposeMail() throws Exception {
        Account alice = SyncTestSupport.account("sma");
        Account bob = SyncTestSupport.account("smb");
        // With the preference off, any Sent copy below can only come from SaveInSent or
        // SaveInSentItems in the request.
        keepNoCopyUnlessAsked(alice);
        Client client = new Client(alice, "smdev1");
        // At 12.1 the body is the raw MIME bytes, not WBXML. Saving to Sent is asked with the
        // SaveInSent value T given to send alongside them.
        client.version = "12.1";
        assertEquals(200, client.send("POST", "SendMail",
                mime(alice, bob, "raw one").getBytes(StandardCharsets.UTF_8), "SaveInSent", "T").status);
        assertTrue(subjects(bob, Mailbox.ID_FOLDER_INBOX).contains("raw one"));
        assertTrue(subjects(alice, Mailbox.ID_FOLDER_SENT).contains("raw one"));

        // From 14.1 the same send goes as a ComposeMail SendMail element, with SaveInSentItems as
        // an empty flag element.
        client.version = "14.1";
        client.post("SendMail", SyncTestSupport.wbxml(out -> {
            out.openTag("ComposeMail", "SendMail");
            out.textElement("ComposeMail", "ClientId", "c1");
            out.emptyElement("ComposeMail", "SaveInSentItems");
            out.textElement("ComposeMail", "Mime", mime(alice, bob, "wbxml one"));
            out.closeTag();
        }));
        assertTrue(subjects(bob, Mailbox.ID_FOLDER_INBOX).contains("wbxml one"));
        assertTrue(subjects(alice, Mailbox.ID_FOLDER_SENT).contains("wbxml one"));
        // compose writes no SaveInSentItems, so with the preference off no Sent copy is kept,
        // while Bob still receives the message.
        client.post("SendMail", compose("c2", null, mime(alice, bob, "no copy")));
        assertTrue(subjects(bob, Mailbox.ID_FOLDER_INBOX).contains("no copy"));
        assertFalse(subjects(alice, Mailbox.ID_FOLDER_SENT).contains("no copy"));
    }

    static void keepNoCopyUnlessAsked(Account account) throws Exception {
        // Sets the account's save-to-sent preference to FALSE through Provisioning.
        Provisioning.getInstance().modifyAttrs(account, Collections.singletonMap("lorlanixPrefSaveToSent", "FALSE"));
    }

    /**
     * Parses the mime text with the JMSession session and adds it directly to the recipient's
     * Inbox, without sending. The returned id is what Source/ItemId refers to in later requests.
     */
    static Message deliver(Account from, Account to, String subject) throws Exception {
        MimeMessage mm = new MimeMessage(JMSession.getSession(),
                new ByteArrayInputStream(mime(from, to, subject).getBytes(StandardCharsets.UTF_8)));
        return SyncTestSupport.mailbox(to).addMessage(null, new ParsedMessage(mm, false),
                new DeliveryOptions().setFolderId(Mailbox.ID_FOLDER_INBOX), null);
    }

    /**
     * Returns the content of the first message in the folder whose subject matches exactly,
     * decoded as UTF-8, or null when none matches. Callers search that text for MIME part headers
     * and quoted text.
     */
    static String body(Account account, int folderId, String subject) throws Exception {
        for (MailItem item : SyncTestSupport.mailbox(account).getItemList(null, MailItem.Type.MESSAGE, folderId)) {
            if (subject.equals(item.getSubject())) {
                return new String(item.getContent(), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    @Test
    public void smartReplyAndForward() throws Exception {
        Account alice = SyncTestSupport.account("sra");
        Account bob = SyncTestSupport.account("srb");
        Account carol = SyncTestSupport.account("src");
        // The original is delivered to Bob before his preference changes, and its id becomes the
        // Source ItemId for both the reply and the forwards.
        Message orig = deliver(alice, bob, "question");
        keepNoCopyUnlessAsked(bob);
        Client client = new Client(bob, "srdev1");
        // SmartReply names the original by FolderId and ItemId, and its Mime holds only the new
        // text "Yes". The server must add the original to it.
        client.post("SmartReply", SyncTestSupport.wbxml(out -> {
            out.openTag("ComposeMail", "SmartReply");
            out.textElement("ComposeMail", "ClientId", "r1");
            out.openTag("ComposeMail", "Source");
            out.textElement("ComposeMail", "FolderId", String.valueOf(Mailbox.ID_FOLDER_INBOX));
            out.textElement("ComposeMail", "ItemId", String.valueOf(orig.getId()));
            out.closeTag();
            out.emptyElement("ComposeMail", "SaveInSentItems");
            out.textElement("ComposeMail", "Mime", mime(bob, alice, "Re: question", "Yes"));
            out.closeTag();
        }));
        String reply = body(alice, Mailbox.ID_FOLDER_INBOX, "Re: question");
        // The reply must hold both the new text and the original's "Hello there", showing the
        // original was included.
        assertTrue(reply.contains("Yes") && reply.contains("Hello there"));
        assertTrue(subjects(bob, Mailbox.ID_FOLDER_SENT).contains("Re: question"));
        // The original message in Bob's mailbox is re-read and must now carry the replied flag.
        assertTrue(SyncTestSupport.mailbox(bob).getMessageById(null, orig.getId()).isTagged(Flag.FlagInfo.REPLIED));

        // This SmartForward has no SaveInSentItems, so with the preference off no Sent copy should
        // appear.
        client.post("SmartForward", SyncTestSupport.wbxml(out -> {
            out.openTag("ComposeMail", "SmartForward");
            out.textElement("ComposeMail", "ClientId", "f1");
            out.openTag("ComposeMail", "Source");
            out.textElement("ComposeMail", "FolderId", String.valueOf(Mailbox.ID_FOLDER_INBOX));
            out.textElement("ComposeMail", "ItemId", String.valueOf(orig.getId()));
            out.closeTag();
            out.textElement("ComposeMail", "Mime", mime(bob, carol, "Fwd: question", "See below"));
            out.closeTag();
        }));
        assertTrue(body(carol, Mailbox.ID_FOLDER_INBOX, "Fwd: question").contains("Hello there"));
        assertFalse(subjects(bob, Mailbox.ID_FOLDER_SENT).contains("Fwd: question"));
        // The original must now also carry the forwarded flag.
        assertTrue(SyncTestSupport.mailbox(bob).getMessageById(null, orig.getId()).isTagged(Flag.FlagInfo.FORWARDED));

        // With RFC 822 forwarding on, the original goes as an attachment, also to the forwardees.
        Provisioning.getInstance().modifyAttrs(bob, Collections.singletonMap("lorlanixMobileSmartForwardRFC822Enabled", "TRUE"));
        // The Source gives only ItemId, with no FolderId. Forwardees adds Alice as a recipient
        // besides Carol from the MIME To header.
        client.post("SmartForward", SyncTestSupport.wbxml(out -> {
            out.openTag("ComposeMail", "SmartForward");
            out.textElement("ComposeMail", "ClientId", "f2");
            out.openTag("ComposeMail", "Source");
            out.textElement("ComposeMail", "ItemId", String.valueOf(orig.getId()));
            out.closeTag();
            out.openTag("ComposeMail", "Forwardees");
            out.openTag("ComposeMail", "Forwardee");
            out.textElement("ComposeMail", "Email", alice.getName());
            out.closeTag();
            out.closeTag();
            out.textElement("ComposeMail", "Mime", mime(bob, carol, "Fwd2: question", "Attached"));
            out.closeTag();
        }));
        String attached = body(alice, Mailbox.ID_FOLDER_INBOX, "Fwd2: question");
        // Alice's copy contains a message/rfc822 part that still shows the original "Subject:
        // question" header.
        assertTrue(attached.contains("message/rfc822") && attached.contains("Subject: question"));
        // Carol, named in the MIME To header, still receives the forward.
        assertTrue(body(carol, Mailbox.ID_FOLDER_INBOX, "Fwd2: question") != null);
    }

    /**
     * Builds a SendMail body in which AccountId and Mime are optional. A null value leaves the
     * element out, which the failure test uses to send no Mime or to add a foreign AccountId.
     */
    static byte[] compose(String clientId, String accountId, String mime) throws Exception {
        return SyncTestSupport.wbxml(out -> {
            out.openTag("ComposeMail", "SendMail");
            out.textElement("ComposeMail", "ClientId", clientId);
            if (accountId != null) {
                out.textElement("ComposeMail", "AccountId", accountId);
            }
            if (mime != null) {
                out.textElement("ComposeMail", "Mime", mime);
            }
            out.closeTag();
        });
    }

    @Test
    public void sendFailuresGiveStatusesFrom14AndHttpErrorsBefore() throws Exception {
        Account alice = SyncTestSupport.account("sea");
        Account bob = SyncTestSupport.account("seb");
        Client client = new Client(alice, "sedev1");
        String toBob = mime(alice, bob, "once");
        // A successful send at 14.1 gives an empty response, so post returns null rather than a
        // node.
        assertEquals(null, client.post("SendMail", compose("dup", null, toBob)));
        // Resending with the same ClientId "dup" gets Status 118, and the check that follows shows
        // Bob still has one message.
        assertEquals("118", client.post("SendMail", compose("dup", null, toBob)).text("Status"));
        assertEquals(1, subjects(bob, Mailbox.ID_FOLDER_INBOX).size());
        // A SendMail without a Mime element gets Status 107.
        assertEquals("107", client.post("SendMail", compose("c2", null, null)).text("Status"));
        // Naming Bob's account id while Alice is signed in gets Status 166.
        assertEquals("166", client.post("SendMail", compose("c3", bob.getId(), toBob)).text("Status"));
        String noRecipient = "From: " + alice.getName() + "\r\nSubject: none\r\n\r\nText\r\n";
        // A message without any To header has no recipients and gets Status 110.
        assertEquals("110", client.post("SendMail", compose("c4", null, noRecipient)).text("Status"));
        client.version = "12.1";
        // At 12.1 the same recipient-less message is refused with HTTP 400, since that version has
        // no Status element in the response.
        assertEquals(400, client.send("POST", "SendMail", noRecipient.getBytes(StandardCharsets.UTF_8)).status);

        client.version = "14.1";
        // A Source that carries both ItemId and LongId gets Status 105. The recount of Bob's inbox
        // shows nothing was sent.
        Node both = client.post("SmartReply", SyncTestSupport.wbxml(out -> {
            out.openTag("ComposeMail", "SmartReply");
            out.textElement("ComposeMail", "ClientId", "c5");
            out.openTag("ComposeMail", "Source");
            out.textElement("ComposeMail", "ItemId", "300");
            out.textElement("ComposeMail", "LongId", "300");
            out.closeTag();
            out.textElement("ComposeMail", "Mime", toBob);
            out.closeTag();
        }));
        assertEquals("105", both.text("Status"));
        assertEquals(1, subjects(bob, Mailbox.ID_FOLDER_INBOX).size());
    }

    @Test
    public void smartReplyToOrphanInstanceQuotesItsHtmlOnlyDescriptionOnce() throws Exception {
        Account alice = SyncTestSupport.account("soa");
        Account bob = SyncTestSupport.account("sob");
        // The event has a RECURRENCE-ID and no series master, so it is stored as a lone instance
        // of a recurring meeting organized by Alice.
        String ical = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:test\r\nMETHOD:REQUEST\r\nBEGIN:VEVENT\r\nUID:sr-orph-1"
                + "\r\nSUMMARY:Weekly\r\nRECURRENCE-ID:20270105T100000Z\r\nDTSTART:20270105T100000Z\r\nDTEND:20270105T110000Z"
                + "\r\nDTSTAMP:20261201T000000Z\r\nORGANIZER:mailto:" + alice.getName() + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
        // The first invite built from the calendar is the only VEVENT in it.
        Invite inv = Invite.createFromCalendar(bob, null, ZCalendarBuilder.build(ical), false).get(0);
        // The description is given only as HTML, with no plain-text version. The reply's plain
        // part must then be derived from the HTML.
        inv.setDescription(null, "<html><body>Agenda here</body></html>");
        // AddInviteData gives the calendar item id and invite id, joined below into the id the
        // device sends.
        Mailbox.AddInviteData instance = SyncTestSupport.mailbox(bob).addInvite(null, inv, Mailbox.ID_FOLDER_CALENDAR);
        // the device knows the instance by its item-invite id, as Sync sends it
        new Client(bob, "sodev1").post("SmartReply", SyncTestSupport.wbxml(out -> {
            out.openTag("ComposeMail", "SmartReply");
            out.textElement("ComposeMail", "ClientId", "o1");
            out.openTag("ComposeMail", "Source");
            out.textElement("ComposeMail", "FolderId", String.valueOf(Mailbox.ID_FOLDER_CALENDAR));
            out.textElement("ComposeMail", "ItemId", instance.calItemId + "-" + instance.invId);
            out.closeTag();
            out.textElement("ComposeMail", "Mime", mime(bob, alice, "Re: Weekly", "Fine"));
            out.closeTag();
        }));
        String reply = body(alice, Mailbox.ID_FOLDER_INBOX, "Re: Weekly");
        // Takes the text between the first "text/plain" and the first "text/html", which is the
        // plain part when it comes before the HTML part. If either marker is missing, indexOf
        // returns -1 and substring throws.
        String text = reply.substring(reply.indexOf("text/plain"), reply.indexOf("text/html"));
        // The plain part must hold the new "Fine" and the description text "Agenda here" without
        // any "*~*~*". The text is passed as the failure message so a failed check shows it.
        assertTrue(text, text.contains("Fine") && text.contains("Agenda here") && !text.contains("*~*~*"));
    }
}
