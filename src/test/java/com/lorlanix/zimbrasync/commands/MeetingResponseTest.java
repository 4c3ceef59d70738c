/*
 * Drives the MeetingResponse command end to end. invite mails an iCalendar REQUEST from one
 * account to another through the organizer's mail sender, respond encodes the device's WBXML
 * answer, and each test posts that answer through a Client and then inspects both mailboxes. The
 * first test accepts from the Inbox and checks the attendee's calendar item, the invitation moved
 * to the Trash and the REPLY the organizer receives. The second proposes a new time as tentative,
 * then declines the resulting calendar item under an older protocol version, and finally answers
 * an id that matches no message.
 */
package com.lorlanix.zimbrasync.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.util.JMSession;
import com.lorlanix.zimbrasync.SyncTestSupport;
import com.lorlanix.zimbrasync.SyncTestSupport.Client;
import com.lorlanix.zimbrasync.wbxml.Node;

import java.nio.charset.StandardCharsets;

import javax.activation.DataHandler;
import javax.mail.Message.RecipientType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.BeforeClass;
import org.junit.Test;

/** MeetingResponse on an invitation delivered to the attendee's Inbox, driven over HTTP as a device does. */
public class MeetingResponseTest {

    @BeforeClass
    public static void start() throws Exception {
        SyncTestSupport.start();
    }

    /** Sends a METHOD:REQUEST invitation from the organizer to the attendee; the attendee's Inbox message id. */
    static int invite(Account organizer, Account attendee, String uid) throws Exception {
        // The UID passed in is how the tests later find the attendee's calendar item, and the
        // attendee starts as NEEDS-ACTION with RSVP, the state the responses change.
        String ical = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:test\r\nMETHOD:REQUEST\r\nBEGIN:VEVENT\r\nUID:" + uid
                + "\r\nSUMMARY:Kickoff\r\nDTSTART:20261228T100000Z\r\nDTEND:20261228T110000Z\r\nDTSTAMP:20261201T000000Z"
                + "\r\nORGANIZER:mailto:" + organizer.getName()
                + "\r\nATTENDEE;PARTSTAT=NEEDS-ACTION;RSVP=TRUE:mailto:" + attendee.getName()
                + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
        MimeMessage mm = new MimeMessage(JMSession.getSession());
        mm.setFrom(new InternetAddress(organizer.getName()));
        mm.addRecipient(RecipientType.TO, new InternetAddress(attendee.getName()));
        mm.setSubject("Kickoff");
        // An alternative multipart holding a plain text part and a text/calendar part, whose
        // method parameter repeats the REQUEST given inside the calendar body.
        MimeMultipart mp = new MimeMultipart("alternative");
        MimeBodyPart text = new MimeBodyPart();
        text.setText("Kickoff meeting", "utf-8");
        mp.addBodyPart(text);
        MimeBodyPart cal = new MimeBodyPart();
        cal.setDataHandler(new DataHandler(new ByteArrayDataSource(ical, "text/calendar; charset=utf-8; method=REQUEST")));
        mp.addBodyPart(cal);
        mm.setContent(mp);
        Mailbox mbox = SyncTestSupport.mailbox(organizer);
        // Sending through the organizer's mailbox, rather than adding the message to the
        // attendee's directly, is what puts the invitation in the attendee's Inbox.
        mbox.getMailSender().sendMimeMessage(null, mbox, false, mm, null, null, null, null, false);
        Mailbox inbox = SyncTestSupport.mailbox(attendee);
        // Takes the first message in the attendee's Inbox, which is the invitation only if that
        // Inbox held nothing before this call.
        return inbox.getItemList(null, MailItem.Type.MESSAGE, Mailbox.ID_FOLDER_INBOX).get(0).getId();
    }

    /**
     * response is the UserResponse value, and collection and requestId name the folder and item
     * being answered. SendResponse is written only when sendResponse is true, and the proposed
     * start and end go inside it only when exactly two proposal values are given, so one or three
     * values are dropped without notice.
     */
    static byte[] respond(int response, int collection, int requestId, boolean sendResponse, String... proposal)
            throws Exception {
        return SyncTestSupport.wbxml(out -> {
            out.openTag("MeetingResponse", "MeetingResponse");
            out.openTag("MeetingResponse", "Request");
            out.textElement("MeetingResponse", "UserResponse", String.valueOf(response));
            out.textElement("MeetingResponse", "CollectionId", String.valueOf(collection));
            out.textElement("MeetingResponse", "RequestId", String.valueOf(requestId));
            if (sendResponse) {
                out.openTag("MeetingResponse", "SendResponse");
                if (proposal.length == 2) {
                    out.textElement("MeetingResponse", "ProposedStartTime", proposal[0]);
                    out.textElement("MeetingResponse", "ProposedEndTime", proposal[1]);
                }
                // Closes SendResponse; the two closes below end Request and then MeetingResponse.
                out.closeTag();
            }
            out.closeTag();
            out.closeTag();
        });
    }

