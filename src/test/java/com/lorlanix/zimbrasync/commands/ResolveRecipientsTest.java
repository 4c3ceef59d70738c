/*
 * Checks ResolveRecipients against the two sources it searches: contacts in the requesting
 * account's mailbox and accounts in the domain's directory. Each test creates a calendar resource
 * as the directory entry, posts names through a Client, and reads one Response per To element, in
 * request order. The second test also asks for availability over a window and expects the
 * resource's certificate and the busy time of an invite added to its calendar.
 */
package com.lorlanix.zimbrasync.commands;

import static org.junit.Assert.assertEquals;

import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.common.calendar.ICalTimeZone;
import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.calendar.TimeZoneMap;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.mime.ParsedContact;
import com.lorlanix.zimbrasync.SyncTestSupport;
import com.lorlanix.zimbrasync.SyncTestSupport.Client;
import com.lorlanix.zimbrasync.wbxml.Node;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** ResolveRecipients over the account's contacts and the domain's directory. */
public class ResolveRecipientsTest {

    @BeforeClass
    public static void start() throws Exception {
        SyncTestSupport.start();
    }

    /**
     * One To element per name, in order; the tests index the Responses in that same order.
     */
    static Node resolve(Client client, String... names) throws Exception {
        return client.post("ResolveRecipients", SyncTestSupport.wbxml(out -> {
            out.openTag("ResolveRecipients", "ResolveRecipients");
            for (String name : names) {
                out.textElement("ResolveRecipients", "To", name);
            }
            out.closeTag();
        }));
    }

    @Test
    public void contactsAndDirectoryByName() throws Exception {
        Account alice = SyncTestSupport.account("rra");
        // A directory entry of the domain: a calendar resource, as it takes no licence seat.
        Map<String, Object> attrs = new HashMap<>();
        attrs.put(Provisioning.A_lorlanixCalResType, "Location");
        attrs.put("displayName", "Quixote Room");
        // The address starts with room1, so a search for Quixote can only match the display name.
        Account room = Provisioning.getInstance().createAccount("room1@" + SyncTestSupport.DOMAIN, "pw", attrs);
        Map<String, String> fields = new HashMap<>();
        fields.put("firstName", "Zed");
        fields.put("lastName", "Zimmermann");
        fields.put("email", "zed@elsewhere.test");
        // The contact's address is outside the domain, so it can only be found among the contacts.
        SyncTestSupport.mailbox(alice).createContact(null, new ParsedContact(fields, null), Mailbox.ID_FOLDER_CONTACTS, null);

        Node answer = resolve(new Client(alice, "rrdev1"), "Zimmermann", "Quixote", "Nobodyknown");
        assertEquals("1", answer.text("Status"));
        List<Node> responses = answer.all("Response");
        // Type 2 marks the contact match and type 1 the directory match; the unknown name gets
        // status 4 in its own Response while the overall status stays 1.
        assertEquals("2", responses.get(0).find("Recipient").text("Type"));
        assertEquals("zed@elsewhere.test", responses.get(0).find("Recipient").text("EmailAddress"));
        assertEquals("1", responses.get(1).find("Recipient").text("Type"));
        assertEquals(room.getName(), responses.get(1).find("Recipient").text("EmailAddress"));
        assertEquals("4", responses.get(2).text("Status"));
    }

    @Test
    public void availabilityAndDirectoryCertificate() throws Exception {
        Account alice = SyncTestSupport.account("rrc");
        Map<String, Object> attrs = new HashMap<>();
        attrs.put(Provisioning.A_lorlanixCalResType, "Equipment");
        // The certificate value is stored as given and expected back unchanged under Certificates.
        attrs.put("userSMIMECertificate", "Q0VSVA==");
        Account beamer = Provisioning.getInstance().createAccount("beamer1@" + SyncTestSupport.DOMAIN, "pw", attrs);
        Invite inv = new Invite(MailItem.Type.APPOINTMENT, "REQUEST", new TimeZoneMap(ICalTimeZone.getUTC()), true);
        inv.setUid("rr-busy@sync.test");
        inv.setName("Busy");
        // One busy hour, 10:00 to 11:00 UTC.
        inv.setDtStart(ParsedDateTime.parseUtcOnly("20300107T100000Z"));
        inv.setDtEnd(ParsedDateTime.parseUtcOnly("20300107T110000Z"));
        inv.setFreeBusy("B");
        // Added straight to the resource's calendar, where the availability lookup reads it.
        SyncTestSupport.mailbox(beamer).addInvite(null, inv, Mailbox.ID_FOLDER_CALENDAR);

        Node answer = new Client(alice, "rrdev2").post("ResolveRecipients", SyncTestSupport.wbxml(out -> {
            out.openTag("ResolveRecipients", "ResolveRecipients");
            out.textElement("ResolveRecipients", "To", beamer.getName());
            out.openTag("ResolveRecipients", "Options");
            out.openTag("ResolveRecipients", "Availability");
            // The window runs from 09:00 to 11:00 UTC, one free hour and then the busy one.
            out.textElement("ResolveRecipients", "StartTime", "2030-01-07T09:00:00.000Z");
            out.textElement("ResolveRecipients", "EndTime", "2030-01-07T11:00:00.000Z");
            out.closeTag();
            out.closeTag();
            out.closeTag();
        }));
        Node recipient = answer.find("Response/Recipient");
        assertEquals("1", recipient.text("Type"));
        assertEquals("1", recipient.text("Certificates/Status"));
        assertEquals("Q0VSVA==", recipient.text("Certificates/Certificate"));
        assertEquals("1", recipient.text("Availability/Status"));
        // Four characters over two hours, so each covers half an hour: the first hour is free (0)
        // and the second busy (2), which matches the invite.
        assertEquals("0022", recipient.text("Availability/MergedFreeBusy"));
    }
}
