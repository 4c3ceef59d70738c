/*
 * Runs the installer's numbered scripts and checks what each returns and which installer variables
 * it leaves behind. Most tests build an InstallerRun on a fresh temporary folder, seed the fields
 * a script reads (variables, compilerVariables, messages, languageId, applicationId,
 * errorOccurred) and call run(n) in this JVM. The dataset tests instead use installer() to start
 * InstallerRun as a separate Java program, feeding an answer on standard input and searching its
 * printed "n: result" lines. Embedded Derby datasets are built by makeDataset and shut down before
 * any script opens them, and holdDataset keeps one open from another process to reach the scripts'
 * locked-database paths.
 */
package com.lorlanix.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorlanix.ProgramRun;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The installer scripts of 001_part, run by the install4j runtime through InstallerRun, the
 * installer's part. This machine is Linux: neither Windows nor macOS.
 */
public class InstallerScriptsTest {

    /**
     * JUnit gives each test a new root folder, which serves as the installer's destination and is
     * deleted afterwards, so datasets never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void platformConditions() throws Exception {
        InstallerRun installer = new InstallerRun(tmp.getRoot());
        // Each script in this list is expected to answer false here because, as the class comment
        // says, this machine is neither Windows nor macOS.
        for (int windowsOrMacOnly : new int[] { 211, 217, 220, 223, 250, 251, 253, 275 }) {
            assertEquals("script " + windowsOrMacOnly, false, installer.run(windowsOrMacOnly));
        }
        assertEquals(true, installer.run(221));
        assertEquals(true, installer.run(222));
        // os.arch is saved and put back in the finally block because other tests in the same JVM
        // read the real value; script 210 answers true for "I386" and false for "x86".
        String arch = System.getProperty("os.arch");
        try {
            System.setProperty("os.arch", "I386");
            assertEquals(true, installer.run(210));
            System.setProperty("os.arch", "x86");
            assertEquals(false, installer.run(210));
        } finally {
            System.setProperty("os.arch", arch);
        }
    }

    @Test
    public void keepUserDataAndUninstallConditions() throws Exception {
        InstallerRun installer = new InstallerRun(tmp.getRoot());
        // The same scripts run with both flags true and then both false: 241 and 245 flip from
        // false to true, so at least one flag drives them.
        installer.variables.put("needToUninstall", Boolean.TRUE);
        installer.variables.put("keepUserData", Boolean.TRUE);
        assertEquals(true, installer.run(215));
        assertEquals(true, installer.run(218));
        assertEquals(true, installer.run(225));
        assertEquals(false, installer.run(241));
        assertEquals(false, installer.run(245));
        installer.variables.put("needToUninstall", Boolean.FALSE);
        installer.variables.put("keepUserData", Boolean.FALSE);
        assertEquals(false, installer.run(219));
        assertEquals(false, installer.run(233));
        assertEquals(true, installer.run(241));
        assertEquals(true, installer.run(245));
        assertEquals("Windows only", false, installer.run(246));
    }

    @Test
    public void previousInstallConditionsWithNoRegisteredInstall() throws Exception {
        InstallerRun installer = new InstallerRun(tmp.getRoot());
        // With an application id that has no registered installation, 213 answers false and 231
        // answers true.
        installer.applicationId = "no-such-application";
        assertEquals(false, installer.run(213));
        assertEquals(true, installer.run(231));
    }

    @Test
    public void localeAndUninstallerVariables() throws Exception {
        InstallerRun installer = new InstallerRun(tmp.getRoot());
        // Script 216 returns null and works only through variables: "pt_BR" becomes "pt-BR" and
        // selects the webapp locale file, and "Lorlanix Desktop" fills {0} of the menu-entry
        // message, with ".app" appended.
        installer.languageId = "pt_BR";
        installer.compilerVariables.put("sys.fullName", "Lorlanix Desktop");
        installer.messages.put("UninstallerMenuEntry", "Uninstall {0}");
        assertEquals(null, installer.run(216));
        assertEquals("pt-BR", installer.variables.get("languageId"));
        assertEquals("zdesktop.webapp/locales/webapp_pt-BR.js", installer.variables.get("srcWebappJs"));
        assertEquals("Uninstall Lorlanix Desktop.app", installer.variables.get("macUninstaller"));
    }

    @Test
    public void installDirWithSpaceFallsBackUnderHome() throws Exception {
        InstallerRun installer = new InstallerRun(tmp.getRoot());
        // An installation dir containing a space makes both scripts fall back to userHome plus
        // "/zdesktop"; a dir without one comes back unchanged.
        installer.variables.put("sys.userHome", "/home/u");
        installer.variables.put("sys.installationDir", "/opt/My App");
        assertEquals("/home/u/zdesktop", installer.run(212));
        assertEquals("/home/u/zdesktop", installer.run(242));
        installer.variables.put("sys.installationDir", "/opt/app");
        assertEquals("/opt/app", installer.run(212));
        assertEquals("/opt/app", installer.run(242));
    }

    @Test
    public void derbySetupAndErrorFlag() throws Exception {
        InstallerRun installer = new InstallerRun(tmp.getRoot());
        File data = makeDataset(installer, "1");
        assertTrue(data.isDirectory());
        assertEquals(true, installer.run(247));
        // The order matters: with errorOccurred set, 247 and 248 answer false, then 243 answers
        // true and clears the flag, after which 248 answers true again.
        installer.errorOccurred = true;
        assertEquals(false, installer.run(247));
        assertEquals(false, installer.run(248));
        assertEquals(true, installer.run(243));
        assertFalse(installer.errorOccurred);
        assertEquals(true, installer.run(248));
    }

    /** The dataset holds the migrated config value; it is shut down after. */
    private static void assertMigrated(File data) throws Exception {
        // Migration is expected to raise the single db.version row from "1" to "2". The resources
        // close before the finally block, so the shutdown finds no open connection from this test.
        try (Connection conn = DriverManager.getConnection("jdbc:derby:" + data);
                ResultSet rs = conn.createStatement().executeQuery("SELECT value FROM config")) {
            rs.next();
            assertEquals("2", rs.getString(1));
        } finally {
            shutdown(data);
        }
    }

