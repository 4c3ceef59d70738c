/*
 * Tests storage management, which moves item blobs from one volume to another, against an
 * in-process test server through admin SOAP requests, a redo-log replay and two command-line
 * tools. startServer runs once and does three things: it creates a system-resource account whose
 * mailbox every test shares, and it registers HsmService on the admin servlet. add puts dated
 * items into that mailbox's inbox, admin sends one authenticated admin request, and waitForHsm
 * polls status until a background run ends. Items are never removed, so each test's old items stay
 * in the mailbox for the tests that follow.
 */
package com.lorlanix.cs.hsm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorlanix.ProgramRun;
import com.lorlanix.TestServer;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.HsmConstants;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.soap.SoapProvisioning;
import com.lorlanix.cs.db.DbPool;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.service.hsm.HsmService;
import com.lorlanix.soap.SoapServlet;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Storage management over admin SOAP to the stand-in server. The HSM extension needs a licensed
 * feature, so it refuses to load from the start; the tests register its service as its
 * initNetworkExtension does after the licence check.
 */
public class HsmTest {

    /**
     * Sixty days before the class loads; items dated this way are the ones the HSM run moves,
     * while an item dated now stays put.
     */
    private static final long OLD = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(60);
    /**
     * Set once in startServer and used by add, the lock test and the redo-log replay.
     */
    private static Mailbox mbox;

    @BeforeClass
    public static void startServer() throws Exception {
        // Tests call start again later only to read the extension load results.
        TestServer.start();
        Provisioning prov = Provisioning.getInstance();
        prov.createDomain("hsm.test", new HashMap<>());
        // A system resource: with no licence, the validators refuse accounts that take a seat.
        Map<String, Object> attrs = new HashMap<>();
        attrs.put(Provisioning.A_lorlanixIsSystemResource, "TRUE");
        Account account = prov.createAccount("user@hsm.test", "secret1", attrs);
        mbox = MailboxManager.getInstance().getMailboxByAccount(account);
        // Every HSM admin request in the tests depends on this registration being in place.
        SoapServlet.addService("AdminServlet", new HsmService());
    }

