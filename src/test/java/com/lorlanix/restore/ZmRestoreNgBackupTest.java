/*
 * Runs the backup restore tool as a separate Java process against a TestServer started once for
 * the class, on folders that the nested Backup class writes. Backup stores each account's states
 * as a JSON array in accounts/<id>/account_info, and each item as accounts/<id>/items/<two
 * digits>/<item id>, with content gzipped under items/<first two hex digits>/<SHA-1>. restore()
 * launches the tool with the server's config; restoreWithReport also requires exit 0 and reads and
 * then deletes the newest session report in LOG_DIR. The tests then check the report's counts, the
 * accounts and Recovery folders on the server, and the tool's messages for bad arguments.
 */
package com.lorlanix.restore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorlanix.ProgramRun;
import com.lorlanix.TestServer;
import com.lorlanix.common.account.Key;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.mailbox.Document;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.mailbox.Metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The backup restore tool, run as the README runs it against the stand-in server, on backup
 * folders made here in the layout that it reads. With no licence, the licence's provisioning
 * validators refuse every account that takes a seat, and the tool creates accounts with the
 * attributes that the backup carries and no restore flag: so the backed-up accounts that it is to
 * restore are system resources (lorlanixIsSystemResource), which take no seat.
 */
public class ZmRestoreNgBackupTest {