    @Test
    public void datasetMigration() throws Exception {
        InstallerRun installer = new InstallerRun(tmp.getRoot());
        File data = makeDataset(installer, "1");
        // Script 224 runs before 232, and only after both is the dataset expected at version 2.
        assertEquals(true, installer.run(224));
        assertEquals(true, installer.run(232));
        assertMigrated(data);
    }

    @Test
    public void datasetProblemsAskToQuitOrDeleteTheData() throws Exception {
        // The accelerator labels passed to installer() put "&" before Q and D, and the answers "q"
        // and "d" pick Quit or Delete. The root folder has no dataset yet, so 224 reports it
        // missing, deletes, succeeds, and reports keepUserData=false although it was passed as
        // true.
        File dest = tmp.getRoot();
        assertTrue(installer(dest, "q\n", "232").contains("232: false"));
        String deleted = installer(dest, "d\n", "224");
        assertTrue(deleted, deleted.contains("Dataset missing"));
        assertTrue(deleted, deleted.contains("224: true") && deleted.contains("keepUserData=false"));

        // Each further case gets its own folder: version 0 is reported too old and 3 incompatible,
        // and the answer decides whether the script returns true or false.
        dest = tmp.newFolder();
        makeDataset(new InstallerRun(dest), "0");
        String tooOld = installer(dest, "d\n", "232");
        assertTrue(tooOld, tooOld.contains("Dataset too old") && tooOld.contains("232: true"));
        dest = tmp.newFolder();
        makeDataset(new InstallerRun(dest), "3");
        String newer = installer(dest, "q\n", "224");
        assertTrue(newer, newer.contains("Dataset incompatible") && newer.contains("224: false"));
    }

    @Test
    public void aDatasetThatAnotherProcessHoldsIsAServiceStillRunning() throws Exception {
        File dest = tmp.getRoot();
        File data = makeDataset(new InstallerRun(dest), "1");
        // While ij holds the dataset, 224 must fail with the still-running message key and not the
        // corrupted one; no message text is passed for that key.
        Process ij = holdDataset(dest, data);
        try {
            String out = installer(dest, "", "224");
            assertTrue(out, out.contains("installer.ErrPrevSvcRunning") && out.contains("224: false"));
            assertFalse(out, out.contains("installer.ErrDatasetCorrupted"));
        } finally {
            ij.destroy();
        }
    }

