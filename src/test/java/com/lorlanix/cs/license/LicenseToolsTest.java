/*
 * Runs the licence signing and checking command-line tools as separate Java processes against a
 * throwaway RSA key, then checks their output by hand and through License and LicenseActivation.
 * makeKey runs once before all tests: it creates a JKS keystore with alias zk1 and writes
 * license.xml into the shared temporary folder. The tests then pass these paths to SignCLI,
 * SignLicense and VerifyLicense and read the exit status, stdout and stderr from ProgramRun.
 * assertSignedByTestKey rebuilds the signed bytes from the item elements and verifies them with
 * the public key from the same keystore. That proves which key signed a document without relying
 * on the tools' own verification.
 */
package com.lorlanix.cs.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorlanix.ProgramRun;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The licence tools from their start: SignCLI, SignLicense and VerifyLicense, with a key made by
 * keytool. Only the certificates in Certs verify, so a licence signed here is never valid.
 */
public class LicenseToolsTest {

    /**
     * The folder exists before makeKey runs and is removed after the last test. Every test passes
     * it to ProgramRun together with relative file names such as license.xml and signed.xml.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File dir;
    private static File keystore;

    /**
     * Eight items, which is why the signed licence must report 8 from getItems().size(). ValidFrom
     * lies in the past and ValidUntil far ahead, so VerifyLicense reports the licence as current
     * and not expired even though License rejects its signature. The timestamps use the compact
     * digits-then-Z form that the refusal test breaks on purpose.
     */
    private static final String LICENSE = "<LorlanixLicense>\n"
            + "  <item name=\"LicenseId\" value=\"lic-1\"/>\n"
            + "  <item name=\"IssuedToName\" value=\"Example Org\"/>\n"
            + "  <item name=\"IssuedToEmail\" value=\"admin@example.test\"/>\n"
            + "  <item name=\"InstallType\" value=\"regular\"/>\n"
            + "  <item name=\"ValidFrom\" value=\"20200101000000Z\"/>\n"
            + "  <item name=\"ValidUntil\" value=\"20991231000000Z\"/>\n"
            + "  <item name=\"IssuedOn\" value=\"20191215000000Z\"/>\n"
            + "  <item name=\"AccountsLimit\" value=\"100\"/>\n"
            + "</LorlanixLicense>\n";

