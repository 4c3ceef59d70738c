/*
 * Drives the SAML sign-in extension over HTTP as a browser would. The steps are a redirect to the
 * company's sign-in page, a login on a MyOneLoginServer, and a POST of its SAML response to the
 * extension's receiver, which answers with an auth cookie or a 500 giving the reason. startServer
 * makes three keys with keytool, sets the JVM trust store, starts the test server and three
 * MyOneLoginServer instances, and provisions acme.test with the certificate and name mapper that
 * most tests use. samlResponse logs a user in on a given server and decodes the SAMLResponse
 * field. loggedIn then asks the server over SOAP which account the returned cookie belongs to.
 * System properties set here are process-wide, so the proxy settings are cleared in finally.
 */
package com.lorlanix.cs.security.tricipher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorlanix.TestServer;
import com.lorlanix.common.auth.ZAuthToken;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.AccountConstants;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SoapHttpTransport;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AccountServiceException;
import com.lorlanix.cs.account.Domain;
import com.lorlanix.cs.account.Provisioning;
import com.myonelogin.MyOneLoginServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SAML sign-in bridge on the stand-in server (the extension loads from the list): the
 * MyOneLogin redirect, the SAML receiver with a response from the MyOneLogin stand-in (checked
 * locally, or by the stand-in's validation service), and the domain's name mapper. Keys and certificates are made with keytool.
 */
public class TriCipherTest {

    /**
     * Used for every account, every MyOneLoginServer user, and every keystore and key password.
     */
    private static final String PASSWORD = "secret1";

    /**
     * Base URL of the extension servlets, taken from the SOAP URL so it keeps the server's host
     * and port.
     */
    private static String extensionUrl;
    /**
     * The acme.test domain, in which nameMapperMapsAsTheDomainSettingNamesIt looks accounts up.
     */
    private static Domain domain;
    /** The company "acme", whose certificate its domain holds. */
    private static MyOneLoginServer acme;
    /** The same company with a key that the domain does not know. */
    private static MyOneLoginServer impostor;
    /** The company "globex", whose domain holds no certificate: MyOneLogin validates its responses. */
    private static MyOneLoginServer globex;
    /**
     * Its certificate goes into the lorlanixMyoneloginSamlSigningCert attribute of acme.test and
     * developer.test. Its private key signs the responses of the acme, globex and tricipher
     * servers.
     */
    private static KeyStore.PrivateKeyEntry domainKey;

    @BeforeClass
    public static void startServer() throws Exception {
        // A fresh directory for the three .p12 keystores that makeKey writes. Only globex.p12 is
        // used again, as trust store and for startValidation.
        File dir = Files.createTempDirectory("tricipher").toFile();
        domainKey = makeKey(dir, "domain");
        KeyStore.PrivateKeyEntry otherKey = makeKey(dir, "other");
        // The TLS key of globex.myonelogin.com, which the server's clients trust.
        makeKey(dir, "globex");
        // Set before the test server starts and before any HTTPS connection, because the JVM's
        // default SSL context reads these properties once when it is first built.
        System.setProperty("javax.net.ssl.trustStore", new File(dir, "globex.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        TestServer.start();
        // .../service/soap/ becomes .../service/extension with no trailing slash, so every path
        // appended below starts with a slash.
        extensionUrl = TestServer.soapUrl().replace("/service/soap/", "/service/extension");
        // acme signs with domainKey, whose certificate acme.test holds, so its responses pass the
        // local check. impostor uses the same company name with otherKey, so only the signature
        // tells them apart.
        acme = new MyOneLoginServer("acme", domainKey.getPrivateKey(), (X509Certificate) domainKey.getCertificate()).start();
        impostor = new MyOneLoginServer("acme", otherKey.getPrivateKey(), (X509Certificate) otherKey.getCertificate()).start();
        // globex also signs with domainKey, but globex.test holds no certificate, so the receiver
        // must ask globex's validation service. startValidation serves that service with the TLS
        // key in globex.p12.
        globex = new MyOneLoginServer("globex", domainKey.getPrivateKey(), (X509Certificate) domainKey.getCertificate())
                .start().startValidation(new File(dir, "globex.p12"), PASSWORD);

        // The domain answers to the company name and maps SAML names to its accounts with the
        // extension's mapper, LDAP integration on.
        Map<String, Object> attrs = new HashMap<>();
        // The foreign name ties the company name acme to this domain. The redirect and the
        // receiver find the domain through it, and an unknown name finds none.
        attrs.put(Provisioning.A_lorlanixForeignName, "tricipherCompanyName:acme");
        // The handler is registered under the name tricipherSaml with the mapper class. The
        // trailing ldapIntegrationEnabled is what noldap.test lacks in
        // nameMapperMapsAsTheDomainSettingNamesIt.
        attrs.put(Provisioning.A_lorlanixForeignNameHandler,
                "tricipherSaml:" + TriCipherSamlNameMapper.class.getName() + ":ldapIntegrationEnabled");
        attrs.put("lorlanixMyoneloginSamlSigningCert", pem((X509Certificate) domainKey.getCertificate()));
        domain = Provisioning.getInstance().createDomain("acme.test", attrs);
        // Each user exists as an account and on both acme and impostor with the same password, so
        // a response from impostor can fail on its signature alone.
        for (String user : new String[] { "jdoe", "boss" }) {
            createAccount(user + "@acme.test");
            acme.addUser(user, PASSWORD);
            impostor.addUser(user, PASSWORD);
        }
    }

    @AfterClass
    public static void stopSignIn() {
        // Only the three long-lived servers are stopped here; the tricipher server is stopped
        // inside its own test.
        acme.stop();
        impostor.stop();
        globex.stop();
    }

    @Test
    public void redirectsToTheCompanysSignInPage() throws Exception {
        // get does not follow redirects, so the 302 and its Location header can be read.
        HttpURLConnection conn = get(extensionUrl + "/tricipher/myonelogin?company=acme");
        assertEquals(302, conn.getResponseCode());
        // The company name picks the host acme.myonelogin.com, and the receiver URL appears as
        // successRedirect without percent-encoding.
        assertEquals("https://acme.myonelogin.com/SAAS/API/1.0/GET/redirect?successRedirect=" + receiverUrl(),
                conn.getHeaderField("Location"));

        // An unknown company name matches no domain, which comes back as a 500 naming the company.
        conn = get(extensionUrl + "/tricipher/myonelogin?company=nobody");
        assertEquals(500, conn.getResponseCode());
        assertTrue(body(conn).contains("No domain found corresponding to MyOneLogin company name nobody"));
    }

    @Test
    public void signedResponseLogsTheMappedAccountIn() throws Exception {
        // The browser's way: the redirect, the company's sign-in page, the form it posts back.
        String location = get(extensionUrl + "/tricipher/myonelogin?company=acme").getHeaderField("Location");
        URI signInPage = URI.create(location);
        // Only the Location's path and query are kept and sent to acme.getUrl(), where the sign-in
        // page is actually served.
        String page = body(get(acme.getUrl() + signInPage.getRawPath() + "?" + signInPage.getRawQuery()));
        // The sign-in page carries successRedirect as a form field. Posting it back with the
        // credentials makes acme return the SAML form addressed to the receiver.
        String successRedirect = field(page, "successRedirect");
        String samlForm = body(post(acme.getUrl() + action(page),
                "successRedirect", successRedirect, "username", "jdoe", "password", PASSWORD));
        assertEquals(receiverUrl(), action(samlForm));

        HttpURLConnection conn = post(action(samlForm), "SAMLResponse", field(samlForm, "SAMLResponse"));
        assertEquals(302, conn.getResponseCode());
        assertEquals("jdoe@acme.test", loggedIn(conn));
    }

    @Test
    public void tamperedUnsignedOrWronglySignedResponseIsRefused() throws Exception {
        // samlResponse returns the decoded XML, so it can be altered as text before assertRefused
        // encodes it again.
        String signed = new String(samlResponse(acme, "jdoe", receiverUrl()), StandardCharsets.UTF_8);
        // Changing the NameID inside the signed Assertion breaks its signature.
        String tampered = signed.replace(">jdoe</saml:NameID>", ">boss</saml:NameID>");
        assertRefused(tampered, "SAML signature of the Assertion is not valid");
        // (?s) lets .* cross line breaks, and the greedy match removes everything from the first
        // ds:Signature start tag to the last end tag.
        String unsigned = signed.replaceAll("(?s)<ds:Signature.*</ds:Signature>", "");
        assertRefused(unsigned, "SAML response is not signed");
        // impostor's response is well-formed and signed, but with otherKey, whose certificate
        // acme.test does not hold.
        String wronglySigned = new String(samlResponse(impostor, "jdoe", receiverUrl()), StandardCharsets.UTF_8);
        assertRefused(wronglySigned, "SAML signature of the Assertion is not valid");
    }

    @Test
    public void responseForAnotherReceiverIsRefused() throws Exception {
        String elsewhere = "http://elsewhere.test/service/extension/tricipher/samlreceiver";
        // The signature is valid, but the response names another receiver, and that alone gets it
        // refused.
        assertRefused(new String(samlResponse(acme, "jdoe", elsewhere), StandardCharsets.UTF_8),
                "SAML response is meant for " + elsewhere);
    }

    @Test
    public void domainWithoutCertificateHasMyOneLoginValidateTheResponse() throws Exception {
        // globex.test gets the company name but neither a signing certificate nor a name handler.
        // The account is therefore linked through its foreign principal tricipherSaml:jdoe.
        Map<String, Object> attrs = new HashMap<>();
        attrs.put(Provisioning.A_lorlanixForeignName, "tricipherCompanyName:globex");
        Provisioning.getInstance().createDomain("globex.test", attrs);
        createAccount("jdoe@globex.test").modify(Map.of(Provisioning.A_lorlanixForeignPrincipal, "tricipherSaml:jdoe"));
        globex.addUser("jdoe", PASSWORD);
        String signed = new String(samlResponse(globex, "jdoe", receiverUrl()), StandardCharsets.UTF_8);
        String elsewhere = "http://elsewhere.test/service/extension/tricipher/samlreceiver";
        HttpURLConnection conn;
        // The server reaches https://globex.myonelogin.com:443 through the stand-in's proxy.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(globex.getProxyPort()));
        try {
            // The untouched response passes globex's validation and yields a 302. conn is read for
            // its cookie only after the finally block.
            conn = post(receiverUrl(), "SAMLResponse", Base64.getEncoder().encodeToString(signed.getBytes(StandardCharsets.UTF_8)));
            assertEquals(302, conn.getResponseCode());
            // When remote validation fails, the receiver puts globex's own message after "SAML
            // validation failed with message", both for a tampered NameID and for a wrong
            // receiver.
            assertRefused(signed.replace(">jdoe</saml:NameID>", ">boss</saml:NameID>"),
                    "SAML validation failed with message SAML signature of the Assertion is not valid");
            assertRefused(new String(samlResponse(globex, "jdoe", elsewhere), StandardCharsets.UTF_8),
                    "SAML validation failed with message SAML response is meant for " + elsewhere);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        assertEquals("jdoe@globex.test", loggedIn(conn));
    }

    @Test
    public void issuerTricipherFallsBackToTheDeveloperDomain() throws Exception {
        Map<String, Object> attrs = new HashMap<>();
        // developer.test is registered under company name developer, while the response below is
        // issued by a server named tricipher. The account is still found, so a tricipher issuer is
        // looked up as developer.
        attrs.put(Provisioning.A_lorlanixForeignName, "tricipherCompanyName:developer");
        attrs.put("lorlanixMyoneloginSamlSigningCert", pem((X509Certificate) domainKey.getCertificate()));
        Provisioning.getInstance().createDomain("developer.test", attrs);
        // The SAML name dev-42 differs from the account name dev, so only the foreign principal
        // links them.
        createAccount("dev@developer.test").modify(
                Map.of(Provisioning.A_lorlanixForeignPrincipal, "tricipherSaml:dev-42"));
        MyOneLoginServer tricipher = new MyOneLoginServer("tricipher", domainKey.getPrivateKey(),
                (X509Certificate) domainKey.getCertificate()).start();
        tricipher.addUser("dev-42", PASSWORD);
        byte[] response;
        // The tricipher server is needed only to produce the response, and finally stops it even
        // if the login fails. The receiver then checks the signature against the developer.test
        // certificate.
        try {
            response = samlResponse(tricipher, "dev-42", receiverUrl());
        } finally {
            tricipher.stop();
        }
        HttpURLConnection conn = post(receiverUrl(), "SAMLResponse", Base64.getEncoder().encodeToString(response));
        assertEquals(302, conn.getResponseCode());
        assertEquals("dev@developer.test", loggedIn(conn));
    }

    @Test
    public void nameMapperMapsAsTheDomainSettingNamesIt() throws Exception {
        Provisioning prov = Provisioning.getInstance();
        assertEquals("jdoe@acme.test", prov.getAccountByForeignName("jdoe", "tricipherSaml", domain).getName());
        assertNull(prov.getAccountByForeignName("nobody", "tricipherSaml", domain));

        Map<String, Object> attrs = new HashMap<>();
        attrs.put(Provisioning.A_lorlanixForeignNameHandler, "tricipherSaml:" + TriCipherSamlNameMapper.class.getName());
        Domain noLdap = prov.createDomain("noldap.test", attrs);
        createAccount("jdoe@noldap.test");
        try {
            prov.getAccountByForeignName("jdoe", "tricipherSaml", noLdap);
            fail("mapped without LDAP integration");
        } catch (ServiceException e) {
            assertEquals(AccountServiceException.NO_SUCH_ACCOUNT, e.getCode());
        }
    }

    private static void assertRefused(String samlResponse, String message) throws IOException {
        // Every refusal must be a 500 with no Set-Cookie header, so a refused response signs no
        // one in, and its body must carry the given reason.
        HttpURLConnection conn = post(receiverUrl(), "SAMLResponse",
                Base64.getEncoder().encodeToString(samlResponse.getBytes(StandardCharsets.UTF_8)));
        assertEquals(500, conn.getResponseCode());
        assertNull(conn.getHeaderField("Set-Cookie"));
        String body = body(conn);
        assertTrue(body, body.contains(message));
    }

    /** The response that the company's stand-in posts after the user signed in, for that receiver. */
    private static byte[] samlResponse(MyOneLoginServer company, String user, String receiver) throws Exception {
        // Posts straight to the login path, skipping the sign-in page, with successRedirect set to
        // the receiver the response should name.
        String samlForm = body(post(company.getUrl() + MyOneLoginServer.LOGIN_PATH,
                "successRedirect", receiver, "username", user, "password", PASSWORD));
        // The form field holds the response as base64, after field has undone its HTML escaping.
        return Base64.getDecoder().decode(field(samlForm, "SAMLResponse"));
    }

    /** The account that the auth cookie of the receiver's answer signs in, as the server tells it. */
    private static String loggedIn(HttpURLConnection conn) throws Exception {
        String token = null;
        // The auth cookie's value is cut between the first '=' and the first ';', so a header such
        // as NAME=abc; Path=/ gives abc.
        for (String cookie : conn.getHeaderFields().get("Set-Cookie")) {
            if (cookie.startsWith(ZAuthToken.COOKIE_AUTH_TOKEN + "=")) {
                token = cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';'));
            }
        }
        SoapHttpTransport transport = new SoapHttpTransport(TestServer.soapUrl());
        transport.setAuthToken(new ZAuthToken(token));
        // GetInfoRequest sent with that token returns the account's name, which is how the test
        // learns whom the cookie signs in.
        return transport.invoke(new Element.XMLElement(AccountConstants.GET_INFO_REQUEST))
                .getElement(AccountConstants.E_NAME).getText();
    }

    private static String receiverUrl() {
        return extensionUrl + "/tricipher/samlreceiver";
    }

    private static Account createAccount(String name) throws ServiceException {
        // A system resource: with no licence, the validators refuse accounts that take a seat.
        Map<String, Object> attrs = new HashMap<>();
        attrs.put(Provisioning.A_lorlanixIsSystemResource, "TRUE");
        return Provisioning.getInstance().createAccount(name, PASSWORD, attrs);
    }

    private static KeyStore.PrivateKeyEntry makeKey(File dir, String alias) throws Exception {
        File keystore = new File(dir, alias + ".p12");
        // Writes a PKCS12 store named after the alias, with the certificate's CN set to
        // alias.myonelogin.com. The globex key's certificate therefore names the host
        // globex.myonelogin.com, and inheritIO puts keytool's output in the test log.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=" + alias + ".myonelogin.com", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        // Store and key were both given PASSWORD above, so it opens both.
        return (KeyStore.PrivateKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection(PASSWORD.toCharArray()));
    }

    private static String pem(X509Certificate cert) throws Exception {
        // PEM form as stored in the domain attribute: the DER bytes in base64 lines of 64
        // characters, between BEGIN and END CERTIFICATE lines.
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    private static HttpURLConnection get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so callers see the 302 and its cookies instead of the page
        // it points to.
        conn.setInstanceFollowRedirects(false);
        return conn;
    }

    private static HttpURLConnection post(String url, String... form) throws IOException {
        StringBuilder body = new StringBuilder();
        // form holds name, value pairs, and only the values are URL-encoded. For example, a base64
        // value abc+= is sent as SAMLResponse=abc%2B%3D.
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=')
                    .append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        // Built on get, so POST requests do not follow redirects either. The body is written here,
        // before the caller reads the status.
        HttpURLConnection conn = get(url);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return conn;
    }

    private static String body(HttpURLConnection conn) throws IOException {
        // As in DocServerTest, bodies of codes from 400 are on the error stream.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String action(String form) {
        // Takes the first action attribute in the page and undoes the HTML escaping of its value.
        return unescape(match(form, "action=\"([^\"]*)\""));
    }

    private static String field(String form, String name) {
        return unescape(match(form, "name=\"" + name + "\" value=\"([^\"]*)\""));
    }

    private static String match(String html, String regex) {
        // Returns the first group of the first match. A page without a match fails the assertion,
        // with the whole page as the message.
        Matcher m = Pattern.compile(regex).matcher(html);
        assertTrue(html, m.find());
        return m.group(1);
    }

    private static String unescape(String s) {
        // &amp; is replaced last, so a text such as &amp;lt; becomes &lt; and is not unescaped a
        // second time.
        return s.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
