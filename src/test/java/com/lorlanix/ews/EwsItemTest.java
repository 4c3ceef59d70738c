/*
 * Exercises EWS item operations other than calendar ones, using XPath on local names over the
 * answers. The helpers build one request each: create asserts Success and returns the first
 * ItemId, message writes a base64 MIME message, find returns subjects and parent ids for a view,
 * update sends one change per id, and sync pages through SyncFolderItems. Ids returned by create
 * feed later get, update, move, copy, delete and sync calls. Several tests also check the Mailbox
 * directly for the items or fields that EWS wrote.
 */
package com.lorlanix.ews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.Contact;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/** EWS items without the calendar: create, get, find, update, move, copy, delete, sync. */
public class EwsItemTest {

    @BeforeClass
    public static void start() throws Exception {
        EwsTestSupport.start();
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Parses the answer as UTF-8 bytes. The lookups below match by local-name(), so prefixes
        // are ignored.
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** XPath on local names: "//*[local-name()='ItemId']/@Id". */
    private static String xp(String xml, String path) throws Exception {
        // Returns the string value of the first node the path matches, or the empty string when
        // nothing matches.
        return XPathFactory.newInstance().newXPath().evaluate(path, parse(xml));
    }

    private static int count(String xml, String path) throws Exception {
        // Evaluates the path as a node set and returns how many nodes it matched.
        return ((NodeList) XPathFactory.newInstance().newXPath().evaluate(path, parse(xml), XPathConstants.NODESET)).getLength();
    }

    private static String ln(String name) {
        // Builds a step that matches an element by its local name, with any prefix: ln("Items")
        // gives *[local-name()='Items'].
        return "*[local-name()='" + name + "']";
    }

    private static String create(Account a, String attrs, String folder, String item) throws Exception {
        // The attributes string is inserted as is, so it needs a leading space when it is not
        // empty. The folder is a distinguished folder name.
        String answer = EwsTestSupport.call(a, "<m:CreateItem" + attrs + ">"
                + "<m:SavedItemFolderId><t:DistinguishedFolderId Id=\"" + folder + "\"/></m:SavedItemFolderId>"
                + "<m:Items>" + item + "</m:Items></m:CreateItem>");
        // Only the CreateItemResponseMessage's class is checked. The first ItemId in the answer is
        // taken as the new item's id.
        assertEquals(answer, "Success", xp(answer, "//" + ln("CreateItemResponseMessage") + "/@ResponseClass"));
        return xp(answer, "//" + ln("ItemId") + "/@Id");
    }

    private static String getItem(Account a, String id, String shape) throws Exception {
        return EwsTestSupport.call(a, "<m:GetItem><m:ItemShape><t:BaseShape>" + shape + "</t:BaseShape></m:ItemShape>"
                + "<m:ItemIds><t:ItemId Id=\"" + id + "\"/></m:ItemIds></m:GetItem>");
    }

    /** The MimeContent element of a message, as a client that writes MIME sends it. */
    private static String mime(String from, String to, String subject, String text) {
        // Headers end with CRLF, and a blank line separates them from the text body, as the MIME
        // format requires.
        String raw = "From: " + from + "\r\nTo: " + to + "\r\nSubject: " + subject
                + "\r\nMIME-Version: 1.0\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n" + text + "\r\n";
        // The whole raw message is base64 encoded from its UTF-8 bytes, with the character set
        // declared to match.
        return "<t:MimeContent CharacterSet=\"UTF-8\">"
                + java.util.Base64.getEncoder().encodeToString(raw.getBytes(StandardCharsets.UTF_8)) + "</t:MimeContent>";
    }

    private static String message(Account a, String folder, String subject) throws Exception {
        // The MIME sender is fixed and the recipient is the account itself; the body is "text of "
        // followed by the subject.
        return create(a, " MessageDisposition=\"SaveOnly\"", folder,
                "<t:Message>" + mime("carl@" + EwsTestSupport.DOMAIN, a.getName(), subject, "text of " + subject) + "</t:Message>");
    }

    private static String find(Account a, String folder, String view) throws Exception {
        // A shallow FindItem returns ids plus subjects and parent folder ids. The view fragment,
        // such as a paged view with an optional sort order, is passed in by the caller.
        return EwsTestSupport.call(a, "<m:FindItem Traversal=\"Shallow\"><m:ItemShape><t:BaseShape>IdOnly</t:BaseShape>"
                + "<t:AdditionalProperties><t:FieldURI FieldURI=\"item:Subject\"/><t:FieldURI FieldURI=\"item:ParentFolderId\"/>"
                + "</t:AdditionalProperties></m:ItemShape>" + view + "<m:ParentFolderIds><t:DistinguishedFolderId Id=\"" + folder + "\"/></m:ParentFolderIds></m:FindItem>");
    }

    private static String subjects(String answer) throws Exception {
        // Selects the Subject of each item directly under Items and joins them with commas in
        // answer order. No items gives the empty string.
        NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate("//" + ln("Items") + "/*/" + ln("Subject"),
                parse(answer), XPathConstants.NODESET);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < nodes.getLength(); i++) {
            b.append(i == 0 ? "" : ",").append(nodes.item(i).getTextContent());
        }
        return b.toString();
    }

