/*
 * Exercises the Search command through a test Client that posts WBXML. It covers the Mailbox store
 * and the GAL store, and checks that a mailbox result's LongId can be passed to ItemOperations
 * Fetch. Each test first puts known items in place: deliver adds messages straight into the
 * account's mailbox, and the GAL test creates a directory account. search and gal build the
 * request bodies, and tests supply lambdas that write the criteria and options. Each test uses its
 * own account and device, so results from one test never show up in another.
 */
package com.lorlanix.zimbrasync.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.mailbox.DeliveryOptions;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.zimbrasync.SyncTestSupport;
import com.lorlanix.zimbrasync.SyncTestSupport.Client;
import com.lorlanix.zimbrasync.wbxml.Node;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/** Search of the Mailbox and GAL stores, and the fetch of a result by its LongId. */
public class SearchTest {

    @BeforeClass
    public static void start() throws Exception {
        // Starts the shared test environment once for the class, before any test creates accounts
        // or posts requests.
        SyncTestSupport.start();
    }

    /**
     * Builds a plain-text message from a fixed sender in the test domain and adds it to the given
     * folder of the mailbox. The date is used both as the Date header and as an argument to
     * ParsedMessage. The stored Message is returned so tests can compare its id against search
     * results.
     */
    static Message deliver(Mailbox mbox, int folderId, String subject, String body, long date) throws Exception {
        MimeMessage mm = new MimeMessage(Session.getInstance(new Properties()));
        mm.setFrom("sender@" + SyncTestSupport.DOMAIN);
        mm.setSubject(subject);
        mm.setSentDate(new Date(date));
        mm.setText(body);
        // saveChanges makes JavaMail write the MIME headers before the message is parsed; the
        // message is built in memory, not read from a stream.
        mm.saveChanges();
        return mbox.addMessage(null, new ParsedMessage(mm, date, false), new DeliveryOptions().setFolderId(folderId), null);
    }

    /** A Search of the Mailbox store; criteria and options are written by the two bodies. */
    static Node search(Client client, SyncTestSupport.Body criteria, SyncTestSupport.Body options) throws Exception {
        // The request always has the shape Search/Store with Name Mailbox, then a Query whose And
        // holds Class Email, then Options. The caller's lambdas fill the And and the Options. The
        // returned node is Response/Store, so callers read Status, Total, Range and Result
        // relative to it.
        return client.post("Search", SyncTestSupport.wbxml(out -> {
            out.openTag("Search", "Search");
            out.openTag("Search", "Store");
            out.textElement("Search", "Name", "Mailbox");
            out.openTag("Search", "Query");
            // Criteria are written inside the And, so they always combine with Class Email rather
            // than replace it.
            out.openTag("Search", "And");
            out.textElement("AirSync", "Class", "Email");
            criteria.write(out);
            out.closeTag();
            out.closeTag();
            out.openTag("Search", "Options");
            options.write(out);
            out.closeTag();
            out.closeTag();
            out.closeTag();
        })).find("Response/Store");
    }

    @Test
    public void mailboxResultIsFetchedByItsLongId() throws Exception {
        Client client = new Client(SyncTestSupport.account("se"), "sedev1");
        Mailbox mbox = SyncTestSupport.mailbox(client.account);
        // Three messages are delivered at now minus two hours, now minus one hour and now. Only
        // the first two contain "quarterly", so Total must be 2.
        long now = System.currentTimeMillis();
        deliver(mbox, Mailbox.ID_FOLDER_INBOX, "Quarterly report January", "old figures", now - 7200_000L);
        Message newer = deliver(mbox, Mailbox.ID_FOLDER_INBOX, "Quarterly report February", "new figures", now - 3600_000L);
        deliver(mbox, Mailbox.ID_FOLDER_INBOX, "Lunch", "at noon", now);

        Node store = search(client, out -> {
            out.textElement("AirSync", "CollectionId", String.valueOf(Mailbox.ID_FOLDER_INBOX));
            out.textElement("Search", "FreeText", "quarterly");
        }, out -> {
            // Range 0-0 asks for the first result only. Total still reports both matches, while
            // just one Result comes back.
            out.textElement("Search", "Range", "0-0");
            out.openTag("AirSyncBase", "BodyPreference");
            // Type 1 in a BodyPreference asks for a plain-text body in the results.
            out.textElement("AirSyncBase", "Type", "1");
            out.closeTag();
        });
        assertEquals("1", store.text("Status"));
        assertEquals("2", store.text("Total"));
        assertEquals("0-0", store.text("Range"));
        assertEquals(1, store.all("Result").size());
        Node result = store.find("Result");
        assertEquals("Email", result.text("Class"));
        assertEquals(String.valueOf(Mailbox.ID_FOLDER_INBOX), result.text("CollectionId"));
        // The single result returned is the February report, delivered an hour after January, so
        // the newer match is the one placed first.
        assertEquals("Quarterly report February", result.text("Properties/Subject"));
        // The LongId from the search is the only link to the item; it is sent back unchanged in
        // the Fetch below.
        String longId = result.text("LongId");

        Node fetched = client.post("ItemOperations", SyncTestSupport.wbxml(out -> {
            out.openTag("ItemOperations", "ItemOperations");
            out.openTag("ItemOperations", "Fetch");
            out.textElement("ItemOperations", "Store", "Mailbox");
            // LongId is written in the Search namespace even though it sits inside an
            // ItemOperations Fetch.
            out.textElement("Search", "LongId", longId);
            out.closeTag();
            out.closeTag();
        })).find("Response/Fetch");
        assertEquals("1", fetched.text("Status"));
        // The fetched LongId equals the mailbox item id of the February message, so the same item
        // was resolved.
        assertEquals(String.valueOf(newer.getId()), fetched.text("LongId"));
        // trim drops any line ending that surrounds the body text in the fetched data.
        assertEquals("new figures", fetched.text("Properties/Body/Data").trim());
    }

