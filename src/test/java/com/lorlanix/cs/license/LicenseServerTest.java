/*
 * Tests the licence and archive extensions when no licence is in force. It covers admin and user
 * SOAP requests, the IMAP greeting, the account-creation validators, the licence timers, enabling
 * and disabling archives, and the licence tools run as separate JVMs. startServer creates one
 * system-resource user. admin sends a request as administrator; asUser logs in as that user and
 * sends it with the user's token; fault expects a SOAP fault and returns its message. The archive
 * test changes the shared user's attributes, so later reads of that account see them.
 */
package com.lorlanix.cs.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorlanix.ProgramRun;
import com.lorlanix.TestServer;
import com.lorlanix.common.auth.ZAuthToken;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.AccountConstants;
import com.lorlanix.common.soap.AdminConstants;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SoapHttpTransport;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.soap.SoapProvisioning;
import com.lorlanix.cs.archive.ArchiveSoapProvisioning;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server's start with the licence features and the archive extension, and the licence tools
 * against it. The licence daemon stand-in refuses everything, so no licence is ever in force.
 */
public class LicenseServerTest {

    /**
     * Its name and password are the ones asUser logs in with, and the archive test modifies and
     * reads its attributes.
     */
    private static Account user;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        Provisioning prov = Provisioning.getInstance();
        prov.createDomain("license.test", new HashMap<>());
        // With no licence the validators refuse every account that takes a seat; a system resource
        // takes none.
        Map<String, Object> attrs = new HashMap<>();
        // Gives the user the mobile sync feature that the CheckLicense request below asks about.
        attrs.put("lorlanixFeatureMobileSyncEnabled", "TRUE");
        attrs.put(Provisioning.A_lorlanixIsSystemResource, "TRUE");
        user = prov.createAccount("user@license.test", "secret1", attrs);
    }

    private static Element admin(Element request) throws Exception {
        SoapProvisioning prov = new SoapProvisioning();
        prov.soapSetURI(TestServer.adminUrl());
        prov.soapLorlanixAdminAuthenticate();
        return prov.invoke(request);
    }

    /**
     * First sends an AuthRequest by account name and password with no token, then uses a second
     * transport that carries the returned authToken. Each call logs in again.
     */
    private static Element asUser(Element request) throws Exception {
        Element auth = new Element.XMLElement(AccountConstants.AUTH_REQUEST);
        auth.addElement("account").addAttribute("by", "name").setText("user@license.test");
        auth.addElement("password").setText("secret1");
        String token = new SoapHttpTransport(TestServer.soapUrl()).invoke(auth).getElement("authToken").getText();
        SoapHttpTransport transport = new SoapHttpTransport(TestServer.soapUrl());
        transport.setAuthToken(new ZAuthToken(token));
        return transport.invoke(request);
    }

    /**
     * fail throws an AssertionError, which this catch does not take, so a request that succeeds
     * fails the test; return null only satisfies the compiler.
     */
    private static String fault(Element request) throws Exception {
        try {
            admin(request);
            fail("no fault for " + request.getName());
            return null;
        } catch (ServiceException e) {
            return e.getMessage();
        }
    }

    @Test
    public void licenceAndArchiveExtensionsLoadFromTheStart() throws Exception {
        // Maps extension class names to load errors: a present key with a null value means the
        // extension loaded without error.
        Map<String, String> extensions = TestServer.start().getExtensions();
        assertTrue(extensions.containsKey("com.lorlanix.cs.network.license.LicenseExtension"));
        assertNull(extensions.get("com.lorlanix.cs.network.license.LicenseExtension"));
        assertTrue(extensions.containsKey("com.lorlanix.cs.archive.ArchiveInitializer"));
        assertNull(extensions.get("com.lorlanix.cs.archive.ArchiveInitializer"));
    }

    @Test
    public void licenceRequestsOverSoapAnswerAsNoLicenceIsInstalled() throws Exception {
        assertEquals("system failure: there is no license installed in the system",
                fault(new Element.XMLElement(AdminConstants.GET_LICENSE_REQUEST)));
        Element activate = new Element.XMLElement(AdminConstants.ACTIVATE_LICENSE_REQUEST);
        // An empty content element is enough to reach the not-installed answer.
        activate.addElement("content");
        assertEquals("system failure: license not installed", fault(activate));

        Element check = new Element.XMLElement(AccountConstants.CHECK_LICENSE_REQUEST);
        check.addAttribute("feature", "mobilesync");
        // Mobile sync is a known feature, so the request succeeds and answers NO; an unknown name
        // is refused as an invalid request instead.
        assertEquals("NO", asUser(check).getAttribute("status", null));
        // Reuses the same element with the feature attribute replaced.
        check.addAttribute("feature", "nosuchfeature");
        try {
            asUser(check);
            fail("unknown feature accepted");
        } catch (ServiceException e) {
            assertEquals("invalid request: invalid feature 'nosuchfeature'", e.getMessage());
        }

        Element info = asUser(new Element.XMLElement(AccountConstants.GET_INFO_REQUEST));
        assertEquals("user@license.test", info.getElement("name").getText());
        Element license = info.getElement("license");
        assertEquals("NOT_INSTALLED", license.getAttribute("status", null));
        // Six attr children come back even with no licence, the first of them "FALSE".
        assertEquals(6, license.listElements("attr").size());
        assertEquals("FALSE", license.listElements("attr").get(0).getText());
    }

    @Test
    public void installLicenceUploadIsRefusedForItsSignature() throws Exception {
        File dir = Files.createTempDirectory("licence").toFile();
        File keystore = new File(dir, "ks.jks");
        // The JDK keytool creates an RSA key pair in a new JKS keystore; its exit status is
        // checked before the key is used.
        ProgramRun keytool = ProgramRun.exec(dir, java.util.Arrays.asList(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-keystore",
                keystore.getPath(), "-storetype", "JKS", "-storepass", "storepw", "-alias", "zk1", "-keypass",
                "keypass1", "-keyalg", "RSA", "-dname", "CN=Test"));
        assertEquals(keytool.err, 0, keytool.status);
        License license = new License("<LorlanixLicense><item name=\"LicenseId\" value=\"lic-9\"/>"
                + "<item name=\"IssuedToName\" value=\"Org\"/><item name=\"IssuedToEmail\" value=\"a@license.test\"/>"
                + "<item name=\"InstallType\" value=\"regular\"/><item name=\"ValidFrom\" value=\"20200101000000Z\"/>"
                + "<item name=\"ValidUntil\" value=\"20991231000000Z\"/><item name=\"IssuedOn\" value=\"20200101000000Z\"/>"
                + "</LorlanixLicense>");
        // Signs the licence with that freshly made key, which the server does not accept.
        license.sign(keystore.getPath(), "storepw".toCharArray(), "zk1", "keypass1".toCharArray());
        File signed = new File(dir, "license.xml");
        try (java.io.Writer out = Files.newBufferedWriter(signed.toPath())) {
            license.toXML(out);
        }
        // The program's own client uploads the file, then sends InstallLicenseRequest with its id.
        try {
            LicenseManager.getInstance().sendInstallLicenseRequest(signed);
            fail("a licence signed with a key of our own was installed");
        } catch (ServiceException e) {
            // The install is refused, and the config below still has no network licence, so
            // nothing was stored.
            assertEquals("Invalid license", e.getMessage());
        }
        assertNull(Provisioning.getInstance().getConfig().getNetworkLicense());
    }

    @Test
    public void imapSessionsGetTheLicenceAlert() throws Exception {
        try (java.net.Socket imap = new java.net.Socket("127.0.0.1", TestServer.imapPort())) {
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(
                    imap.getInputStream(), StandardCharsets.ISO_8859_1));
            assertEquals("* OK IMAP4rev1 server ready", in.readLine());
            // The alert comes as a second untagged OK line, straight after the greeting.
            assertEquals("* OK [ALERT] Your mail server's license is missing, invalid or expired.", in.readLine());
        }
    }

    @Test
    public void enableArchiveCreatesTheArchiveAccountAndDisableClearsIt() throws Exception {
        ArchiveSoapProvisioning archive = new ArchiveSoapProvisioning();
        archive.soapSetURI(TestServer.adminUrl());
        // Null name and password; the archive client logs in as admin with its own defaults.
        archive.adminAuthenticate(null, null);
        Provisioning prov = Provisioning.getInstance();
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("lorlanixArchiveAccountNameTemplate", "${USER}-archive@${DOMAIN}.archive");
        prov.modifyAttrs(user, attrs);

        // Enabling creates the archive account as a system resource, creates its domain, and
        // points two attributes of the user at it.
        archive.enableArchive(user, null, true, "archpw1", new HashMap<>(), null);
        Account archiveAccount = prov.get(Provisioning.AccountBy.name, "user-archive@license.test.archive");
        assertNotNull(archiveAccount);
        assertTrue(archiveAccount.isIsSystemResource());
        assertNotNull(prov.get(Provisioning.DomainBy.name, "license.test.archive"));
        assertEquals("user-archive@license.test.archive", user.getAttr("amavisArchiveQuarantineTo"));
        assertEquals("user-archive@license.test.archive", user.getAttr("lorlanixArchiveAccount"));

        // Disabling clears the quarantine address on the user.
        archive.disableArchive(user);
        assertNull(user.getAttr("amavisArchiveQuarantineTo"));

        // Without <archive> the request creates the archive under the derived name.
        attrs.put("lorlanixArchiveAccountNameTemplate", "${USER}-default@${DOMAIN}.archive");
        prov.modifyAttrs(user, attrs);
        Element enable = new Element.XMLElement(com.lorlanix.cs.archive.ArchiveService.ENABLE_ARCHIVE_REQUEST);
        // The request names the account by id only.
        enable.addElement("account").addAttribute("by", "id").setText(user.getId());
        admin(enable);
        assertTrue(prov.get(Provisioning.AccountBy.name, "user-default@license.test.archive").isIsSystemResource());
        assertEquals("user-default@license.test.archive", user.getAttr("amavisArchiveQuarantineTo"));

        // A local Account with an id the server doesn't know; disabling its archive must fail with
        // NO_SUCH_ACCOUNT.
        Account stranger = new Account("nobody@license.test", "no-such-id", new HashMap<>());
        try {
            archive.disableArchive(stranger);
            fail("disabled the archive of an unknown account");
        } catch (ServiceException e) {
            assertEquals("account.NO_SUCH_ACCOUNT", e.getCode());
        }
    }

    @Test
    public void accountCreationGoesThroughTheLicenceValidators() throws Exception {
        Provisioning prov = Provisioning.getInstance();
        prov.createDomain("limit.test", new HashMap<>());
        try {
            // An ordinary account takes a seat, so the licence validator throws LicenseException.
            prov.createAccount("user1@limit.test", "pw", new HashMap<>());
            fail("an account was created with no licence");
        } catch (LicenseException e) {
            assertEquals("license error: License is not active (either expired or in grace period).", e.getMessage());
        }
        Map<String, Object> system = new HashMap<>();
        system.put(Provisioning.A_lorlanixIsSystemResource, "TRUE");
        // A system resource takes no seat and is created even without a licence.
        assertNotNull(prov.createAccount("system@limit.test", "pw", system));
    }

    @Test
    public void licenceTimersRunAgainstTheRefusingDaemonAndTheServerGoesOn() throws Exception {
        LicenseAdaptor adaptor = LicenseAdaptor.getInstance();
        // Gives the licence timers three seconds to run against the daemon before checking the
        // status.
        Thread.sleep(3000);
        assertEquals(LorlanixLicense.Status.NOT_ACTIVATED, adaptor.getLicense().getStatus());
        // The server still answers requests after the timers have run.
        assertEquals("system failure: there is no license installed in the system",
                fault(new Element.XMLElement(AdminConstants.GET_LICENSE_REQUEST)));
    }

    @Test
    public void licenseCliEndsInWhatTheCodeGivesWhenTheDaemonRefuses() throws Exception {
        File dir = Files.createTempDirectory("cli").toFile();
        File request = new File(dir, "activation.xml");
        Files.write(request.toPath(), "<LorlanixLicenseActivation/>".getBytes(StandardCharsets.UTF_8));
        // Each row holds the expected exit status, a text that must appear in stdout or stderr,
        // and then the tool arguments. For example, the first row runs LicenseCLI -c and needs
        // exit status 2 and "License is not activated." in the output. All runs use the temporary
        // directory as their working directory.
        String[][] runs = {
            { "2", "License is not activated.", "-c" },
            { "2", "License is not activated.", "-c", "-l" },
            { "1", "License is not activated.", "-p" },
            { "1", "License is not activated.", "-v" },
            { "1", "License is not activated.", "-fc", "MOBILESYNC" },
            { "1", "system failure: license not installed", "-a", "ABC-123" },
            { "1", "LDS / License Server is unreachable.", "-a", "ABC-123", "-l" },
            { "1", "system failure: license not installed", "-A", request.getPath() },
            { "0", "Cache refreshed status : true", "-rc" },
            { "1", "Error - should use the option --offlineActivationRequestCert", "-oc" },
            // No network code: the request carries an empty one, which goes to the daemon as none.
            { "1", "Error while getting activation certificate: 4711, msg: licence daemon stand-in: request refused",
                "-oc", "-pl", "4711" },
            { "1", "Error - invalid license to running usage reporting", "-ur", "status" },
            { "0", "licence daemon stand-in: request refused", "-ct" },
            { "0", "Package usage reporting is disabled. Skipping the run.", "-zurm", "dryRun" },
            { "0", "No forced leader is set for usage reporting.", "-gfl" },
        };
        for (String[] run : runs) {
            // Skips the two expectation columns to get the arguments.
            String[] args = java.util.Arrays.copyOfRange(run, 2, run.length);
            java.util.List<String> cmd = ProgramRun.javaCommand("-Dlorlanix.config=" + TestServer.config(),
                    "com.lorlanix.cs.license.LicenseCLI");
            cmd.addAll(java.util.Arrays.asList(args));
            ProgramRun cli = ProgramRun.exec(dir, cmd);
            String all = cli.out + cli.err;
            // The arguments and full output go into the assertion message, so a failure shows
            // which row broke.
            assertTrue(String.join(" ", args) + ": " + all, all.contains(run[1]));
            assertEquals(String.join(" ", args) + ": " + all, Integer.parseInt(run[0]), cli.status);
        }
    }

    @Test
    public void usageReportingRequestRunsOnTheServer() throws Exception {
        // The tool sends it only with a licence in force (-ur refuses above); from there on, as it sends it.
        LicenseAdaptor adaptor = LicenseAdaptor.getInstance();
        // The run command only reports that usage reporting has started, ending in a newline.
        assertEquals("Manual UsageReporting run status: Usage reporting has started\n",
                adaptor.runUsageReportingManually("run"));
        try {
            // A status request has to fetch stats from the daemon, so it fails here with a nested
            // system failure.
            adaptor.runUsageReportingManually("status");
            fail("stats read from the refusing daemon");
        } catch (ServiceException e) {
            assertEquals("system failure: Error - system failure: Error getting usage reporting stats", e.getMessage());
        }
    }

    @Test
    public void generateCertsAndKeystoresWriteJavaSource() throws Exception {
        File dir = Files.createTempDirectory("certs").toFile();
        File keystore = new File(dir, "tools.jks");
        // A new keystore with one RSA key under the alias tls, as input for both generators.
        assertEquals(0, ProgramRun.exec(dir, java.util.Arrays.asList(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-keystore",
                keystore.getPath(), "-storetype", "JKS", "-storepass", "storepw", "-alias", "tls", "-keypass",
                "keypass1", "-keyalg", "RSA", "-dname", "CN=Tools")).status);
        // GenerateCerts prints Java source to stdout, with a class of the requested name and each
        // certificate's bytes put under its alias.
        ProgramRun certs = ProgramRun.java(dir, "com.lorlanix.cs.license.GenerateCerts", "-keystore", keystore.getPath(),
                "-storepass", "storepw", "-outputClassname", "MyCerts");
        assertEquals(certs.err, 0, certs.status);
        assertTrue(certs.out, certs.out.contains("class MyCerts {"));
        assertTrue(certs.out, certs.out.contains("certs.put(\"tls\", new byte[] {"));
        // GenerateKeystores writes its Java source to the -output file, which is read back and
        // checked below.
        ProgramRun keystores = ProgramRun.java(dir, "com.lorlanix.cs.license.GenerateKeystores", "-keystore",
                keystore.getPath(), "-storepass", "storepw", "-keypass", "keypass1", "-alias", "tls", "-output",
                new File(dir, "ToolsKeystores.java").getPath());
        assertEquals(keystores.err, 0, keystores.status);
        String source = new String(Files.readAllBytes(new File(dir, "ToolsKeystores.java").toPath()), StandardCharsets.UTF_8);
        assertTrue(source, source.contains("class ToolsKeystores {") && source.contains("new KeystoreProperties("));
    }

}