    /** One SetItemField change for each id. */
    private static String update(Account a, String field, String item, String... ids) throws Exception {
        StringBuilder changes = new StringBuilder();
        for (String id : ids) {
            // Each id gets its own ItemChange with the same field and value, so one request
            // updates several items and is answered with one message per change.
            changes.append("<t:ItemChange><t:ItemId Id=\"" + id + "\"/><t:Updates><t:SetItemField>"
                    + "<t:FieldURI FieldURI=\"" + field + "\"/>" + item + "</t:SetItemField></t:Updates></t:ItemChange>");
        }
        // SaveOnly and AlwaysOverwrite are fixed for every update made by these tests.
        return EwsTestSupport.call(a, "<m:UpdateItem MessageDisposition=\"SaveOnly\" ConflictResolution=\"AlwaysOverwrite\">"
                + "<m:ItemChanges>" + changes + "</m:ItemChanges></m:UpdateItem>");
    }

    private static String moveOrCopy(Account a, String op, String id, String folder) throws Exception {
        // The op is either "MoveItem" or "CopyItem"; its name also closes the request element.
        return EwsTestSupport.call(a, "<m:" + op + "><m:ToFolderId><t:DistinguishedFolderId Id=\"" + folder + "\"/></m:ToFolderId>"
                + "<m:ItemIds><t:ItemId Id=\"" + id + "\"/></m:ItemIds></m:" + op + ">");
    }

    private static String delete(Account a, String id, String type) throws Exception {
        // The delete type is passed through as given, for example "HardDelete" or
        // "MoveToDeletedItems".
        return EwsTestSupport.call(a, "<m:DeleteItem DeleteType=\"" + type + "\"><m:ItemIds><t:ItemId Id=\"" + id + "\"/></m:ItemIds></m:DeleteItem>");
    }

    private static String sync(Account a, String folder, String state) throws Exception {
        // With no items ignored and a limit of 100, one call returns every pending change in these
        // small tests.
        return sync(a, folder, state, "", 100);
    }

    private static String sync(Account a, String folder, String state, String ignore, int max) throws Exception {
        // A null state leaves out SyncState and starts from the beginning. The ignore fragment is
        // inserted as is, and max caps how many changes one answer holds.
        return EwsTestSupport.call(a, "<m:SyncFolderItems><m:ItemShape><t:BaseShape>IdOnly</t:BaseShape>"
                + "<t:AdditionalProperties><t:FieldURI FieldURI=\"item:Subject\"/></t:AdditionalProperties></m:ItemShape>"
                + "<m:SyncFolderId><t:DistinguishedFolderId Id=\"" + folder + "\"/></m:SyncFolderId>"
                + (state == null ? "" : "<m:SyncState>" + state + "</m:SyncState>") + ignore
                + "<m:MaxChangesReturned>" + max + "</m:MaxChangesReturned><m:SyncScope>NormalItems</m:SyncScope></m:SyncFolderItems>");
    }