    @Test
    public void theRetryAfterTheDatasetIsFreedMigratesIt() throws Exception {
        InstallerRun installer = new InstallerRun(tmp.getRoot());
        File data = makeDataset(installer, "1");
        Process ij = holdDataset(tmp.getRoot(), data);
        try {
            // freed during the five seconds that the script waits before its retry
            new Thread(() -> {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // destroy now
                }
                ij.destroy();
            }).start();
            assertEquals(true, installer.run(232));
        } finally {
            ij.destroy();
        }
        assertMigrated(data);
    }

    /** Starts Derby's ij in another process, connected to the dataset, and returns once it holds it. */
    private static Process holdDataset(File dest, File data) throws Exception {
        // Standard error is merged so that Derby errors show up in the lines read. The loop stops
        // at the config row's "db.version", which proves the connection is open; an earlier ERROR
        // line fails the test. Standard input stays open so ij keeps waiting and holds the
        // dataset.
        Process ij = new ProcessBuilder(ProgramRun.javaCommand("org.apache.derby.tools.ij")).directory(dest)
                .redirectErrorStream(true).start();
        ij.getOutputStream().write(("connect 'jdbc:derby:" + data + "';\nselect * from config;\n")
                .getBytes(StandardCharsets.UTF_8));
        ij.getOutputStream().flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(ij.getInputStream(), StandardCharsets.UTF_8));
        for (String line = in.readLine(); !line.contains("db.version"); line = in.readLine()) {
            assertFalse(line, line.contains("ERROR"));
        }
        return ij;
    }

    /** Runs the installer's scripts from its start, answering its question with answer. */
    private static String installer(File dest, String answer, String... scripts) throws Exception {
        // The arguments give the destination, start keepUserData as true and map message keys to
        // the texts that the tests search for; script numbers follow. The process must exit 0 even
        // when a script answers false.
        List<String> args = new ArrayList<>(Arrays.asList("-dest", dest.getPath(), "keepUserData=true",
                "message:installer.Quit=&Quit", "message:installer.DelDatasetContinue=&Delete data and continue",
                "message:installer.ErrDatasetMissing=Dataset missing", "message:installer.ErrDatasetTooOld=Dataset too old",
                "message:installer.ErrDatasetIncompat=Dataset incompatible"));
        args.addAll(Arrays.asList(scripts));
        ProgramRun run = ProgramRun.javaWithInput(dest, answer, "com.lorlanix.installer.InstallerRun",
                args.toArray(new String[0]));
        assertEquals(run.err, 0, run.status);
        return run.out;
    }

    /** Runs script 244 on a derbyij.sql that makes the dataset at the given version. */
    private static File makeDataset(InstallerRun installer, String version) throws Exception {
        // The generated derbyij.sql creates db/data with a config table holding one db.version row
        // at the given version. Script 244 is expected to run it, and the shutdown releases the
        // database for later connections.
        File data = new File(installer.destination, "db/data");
        new File(installer.destination, "db").mkdirs();
        Files.write(new File(installer.destination, "db/derbyij.sql").toPath(), ("connect 'jdbc:derby:" + data + ";create=true';\n"
                + "create table config (name varchar(255) not null primary key, value varchar(255));\n"
                + "insert into config values ('db.version', '" + version + "');\n"
                + "disconnect;\n").getBytes(StandardCharsets.UTF_8));
        assertEquals(true, installer.run(244));
        shutdown(data);
        return data;
    }

    private static void shutdown(File data) {
        try {
            // A connection URL with shutdown=true closes just this database, and Derby reports a
            // successful shutdown by throwing, so every exception is swallowed here.
            DriverManager.getConnection("jdbc:derby:" + data + ";shutdown=true");
        } catch (Exception e) {
            // Derby answers a shutdown with an exception.
        }
    }
}
