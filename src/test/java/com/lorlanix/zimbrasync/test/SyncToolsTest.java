/*
 * Runs command-line tools from the ActiveSync test folder as separate Java processes through
 * ProgramRun, then checks their exit status, output and written files. The client test first
 * creates the account in the default domain and passes the test server's host through a system
 * property. The decoder test lays out sample inputs under a temp directory, runs each decoder with
 * that directory as its working directory, and inspects the results.
 */
package com.lorlanix.zimbrasync.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorlanix.ProgramRun;
import com.lorlanix.TestServer;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.zimbrasync.SyncTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The tools of the ActiveSync test folder, started as the README starts them. */
public class SyncToolsTest {

    /**
     * JVM option opening an internal JDK xerces package to unnamed-module code, passed to the RTF
     * and TNEF tool runs.
     */
    private static final String ADD_EXPORTS = "--add-exports=java.xml/com.sun.org.apache.xerces.internal.impl.dv.util=ALL-UNNAMED";

    @Test
    public void testClientSendsFolderSyncToTheHostSetting() throws Exception {
        SyncTestSupport.start();
        Provisioning prov = Provisioning.getInstance();
        Map<String, Object> attrs = new HashMap<>();
        // The account is a system resource with mobile sync enabled, named testuser in the
        // configured default domain.
        attrs.put(Provisioning.A_lorlanixIsSystemResource, "TRUE");
        attrs.put("lorlanixFeatureMobileSyncEnabled", "TRUE");
        prov.createAccount("testuser@" + prov.getConfig().getAttr(Provisioning.A_lorlanixDefaultDomainName, null), "PASSWORD", attrs);
        ProgramRun run = ProgramRun.exec(Files.createTempDirectory("client").toFile(), ProgramRun.javaCommand(
                "-Dzimbrasync.test.host=" + TestServer.httpUrl().substring("http://".length()), TestClient.class.getName()));
        assertEquals(run.err, 0, run.status);
        // The client's output must mention both the Inbox and Contacts folders.
        assertTrue(run.out, run.out.contains("Inbox") && run.out.contains("Contacts"));
    }

    @Test
    public void decodersWalkTheirSamples() throws Exception {
        File dir = Files.createTempDirectory("decoders").toFile();
        // Resolved under the temp directory, so the Windows-style path becomes nested
        // subdirectories.
        File sample = new File(dir, "c:/Documents and Settings/Sample.User/Desktop/aswbxml.bin");
        sample.getParentFile().mkdirs();
        Files.write(sample.toPath(), SyncTestSupport.wbxml(out -> {
            out.openTag("FolderHierarchy", "FolderSync");
            out.textElement("FolderHierarchy", "SyncKey", "0");
            out.closeTag();
        }));
        assertEquals(0, ProgramRun.java(dir, MyDecoder.class.getName()).status);
        // A different five-byte sample must make the decoder exit with status 1 instead of 0.
        Files.write(sample.toPath(), new byte[] { 3, 1, 0x6A, 0, 0x47 });
        assertEquals(1, ProgramRun.java(dir, MyDecoder.class.getName()).status);

        ProgramRun rtf = ProgramRun.exec(dir, ProgramRun.javaCommand(ADD_EXPORTS, "-Djava.awt.headless=true", RtfDecompressor.class.getName()));
        assertEquals(rtf.err, 0, rtf.status);
        // Output is trimmed, so only surrounding whitespace may differ from the expected text.
        assertEquals("Blah blah", rtf.out.trim());

        // The TNEF decoder writes yearly.tnef into this directory, checked on the last line.
        new File(dir, "c:/tmp").mkdirs();
        List<String> tnef = ProgramRun.javaCommand(ADD_EXPORTS, TnefDecoder.class.getName());
        ProgramRun run = ProgramRun.exec(dir, tnef);
        assertEquals(run.err, 0, run.status);
        assertTrue(run.out, run.out.contains("PR_RTF_COMPRESSED"));
        assertTrue(new File(dir, "c:/tmp/yearly.tnef").length() > 0);
    }
}