    @Test
    public void draftMessage() throws Exception {
        Account a = EwsTestSupport.account("draft");
        String id = create(a, " MessageDisposition=\"SaveOnly\"", "drafts",
                "<t:Message>" + mime(a.getName(), "bob@" + EwsTestSupport.DOMAIN, "Plan", "the plan") + "</t:Message>");
        String answer = getItem(a, id, "AllProperties");
        assertEquals(answer, "Plan", xp(answer, "//" + ln("Message") + "/" + ln("Subject")));
        // An item saved with SaveOnly into drafts reports IsDraft true.
        assertEquals(answer, "true", xp(answer, "//" + ln("IsDraft")));
        // The parent folder id of the draft is the well-known drafts folder id.
        assertEquals(answer, String.valueOf(Mailbox.ID_FOLDER_DRAFTS), xp(answer, "//" + ln("ParentFolderId") + "/@Id"));
        // AllProperties alone does not return MimeContent, so the empty string here means the
        // element is missing.
        assertEquals(answer, "", xp(answer, "//" + ln("MimeContent")));
        // IncludeMimeContent has to be asked for explicitly to get the message's MIME back.
        answer = EwsTestSupport.call(a, "<m:GetItem><m:ItemShape><t:BaseShape>IdOnly</t:BaseShape><t:IncludeMimeContent>true</t:IncludeMimeContent></m:ItemShape>"
                + "<m:ItemIds><t:ItemId Id=\"" + id + "\"/></m:ItemIds></m:GetItem>");
        // The MIME decoder accepts line breaks inside the base64 text.
        String raw = new String(java.util.Base64.getMimeDecoder().decode(xp(answer, "//" + ln("MimeContent"))), StandardCharsets.UTF_8);
        assertTrue(raw, raw.contains("Subject: Plan") && raw.contains("the plan"));
        // the program changes a message's subject as a client that writes MIME does: new MimeContent
        answer = update(a, "item:MimeContent", "<t:Message>" + mime(a.getName(), "bob@" + EwsTestSupport.DOMAIN, "Plan B", "the plan") + "</t:Message>", id);
        // The new MimeContent replaces the message, and the answer must be Success.
        assertEquals(answer, "Success", xp(answer, "//" + ln("UpdateItemResponseMessage") + "/@ResponseClass"));
        // The item is read back by the ItemId that the update answer returns, not by the id it was
        // created with.
        id = xp(answer, "//" + ln("ItemId") + "/@Id");
        answer = getItem(a, id, "AllProperties");
        assertEquals(answer, "Plan B", xp(answer, "//" + ln("Message") + "/" + ln("Subject")));
        // Drafts holds only the updated message, with no leftover copy under the old subject.
        assertEquals("Plan B", subjects(find(a, "drafts", "<m:IndexedPageItemView Offset=\"0\" BasePoint=\"Beginning\"/>")));
    }

    @Test
    public void sendAndSaveCopy() throws Exception {
        Account a = EwsTestSupport.account("sender");
        Account b = EwsTestSupport.account("receiver");
        // Sends an HTML body, escaped as XML text, to the second account and keeps a copy in sent
        // items.
        EwsTestSupport.call(a, "<m:CreateItem MessageDisposition=\"SendAndSaveCopy\"><m:SavedItemFolderId><t:DistinguishedFolderId Id=\"sentitems\"/></m:SavedItemFolderId>"
                + "<m:Items><t:Message><t:Subject>Hello</t:Subject><t:Body BodyType=\"HTML\">&lt;b&gt;hi&lt;/b&gt;</t:Body>"
                + "<t:ToRecipients><t:Mailbox><t:EmailAddress>" + b.getName() + "</t:EmailAddress></t:Mailbox></t:ToRecipients></t:Message></m:Items></m:CreateItem>");
        // The message reaches the receiver's inbox under the same subject.
        String answer = find(b, "inbox", "<m:IndexedPageItemView Offset=\"0\" BasePoint=\"Beginning\"/>");
        assertEquals(answer, "Hello", subjects(answer));
        answer = getItem(b, xp(answer, "//" + ln("ItemId") + "/@Id"), "AllProperties");
        // From carries the sender's account address.
        assertEquals(answer, a.getName(), xp(answer, "//" + ln("From") + "//" + ln("EmailAddress")));
        // The Body element's text is the HTML that was sent, unescaped.
        assertTrue(answer, xp(answer, "//" + ln("Body")).contains("<b>hi</b>"));
        // SendAndSaveCopy also leaves the message in the sender's sent items.
        assertEquals("Hello", subjects(find(a, "sentitems", "<m:IndexedPageItemView Offset=\"0\" BasePoint=\"Beginning\"/>")));
    }

