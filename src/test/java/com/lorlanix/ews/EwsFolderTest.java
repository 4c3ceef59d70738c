/*
 * Drives folder operations through the EWS endpoint and checks the answers by parsing the returned
 * XML. The attrs, classes and texts helpers pull values out of any namespace by local name and in
 * document order, so a test can compare one list of values with the folders, ids or response
 * classes it expects. The create, find, sync and setPermissions helpers build single requests.
 * Because create asserts Success before returning an id, a later step that uses that id can rely
 * on the folder existing. The folders test in particular is a chain: each step uses ids, names and
 * sync states produced by earlier ones, so reordering steps changes what the later assertions see.
 */
package com.lorlanix.ews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.ACL;
import com.lorlanix.cs.mailbox.DeliveryOptions;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.mime.ParsedMessage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The folder operations through the EWS endpoint, on an account's own folders. */
public class EwsFolderTest {

    /**
     * The Default base shape, shared by most FindFolder, GetFolder and SyncFolderHierarchy
     * requests here.
     */
    private static final String SHAPE = "<m:FolderShape><t:BaseShape>Default</t:BaseShape></m:FolderShape>";

    @BeforeClass
    public static void setUp() throws Exception {
        EwsTestSupport.start();
    }

    /** The attribute of each element of the local name, in document order. */
    static List<String> attrs(String xml, String element, String attr) throws Exception {
        List<String> values = new ArrayList<>();
        // The "*" namespace matches elements of this local name whatever their prefix. This works
        // only because parse turns on namespace awareness.
        NodeList nodes = parse(xml).getElementsByTagNameNS("*", element);
        for (int i = 0; i < nodes.getLength(); i++) {
            values.add(((Element) nodes.item(i)).getAttribute(attr));
        }
        return values;
    }

    /** The ResponseClass of each response message. */
    static List<String> classes(String xml) throws Exception {
        List<String> values = new ArrayList<>();
        // Walks every element in document order and keeps only those that carry a ResponseClass.
        // With one response message per requested folder, the resulting list runs parallel to the
        // request's folder list.
        NodeList nodes = parse(xml).getElementsByTagNameNS("*", "*");
        for (int i = 0; i < nodes.getLength(); i++) {
            if (((Element) nodes.item(i)).hasAttribute("ResponseClass")) {
                values.add(((Element) nodes.item(i)).getAttribute("ResponseClass"));
            }
        }
        return values;
    }