    @Test
    public void acceptFromInboxSendsReply() throws Exception {
        Account organizer = SyncTestSupport.account("org");
        Account attendee = SyncTestSupport.account("att");
        int msgId = invite(organizer, attendee, "mr-1");
        Client client = new Client(attendee, "mrdev1");
        client.version = "16.0";
        // UserResponse 1 with SendResponse, answering the Inbox message by its id.
        Node result = client.post("MeetingResponse", respond(1, Mailbox.ID_FOLDER_INBOX, msgId, true));
        assertEquals("1", result.text("Result/Status"));
        CalendarItem calItem = SyncTestSupport.mailbox(attendee).getCalendarItemByUid(null, "mr-1");
        // CalendarId in the answer must be the id of the calendar item created from the
        // invitation, found above by its UID.
        assertEquals(String.valueOf(calItem.getId()), result.text("Result/CalendarId"));
        // AC is the accepted participation status, held on the attendee entry that matches this
        // account.
        assertEquals("AC", calItem.getDefaultInviteOrNull().getMatchingAttendee(attendee).getPartStat());
        // the invitation goes to the Trash once answered (lorlanixPrefDeleteInviteOnReply, on by default)
        assertEquals(Mailbox.ID_FOLDER_TRASH, SyncTestSupport.mailbox(attendee).getItemById(null, msgId, MailItem.Type.MESSAGE).getFolderId());
        MailItem reply = SyncTestSupport.mailbox(organizer).getItemList(null, MailItem.Type.MESSAGE, Mailbox.ID_FOLDER_INBOX).get(0);
        String raw = new String(reply.getContent(), StandardCharsets.UTF_8);
        // The first message in the organizer's Inbox is the reply; its raw MIME must carry an
        // iCalendar REPLY with ACCEPTED, and no field may have been rendered as the text null.
        assertTrue(raw, raw.contains("METHOD:REPLY") && raw.contains("PARTSTAT=ACCEPTED") && !raw.contains("null"));
    }

    @Test
    public void tentativeProposalThenDeclineInCalendarAndUnknownRequest() throws Exception {
        Account organizer = SyncTestSupport.account("org");
        Account attendee = SyncTestSupport.account("att");
        int msgId = invite(organizer, attendee, "mr-2");
        Client client = new Client(attendee, "mrdev2");
        client.version = "16.0";
        // UserResponse 2 with two proposed times, two hours after the original start, turns the
        // answer into a counter-proposal.
        Node tentative = client.post("MeetingResponse", respond(2, Mailbox.ID_FOLDER_INBOX, msgId, true,
                "20261228T120000Z", "20261228T130000Z"));
        assertEquals("1", tentative.text("Result/Status"));
        Mailbox orgBox = SyncTestSupport.mailbox(organizer);
        String counter = new String(orgBox.getItemList(null, MailItem.Type.MESSAGE, Mailbox.ID_FOLDER_INBOX).get(0)
                .getContent(), StandardCharsets.UTF_8);
        // The COUNTER carries the proposed DTSTART, while X-MS-OLK-ORIGINALSTART keeps the
        // invitation's own start at 10:00, so the organizer sees both times.
        assertTrue(counter, counter.contains("METHOD:COUNTER") && counter.contains("DTSTART:20261228T120000Z")
                && counter.contains("X-MS-OLK-ORIGINALSTART:20261228T100000Z") && counter.contains("PARTSTAT=TENTATIVE"));

        // The decline runs under protocol 14.1 and answers the calendar item in the Calendar
        // folder, by the id returned from the tentative answer, instead of the Inbox message.
        client.version = "14.1";
        int calItemId = Integer.parseInt(tentative.text("Result/CalendarId"));
        Node decline = client.post("MeetingResponse", respond(3, Mailbox.ID_FOLDER_CALENDAR, calItemId, false));
        assertEquals("1", decline.text("Result/Status"));
        CalendarItem calItem = SyncTestSupport.mailbox(attendee).getCalendarItemById(null, calItemId);
        assertEquals("DE", calItem.getDefaultInviteOrNull().getMatchingAttendee(attendee).getPartStat());
        // The organizer's Inbox still holds only the counter, so a decline without SendResponse
        // mails nothing.
        assertEquals(1, orgBox.getItemList(null, MailItem.Type.MESSAGE, Mailbox.ID_FOLDER_INBOX).size());

        // Request id 9999 names no Inbox message, and the command answers it with status 4.
        assertEquals("4", client.post("MeetingResponse", respond(1, Mailbox.ID_FOLDER_INBOX, 9999, false))
                .text("Result/Status"));
    }
}