    @Test
    public void contactAndTask() throws Exception {
        Account a = EwsTestSupport.account("contacts");
        // Writes the contact with a file-as name, one email entry and one business phone.
        String id = create(a, "", "contacts", "<t:Contact><t:FileAs>Doe, Jane</t:FileAs><t:GivenName>Jane</t:GivenName><t:CompanyName>Acme</t:CompanyName>"
                + "<t:EmailAddresses><t:Entry Key=\"EmailAddress1\">jane@example.com</t:Entry></t:EmailAddresses>"
                + "<t:PhoneNumbers><t:Entry Key=\"BusinessPhone\">555 0100</t:Entry></t:PhoneNumbers><t:Surname>Doe</t:Surname></t:Contact>");
        String answer = getItem(a, id, "Default");
        // The given name is read back through CompleteName's FirstName.
        assertEquals(answer, "Jane", xp(answer, "//" + ln("CompleteName") + "/" + ln("FirstName")));
        // The email entry is selected by its Key attribute, EmailAddress1.
        assertEquals(answer, "jane@example.com", xp(answer, "//" + ln("EmailAddresses") + "/*[@Key='EmailAddress1']"));
        // Only CompanyName changes; the read-back below must show the new value.
        answer = update(a, "contacts:CompanyName", "<t:Contact><t:CompanyName>Beta</t:CompanyName></t:Contact>", id);
        assertEquals(answer, "Success", xp(answer, "//" + ln("UpdateItemResponseMessage") + "/@ResponseClass"));
        answer = getItem(a, id, "AllProperties");
        assertEquals(answer, "Beta", xp(answer, "//" + ln("CompanyName")));

        id = create(a, "", "contacts", "<t:DistributionList><t:DisplayName>Team</t:DisplayName><t:Members><t:Member><t:Mailbox>"
                + "<t:EmailAddress>jane@example.com</t:EmailAddress></t:Mailbox></t:Member></t:Members></t:DistributionList>");
        // The distribution list is stored as a contact. The item id from EWS is a plain integer
        // here, so the item can be fetched from the Mailbox.
        Contact list = (Contact) com.lorlanix.cs.mailbox.MailboxManager.getInstance().getMailboxByAccount(a)
                .getItemById(null, Integer.parseInt(id), MailItem.Type.CONTACT);
        // The list's display name is stored in the contact's nickname field.
        assertEquals("Team", list.get("nickname"));
        // With one member, the dlist field holds exactly that member's address.
        assertEquals("jane@example.com", list.get("dlist"));

        // A task with a text body and a due date at midnight UTC.
        id = create(a, "", "tasks", "<t:Task><t:Subject>Report</t:Subject><t:Body BodyType=\"Text\">write it</t:Body>"
                + "<t:DueDate>2027-01-15T00:00:00Z</t:DueDate></t:Task>");
        answer = getItem(a, id, "Default");
        assertEquals(answer, "Report", xp(answer, "//" + ln("Task") + "/" + ln("Subject")));
        // Only the prefix of the due date is compared, so any suffix after the seconds is not
        // checked.
        assertTrue(answer, xp(answer, "//" + ln("Task") + "/" + ln("DueDate")).startsWith("2027-01-15T00:00:00"));
    }