    @Test
    public void collectionsDatesAndRangeNarrowTheSearch() throws Exception {
        Client client = new Client(SyncTestSupport.account("sn"), "sndev1");
        Mailbox mbox = SyncTestSupport.mailbox(client.account);
        // Projects is a child of Inbox with a message view. The deep-traversal search below has to
        // find mail in it.
        Folder projects = mbox.createFolder(null, "Projects", Mailbox.ID_FOLDER_INBOX,
                new Folder.FolderOptions().setDefaultView(MailItem.Type.MESSAGE));
        // 1588291200000 ms is 2020-05-01 UTC and 1714521600000 ms is 2024-05-01 UTC. They fall on
        // either side of the 2022 date used in GreaterThan.
        Message old = deliver(mbox, Mailbox.ID_FOLDER_INBOX, "Budget 2020", "old", 1588291200000L);
        Message sub = deliver(mbox, projects.getId(), "Budget 2024", "new", 1714521600000L);

        // Without DeepTraversal only Inbox itself is searched. The 2024 message in Projects is not
        // seen, so Total is 1 and the result is the 2020 one.
        Node inboxOnly = search(client, out -> {
            out.textElement("AirSync", "CollectionId", String.valueOf(Mailbox.ID_FOLDER_INBOX));
            out.textElement("Search", "FreeText", "budget");
        }, out -> { });
        assertEquals("1", inboxOnly.text("Total"));
        assertEquals(String.valueOf(old.getId()), inboxOnly.text("Result/LongId"));

        // GreaterThan on DateReceived with 2022-01-01 drops the 2020 message, and DeepTraversal
        // adds Projects. Only the 2024 message is left, and its CollectionId names the subfolder,
        // not Inbox.
        Node recentAndDeep = search(client, out -> {
            out.textElement("AirSync", "CollectionId", String.valueOf(Mailbox.ID_FOLDER_INBOX));
            out.textElement("Search", "FreeText", "budget");
            out.openTag("Search", "GreaterThan");
            out.emptyElement("POOMMAIL", "DateReceived");
            out.textElement("Search", "Value", "2022-01-01T00:00:00.000Z");
            out.closeTag();
        }, out -> out.emptyElement("Search", "DeepTraversal"));
        assertEquals("1", recentAndDeep.text("Total"));
        assertEquals(String.valueOf(sub.getId()), recentAndDeep.text("Result/LongId"));
        assertEquals(String.valueOf(projects.getId()), recentAndDeep.text("Result/CollectionId"));

        // A range whose start 5 is after its end 2 is rejected with Status 2 and no Result
        // element, even with empty criteria.
        Node badRange = search(client, out -> { }, out -> out.textElement("Search", "Range", "5-2"));
        assertEquals("2", badRange.text("Status"));
        assertNull(badRange.find("Result"));
    }

    @Test
    public void galSearchOverTheDirectory() throws Exception {
        Client client = new Client(SyncTestSupport.account("sg"), "sgdev1");
        // a calendar resource, as it takes no licence seat
        Map<String, Object> attrs = new HashMap<>();
        // The resource type makes this a Location account, and displayName is the value the GAL
        // search must match.
        attrs.put(Provisioning.A_lorlanixCalResType, "Location");
        attrs.put("displayName", "Quixote Hall");
        Account hall = Provisioning.getInstance().createAccount("hall1@" + SyncTestSupport.DOMAIN, "pw", attrs);

        // The lowercase query "quixote" finds "Quixote Hall", so the match ignores case.
        Node found = gal(client, "quixote");
        assertEquals("1", found.text("Status"));
        assertEquals("1", found.text("Total"));
        // The request asked for 0-9 but the response reports 0-0, the range actually returned for
        // one hit.
        assertEquals("0-0", found.text("Range"));
        assertEquals("Quixote Hall", found.text("Result/Properties/DisplayName"));
        assertEquals(hall.getName(), found.text("Result/Properties/EmailAddress"));

        // With no match the Store still carries an empty Result element and Total 0, but it has no
        // Range.
        Node none = gal(client, "nobodyknown");
        assertEquals("0", none.text("Total"));
        assertNotNull(none.find("Result"));
        assertTrue(none.find("Result").children.isEmpty());
        assertNull(none.find("Range"));
    }

    /**
     * Unlike the Mailbox search, a GAL Query is plain text rather than an And of criteria. Range
     * 0-9 allows up to ten entries.
     */
    static Node gal(Client client, String query) throws Exception {
        return client.post("Search", SyncTestSupport.wbxml(out -> {
            out.openTag("Search", "Search");
            out.openTag("Search", "Store");
            out.textElement("Search", "Name", "GAL");
            out.textElement("Search", "Query", query);
            out.openTag("Search", "Options");
            out.textElement("Search", "Range", "0-9");
            out.closeTag();
            out.closeTag();
            out.closeTag();
        })).find("Response/Store");
    }
}