    /**
     * The domain is created once before any test, and all tests share the server, so each test
     * uses its own local parts.
     */
    private static final String DOMAIN = "restore.test";
    /**
     * The tool writes its session reports into this folder, and restoreWithReport takes the newest
     * one there.
     */
    private static final File LOG_DIR = new File("/opt/lorlanix/log");

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        Provisioning.getInstance().createDomain(DOMAIN, new HashMap<>());
        LOG_DIR.mkdirs();
    }

    /** A backup folder with the accounts/ and items/ folders that the tool reads. */
    private static final class Backup {
        final File dir;

        Backup() throws Exception {
            // Each Backup gets a fresh temporary folder, so separate tests never read each other's
            // accounts.
            dir = Files.createTempDirectory("ngbackup").toFile();
            new File(dir, "accounts").mkdirs();
        }

        /** An account whose account_info holds its states, the last one the latest. */
        @SuppressWarnings("unchecked")
        String account(String email, boolean systemResource, String displayName) throws Exception {
            // The id is random and names the account's folder. The older state holds only the
            // address and a "Before" name, so the restored display name shows that the last state
            // in the array wins.
            String id = UUID.randomUUID().toString();
            JSONObject older = new JSONObject();
            JSONObject olderAttrs = new JSONObject();
            olderAttrs.put("lorlanixMailDeliveryAddress", email);
            olderAttrs.put("displayName", "Before " + displayName);
            older.put("attrs", olderAttrs);
            JSONObject latest = new JSONObject();
            JSONObject attrs = new JSONObject();
            attrs.put("lorlanixMailDeliveryAddress", email);
            attrs.put("mail", email);
            attrs.put("lorlanixId", id);
            attrs.put("userPassword", "secret1");
            attrs.put("displayName", displayName);
            JSONArray descriptions = new JSONArray();
            descriptions.add("Staff");
            descriptions.add("Restored");
            attrs.put("description", descriptions);
            // Without the system-resource flag the account takes a seat, which, as the class
            // comment explains, the licence validators refuse.
            if (systemResource) {
                attrs.put(Provisioning.A_lorlanixIsSystemResource, "TRUE");
            }
            latest.put("attrs", attrs);
            JSONArray states = new JSONArray();
            states.add(older);
            states.add(latest);
            File acct = new File(dir, "accounts/" + id);
            acct.mkdirs();
            Files.write(new File(acct, "account_info").toPath(), states.toJSONString().getBytes(StandardCharsets.UTF_8));
            return id;
        }

        /** An item file at items/<last two digits>/<id>, its blob gzipped at items/<d>/<digest>. */
        @SuppressWarnings("unchecked")
        void item(String accountId, int itemId, String type, byte[] content, String metadata) throws Exception {
            JSONObject state = new JSONObject();
            state.put("type", type);
            if (content != null) {
                // The blob path comes from the content's SHA-1, e.g. digest "ab12…" is stored at
                // items/ab/ab12…. Null content writes a state without a digest and no blob.
                String digest = hex(MessageDigest.getInstance("SHA-1").digest(content));
                state.put("digest", digest);
                File blob = new File(dir, "items/" + digest.substring(0, 2) + "/" + digest);
                blob.getParentFile().mkdirs();
                try (OutputStream out = new GZIPOutputStream(new FileOutputStream(blob))) {
                    out.write(content);
                }
            }
            if (metadata != null) {
                state.put("metadata", metadata);
            }
            JSONArray states = new JSONArray();
            states.add(state);
            String sid = String.valueOf(itemId);
            // The folder is the id's last two digits, zero-padded when shorter: 1234 goes to
            // items/34/1234, 7 to items/07/7, 300 to items/00/300.
            File file = new File(dir, "accounts/" + accountId + "/items/"
                    + (sid.length() >= 2 ? sid.substring(sid.length() - 2) : "0" + sid) + "/" + sid);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), states.toJSONString().getBytes(StandardCharsets.UTF_8));
        }

        /** A message and a document, and entries that the tool passes over. */
        void items(String accountId, String email) throws Exception {
            item(accountId, 7, "message", message(email), null);
            // The document's metadata in the server's encoding: its row (name) with its own
            // metadata (content type) inside.
            Metadata own = new Metadata().put("ct", "text/plain");
            // The document's row metadata embeds its own metadata as a string; the test expects
            // the restored document to get name "notes.txt" and content type "text/plain" from it.
            Metadata row = new Metadata().put("name", "notes.txt").put("meta", own.toString());
            item(accountId, 1234, "document", ("notes of " + email).getBytes(StandardCharsets.UTF_8), row.toString());
            // A deleted item, an item without content and an item of another type.
            item(accountId, 300, "message", message("deleted@" + DOMAIN), null);
            new File(dir, "accounts/" + accountId + "/items/00/300").renameTo(
                    new File(dir, "accounts/" + accountId + "/items/00/300.del"));
            item(accountId, 12, "message", null, null);
            item(accountId, 45, "contact", "BEGIN:VCARD".getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private static byte[] message(String to) {
        return ("From: sender@example.com\r\nTo: " + to + "\r\nSubject: Restored for " + to + "\r\n\r\nHello " + to
                + "\r\n").getBytes(StandardCharsets.UTF_8);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x formats a Byte as unsigned, so -1 becomes "ff" and every byte gives two digits:
            // a SHA-1 yields 40 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static ProgramRun restore(String... args) throws Exception {
        // The child JVM gets the test server's config through the system property, so the tool
        // works on the same server these tests query.
        List<String> cmd = ProgramRun.javaCommand("-Dlorlanix.config=" + TestServer.config(),
                "com.lorlanix.restore.ngbackup.ZmRestoreNgBackupCLIUtil");
        cmd.addAll(Arrays.asList(args));
        return ProgramRun.exec(new File("."), cmd);
    }

    /** Runs the tool and reads the session report that it wrote under /opt/lorlanix/log. */
    private static JsonNode restoreWithReport(String... args) throws Exception {
        // The report must be modified no earlier than one second before the run started, so a
        // report left by an earlier run is not taken. Deleting it after reading keeps the next
        // call from seeing it.
        long start = System.currentTimeMillis();
        ProgramRun run = restore(args);
        assertEquals(run.out + run.err, 0, run.status);
        File[] reports = LOG_DIR.listFiles((d, name) -> name.endsWith("-ngrestore-session.json"));
        assertNotNull(reports);
        File report = Arrays.stream(reports).max((a, b) -> Long.compare(a.lastModified(), b.lastModified())).orElse(null);
        assertNotNull(run.err, report);
        assertTrue(report.getName(), report.lastModified() >= start - 1000);
        JsonNode json = new ObjectMapper().readTree(report);
        report.delete();
        return json;
    }

    private static Mailbox mailbox(String email) throws Exception {
        Account account = Provisioning.getInstance().get(Key.AccountBy.name, email);
        assertNotNull(email, account);
        return MailboxManager.getInstance().getMailboxByAccount(account);
    }

    private static List<MailItem> recovered(Mailbox mbox, int parentId, MailItem.Type type) throws Exception {
        // getFolderByName throws when there is no Recovery folder under the parent; hasRecovery
        // turns that into false.
        Folder recovery = mbox.getFolderByName(null, parentId, "Recovery");
        return mbox.getItemList(null, type, recovery.getId());
    }

    private static boolean hasRecovery(Mailbox mbox, int parentId) {
        try {
            mbox.getFolderByName(null, parentId, "Recovery");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void restoresAnAccountsMessagesThenItsDocumentsIntoRecovery() throws Exception {
        // The restore extension's key must be present with a null value.
        assertTrue(TestServer.start().getExtensions().containsKey("com.lorlanix.restore.ngbackup.init.ZmRestoreNgBackupExtension"));
        assertNull(TestServer.start().getExtensions().get("com.lorlanix.restore.ngbackup.init.ZmRestoreNgBackupExtension"));
        Backup backup = new Backup();
        String email = "user@" + DOMAIN;
        String id = backup.account(email, true, "User One");
        backup.items(id, email);

        // First run, messages only: a new account under the backup's id with the latest state's
        // attributes, one email in Recovery under the user root, and no Recovery under the
        // Briefcase.
        JsonNode report = restoreWithReport("-a", email, "-itr", "message", "-dir", backup.dir.getPath());
        assertEquals(1, report.get("totalAccounts").asInt());
        assertEquals(1, report.get("numOfAccountsRestoredSuccessfully").asInt());
        JsonNode status = report.get("accountSessionStatus").get(0);
        assertEquals(email, status.get("accountName").asText());
        assertTrue(status.get("accountRestoreStatus").asBoolean());
        assertEquals("new account created", status.get("accountCreationStatusMsg").asText());
        assertEquals(1, status.get("itemsRestored").get("emails").asInt());
        assertEquals(0, status.get("itemsRestored").get("documents").asInt());

        // The account as the latest state had it, under the backup's id.
        Account account = Provisioning.getInstance().get(Key.AccountBy.name, email);
        assertEquals(id, account.getId());
        assertEquals("User One", account.getAttr("displayName"));
        assertArrayEquals(new String[] { "Staff", "Restored" }, account.getMultiAttr("description"));
        Mailbox mbox = mailbox(email);
        List<MailItem> messages = recovered(mbox, Mailbox.ID_FOLDER_USER_ROOT, MailItem.Type.MESSAGE);
        assertEquals(1, messages.size());
        assertEquals(new String(message(email), StandardCharsets.UTF_8),
                new String(messages.get(0).getContent(), StandardCharsets.UTF_8));
        assertFalse(hasRecovery(mbox, Mailbox.ID_FOLDER_BRIEFCASE));

        // The account is there now: that counts as created, and the documents go in.
        report = restoreWithReport("-a", email, "-itr", "document", "-dir", backup.dir.getPath());
        status = report.get("accountSessionStatus").get(0);
        assertTrue(status.get("accountRestoreStatus").asBoolean());
        assertEquals("email address already exists", status.get("accountCreationStatusMsg").asText());
        assertEquals(0, status.get("itemsRestored").get("emails").asInt());
        assertEquals(1, status.get("itemsRestored").get("documents").asInt());
        List<MailItem> documents = recovered(mbox, Mailbox.ID_FOLDER_BRIEFCASE, MailItem.Type.DOCUMENT);
        assertEquals(1, documents.size());
        Document doc = (Document) documents.get(0);
        assertEquals("notes.txt", doc.getName());
        assertEquals("text/plain", doc.getContentType());
        assertEquals("notes of " + email, new String(doc.getContent(), StandardCharsets.UTF_8));
        assertEquals(1, recovered(mbox, Mailbox.ID_FOLDER_USER_ROOT, MailItem.Type.MESSAGE).size());

        // Again: the document that the Briefcase holds already is skipped, not failed.
        ProgramRun again = restore("-a", email, "-itr", "document", "-dir", backup.dir.getPath());
        assertTrue(again.err, again.err.contains("Document already exists, so skipping upload"));
        assertFalse(again.err, again.err.contains("Error in restoring document"));
        assertEquals(1, recovered(mbox, Mailbox.ID_FOLDER_BRIEFCASE, MailItem.Type.DOCUMENT).size());
    }

    @Test
    public void restoresEveryAccountOfTheBackupUnderAPrefix() throws Exception {
        Backup backup = new Backup();
        String first = "first@" + DOMAIN;
        String second = "second@" + DOMAIN;
        String firstId = backup.account(first, true, "First");
        String secondId = backup.account(second, true, "Second");
        backup.items(firstId, first);
        backup.items(secondId, second);

        // "-a all" takes every account folder, and "-pre p" restores each one as "p_" plus its
        // address under a new id. The unprefixed account must not exist afterwards.
        JsonNode report = restoreWithReport("-a", "all", "-itr", "all", "-pre", "p", "-dir", backup.dir.getPath());
        assertEquals(2, report.get("totalAccounts").asInt());
        assertEquals(2, report.get("numOfAccountsRestoredSuccessfully").asInt());
        for (String email : new String[] { first, second }) {
            // A new account under the prefix: the backup's id stays with the original account.
            Account account = Provisioning.getInstance().get(Key.AccountBy.name, "p_" + email);
            assertNotNull(account);
            assertNotEquals(firstId, account.getId());
            assertNotEquals(secondId, account.getId());
            assertNull(Provisioning.getInstance().get(Key.AccountBy.name, email));
            Mailbox mbox = mailbox("p_" + email);
            assertEquals(1, recovered(mbox, Mailbox.ID_FOLDER_USER_ROOT, MailItem.Type.MESSAGE).size());
            List<MailItem> documents = recovered(mbox, Mailbox.ID_FOLDER_BRIEFCASE, MailItem.Type.DOCUMENT);
            assertEquals(1, documents.size());
            assertEquals("notes of " + email, new String(documents.get(0).getContent(), StandardCharsets.UTF_8));
        }
        for (JsonNode status : report.get("accountSessionStatus")) {
            assertTrue(status.get("accountName").asText().startsWith("p_"));
            assertEquals(1, status.get("itemsRestored").get("emails").asInt());
            assertEquals(1, status.get("itemsRestored").get("documents").asInt());
        }
    }

    @Test
    public void anAccountThatTakesASeatIsRefusedByTheLicenceAndAnUnknownOneCountsAsFailed() throws Exception {
        Backup backup = new Backup();
        String seat = "seat@" + DOMAIN;
        String id = backup.account(seat, false, "Seat");
        backup.items(id, seat);

        // The ghost address has no backup folder: it counts in totalAccounts but gets no status
        // entry, so neither account counts as restored. The seat account is refused with the
        // licence note and is never created.
        JsonNode report = restoreWithReport("-a", seat, "ghost@" + DOMAIN, "-itr", "message", "-dir", backup.dir.getPath());
        assertEquals(2, report.get("totalAccounts").asInt());
        assertEquals(0, report.get("numOfAccountsRestoredSuccessfully").asInt());
        assertEquals(1, report.get("accountSessionStatus").size());
        JsonNode status = report.get("accountSessionStatus").get(0);
        assertFalse(status.get("accountRestoreStatus").asBoolean());
        assertEquals("failed to create account", status.get("accountCreationStatusMsg").asText());
        assertEquals("account couldn't be created, cause: license error: License is not active "
                + "(either expired or in grace period).", status.get("notes").asText());
        assertEquals(0, status.get("itemsRestored").get("emails").asInt());
        assertNull(Provisioning.getInstance().get(Key.AccountBy.name, seat));
    }

    @Test
    public void badInputIsRefusedWithItsMessage() throws Exception {
        Backup backup = new Backup();
        String dir = backup.dir.getPath();
        // Each row holds the expected option and cause, then the arguments. Every case must exit
        // with 1, log the validation error on standard error and end standard output with the
        // denial line.
        String[][] cases = {
                { "ngbkdir with cause: Directory not exist.", "-a", "user@" + DOMAIN, "-itr", "message", "-dir", dir + "/none" },
                { "account with cause: 'user.restore.test' is not a valid value. ", "-a", "user.restore.test", "-itr", "message",
                        "-dir", dir },
                { "itemstorecover with cause: 'contact' is not a valid value , valid values are :[ALL, MESSAGE, DOCUMENT]",
                        "-a", "user@" + DOMAIN, "-itr", "contact", "-dir", dir },
                { "prefix with cause: 'p_1' is not a valid value. ", "-a", "user@" + DOMAIN, "-itr", "all", "-pre", "p_1",
                        "-dir", dir } };
        for (String[] c : cases) {
            ProgramRun run = restore(Arrays.copyOfRange(c, 1, c.length));
            assertEquals(run.out + run.err, 1, run.status);
            assertTrue(run.err, run.err.contains("ERROR validation failed for option: " + c[0] + "\n"));
            assertTrue(run.out, run.out.endsWith("operation denied: invalid arguments\n"));
        }
        // A missing required option: its message and the usage, then exit 1.
        ProgramRun run = restore("-a", "user@" + DOMAIN, "-itr", "message");
        assertEquals(run.out + run.err, 1, run.status);
        assertTrue(run.err, run.err.contains("Missing required option: dir"));
        assertTrue(run.out, run.out.contains("usage: Restore account from NG backup data"));
    }
}