    @Test
    public void findUpdateMoveCopyDelete() throws Exception {
        Account a = EwsTestSupport.account("find");
        String one = message(a, "inbox", "one");
        String two = message(a, "inbox", "two");
        message(a, "inbox", "three");
        // Sorting by receipt time, oldest first, with pages of two over three messages.
        String answer = find(a, "inbox", "<m:IndexedPageItemView MaxEntriesReturned=\"2\" Offset=\"0\" BasePoint=\"Beginning\"/>"
                + "<m:SortOrder><t:FieldOrder Order=\"Ascending\"><t:FieldURI FieldURI=\"item:DateTimeReceived\"/></t:FieldOrder></m:SortOrder>");
        // The first page holds two items.
        assertEquals(answer, 2, count(answer, "//" + ln("Items") + "/*"));
        // TotalItemsInView counts all 3 items even though only 2 are returned.
        assertEquals(answer, "3", xp(answer, "//" + ln("RootFolder") + "/@TotalItemsInView"));
        // The last item is not on this page, so IncludesLastItemInRange is false.
        assertEquals(answer, "false", xp(answer, "//" + ln("RootFolder") + "/@IncludesLastItemInRange"));
        // Starting at offset 2, only the third of the three items is left.
        answer = find(a, "inbox", "<m:IndexedPageItemView MaxEntriesReturned=\"2\" Offset=\"2\" BasePoint=\"Beginning\"/>");
        assertEquals(answer, 1, count(answer, "//" + ln("Items") + "/*"));
        // Counting from the end, offset 1 is the second item from the end. Of one, two and three
        // that is the middle one, "two", in either direction.
        answer = find(a, "inbox", "<m:IndexedPageItemView MaxEntriesReturned=\"1\" Offset=\"1\" BasePoint=\"End\"/>");
        assertEquals(answer, "two", subjects(answer));

        // Marks both messages read in one request; two Success messages come back.
        answer = update(a, "message:IsRead", "<t:Message><t:IsRead>true</t:IsRead></t:Message>", one, two);
        assertEquals(answer, 2, count(answer, "//" + ln("UpdateItemResponseMessage") + "[@ResponseClass='Success']"));
        answer = getItem(a, one, "AllProperties");
        assertEquals(answer, "true", xp(answer, "//" + ln("IsRead")));

        // junkemail names the spam folder, which the later ParentFolderId check confirms.
        answer = moveOrCopy(a, "MoveItem", one, "junkemail");
        assertEquals(answer, "Success", xp(answer, "//" + ln("MoveItemResponseMessage") + "/@ResponseClass"));
        answer = moveOrCopy(a, "CopyItem", two, "outbox"); // a folder that the program does not map
        assertEquals(answer, "Error", xp(answer, "//" + ln("CopyItemResponseMessage") + "/@ResponseClass"));
        // Copying to drafts leaves the original two in the inbox, which the delete below removes.
        answer = moveOrCopy(a, "CopyItem", two, "drafts");
        assertEquals(answer, "Success", xp(answer, "//" + ln("CopyItemResponseMessage") + "/@ResponseClass"));
        answer = find(a, "junkemail", "<m:IndexedPageItemView Offset=\"0\" BasePoint=\"Beginning\"/>");
        assertEquals(answer, "one", subjects(answer));
        // The moved message's parent folder id is the well-known spam folder id.
        assertEquals(answer, String.valueOf(Mailbox.ID_FOLDER_SPAM), xp(answer, "//" + ln("ParentFolderId") + "/@Id"));
        assertEquals("two", subjects(find(a, "drafts", "<m:IndexedPageItemView Offset=\"0\" BasePoint=\"Beginning\"/>")));

        // the program deletes for every DeleteType (MoveToDeletedItems too)
        answer = delete(a, two, "MoveToDeletedItems");
        // Two is removed from the inbox by this delete.
        assertEquals(answer, "Success", xp(answer, "//" + ln("DeleteItemResponseMessage") + "/@ResponseClass"));
        answer = delete(a, one, "HardDelete");
        assertEquals(answer, "Success", xp(answer, "//" + ln("DeleteItemResponseMessage") + "/@ResponseClass"));
        // The hard deleted item can no longer be fetched, so the answer is Error.
        answer = getItem(a, one, "IdOnly");
        assertEquals(answer, "Error", xp(answer, "//" + ln("GetItemResponseMessage") + "/@ResponseClass"));
        // Junkemail held only one, so it is now empty.
        assertEquals("", subjects(find(a, "junkemail", "<m:IndexedPageItemView Offset=\"0\" BasePoint=\"Beginning\"/>")));
        // Of the three messages, only three is left in the inbox.
        assertEquals("three", subjects(find(a, "inbox", "<m:IndexedPageItemView Offset=\"0\" BasePoint=\"Beginning\"/>")));
    }