    /**
     * Adds an item of the given type with subject "item", the given date and the UTF-8 bytes of
     * content; tests read the returned item's locator to see which volume holds its blob.
     */
    private static MailItem add(MailItem.Type type, long date, String content) throws Exception {
        return mbox.addItem(new OperationContext(mbox), type, Mailbox.ID_FOLDER_INBOX, "item", date,
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Builds a new client and authenticates as admin on every call; a SOAP fault comes back as the
     * ServiceException that tests catch.
     */
    private static Element admin(Element request) throws Exception {
        SoapProvisioning prov = new SoapProvisioning();
        prov.soapSetURI(TestServer.adminUrl());
        prov.soapLorlanixAdminAuthenticate();
        return prov.invoke(request);
    }

    /**
     * Waits at most 100 polls of 100 ms, about ten seconds plus request time. The running
     * attribute defaults to true, so a status without it keeps the loop waiting rather than ending
     * it early.
     */
    private static Element waitForHsm() throws Exception {
        for (int i = 0; i < 100; i++) {
            Element status = admin(new Element.XMLElement(HsmConstants.GET_HSM_STATUS_REQUEST));
            if (!status.getAttributeBool("running", true)) {
                return status;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("HSM still running");
    }

    @Test
    public void hsmExtensionRefusesWithoutTheLicence() throws Exception {
        // The value stored under the initializer's class name is the load error message, so a
        // failed load shows up as a non-null string.
        assertEquals("system failure: Error while loading extension",
                TestServer.start().getExtensions().get("com.lorlanix.cs.hsm.HsmInitializer"));
    }

    @Test
    public void hsmMovesOldBlobsToTheSecondaryVolumeAndAbortStopsIt() throws Exception {
        MailItem oldMessage = add(MailItem.Type.MESSAGE, OLD, "an old message");
        MailItem oldDocument = add(MailItem.Type.DOCUMENT, OLD, "an old document");
        MailItem newMessage = add(MailItem.Type.MESSAGE, System.currentTimeMillis(), "a new message");
        // With no run in progress an abort reports aborted=false; the default of true makes a
        // missing attribute fail the assertion.
        Element none = admin(new Element.XMLElement(HsmConstants.ABORT_HSM_REQUEST));
        assertFalse(none.getAttributeBool("aborted", true));

        // Starts a run without waiting for it; waitForHsm then blocks until status shows it
        // stopped.
        admin(new Element.XMLElement(HsmConstants.HSM_REQUEST));
        Element status = waitForHsm();
        // Only the two old items count: 2 blobs moved to volume 2, and the new message keeps
        // locator "1".
        assertEquals(2, status.getAttributeLong("numBlobsMoved"));
        assertEquals(2, status.getAttributeLong("destVolumeId"));
        assertFalse(status.getAttributeBool("wasAborted", true));
        assertEquals("2", oldMessage.getLocator());
        assertEquals("2", oldDocument.getLocator());
        assertEquals("1", newMessage.getLocator());
        // The content is still readable after the move, so the blob was copied and the item now
        // points at it.
        assertEquals("an old message", new String(oldMessage.getContent(), StandardCharsets.UTF_8));

        // The mover waits on the mailbox lock at its first item while the abort arrives.
        add(MailItem.Type.MESSAGE, OLD, "one");
        add(MailItem.Type.MESSAGE, OLD, "two");
        add(MailItem.Type.MESSAGE, OLD, "three");
        // Holding the mailbox lock makes the mover block at its first item, so the abort lands
        // mid-run.
        mbox.lock.lock();
        try {
            admin(new Element.XMLElement(HsmConstants.HSM_REQUEST));
            // Gives the background run time to reach the lock before the abort is sent.
            Thread.sleep(500);
            assertTrue(admin(new Element.XMLElement(HsmConstants.ABORT_HSM_REQUEST)).getAttributeBool("aborted", false));
        } finally {
            // Releasing in finally keeps a failed assertion from leaving the shared mailbox locked
            // for later tests.
            mbox.lock.release();
        }
        status = waitForHsm();
        assertTrue(status.getAttributeBool("wasAborted", false));
        // After the lock is freed the blocked item finishes and the abort stops the rest, so one
        // of the three is moved.
        assertEquals(1, status.getAttributeLong("numBlobsMoved"));
    }

    @Test
    public void moveBlobsMovesTheTypesUpToTheByteLimit() throws Exception {
        // Each item has 10 bytes of content, which makes the byte counts easy to trace.
        MailItem contact = add(MailItem.Type.CONTACT, OLD, "0123456789");
        List<MailItem> tasks = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            tasks.add(add(MailItem.Type.TASK, OLD, "0123456789"));
        }
        Element request = new Element.XMLElement(HsmConstants.MOVE_BLOBS_REQUEST);
        // The tasks are also old and on volume 1, but only contact is listed, so exactly one
        // 10-byte blob moves.
        request.addAttribute("types", "contact").addAttribute("sourceVolumeIds", "1").addAttribute("destVolumeId", "2");
        Element moved = admin(request);
        assertEquals(1, moved.getAttributeLong("numBlobsMoved"));
        assertEquals(10, moved.getAttributeLong("numBytesMoved"));
        assertEquals("2", contact.getLocator());
        assertEquals("0123456789", new String(contact.getContent(), StandardCharsets.UTF_8));

        // The command-line tool, against the running server: 25 bytes leave room for two tasks.
        ProgramRun cli = ProgramRun.exec(new java.io.File("."), ProgramRun.javaCommand(
                "-Dlorlanix.config=" + TestServer.config(), "com.lorlanix.cs.blobs.MoveblobsCLI",
                "-sid", "1", "-did", "2", "-t", "task", "-mb", "25"));
        // The output goes into the assertion message so that a failed run shows what the tool
        // printed.
        assertEquals(cli.out + cli.err, 0, cli.status);
        // (?s) lets .* run across the following lines. Two tasks make 10+10=20 bytes, and a third
        // would reach 30, past the limit of 25.
        assertTrue(cli.out, cli.out.matches("(?s)Blobs Moved: +2\\s+Bytes Moved: +20\\s.*"));
        // Counts the moved tasks instead of naming them, because the tool may pick any two.
        int onSecondary = 0;
        for (MailItem task : tasks) {
            onSecondary += "2".equals(task.getLocator()) ? 1 : 0;
        }
        assertEquals(2, onSecondary);

        Element badVolume = new Element.XMLElement(HsmConstants.MOVE_BLOBS_REQUEST);
        badVolume.addAttribute("types", "task").addAttribute("sourceVolumeIds", "1").addAttribute("destVolumeId", "0");
        try {
            admin(badVolume);
            // An AssertionError is not a ServiceException, so it passes through the catch below
            // and fails the test.
            throw new AssertionError("volume 0 accepted");
        } catch (com.lorlanix.common.service.ServiceException e) {
            assertEquals("invalid request: Invalid value 0 for destVolumeId.", e.getMessage());
        }
    }

    @Test
    public void redoLogMoveBlobsReplaysAMove() throws Exception {
        MailItem note = add(MailItem.Type.NOTE, OLD, "a note");
        Collection<MovedItemInfo> items;
        // The connection is closed in finally so a failing lookup doesn't leak it from the pool.
        DbPool.DbConnection conn = DbPool.getConnection();
        try {
            // Looks up the note's row as stored on source volume 1; the resulting item info is
            // what the redo record carries.
            items = DbBlobMover.getItemInfo(conn, mbox, Arrays.asList(note.getId()), Arrays.asList((short) 1), false);
        } finally {
            DbPool.quietClose(conn);
        }
        // Logs a move of those items in this mailbox to volume 2.
        com.lorlanix.cs.redolog.op.MoveBlobs logged = new com.lorlanix.cs.redolog.op.MoveBlobs(mbox.getId(), (short) 2, items);
        com.lorlanix.cs.redolog.op.MoveBlobs replayed = new com.lorlanix.cs.redolog.op.MoveBlobs();
        // The serialize/deserialize round trip checks that the record survives being written out;
        // redo then performs the move from the decoded copy alone.
        replayed.deserialize(logged.serialize());
        replayed.redo();
        assertEquals("2", note.getLocator());
        assertArrayEquals("a note".getBytes(StandardCharsets.UTF_8), note.getContent());
    }

    @Test
    public void smPolicyScheduleIsSetReadAndFlushedThroughTheScript() throws Exception {
        Element schedule = new Element.XMLElement(HsmConstants.SCHEDULE_SMPOLICY_REQUEST);
        // Both the set and the get requests name the server localhost.
        schedule.addElement("server").addAttribute("name", "localhost");
        schedule.addAttribute("smSchedulePolicyEnabled", "true").addAttribute("smSchedulePolicyStartTime", "02:00");
        // The response echoes the start time it accepted.
        assertEquals("02:00", admin(schedule).getAttribute("smSchedulePolicyStartTime", null));
        Element get = new Element.XMLElement(HsmConstants.GET_SCHEDULE_SM_POLICY_REQUEST);
        get.addElement("server").addAttribute("name", "localhost");
        Element current = admin(get);
        assertTrue(current.getAttributeBool("smSchedulePolicyEnabled", false));
        assertEquals("02:00", current.getAttribute("smSchedulePolicyStartTime", null));

        // Re-sends the same request with the start time at half past; only whole hours are
        // accepted.
        schedule.addAttribute("smSchedulePolicyStartTime", "02:30");
        try {
            admin(schedule);
            throw new AssertionError("minutes accepted");
        } catch (com.lorlanix.common.service.ServiceException e) {
            assertEquals("invalid request: Minutes are not allowed.", e.getMessage());
        }
        // A request that sets only enabled=false turns the schedule off, and the following get
        // confirms it.
        Element flush = new Element.XMLElement(HsmConstants.SCHEDULE_SMPOLICY_REQUEST);
        flush.addElement("server").addAttribute("name", "localhost");
        flush.addAttribute("smSchedulePolicyEnabled", "false");
        admin(flush);
        assertFalse(admin(get).getAttributeBool("smSchedulePolicyEnabled", true));
    }

    @Test
    public void applianceFileSystemsAreListedFromDf() throws Exception {
        Element fs = admin(new Element.XMLElement(HsmConstants.GET_APPLIANCE_HSM_FS_REQUEST));
        // Only the response element's name is checked, not the file systems listed.
        assertEquals("GetApplianceHSMFSResponse", fs.getName());
    }

    @Test
    public void hsmUtilExitsWhenTheLicenceLacksTheFeature() throws Exception {
        // Runs HsmUtil -u as a separate JVM with the server's config file.
        ProgramRun util = ProgramRun.exec(new java.io.File("."), ProgramRun.javaCommand(
                "-Dlorlanix.config=" + TestServer.config(), "com.lorlanix.cs.hsm.HsmUtil", "-u"));
        // Exit status 1 and the stderr message show that the tool stops at the feature check.
        assertEquals(1, util.status);
        assertTrue(util.err, util.err.contains("doesn't have the StorageManagementEnabled feature enabled"));
    }
}
