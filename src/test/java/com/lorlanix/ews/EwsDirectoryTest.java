/*
 * Resolves names and expands directory groups and rooms through the EWS endpoint, against a
 * contact in the mailbox and accounts created in the directory for the test. The single test
 * builds its fixtures step by step: a resource account with a display name, a personal contact, a
 * two-member group, and a calendar resource of type Location. Each EWS answer is checked by
 * reading a value out of the returned XML through local-name XPath, or by a plain substring match.
 * The checks depend on that order, since each lookup needs the account, contact, group or room
 * made before it.
 */
package com.lorlanix.ews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Group;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.ldap.LdapProv;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.mime.ParsedContact;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class EwsDirectoryTest {

    /**
     * Parses with namespace awareness and returns the string value of the path's first match. If
     * nothing matches, it returns the empty string, so a failed match shows up as an assertion
     * mismatch rather than an exception.
     */
    private static String xpath(String xml, String path) throws Exception {
        javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        org.w3c.dom.Document doc = f.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)));
        return javax.xml.xpath.XPathFactory.newInstance().newXPath().evaluate(path, doc);
    }

    /**
     * Wraps one unresolved entry in a ResolveNames request that asks for full contact data across
     * both the directory and the contacts. Most lookups in the test go through this helper.
     */
    private static String resolve(Account account, String entry) throws Exception {
        return EwsTestSupport.call(account, "<m:ResolveNames ReturnFullContactData=\"true\" SearchScope=\"ActiveDirectoryContacts\">"
                + "<m:UnresolvedEntry>" + entry + "</m:UnresolvedEntry></m:ResolveNames>");
    }

    @Test
    public void directory() throws Exception {
        // Starts the shared EWS test environment before any account is created or any request is
        // sent.
        EwsTestSupport.start();
        Account owner = EwsTestSupport.account("dir");
        Map<String, Object> attrs = new HashMap<>();
        // The system-resource flag and displayName on this account are what let the directory
        // lookup by "Yannick" below find it.
        attrs.put(Provisioning.A_lorlanixIsSystemResource, "TRUE");
        attrs.put("displayName", "Yannick Brook");
        Account colleague = Provisioning.getInstance().createAccount("ybrook@" + EwsTestSupport.DOMAIN, EwsTestSupport.PASSWORD, attrs);
        Mailbox mbox = MailboxManager.getInstance().getMailboxByAccount(owner);
        Map<String, Object> fields = new HashMap<>();
        fields.put("firstName", "Zelda");
        fields.put("lastName", "Quill");
        fields.put("email", "zelda@example.org");
        // Puts the contact into the owner's default contacts folder; the name and smtp: lookups
        // below resolve to it.
        mbox.createContact(null, new ParsedContact(fields), Mailbox.ID_FOLDER_CONTACTS, null);

        // a contact, by name and by smtp: address; a directory entry by its display name
        String answer = resolve(owner, "Zel");
        // "Zel" is only the start of the first name, so this checks that a prefix resolves to the
        // contact's email address.
        assertEquals(answer, "zelda@example.org", xpath(answer, "//*[local-name()='Resolution']/*[local-name()='Mailbox']/*[local-name()='EmailAddress']"));
        answer = resolve(owner, "smtp:zelda@example.org");
        // An entry with the smtp: prefix is matched on the address itself and gives exactly one
        // resolution.
        assertEquals(answer, "1", xpath(answer, "//*[local-name()='ResolutionSet']/@TotalItemsInView"));
        answer = resolve(owner, "Yannick");
        assertEquals(answer, colleague.getName(), xpath(answer, "//*[local-name()='Resolution']/*[local-name()='Mailbox']/*[local-name()='EmailAddress']"));

        // a distribution list of the directory
        Map<String, Object> members = new HashMap<>();
        // Both the owner and the colleague are members, so expanding the group must report a total
        // of 2.
        members.put(Group.A_MEMBER, new String[] { owner.getName(), colleague.getName() });
        LdapProv.getInst().createGroup("team@" + EwsTestSupport.DOMAIN, members);
        answer = EwsTestSupport.call(owner, "<m:ExpandDL><m:Mailbox><t:EmailAddress>team@" + EwsTestSupport.DOMAIN
                + "</t:EmailAddress></m:Mailbox></m:ExpandDL>");
        // TotalItemsInView counts the group's members, and the colleague's address must appear
        // among them.
        assertEquals(answer, "2", xpath(answer, "//*[local-name()='DLExpansion']/@TotalItemsInView"));
        assertTrue(answer, answer.contains(colleague.getName()));

        answer = EwsTestSupport.call(owner, "<m:ExpandDL><m:Mailbox><t:EmailAddress>nobody@" + EwsTestSupport.DOMAIN
                + "</t:EmailAddress></m:Mailbox></m:ExpandDL>");
        // An address with no group behind it answers with the error code naming a missing
        // distribution list, not with an empty expansion.
        assertTrue(answer, answer.contains("ErrorDistributionListMemberNotExist"));
        // the scope left to its default, the contacts folder named; no match
        answer = EwsTestSupport.call(owner, "<m:ResolveNames ReturnFullContactData=\"false\"><m:ParentFolderIds>"
                + "<t:DistinguishedFolderId Id=\"contacts\"/></m:ParentFolderIds><m:UnresolvedEntry>Zel</m:UnresolvedEntry></m:ResolveNames>");
        // With no search scope given and the contacts folder named as the parent, the same "Zel"
        // prefix still finds the contact, even though full contact data is turned off.
        assertTrue(answer, answer.contains("zelda@example.org"));
        answer = resolve(owner, "Xylophone");
        // A name that matches no contact and no directory entry gives a response whose class is
        // Error.
        assertTrue(answer, answer.contains("ResponseClass=\"Error\""));

        // rooms: calendar resources of type Location
        Map<String, Object> room = new HashMap<>();
        room.put(Provisioning.A_lorlanixIsSystemResource, "TRUE");
        // The Location resource type is what marks this account as a room.
        room.put(Provisioning.A_lorlanixCalResType, "Location");
        room.put("cn", "Aurora");
        room.put("lorlanixCalResLocationDisplayName", "Floor 3");
        Provisioning.getInstance().createAccount("aurora@" + EwsTestSupport.DOMAIN, EwsTestSupport.PASSWORD, room);
        answer = EwsTestSupport.call(owner, "<m:GetRoomLists/>");
        // The room's name in the list joins its cn and its location display name with a comma:
        // "Aurora" and "Floor 3" give "Aurora, Floor 3".
        assertTrue(answer, answer.contains("<t:Name>Aurora, Floor 3</t:Name>"));
        answer = EwsTestSupport.call(owner, "<m:GetRooms><m:RoomList><t:EmailAddress>aurora@" + EwsTestSupport.DOMAIN
                + "</t:EmailAddress></m:RoomList></m:GetRooms>");
        // GetRooms with the room's own address as the list returns a Room whose Id carries that
        // same address.
        assertEquals(answer, "aurora@" + EwsTestSupport.DOMAIN, xpath(answer, "//*[local-name()='Room']/*[local-name()='Id']/*[local-name()='EmailAddress']"));
    }
}