    /** The text of each element of the local name, in document order. */
    static List<String> texts(String xml, String element) throws Exception {
        List<String> values = new ArrayList<>();
        NodeList nodes = parse(xml).getElementsByTagNameNS("*", element);
        for (int i = 0; i < nodes.getLength(); i++) {
            // Takes the full text content of each element, so an element with children gives all
            // their text joined together.
            values.add(nodes.item(i).getTextContent());
        }
        return values;
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Namespace awareness is needed for the getElementsByTagNameNS lookups above; without it
        // those lookups find nothing.
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static String folderId(String id) {
        // Builds a FolderId reference from a bare id. Callers pass either a plain number or an
        // owner-qualified id, as in createUnderSharedParent.
        return "<t:FolderId Id=\"" + id + "\"/>";
    }

    private static String create(Account account, String parent, String name) throws Exception {
        String answer = EwsTestSupport.call(account, "<m:CreateFolder><m:ParentFolderId>" + parent + "</m:ParentFolderId>"
                + "<m:Folders><t:Folder><t:DisplayName>" + name + "</t:DisplayName></t:Folder></m:Folders></m:CreateFolder>");
        // The request holds one folder, so exactly one Success is expected. Any error fails the
        // calling test here, before a missing id can be used later.
        assertEquals(answer, List.of("Success"), classes(answer));
        // The first FolderId in the answer belongs to the folder just created.
        return attrs(answer, "FolderId", "Id").get(0);
    }

    private static String find(Account account, String parent, String traversal) throws Exception {
        // The traversal is either "Shallow", for direct children only, or "Deep", for the whole
        // subtree. The parent is a ready-made folder reference.
        return EwsTestSupport.call(account, "<m:FindFolder Traversal=\"" + traversal + "\">" + SHAPE
                + "<m:ParentFolderIds>" + parent + "</m:ParentFolderIds></m:FindFolder>");
    }

    private static String sync(Account account, String state) throws Exception {
        String answer = EwsTestSupport.call(account, "<m:SyncFolderHierarchy>" + SHAPE
                + (state == null ? "" : "<m:SyncState>" + state + "</m:SyncState>") + "</m:SyncFolderHierarchy>");
        // A null state leaves out SyncState, so the server returns the whole hierarchy; a state
        // returns only the changes since that state was issued.
        assertEquals(answer, List.of("Success"), classes(answer));
        return answer;
    }

    private static void addMessage(Mailbox mbox, int folderId, String subject) throws Exception {
        MimeMessage mm = new MimeMessage(Session.getInstance(new Properties()));
        mm.setSubject(subject);
        mm.setFrom("someone@" + EwsTestSupport.DOMAIN);
        mm.setText("hello");
        // Files a plain text message from a sender in the test domain straight into the given
        // folder, bypassing EWS, so EWS can be checked against a known item.
        mbox.addMessage(null, new ParsedMessage(mm, false), new DeliveryOptions().setFolderId(folderId), null);
    }

    @Test
    public void folders() throws Exception {
        Account account = EwsTestSupport.account("folders");
        Mailbox mbox = MailboxManager.getInstance().getMailboxByAccount(account);
        String inbox = "<t:DistinguishedFolderId Id=\"inbox\"/>";
        String root = "<t:DistinguishedFolderId Id=\"msgfolderroot\"/>";

        // The first sync has no state, so the standard folders come back as creates. Its SyncState
        // is kept as the baseline for the change sync below.
        String first = sync(account, null);
        assertTrue(first, texts(first, "DisplayName").containsAll(List.of("Inbox", "Calendar", "Contacts")));
        String state = texts(first, "SyncState").get(0);

        String projects = create(account, inbox, "Projects");
        String sub = create(account, folderId(projects), "Sub");
        // A shallow find under the inbox sees only Projects; Sub sits one level lower, under
        // Projects.
        assertEquals(List.of("Projects"), texts(find(account, inbox, "Shallow"), "DisplayName"));
        String answer = find(account, inbox, "Deep");
        assertEquals(List.of("Projects", "Sub"), texts(answer, "DisplayName"));
        // Projects has Sub as its one child and Sub has none, which gives the counts 1 and 0 in
        // document order.
        assertEquals(List.of("1", "0"), texts(answer, "ChildFolderCount"));
        // Only the changes since the last sync come: here the folders made since.
        String changes = sync(account, state);
        // Syncing from the baseline state reports only the two folders made after it.
        assertEquals(changes, List.of("Projects", "Sub"), texts(changes, "DisplayName"));

        // Renames Projects to Work. The id held in projects still names the same folder after the
        // rename.
        answer = EwsTestSupport.call(account, "<m:UpdateFolder><m:FolderChanges><t:FolderChange>" + folderId(projects)
                + "<t:Updates><t:SetFolderField><t:FieldURI FieldURI=\"folder:DisplayName\"/><t:Folder>"
                + "<t:DisplayName>Work</t:DisplayName></t:Folder></t:SetFolderField></t:Updates></t:FolderChange>"
                + "</m:FolderChanges></m:UpdateFolder>");
        assertEquals(answer, List.of("Success"), classes(answer));

        answer = EwsTestSupport.call(account, "<m:GetFolder>" + SHAPE + "<m:FolderIds>" + root
                + "</m:FolderIds></m:GetFolder>");
        // The message folder root reports the display name USER_ROOT. Its id becomes the copy and
        // move target below.
        assertEquals(answer, List.of("USER_ROOT"), texts(answer, "DisplayName"));
        String top = folderId(attrs(answer, "FolderId", "Id").get(0));
        // Copies Work, together with its child Sub, to the top level. The copy gets a new id, read
        // from the answer.
        answer = EwsTestSupport.call(account, "<m:CopyFolder><m:ToFolderId>" + top + "</m:ToFolderId><m:FolderIds>"
                + folderId(projects) + "</m:FolderIds></m:CopyFolder>");
        assertEquals(answer, List.of("Success"), classes(answer));
        String copy = attrs(answer, "FolderId", "Id").get(0);
        // Moves the original Sub out from under Work to the top level, so the inbox subtree is
        // left holding only Work.
        answer = EwsTestSupport.call(account, "<m:MoveFolder><m:ToFolderId>" + top + "</m:ToFolderId><m:FolderIds>"
                + folderId(sub) + "</m:FolderIds></m:MoveFolder>");
        assertEquals(answer, List.of("Success"), classes(answer));
        assertEquals(List.of("Work"), texts(find(account, inbox, "Deep"), "DisplayName"));

        List<String> names = texts(find(account, root, "Shallow"), "DisplayName");
        // Here "Work" is the copy at the top level and "Sub" is the moved folder; the original
        // Work is still under the inbox.
        assertTrue(names.toString(), names.containsAll(List.of("Inbox", "Work", "Sub")));

        // Folder ids in this account's own mailbox are plain integers, so the copy's id can be
        // used directly with the Mailbox API.
        int copyId = Integer.parseInt(copy);
        addMessage(mbox, copyId, "to be emptied");
        // The copy was taken while Sub was still under Projects, so it carries a Sub of its own.
        // That copied subfolder is what EmptyFolder must remove.
        assertEquals(List.of("Sub"), texts(find(account, folderId(copy), "Deep"), "DisplayName"));
        // HardDelete together with DeleteSubFolders=true should leave the copy with neither
        // messages nor subfolders; the two assertions below check each part.
        answer = EwsTestSupport.call(account, "<m:EmptyFolder DeleteType=\"HardDelete\" DeleteSubFolders=\"true\">"
                + "<m:FolderIds>" + folderId(copy) + "</m:FolderIds></m:EmptyFolder>");
        assertEquals(answer, List.of("Success"), classes(answer));
        assertTrue(mbox.getItemList(null, MailItem.Type.MESSAGE, copyId).isEmpty());
        assertEquals(List.of(), texts(find(account, folderId(copy), "Deep"), "DisplayName"));

        answer = EwsTestSupport.call(account, "<m:DeleteFolder DeleteType=\"HardDelete\"><m:FolderIds>" + folderId(copy)
                + "</m:FolderIds></m:DeleteFolder>");
        assertEquals(answer, List.of("Success"), classes(answer));
        answer = EwsTestSupport.call(account, "<m:GetFolder>" + SHAPE + "<m:FolderIds>" + folderId(copy)
                + "</m:FolderIds></m:GetFolder>");
        // The copy was hard deleted, so looking it up by id gives Error.
        assertEquals(answer, List.of("Error"), classes(answer));

        // The renamed and the moved folder are updates; the copy, made and deleted since, is not told of.
        changes = sync(account, texts(changes, "SyncState").get(0));
        assertEquals(changes, List.of("Work", "Sub"), texts(changes, "DisplayName"));
        // Neither a Create nor a Delete is reported: the copy was both made and deleted within
        // this one interval, so the sync has nothing to say about it.
        assertFalse(changes, changes.contains("<t:Create>") || changes.contains("<t:Delete>"));
        // Deleting Sub, which is still present, gives the next sync a single deletion to report.
        answer = EwsTestSupport.call(account, "<m:DeleteFolder DeleteType=\"HardDelete\"><m:FolderIds>" + folderId(sub)
                + "</m:FolderIds></m:DeleteFolder>");
        changes = sync(account, texts(changes, "SyncState").get(0));
        assertEquals(changes, List.of(), texts(changes, "DisplayName"));
        // A deleted folder is reported by id alone, with no DisplayName, which is why the name
        // list above is empty.
        assertTrue(changes, changes.contains("<t:Delete><t:FolderId Id=\"" + sub + "\"/></t:Delete>"));
    }

    /** CopyFolder and MoveFolder to a distinguished folder; one that this server has not names no target. */
    @Test
    public void distinguishedTargets() throws Exception {
        Account account = EwsTestSupport.account("targets");
        String drafts = "<t:DistinguishedFolderId Id=\"drafts\"/>";
        String trash = "<t:DistinguishedFolderId Id=\"deleteditems\"/>";
        // Plans is created under the inbox and then used as the source of both the copy and the
        // move.
        String plans = create(account, "<t:DistinguishedFolderId Id=\"inbox\"/>", "Plans");
        String answer = EwsTestSupport.call(account, "<m:CopyFolder><m:ToFolderId>" + drafts + "</m:ToFolderId><m:FolderIds>"
                + folderId(plans) + "</m:FolderIds></m:CopyFolder>");
        assertEquals(answer, List.of("Success"), classes(answer));
        // The copy lands directly under drafts, so a shallow find there shows it.
        assertEquals(List.of("Plans"), texts(find(account, drafts, "Shallow"), "DisplayName"));
        answer = EwsTestSupport.call(account, "<m:MoveFolder><m:ToFolderId>" + trash + "</m:ToFolderId><m:FolderIds>"
                + folderId(plans) + "</m:FolderIds></m:MoveFolder>");
        assertEquals(answer, List.of("Success"), classes(answer));
        // The move takes the original Plans from the inbox into deleted items.
        assertEquals(List.of("Plans"), texts(find(account, trash, "Shallow"), "DisplayName"));
        answer = EwsTestSupport.call(account, "<m:MoveFolder><m:ToFolderId><t:DistinguishedFolderId Id=\"outbox\"/>"
                + "</m:ToFolderId><m:FolderIds>" + folderId(plans) + "</m:FolderIds></m:MoveFolder>");
        // The outbox gives no target folder on this server, and the answer carries this message
        // text instead of a moved folder.
        assertTrue(answer, answer.contains("No target folder specified in request"));
    }

    /** The folder kinds that CreateFolder makes and FindFolder's restriction by folder class; refusals. */
    @Test
    public void kindsAndRefusals() throws Exception {
        Account account = EwsTestSupport.account("kinds");
        Mailbox mbox = MailboxManager.getInstance().getMailboxByAccount(account);
        String root = "<t:DistinguishedFolderId Id=\"msgfolderroot\"/>";
        // One message in the inbox is what the TotalCount of 1 checked below counts.
        addMessage(mbox, Mailbox.ID_FOLDER_INBOX, "unread");
        // A ContactsFolder element, unlike the plain Folder used by create, asks for a contacts
        // folder.
        String answer = EwsTestSupport.call(account, "<m:CreateFolder><m:ParentFolderId>" + root + "</m:ParentFolderId>"
                + "<m:Folders><t:ContactsFolder><t:DisplayName>Clients</t:DisplayName></t:ContactsFolder></m:Folders>"
                + "</m:CreateFolder>");
        String clients = attrs(answer, "FolderId", "Id").get(0);
        // A plain Folder made under the calendar comes back with the appointment folder class, as
        // the first GetFolder below shows.
        String trips = create(account, "<t:DistinguishedFolderId Id=\"calendar\"/>", "Trips");
        // Mails gives the inbox one child folder, which is checked through ChildFolderCount.
        create(account, "<t:DistinguishedFolderId Id=\"inbox\"/>", "Mails");
        answer = EwsTestSupport.call(account, "<m:GetFolder><m:FolderShape><t:BaseShape>AllProperties</t:BaseShape></m:FolderShape>"
                + "<m:FolderIds>" + folderId(clients) + folderId(trips) + "<t:DistinguishedFolderId Id=\"inbox\"/>"
                + "</m:FolderIds></m:GetFolder>");
        // The three folder classes follow the order of the requested ids: Clients, Trips, then the
        // inbox.
        assertEquals(answer, List.of("IPF.Contact", "IPF.Appointment", "IPF.Note"), texts(answer, "FolderClass"));
        // Only the inbox has a child folder (Mails) and a message, so it alone shows 1 in both
        // counts.
        assertEquals(answer, List.of("0", "0", "1"), texts(answer, "ChildFolderCount"));
        assertEquals(answer, List.of("0", "0", "1"), texts(answer, "TotalCount"));

        // The Or wraps a single prefix match on FolderClass, with case ignored. Every contacts
        // folder under the root should match: the built-in Contacts and the new Clients.
        answer = EwsTestSupport.call(account, "<m:FindFolder Traversal=\"Deep\">" + SHAPE + "<m:Restriction><t:Or>"
                + "<t:Contains ContainmentMode=\"Prefixed\" ContainmentComparison=\"IgnoreCase\">"
                + "<t:FieldURI FieldURI=\"folder:FolderClass\"/><t:Constant Value=\"IPF.Contact\"/></t:Contains>"
                + "</t:Or></m:Restriction><m:ParentFolderIds>" + root + "</m:ParentFolderIds></m:FindFolder>");
        assertEquals(answer, List.of("Contacts", "Clients"), texts(answer, "DisplayName"));

        answer = EwsTestSupport.call(account, "<m:CreateFolder><m:ParentFolderId>" + root + "</m:ParentFolderId>"
                + "<m:Folders><t:Folder><t:DisplayName>clients</t:DisplayName></t:Folder></m:Folders></m:CreateFolder>");
        // "clients" differs from the existing Clients under the same parent only in letter case,
        // and the creation is refused.
        assertEquals(answer, List.of("Error"), classes(answer));
        // A distinguished folder that this server has not is refused on its own, the others answered.
        answer = EwsTestSupport.call(account, "<m:GetFolder>" + SHAPE + "<m:FolderIds><t:DistinguishedFolderId Id=\"notes\"/>"
                + "<t:DistinguishedFolderId Id=\"inbox\"/></m:FolderIds></m:GetFolder>");
        // Each requested id gets its own response message: notes, which the server does not have,
        // fails, while inbox succeeds. One failing id does not fail the whole request.
        assertEquals(answer, List.of("Error", "Success"), classes(answer));
        answer = EwsTestSupport.call(account, "<m:DeleteFolder DeleteType=\"HardDelete\"><m:FolderIds>"
                + "<t:DistinguishedFolderId Id=\"inbox\"/></m:FolderIds></m:DeleteFolder>");
        // Deleting a distinguished folder such as the inbox is refused with its own error code.
        assertEquals(answer, List.of("ErrorCannotDeleteObject"), texts(answer, "ResponseCode"));
        answer = EwsTestSupport.call(account, "<m:SyncFolderHierarchy>" + SHAPE + "<m:SyncState>not-a-state"
                + "</m:SyncState></m:SyncFolderHierarchy>");
        // A sync state the server cannot read gives Error rather than a full resync.
        assertEquals(answer, List.of("Error"), classes(answer));
    }

    /**
     * Replaces the folder's whole permission set with the given Permission elements. An empty
     * string sends an empty Permissions element.
     */
    private static String setPermissions(Account account, String folder, String permissions) throws Exception {
        return EwsTestSupport.call(account, "<m:UpdateFolder><m:FolderChanges><t:FolderChange>" + folderId(folder)
                + "<t:Updates><t:SetFolderField><t:FieldURI FieldURI=\"folder:PermissionSet\"/><t:Folder><t:PermissionSet>"
                + "<t:Permissions>" + permissions + "</t:Permissions></t:PermissionSet></t:Folder></t:SetFolderField>"
                + "</t:Updates></t:FolderChange></m:FolderChanges></m:UpdateFolder>");
    }

    /** UpdateFolder's permission set shares the folder with another account, and an empty one revokes. */
    @Test
    public void permissions() throws Exception {
        Account owner = EwsTestSupport.account("owner");
        Account reader = EwsTestSupport.account("reader");
        Mailbox mbox = MailboxManager.getInstance().getMailboxByAccount(owner);
        String shared = create(owner, "<t:DistinguishedFolderId Id=\"inbox\"/>", "Shared");
        int sharedId = Integer.parseInt(shared);
        // Reviewer gives the reader exactly the read right and nothing more, checked through the
        // Mailbox API.
        assertEquals(List.of("Success"), classes(setPermissions(owner, shared, "<t:Permission><t:UserId><t:PrimarySmtpAddress>"
                + reader.getName() + "</t:PrimarySmtpAddress></t:UserId><t:PermissionLevel>Reviewer</t:PermissionLevel>"
                + "</t:Permission>")));
        assertEquals(ACL.RIGHT_READ, mbox.getEffectivePermissions(reader, false, sharedId, MailItem.Type.FOLDER));
        // Asks for the permission set and the caller's effective rights, with no base properties
        // besides the id.
        String answer = EwsTestSupport.call(owner, "<m:GetFolder><m:FolderShape><t:BaseShape>IdOnly</t:BaseShape>"
                + "<t:AdditionalProperties><t:FieldURI FieldURI=\"folder:PermissionSet\"/>"
                + "<t:FieldURI FieldURI=\"folder:EffectiveRights\"/></t:AdditionalProperties></m:FolderShape>"
                + "<m:FolderIds>" + folderId(shared) + "</m:FolderIds></m:GetFolder>");
        // Only the grantee added above appears in the permission set.
        assertEquals(answer, List.of(reader.getName()), texts(answer, "PrimarySmtpAddress"));
        assertEquals(answer, List.of("Reviewer"), texts(answer, "PermissionLevel"));
        // The Delete value comes from the effective rights of the owner making this request, not
        // from the reader's grant.
        assertEquals(answer, List.of("true"), texts(answer, "Delete"));
        Mailbox readerBox = MailboxManager.getInstance().getMailboxByAccount(reader);
        // After the grant, the reader's inbox holds exactly one message.
        assertEquals(1, readerBox.getItemList(null, MailItem.Type.MESSAGE, Mailbox.ID_FOLDER_INBOX).size());
        assertEquals(List.of("Success"), classes(setPermissions(owner, shared, "")));
        // An empty permission set withdraws the reader's grant, leaving 0 effective rights.
        assertEquals(0, mbox.getEffectivePermissions(reader, false, sharedId, MailItem.Type.FOLDER));
    }

    /** Every folder of one CreateFolder under a shared parent is made in the owner's mailbox. */
    @Test
    public void createUnderSharedParent() throws Exception {
        Account owner = EwsTestSupport.account("sharer");
        Account editor = EwsTestSupport.account("editor");
        String team = create(owner, "<t:DistinguishedFolderId Id=\"inbox\"/>", "Team");
        assertEquals(List.of("Success"), classes(setPermissions(owner, team, "<t:Permission><t:UserId><t:PrimarySmtpAddress>"
                + editor.getName() + "</t:PrimarySmtpAddress></t:UserId><t:PermissionLevel>PublishingEditor</t:PermissionLevel></t:Permission>")));
        // The editor refers to the owner's folder by the owner's account id, an underscore and the
        // folder id. Both folders in this one request are made there, in the owner's mailbox, not
        // in the editor's.
        String answer = EwsTestSupport.call(editor, "<m:CreateFolder><m:ParentFolderId>" + folderId(owner.getId() + "_" + team)
                + "</m:ParentFolderId><m:Folders><t:Folder><t:DisplayName>A</t:DisplayName></t:Folder>"
                + "<t:Folder><t:DisplayName>B</t:DisplayName></t:Folder></m:Folders></m:CreateFolder>");
        // Each folder in the request gets its own Success.
        assertEquals(answer, List.of("Success", "Success"), classes(answer));
        assertEquals(List.of("A", "B"), texts(find(owner, folderId(team), "Shallow"), "DisplayName"));
    }

    /** A distinguished parent that names another user's mailbox holds the new folder. */
    @Test
    public void createUnderAnotherMailboxsDistinguishedFolder() throws Exception {
        Account owner = EwsTestSupport.account("sharer");
        Account editor = EwsTestSupport.account("editor");
        // Grants the editor rights on the owner's inbox itself, whose id is the well-known inbox
        // folder id.
        setPermissions(owner, String.valueOf(Mailbox.ID_FOLDER_INBOX), "<t:Permission><t:UserId><t:PrimarySmtpAddress>"
                + editor.getName() + "</t:PrimarySmtpAddress></t:UserId><t:PermissionLevel>PublishingEditor</t:PermissionLevel></t:Permission>");
        // The Mailbox child of the distinguished folder id points the request at the owner's inbox
        // instead of the editor's own.
        create(editor, "<t:DistinguishedFolderId Id=\"inbox\"><t:Mailbox><t:EmailAddress>" + owner.getName()
                + "</t:EmailAddress></t:Mailbox></t:DistinguishedFolderId>", "Team");
        // The new folder shows up in the owner's inbox, which had no subfolders before this test.
        assertEquals(List.of("Team"), texts(find(owner, "<t:DistinguishedFolderId Id=\"inbox\"/>", "Shallow"), "DisplayName"));
    }

    /** UpdateFolder and EmptyFolder answer with their own response message elements. */
    @Test
    public void replyElements() throws Exception {
        Account account = EwsTestSupport.account("replies");
        String box = create(account, "<t:DistinguishedFolderId Id=\"inbox\"/>", "Box");
        String answer = EwsTestSupport.call(account, "<m:UpdateFolder><m:FolderChanges><t:FolderChange>" + folderId(box)
                + "<t:Updates><t:SetFolderField><t:FieldURI FieldURI=\"folder:DisplayName\"/><t:Folder>"
                + "<t:DisplayName>Crate</t:DisplayName></t:Folder></t:SetFolderField></t:Updates></t:FolderChange>"
                + "</m:FolderChanges></m:UpdateFolder>");
        // The ResponseClass is read from the UpdateFolderResponseMessage element by name, so an
        // answer that used some other element name would produce an empty list.
        assertEquals(answer, List.of("Success"), attrs(answer, "UpdateFolderResponseMessage", "ResponseClass"));
        answer = EwsTestSupport.call(account, "<m:EmptyFolder DeleteType=\"HardDelete\" DeleteSubFolders=\"false\">"
                + "<m:FolderIds>" + folderId(box) + "</m:FolderIds></m:EmptyFolder>");
        // Uses HardDelete without subfolders on an empty folder; only the reply element and its
        // class are checked.
        assertEquals(answer, List.of("Success"), attrs(answer, "EmptyFolderResponseMessage", "ResponseClass"));
    }

    /** A permission set naming only another grantee revokes the first; CanCreateItems gives insert, not write. */
    @Test
    public void permissionsReplaced() throws Exception {
        Account owner = EwsTestSupport.account("owner");
        Account reader = EwsTestSupport.account("reader");
        Account writer = EwsTestSupport.account("writer");
        Mailbox mbox = MailboxManager.getInstance().getMailboxByAccount(owner);
        String shared = create(owner, "<t:DistinguishedFolderId Id=\"inbox\"/>", "Shared");
        setPermissions(owner, shared, "<t:Permission><t:UserId><t:PrimarySmtpAddress>" + reader.getName()
                + "</t:PrimarySmtpAddress></t:UserId><t:PermissionLevel>Reviewer</t:PermissionLevel></t:Permission>");
        // This second set names only the writer, so it replaces the first one as a whole, not adds
        // to it.
        assertEquals(List.of("Success"), classes(setPermissions(owner, shared, "<t:Permission><t:UserId><t:PrimarySmtpAddress>"
                + writer.getName() + "</t:PrimarySmtpAddress></t:UserId><t:CanCreateItems>true</t:CanCreateItems>"
                + "<t:ReadItems>FullDetails</t:ReadItems><t:PermissionLevel>Custom</t:PermissionLevel></t:Permission>")));
        int sharedId = Integer.parseInt(shared);
        // The reader, absent from the new set, is left with no rights.
        assertEquals(0, mbox.getEffectivePermissions(reader, false, sharedId, MailItem.Type.FOLDER));
        // CanCreateItems maps to insert and FullDetails to read; write is not granted.
        assertEquals(ACL.RIGHT_INSERT | ACL.RIGHT_READ, mbox.getEffectivePermissions(writer, false, sharedId, MailItem.Type.FOLDER));
    }

    /** FindFolder's PermissionSet on calendar and contact folders, and the calendar's folder class. */
    @Test
    public void findFolderPermissionSet() throws Exception {
        Account account = EwsTestSupport.account("findperm");
        // A deep find from the message root, with every property plus the permission set, so
        // calendar and contacts folders are included.
        String answer = EwsTestSupport.call(account, "<m:FindFolder Traversal=\"Deep\"><m:FolderShape><t:BaseShape>AllProperties"
                + "</t:BaseShape><t:AdditionalProperties><t:FieldURI FieldURI=\"folder:PermissionSet\"/></t:AdditionalProperties>"
                + "</m:FolderShape><m:ParentFolderIds><t:DistinguishedFolderId Id=\"msgfolderroot\"/></m:ParentFolderIds></m:FindFolder>");
        assertEquals(answer, List.of("Success"), classes(answer));
        List<String> names = texts(answer, "DisplayName");
        // FolderClass and DisplayName values are read as parallel lists, so the index of
        // "Calendar" among the names picks that folder's class.
        assertEquals(answer, "IPF.Appointment", texts(answer, "FolderClass").get(names.indexOf("Calendar")));
    }
}