    @Test
    public void syncFolderItems() throws Exception {
        Account a = EwsTestSupport.account("sync");
        String one = message(a, "inbox", "one");
        String two = message(a, "inbox", "two");
        // With a limit of one change, only one of the two messages comes back, and the answer says
        // more remain.
        String answer = sync(a, "inbox", null, "", 1);
        assertEquals(answer, 1, count(answer, "//" + ln("Changes") + "/" + ln("Create")));
        assertEquals(answer, "false", xp(answer, "//" + ln("IncludesLastItemInRange")));
        // Passing that state in returns the second message, and the last item is now included.
        answer = sync(a, "inbox", xp(answer, "//" + ln("SyncState")));
        assertEquals(answer, 1, count(answer, "//" + ln("Changes") + "/" + ln("Create")));
        assertEquals(answer, "true", xp(answer, "//" + ln("IncludesLastItemInRange")));
        // This state is the baseline for the mixed round of changes below.
        String state = xp(answer, "//" + ln("SyncState"));
        message(a, "inbox", "three");
        String four = message(a, "inbox", "four");
        update(a, "message:IsRead", "<t:Message><t:IsRead>true</t:IsRead></t:Message>", one, two);
        // Four is ignored, which leaves one create (three) and two updates (the read flags of one
        // and two), three changes in all.
        answer = sync(a, "inbox", state, "<m:Ignore><t:ItemId Id=\"" + four + "\"/></m:Ignore>", 100);
        assertEquals(answer, "three", xp(answer, "//" + ln("Changes") + "/" + ln("Create") + "//" + ln("Subject")));
        assertEquals(answer, 2, count(answer, "//" + ln("Changes") + "/" + ln("Update"))); // one (of the first page) and two
        assertEquals(answer, 3, count(answer, "//" + ln("Changes") + "/*"));
        // Each answer's state is passed to the next sync.
        state = xp(answer, "//" + ln("SyncState"));
        delete(a, one, "HardDelete");
        answer = sync(a, "inbox", state);
        // A hard delete is reported as a Delete carrying the removed item's id, and it is the only
        // change.
        assertEquals(answer, one, xp(answer, "//" + ln("Changes") + "/" + ln("Delete") + "/" + ln("ItemId") + "/@Id"));
        assertEquals(answer, 1, count(answer, "//" + ln("Changes") + "/*"));
    }

    /** A task with an owner and no parent folder id of its own is made in the folder that the request names. */
    @Test
    public void taskWithOwner() throws Exception {
        Account a = EwsTestSupport.account("owned");
        // The task has an Owner but no parent folder id of its own; it goes into tasks, the folder
        // named in the request.
        String id = create(a, "", "tasks", "<t:Task><t:Subject>Owned</t:Subject><t:Owner>" + a.getName() + "</t:Owner></t:Task>");
        String answer = getItem(a, id, "Default");
        assertEquals(answer, "Owned", xp(answer, "//" + ln("Task") + "/" + ln("Subject")));
    }

    /** A FileAs text with a colon, read back through the FileAsMapping property. */
    @Test
    public void fileAsWithColon() throws Exception {
        Account a = EwsTestSupport.account("fileas");
        // FileAs contains a colon, and FileAsMapping None is set as well.
        String id = create(a, "", "contacts", "<t:Contact><t:FileAs>Team: Sales</t:FileAs><t:FileAsMapping>None</t:FileAsMapping>"
                + "<t:GivenName>Jane</t:GivenName></t:Contact>");
        String answer = EwsTestSupport.call(a, "<m:GetItem><m:ItemShape><t:BaseShape>IdOnly</t:BaseShape><t:AdditionalProperties>"
                + "<t:FieldURI FieldURI=\"contacts:FileAsMapping\"/></t:AdditionalProperties></m:ItemShape>"
                + "<m:ItemIds><t:ItemId Id=\"" + id + "\"/></m:ItemIds></m:GetItem>");
        // Asking for FileAsMapping still gives back the FileAs text exactly as written, colon
        // included.
        assertEquals(answer, "Team: Sales", xp(answer, "//" + ln("FileAs")));
    }
}