    @BeforeClass
    public static void makeKey() throws Exception {
        dir = tmp.getRoot();
        keystore = new File(dir, "ks.jks");
        // keytool from the running JDK makes a 2048-bit RSA key pair with a self-signed
        // certificate under alias zk1. The store and key passwords differ, so a tool that used one
        // password for both could not read the key.
        ProgramRun keytool = ProgramRun.exec(dir, Arrays.asList(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-keystore", keystore.getPath(), "-storetype", "JKS", "-storepass", "storepw",
                "-alias", "zk1", "-keypass", "keypass1", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=Test Licence", "-validity", "30"));
        // The stderr text is the assertion message, so a failing keytool shows its reason in the
        // test report.
        assertEquals(keytool.err, 0, keytool.status);
        // Written as UTF-8 next to the keystore; every signing test reads this same file.
        Files.write(new File(dir, "license.xml").toPath(), LICENSE.getBytes(StandardCharsets.UTF_8));
    }

    /** Checks that the document's signature verifies with the keytool key, over name=value lines. */
    private static void assertSignedByTestKey(String xml) throws Exception {
        // Rebuilds the payload from the item elements in document order as name=value lines, each
        // ending in a newline. For LICENSE it starts LicenseId=lic-1, then IssuedToName=Example
        // Org. The signature element is not an item, so it stays out of the payload.
        Element root = DocumentHelper.parseText(xml).getRootElement();
        StringBuilder data = new StringBuilder();
        for (Element item : root.elements("item")) {
            data.append(item.attributeValue("name")).append('=').append(item.attributeValue("value")).append('\n');
        }
        // The signature element names the signing key's alias and holds the signature as hex text.
        // If the element is absent, the next line throws and the test fails.
        Element sig = root.element("signature");
        assertEquals("zk1", sig.attributeValue("alias"));
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "storepw".toCharArray());
        }
        // SHA1withRSA over the UTF-8 bytes of the rebuilt lines must match what the tools signed.
        // If the tools used another algorithm, line separator or item order, verify would return
        // false here.
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(ks.getCertificate("zk1").getPublicKey());
        verifier.update(data.toString().getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Hex.decodeHex(sig.getTextTrim().toCharArray())));
    }

    @Test
    public void signCliSignsLicenseToOutputFile() throws Exception {
        File out = new File(dir, "signed-cli.xml");
        // With -l SignCLI signs a licence (the activation test uses -a), and -output names the
        // file that is read back below.
        ProgramRun run = ProgramRun.java(dir, "com.lorlanix.cs.license.SignCLI", "-l", "-keystore", keystore.getPath(),
                "-storepass", "storepw", "-alias", "zk1", "-keypass", "keypass1", "-output", out.getPath(), "license.xml");
        assertEquals(run.err, 0, run.status);
        String xml = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertSignedByTestKey(xml);
        License license = new License(xml);
        assertEquals("lic-1", license.getItemValue(License.LICENSE_ID));
        // All eight items from LICENSE come through signing, and the added signature element is
        // not counted among them.
        assertEquals(8, license.getItems().size());
        // The signature checks out against the test key, yet License rejects it. Validity
        // therefore depends on which key signed, not only on the signature matching.
        assertFalse("only the keys behind Certs verify", license.isValid());
        assertEquals(License.Status.INVALID, license.getStatus());
    }

    @Test
    public void signCliSignsActivationWithThisInstallationsFingerprint() throws Exception {
        // The Fingerprint value is a placeholder. The signed output must carry a 32-digit
        // lowercase hex value in its place.
        Files.write(new File(dir, "activation.xml").toPath(), ("<LorlanixLicenseActivation>"
                + "<item name=\"LicenseId\" value=\"lic-1\"/><item name=\"ActivationId\" value=\"act-1\"/>"
                + "<item name=\"Version\" value=\"24.12.2\"/><item name=\"Fingerprint\" value=\"${fingerprint}\"/>"
                + "<item name=\"LastUpdate\" value=\"20261201000000Z\"/></LorlanixLicenseActivation>").getBytes(StandardCharsets.UTF_8));
        // Without -output the signed activation comes back on stdout, which is verified and parsed
        // directly.
        ProgramRun run = ProgramRun.java(dir, "com.lorlanix.cs.license.SignCLI", "-a", "-keystore", keystore.getPath(),
                "-storepass", "storepw", "-alias", "zk1", "-keypass", "keypass1", "activation.xml");
        assertEquals(run.err, 0, run.status);
        assertSignedByTestKey(run.out);
        LicenseActivation activation = new LicenseActivation(run.out);
        // The fingerprint is the MD5 of the directory's creation time: 32 hex digits.
        assertTrue(activation.getItemValue(LicenseActivation.FINGERPRINT).matches("[0-9a-f]{32}"));
        // LastUpdate uses the same compact timestamp form as the licence dates and must parse to a
        // non-null value.
        assertNotNull(activation.getLastUpdate());
    }

    @Test
    public void signLicenseWritesSignedLicenseToStdout() throws Exception {
        // SignLicense takes the same key options as SignCLI but no mode flag, and prints the
        // signed licence to stdout when there is no -output.
        ProgramRun run = ProgramRun.java(dir, "com.lorlanix.cs.license.SignLicense", "-keystore", keystore.getPath(),
                "-storepass", "storepw", "-alias", "zk1", "-keypass", "keypass1", "license.xml");
        assertEquals(run.err, 0, run.status);
        assertSignedByTestKey(run.out);
    }

    @Test
    public void signToolsRefuseMissingOptionsAndWrongKeys() throws Exception {
        // With -alias left out, the tool exits with status 1 and names the missing option on
        // stderr.
        ProgramRun noAlias = ProgramRun.java(dir, "com.lorlanix.cs.license.SignLicense", "-keystore", keystore.getPath(),
                "-storepass", "storepw", "-keypass", "keypass1", "license.xml");
        assertEquals(1, noAlias.status);
        assertTrue(noAlias.err, noAlias.err.contains("alias of key to sign with not specified"));
        // The keystore has no entry named nokey, so no signing key can be loaded and SignCLI also
        // exits with 1.
        ProgramRun wrongKey = ProgramRun.java(dir, "com.lorlanix.cs.license.SignCLI", "-l", "-keystore", keystore.getPath(),
                "-storepass", "storepw", "-alias", "nokey", "-keypass", "keypass1", "license.xml");
        assertEquals(1, wrongKey.status);
    }

    @Test
    public void verifyLicensePrintsExpiryAndValidity() throws Exception {
        ProgramRun sign = ProgramRun.java(dir, "com.lorlanix.cs.license.SignLicense", "-keystore", keystore.getPath(),
                "-storepass", "storepw", "-alias", "zk1", "-keypass", "keypass1", "-output", "signed.xml", "license.xml");
        assertEquals(sign.err, 0, sign.status);
        ProgramRun run = ProgramRun.java(dir, "com.lorlanix.cs.license.VerifyLicense", "signed.xml");
        assertEquals(run.err, 0, run.status);
        // VerifyLicense prints five lines in a fixed order. The day and minute counts depend on
        // the current time, so only their form is checked.
        String[] lines = run.out.split("\n");
        assertTrue(lines[0], lines[0].matches("Days to expiry: \\d+"));
        assertTrue(lines[1], lines[1].matches("Minutes to expiry: \\d+"));
        // Valid is false for the same reason as in signCliSignsLicenseToOutputFile. Current and
        // Expired follow only from the ValidFrom and ValidUntil items of LICENSE.
        assertEquals("Valid: false", lines[2]);
        assertEquals("Current: true", lines[3]);
        assertEquals("Expired: false", lines[4]);
    }

    @Test
    public void verifyLicenseExitsWithThreeOnMissingOrMalformedFile() throws Exception {
        // A missing file and a truncated XML document both end with exit status 3, distinct from
        // the 1 that the signing tools return for bad options.
        assertEquals(3, ProgramRun.java(dir, "com.lorlanix.cs.license.VerifyLicense", "missing.xml").status);
        Files.write(new File(dir, "bad.xml").toPath(), "<LorlanixLicense><item".getBytes(StandardCharsets.UTF_8));
        assertEquals(3, ProgramRun.java(dir, "com.lorlanix.cs.license.VerifyLicense", "bad.xml").status);
    }

    @Test
    public void licenseRefusesMissingItemsAndOtherRoots() {
        // Each case changes one thing in LICENSE and expects the LicenseException message to name
        // it: a removed required item, an InstallType outside the accepted values, a date not in
        // the compact form, and a different root element.
        assertRefused(LICENSE.replace("<item name=\"IssuedToEmail\" value=\"admin@example.test\"/>", ""), "missing IssuedToEmail");
        assertRefused(LICENSE.replace("regular", "forever"), "missing or invalid InstallType");
        assertRefused(LICENSE.replace("20991231000000Z", "2099-12-31"), "missing or invalid ValidUntil");
        // replace changes both the opening and the closing root tag, so the document stays
        // well-formed and only the root name is wrong.
        assertRefused(LICENSE.replace("LorlanixLicense", "LorlanixLicenseActivation"), "root element");
    }

    /**
     * Passes only when the constructor throws LicenseException with a message containing the text.
     * Another exception type escapes and errors the test, and an accepted document reaches fail,
     * whose AssertionError the catch does not take.
     */
    private static void assertRefused(String xml, String message) {
        try {
            new License(xml);
            fail("accepted: " + xml);
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void unsignedAndEmptyDocumentsAreNotValidAndTextIsComparedAsRead() throws Exception {
        // A licence without a signature still parses but is INVALID. The no-argument License is
        // empty and reports NOT_INSTALLED instead.
        License unsigned = new License(LICENSE);
        assertFalse(unsigned.isValid());
        assertEquals(License.Status.INVALID, unsigned.getStatus());
        License empty = new License();
        assertTrue(empty.isEmpty());
        assertEquals(License.Status.NOT_INSTALLED, empty.getStatus());
        // equals is given a String and matches it against the text the License was built from,
        // character for character, so one trailing space makes it unequal.
        assertTrue(unsigned.equals(LICENSE));
        assertFalse(unsigned.equals(LICENSE + " "));
    }
}
