/*
 * Exercises S/MIME end to end on one shared server: certificates are built as self-signed RSA
 * pairs with Bouncy Castle, packed into PKCS#12, uploaded over HTTP and saved with a SOAP request.
 * Messages go out through SendSecureMsgRequest, are found in the recipient's inbox, and are opened
 * through ToXML or MessageCache so that the registered hook verifies or decrypts them. Static
 * counters give each certificate a new serial and each account a new name, so tests never collide
 * on the shared server. Every test relies on startServer having registered the service, hook and
 * listener first.
 */
package com.lorlanix.cs.smime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorlanix.TestServer;
import com.lorlanix.common.mailbox.ContactConstants;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SmimeConstants;
import com.lorlanix.common.soap.SoapHttpTransport;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.DataSource;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.mailbox.Contact;
import com.lorlanix.cs.mailbox.DeliveryOptions;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxListener;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mailbox.MessageCache;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.cs.service.AuthProvider;
import com.lorlanix.cs.service.mail.ToXML;
import com.lorlanix.cs.service.smime.SmimeService;
import com.lorlanix.cs.util.JMSession;
import com.lorlanix.soap.SoapServlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * S/MIME against the stand-in server. The extension needs a licensed feature, so it refuses to load
 * from the start; the tests register what its init() registers after the licence check (the SOAP
 * service, the crypto handler as the server's S/MIME hook, the certificate listener) and drive the
 * jobs over SOAP, opening received messages as the server does (ToXML, MessageCache).
 */
public class SmimeTest {

    /**
     * All accounts live in this domain; the forged-signature test also builds an address in it for
     * a key that no account owns.
     */
    private static final String DOMAIN = "smime.test";
    private static final String PASSWORD = "p12secret";
    /**
     * One day in milliseconds (86,400,000), used to place validity windows relative to now, e.g.
     * now - 30 * DAY to now - DAY for an expired certificate.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    /**
     * incrementAndGet runs before use, so the first certificate gets serial 2, the next 3, and so
     * on; the info test compares this serial with the server's report.
     */
    private static final AtomicLong SERIAL = new AtomicLong(1);
    private static int accounts;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        Provisioning prov = Provisioning.getInstance();
        // The domain must exist before newAccount creates addresses in it.
        prov.createDomain(DOMAIN, new HashMap<>());
        // The test certificates are self-signed: they are checked for their dates and addresses only.
        Map<String, Object> server = new HashMap<>();
        server.put("lorlanixSmimeOCSPEnabled", "FALSE");
        // Set on the local server rather than per account, so it holds for every account these
        // tests create.
        prov.modifyAttrs(prov.getLocalServer(), server);
        // These three registrations are global to the running server and are done once here; no
        // test repeats them.
        SoapServlet.addService("SoapServlet", new SmimeService());
        SmimeHandler.registerHandler(new SmimeCryptoHandler());
        MailboxListener.register(new SmimeCertificateListener());
    }

    /** A user with S/MIME (a system resource: with no licence, accounts that take a seat are refused). */
    private static Account newAccount(String name) throws Exception {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put(Provisioning.A_lorlanixIsSystemResource, "TRUE");
        // Each account gets the S/MIME feature switched on individually, alongside the
        // system-resource flag.
        attrs.put("lorlanixFeatureSMIMEEnabled", "TRUE");
        // The password is never used again: requests authenticate with tokens taken from
        // AuthProvider.
        return Provisioning.getInstance().createAccount(name + (++accounts) + "@" + DOMAIN, "secret1", attrs);
    }

    private static Mailbox mailbox(Account account) throws Exception {
        return MailboxManager.getInstance().getMailboxByAccount(account);
    }

    /** A self-signed certificate for the address, in its subject and subjectAltName. */
    private static KeyStore.PrivateKeyEntry certificate(String email, long notBefore, long notAfter) throws Exception {
        // A fresh 2048-bit pair per call, so no two certificates share a key; the another-key test
        // depends on this.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        org.bouncycastle.asn1.x500.X500Name subject = new X500NameBuilder(BCStyle.INSTANCE)
                .addRDN(BCStyle.CN, email.substring(0, email.indexOf('@'))).addRDN(BCStyle.O, "Lorlanix Test")
                .addRDN(BCStyle.EmailAddress, email).build();
        // The same name is passed as issuer and subject, so the issuer DN carries the same O value
        // that the info test reads back.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject,
                BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(notBefore), new Date(notAfter), subject,
                pair.getPublic());
        // A non-critical subjectAltName holding the address as an rfc822Name; the info test reads
        // this value back.
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.rfc822Name, email)));
        // Signed with the pair's own private key, making the certificate self-signed.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        // The chain holds only this certificate.
        return new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] { cert });
    }

    private static KeyStore.PrivateKeyEntry certificate(String email) throws Exception {
        // Valid from a day ago to a year ahead, so it is current when saved and when messages are
        // checked.
        long now = System.currentTimeMillis();
        return certificate(email, now - DAY, now + 365 * DAY);
    }

    private static byte[] pkcs12(KeyStore.PrivateKeyEntry entry, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // A KeyStore must be loaded before use; loading with null creates an empty store.
        store.load(null, null);
        // The key uses the same password as the store, so the single password sent in the save
        // request opens both.
        store.setKeyEntry("smime", entry.getPrivateKey(), password.toCharArray(), entry.getCertificateChain());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, password.toCharArray());
        return out.toByteArray();
    }

    private static SoapHttpTransport transport(Account account) {
        // A new transport per call, authenticated as the given account; requests run for that
        // account unless a target account is set.
        SoapHttpTransport transport = new SoapHttpTransport(TestServer.soapUrl());
        transport.setAuthToken(AuthProvider.getAuthToken(account).toZAuthToken());
        return transport;
    }

    /** Uploads the file as the account's browser does, and returns its upload id. */
    private static String upload(Account account, String name, byte[] data) throws Exception {
        // The upload URL comes from the SOAP URL by replacing its "/soap/" segment; fmt=raw
        // selects the plain-text reply parsed below.
        HttpPost post = new HttpPost(TestServer.soapUrl().replace("/soap/", "/upload?fmt=raw"));
        // The upload servlet takes the auth token as a cookie, not in a SOAP header.
        post.setHeader("Cookie", "LX_AUTH_TOKEN=" + AuthProvider.getAuthToken(account).getEncoded());
        post.setEntity(MultipartEntityBuilder.create()
                .addBinaryBody("file", data, ContentType.APPLICATION_OCTET_STREAM, name).build());
        try (CloseableHttpClient client = HttpClients.createDefault();
                CloseableHttpResponse resp = client.execute(post)) {
            String body = EntityUtils.toString(resp.getEntity());
            // The reply body is the assertion message, so a failed upload shows what the server
            // returned.
            assertTrue(body, body.startsWith("200,'null','"));
            // Drops the prefix and the closing quote: a reply of 200,'null','u1' yields u1.
            return body.substring("200,'null','".length(), body.length() - 1);
        }
    }

    private static Element saveCertificate(Account account, String fileName, byte[] p12, String password)
            throws Exception {
        // As a client sends it: the children in the request's namespace.
        Element req = Element.parseXML("<SaveSmimeCertificateRequest xmlns=\"urn:lorlanixAccount\"><upload id=\""
                + upload(account, fileName, p12) + "\"/>" + (password == null ? "" : "<password>" + password + "</password>")
                + "</SaveSmimeCertificateRequest>");
        // Returns only the certificate element of the response; faults surface as ServiceException
        // from invoke.
        return transport(account).invoke(req).getElement("certificate");
    }

    /**
     * Returns code and message joined by a space, so callers test the code with startsWith and the
     * reason with endsWith.
     */
    private static String faultCode(Account account, String fileName, byte[] p12, String password) throws Exception {
        try {
            saveCertificate(account, fileName, p12, password);
            // fail throws AssertionError, which the catch below does not take, so an accepted
            // certificate fails the test; the return only satisfies the compiler.
            fail("the certificate was saved");
            return null;
        } catch (ServiceException e) {
            return e.getCode() + " " + e.getMessage();
        }
    }

    /** Saves a new certificate for the account and returns it. */
    private static KeyStore.PrivateKeyEntry withCertificate(Account account) throws Exception {
        // The certificate carries the account's own address, so the server's address check passes.
        KeyStore.PrivateKeyEntry entry = certificate(account.getName());
        // The file is named after the account; the save test shows the stored documents take their
        // names from it (alice.p12 gives alice.pem and alice.key).
        saveCertificate(account, account.getName() + ".p12", pkcs12(entry, PASSWORD), PASSWORD);
        return entry;
    }

    /** Publishes the certificate in the directory, where senders find it (GAL). */
    private static void publish(Account account, KeyStore.PrivateKeyEntry entry) throws Exception {
        Map<String, Object> attrs = new HashMap<>();
        // The DER encoding in Base64 goes into the account's directory entry, from which senders
        // take the certificate to encrypt for.
        attrs.put("userSMIMECertificate", Base64.getEncoder().encodeToString(entry.getCertificate().getEncoded()));
        Provisioning.getInstance().modifyAttrs(account, attrs);
    }

    private static Element send(Account from, String subject, boolean sign, boolean encrypt, Account... to)
            throws Exception {
        // The sign and encrypt flags become the text "true" or "false".
        StringBuilder req = new StringBuilder("<SendSecureMsgRequest xmlns=\"urn:lorlanixMail\" sign=\"" + sign
                + "\" encrypt=\"" + encrypt + "\"><m>");
        for (Account rcpt : to) {
            // One e element per recipient, carrying the account's address.
            req.append("<e t=\"t\" a=\"").append(rcpt.getName()).append("\"/>");
        }
        // The body is "the body of " plus the subject; tests compare decrypted text with this.
        req.append("<su>").append(subject).append("</su><mp ct=\"text/plain\"><content>the body of ").append(subject)
                .append("</content></mp></m></SendSecureMsgRequest>");
        return transport(from).invoke(Element.parseXML(req.toString()));
    }

    private static Message received(Account account, String subject) throws Exception {
        // Scans every item and returns the first inbox message with the subject; subjects are
        // unique within a test, so the first match is the one sent.
        for (MailItem item : mailbox(account).getItems()) {
            if (item instanceof Message && item.getFolderId() == Mailbox.ID_FOLDER_INBOX
                    && subject.equals(item.getSubject())) {
                return (Message) item;
            }
        }
        // Throws instead of returning null, so a missing delivery fails at this point.
        throw new AssertionError("no message " + subject + " in " + account.getName());
    }

    /** The message as the server encodes it when its owner opens it. */
    private static Element open(Message msg) throws Exception {
        // Encoding runs as the mailbox owner, the point where the hook verifies or decrypts, as
        // when a client fetches the message.
        return ToXML.encodeMessageAsMP(new Element.XMLElement("GetMsgResponse"), new OperationContext(msg.getMailbox()),
                msg);
    }

    private static List<MailItem> certFolderDocuments(Account account) throws Exception {
        Mailbox mbox = mailbox(account);
        // The folder sits under the root and is named from the account id; when it does not exist
        // this lookup throws mail.NO_SUCH_FOLDER, which the refusal test expects.
        Folder folder = mbox.getFolderByName(null, Mailbox.ID_FOLDER_ROOT, account.getId() + "-smimecertificates");
        // The tests index this list by position: for each saved certificate its certificate
        // document comes first, then its key.
        return mbox.getItemList(null, MailItem.Type.DOCUMENT, folder.getId());
    }

    @Test
    public void smimeExtensionRefusesWithoutTheLicence() throws Exception {
        // The extension map holds the load error against the extension's class name.
        assertEquals("system failure: Error while loading extension",
                TestServer.start().getExtensions().get("com.lorlanix.cs.smime.SmimeExtension"));
    }

    @Test
    public void saveSmimeCertificateStoresTheCertificateAndTheEncryptedKey() throws Exception {
        Account alice = newAccount("alice");
        KeyStore.PrivateKeyEntry entry = certificate(alice.getName());
        Element cert = saveCertificate(alice, "alice.p12", pkcs12(entry, PASSWORD), PASSWORD);

        assertEquals(alice.getName(), cert.getAttribute("emailAddress"));
        assertEquals(alice.getName(), cert.getElement("subjectDN").getAttribute("emailAddress"));
        assertEquals(alice.getName().split("@")[0], cert.getElement("subjectDN").getAttribute("cn"));
        List<MailItem> docs = certFolderDocuments(alice);
        // One saved certificate yields exactly two documents: the certificate and the key.
        assertEquals(2, docs.size());
        MailItem pem = docs.get(0);
        MailItem key = docs.get(1);
        assertEquals("alice.pem", pem.getName());
        assertEquals("alice.key", key.getName());
        assertEquals(String.valueOf(pem.getId()), cert.getAttribute("pubCertId"));
        assertEquals(String.valueOf(key.getId()), cert.getAttribute("pvtKeyId"));
        // The key document is stored as a child of the certificate document.
        assertEquals(pem.getId(), key.getParentId());
        // Despite the .pem name, the content is the DER bytes of the certificate.
        assertArrayEquals(entry.getCertificate().getEncoded(), pem.getContent());
        // The key is kept only encrypted for the account.
        byte[] pkcs8 = entry.getPrivateKey().getEncoded();
        assertFalse(java.util.Arrays.equals(pkcs8, key.getContent()));
        // Decrypting the stored bytes with the account id gives back the original PKCS#8 key.
        assertArrayEquals(pkcs8, DataSource.decryptData(alice.getId(), key.getContent()));
        assertEquals("RSA", key.getCustomData("privateKeyInfo").get("algorithm"));

        // The same file name again is the certificate that exists already.
        String again = faultCode(alice, "alice.p12", pkcs12(entry, PASSWORD), PASSWORD);
        // The same file name again is refused, so no second pair of documents is stored.
        assertTrue(again, again.startsWith("smime.CERT_ALREADY_EXISTS"));
    }

    @Test
    public void saveSmimeCertificateRefusesAWrongPasswordAnotherAddressAndAnExpiredCertificate() throws Exception {
        Account bob = newAccount("bob");
        long now = System.currentTimeMillis();
        // A valid certificate for bob's own address, reused with a wrong password and with none.
        byte[] own = pkcs12(certificate(bob.getName()), PASSWORD);
        assertTrue(faultCode(bob, "wrong.p12", own, "not-the-password").startsWith("smime.INVALID_PASSWORD"));
        assertTrue(faultCode(bob, "none.p12", own, null).startsWith("smime.PASSWORD_REQUIRED"));

        // Valid dates but another address, so only the address check fails.
        String other = faultCode(bob, "other.p12", pkcs12(certificate("someone@else.test"), PASSWORD), PASSWORD);
        assertTrue(other, other.startsWith("smime.CERT_VALIDATION_FAILED")
                && other.endsWith("Email address doesn't match"));

        // The validity window ended a day ago.
        byte[] old = pkcs12(certificate(bob.getName(), now - 30 * DAY, now - DAY), PASSWORD);
        String expired = faultCode(bob, "old.p12", old, PASSWORD);
        assertTrue(expired, expired.startsWith("smime.CERT_VALIDATION_FAILED")
                && expired.endsWith("client certificate expired"));

        // The validity window starts tomorrow.
        byte[] early = pkcs12(certificate(bob.getName(), now + DAY, now + 30 * DAY), PASSWORD);
        String future = faultCode(bob, "new.p12", early, PASSWORD);
        assertTrue(future, future.endsWith("client certificate not yet valid"));
        try {
            // None of the refused saves created the certificate folder.
            certFolderDocuments(bob);
            fail("a refused certificate left its folder");
        } catch (ServiceException e) {
            assertEquals("mail.NO_SUCH_FOLDER", e.getCode());
        }
    }

    @Test
    public void getSmimeCertificateInfoReturnsTheStoredCertificates() throws Exception {
        Account carol = newAccount("carol");
        // With no certificate saved, the response holds no certificate element.
        Element none = transport(carol).invoke(new Element.XMLElement(SmimeConstants.GET_SMIME_CERT_INFO_REQUEST));
        assertTrue(none.listElements("certificate").isEmpty());

        KeyStore.PrivateKeyEntry entry = certificate(carol.getName());
        Element saved = saveCertificate(carol, "carol.p12", pkcs12(entry, PASSWORD), PASSWORD);
        Element all = transport(carol).invoke(new Element.XMLElement(SmimeConstants.GET_SMIME_CERT_INFO_REQUEST));
        assertEquals(1, all.listElements("certificate").size());
        Element cert = all.getElement("certificate");
        assertEquals(saved.getAttribute("pubCertId"), cert.getAttribute("pubCertId"));
        assertEquals(saved.getAttribute("pvtKeyId"), cert.getAttribute("pvtKeyId"));
        // The only stored certificate is reported as the default.
        assertEquals("true", cert.getAttribute("default"));
        assertEquals(carol.getName(), cert.getAttribute("emailAddress"));
        X509Certificate x509 = (X509Certificate) entry.getCertificate();
        // The serial reported is the one drawn from SERIAL when the certificate was built.
        assertEquals(x509.getSerialNumber().toString(), cert.getElement("signature").getAttribute("serialNo"));
        // The end date is compared in milliseconds since the epoch.
        assertEquals(x509.getNotAfter().getTime(), cert.getElement("validity").getAttributeLong("endDate"));
        // The issuer is the subject itself, so its O value is the one set in certificate().
        assertEquals("Lorlanix Test", cert.getElement("issuerDN").getAttribute("o"));
        assertEquals(carol.getName(), cert.getElement("subjectAltName").getElement("rfc822Name").getText());

        Element one = new Element.XMLElement(SmimeConstants.GET_SMIME_CERT_INFO_REQUEST);
        // A certId limits the response to that certificate.
        one.addAttribute("certId", cert.getAttribute("pubCertId"));
        Element byId = transport(carol).invoke(one).getElement("certificate");
        assertEquals(cert.getAttribute("pvtKeyId"), byId.getAttribute("pvtKeyId"));
        // An id no stored certificate has yields CERT_DOES_NOT_EXIST.
        one.addAttribute("certId", "99999");
        try {
            transport(carol).invoke(one);
            fail("an unknown certificate was found");
        } catch (ServiceException e) {
            assertEquals("smime.CERT_DOES_NOT_EXIST", e.getCode());
        }
    }

    @Test
    public void sendSecureMsgDeliversTheMessageSignedEncryptedOrBoth() throws Exception {
        Account dave = newAccount("dave");
        Account erin = newAccount("erin");
        // dave only needs his own certificate and key; erin also needs hers published so dave can
        // encrypt for her.
        withCertificate(dave);
        publish(erin, withCertificate(erin));

        Element sent = send(dave, "signed", true, false, erin);
        MimeMessage signed = received(erin, "signed").getMimeMessage();
        assertTrue(signed.getContentType(), signed.getContentType().startsWith("multipart/signed"));
        assertTrue(signed.getContentType(), signed.getContentType().contains("application/pkcs7-signature"));
        // The id in the response's m element is that of the sender's copy, which lands in Sent.
        Message sentCopy = (Message) mailbox(dave).getItemById(null, (int) sent.getElement("m").getAttributeLong("id"),
                MailItem.Type.MESSAGE);
        assertEquals(Mailbox.ID_FOLDER_SENT, sentCopy.getFolderId());

        send(dave, "encrypted", false, true, erin);
        String encrypted = received(erin, "encrypted").getMimeMessage().getContentType();
        assertTrue(encrypted, encrypted.startsWith("application/pkcs7-mime") && encrypted.contains("enveloped-data"));
        // The stored raw bytes do not contain the body text, so the content is encrypted at rest.
        String raw = new String(received(erin, "encrypted").getContent(), StandardCharsets.UTF_8);
        assertFalse(raw.contains("the body of"));

        send(dave, "both", true, true, erin);
        Element both = open(received(erin, "both"));
        assertEquals("true", both.getAttribute("isEncrypted"));
        assertEquals("true", both.getAttribute("isSigned"));
        assertEquals("the body of both", both.getElement("mp").getElement("content").getText());
        // The sender can read the copy in Sent: it is encrypted for the sender's certificate too.
        Message sentBoth = null;
        // Keeps the last Sent message with the subject "both".
        for (MailItem item : mailbox(dave).getItemList(null, MailItem.Type.MESSAGE, Mailbox.ID_FOLDER_SENT)) {
            sentBoth = "both".equals(item.getSubject()) ? (Message) item : sentBoth;
        }
        assertEquals("the body of both", open(sentBoth).getElement("mp").getElement("content").getText());
    }

    @Test
    public void sendSecureMsgRefusesRecipientsWithoutCertificatesAndDelegates() throws Exception {
        Account frank = newAccount("frank");
        Account grace = newAccount("grace");
        // frank has a certificate; grace has none saved and none published.
        withCertificate(frank);
        try {
            send(frank, "no cert", false, true, grace);
            fail("a message was encrypted for a recipient without a certificate");
        } catch (ServiceException e) {
            assertEquals("smime.RECIPIENT_SMIME_CERT_NOT_FOUND", e.getCode());
            // The fault message is the address of the recipient lacking a certificate.
            assertEquals(grace.getName(), e.getMessage());
        }
        // Signing without a stored certificate of one's own.
        try {
            send(grace, "unsigned", true, false, frank);
            fail("a message was signed without a certificate");
        } catch (ServiceException e) {
            assertEquals("smime.LOAD_CERTIFICATE_FAILED", e.getCode());
        }
        // Someone else's token asking for frank's mailbox.
        SoapHttpTransport delegate = transport(grace);
        // grace's token targets frank's mailbox.
        delegate.setTargetAcctId(frank.getId());
        try {
            // The request is refused for the delegate before recipients or a body are needed.
            delegate.invoke(Element.parseXML("<SendSecureMsgRequest xmlns=\"urn:lorlanixMail\" sign=\"true\"><m>"
                    + "<su>on behalf</su></m></SendSecureMsgRequest>"));
            fail("a delegate sent a signed message");
        } catch (ServiceException e) {
            assertEquals("smime.DELEGATE_SEND_SECURE_PERM_DENIED", e.getCode());
        }
    }

    @Test
    public void theHookVerifiesASignedMessageAndSavesTheSignerCertificateToAContact() throws Exception {
        Account heidi = newAccount("heidi");
        Account ivan = newAccount("ivan");
        KeyStore.PrivateKeyEntry heidiCert = withCertificate(heidi);
        send(heidi, "hello", true, false, ivan);
        Message msg = received(ivan, "hello");

        // Opening the message runs verification, which also stores the signer's certificate in a
        // contact.
        Element m = open(msg);
        assertEquals("true", m.getAttribute("isSigned"));
        assertEquals("false", m.getAttribute("isEncrypted"));
        Element signer = m.getElement("certificate");
        assertEquals(heidi.getName(), signer.getAttribute("emailAddress"));
        // No errorCode attribute means the signature checked out.
        assertNull(signer.getAttribute("errorCode", null));
        assertEquals("the body of hello", m.getElement("mp").getElement("content").getText());

        // Verification created exactly one contact in ivan's Contacts folder.
        List<MailItem> contacts = mailbox(ivan).getItemList(null, MailItem.Type.CONTACT, Mailbox.ID_FOLDER_CONTACTS);
        assertEquals(1, contacts.size());
        Contact contact = (Contact) contacts.get(0);
        assertEquals(heidi.getName(), contact.get(ContactConstants.A_email));
        assertEquals(Base64.getEncoder().encodeToString(heidiCert.getCertificate().getEncoded()),
                contact.get(ContactConstants.A_userCertificate));
        // The tag marks the message whose signer's certificate was stored.
        assertTrue(msg.isTagged(SmimeCryptoUtil.CERT_ADDED_TAG));
        // Opened again, the message adds no second contact.
        open(msg);
        // The contact count stays at one after the second open.
        assertEquals(1, mailbox(ivan).getItemList(null, MailItem.Type.CONTACT, Mailbox.ID_FOLDER_CONTACTS).size());

        // The contact is where ivan's own client finds heidi's certificate to encrypt a reply.
        withCertificate(ivan);
        send(ivan, "reply", false, true, heidi);
        Element reply = open(received(heidi, "reply"));
        assertEquals("the body of reply", reply.getElement("mp").getElement("content").getText());
    }

    @Test
    public void theHookReportsAMessageChangedAfterSigning() throws Exception {
        Account judy = newAccount("judy");
        Account ken = newAccount("ken");
        withCertificate(judy);
        send(judy, "changed", true, false, ken);
        Message msg = received(ken, "changed");
        String raw = new String(msg.getContent(), StandardCharsets.UTF_8);
        assertTrue(raw.contains("the body of changed"));
        Mailbox mbox = mailbox(ken);
        // The body is changed in the stored bytes after signing, leaving the signature as it was.
        byte[] changed = raw.replace("the body of changed", "the body of CHANGED").getBytes(StandardCharsets.UTF_8);
        MimeMessage changedMessage = new MimeMessage(JMSession.getSession(), new ByteArrayInputStream(changed));
        ParsedMessage tampered = new ParsedMessage(changedMessage, false);
        // Added straight to the mailbox, bypassing the send path.
        Message forged = mbox.addMessage(new OperationContext(mbox), tampered, new DeliveryOptions(), null);

        Element m = open(forged);
        assertEquals("true", m.getAttribute("isSigned"));
        assertEquals("SIGNER_DIGEST_MISMATCH", m.getElement("certificate").getAttribute("errorCode"));
        // A failed verification adds no contact and no tag.
        assertTrue(mbox.getItemList(null, MailItem.Type.CONTACT, Mailbox.ID_FOLDER_CONTACTS).isEmpty());
        assertFalse(forged.isTagged(SmimeCryptoUtil.CERT_ADDED_TAG));
    }

    @Test
    public void theHookReportsASignatureMadeWithAnotherKey() throws Exception {
        Account lena = newAccount("lena");
        Account mike = newAccount("mike");
        X509Certificate cert = (X509Certificate) withCertificate(lena).getCertificate();
        // The content's digest matches; the signature was made with a key that is not the certificate's.
        SMIMESignedGenerator generator = new SMIMESignedGenerator();
        // The signer info pairs lena's certificate with the key of an unrelated new pair.
        generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
                certificate("other@" + DOMAIN).getPrivateKey(), cert));
        // lena's certificate travels in the message, so the signer is found but the key does not
        // match.
        generator.addCertificates(new JcaCertStore(List.of(cert)));
        MimeBodyPart body = new MimeBodyPart();
        body.setText("the body of forged");
        MimeMessage signed = new MimeMessage(JMSession.getSession());
        signed.setFrom(new InternetAddress(lena.getName()));
        signed.setSubject("forged");
        signed.setContent(generator.generate(body));
        // saveChanges fills in the MIME headers before the message is parsed.
        signed.saveChanges();
        Mailbox mbox = mailbox(mike);
        Message msg = mbox.addMessage(new OperationContext(mbox), new ParsedMessage(signed, false),
                new DeliveryOptions(), null);
        // Unlike the changed-body case, the error reported is INVALID_SIGNATURE.
        assertEquals("INVALID_SIGNATURE", open(msg).getElement("certificate").getAttribute("errorCode"));
    }

    @Test
    public void theHookDecryptsWithTheStoredKeyOrReportsWhyItCannot() throws Exception {
        Account leo = newAccount("leo");
        Account mia = newAccount("mia");
        Account nina = newAccount("nina");
        withCertificate(leo);
        publish(mia, withCertificate(mia));
        // nina's certificate is published, but her key was never saved here.
        publish(nina, certificate(nina.getName()));

        // One message encrypted for both mia and nina.
        send(leo, "secret", false, true, mia, nina);
        Element m = open(received(mia, "secret"));
        assertEquals("true", m.getAttribute("isEncrypted"));
        assertEquals("false", m.getAttribute("isSigned"));
        // No decryptionErrorCode means mia's stored key opened the message.
        assertNull(m.getAttribute("decryptionErrorCode", null));
        assertEquals("the body of secret", m.getElement("mp").getElement("content").getText());

        Element failed = open(received(nina, "secret"));
        assertEquals("true", failed.getAttribute("isEncrypted"));
        // nina has no stored certificate, so decryption fails with LOAD_CERTIFICATE_FAILED and no
        // body part is returned.
        assertEquals("smime.LOAD_CERTIFICATE_FAILED", failed.getAttribute("decryptionErrorCode"));
        assertNull(failed.getOptionalElement("mp"));
    }

    @Test
    public void theCertificateListenerClearsDecryptedMessagesWhenTheCertificateFolderChanges() throws Exception {
        Account olga = newAccount("olga");
        Account paul = newAccount("paul");
        withCertificate(olga);
        publish(paul, withCertificate(paul));
        send(olga, "cached", false, true, paul);
        Message msg = received(paul, "cached");
        Mailbox mbox = mailbox(paul);

        // MessageCache returns the decrypted form of the encrypted message.
        MimeMessage decrypted = MessageCache.getMimeMessage(msg);
        assertTrue(decrypted.getContentType(), decrypted.getContentType().startsWith("text/plain"));
        // A second call returns the same cached object.
        assertSame(decrypted, MessageCache.getMimeMessage(msg));

        // A document outside the certificate folder changes nothing.
        mbox.createDocument(new OperationContext(mbox), Mailbox.ID_FOLDER_BRIEFCASE, "notes.txt", "text/plain",
                paul.getName(), new ByteArrayInputStream(new byte[] { 1 }), null, null);
        // A document in the Briefcase leaves the cached object in place.
        assertSame(decrypted, MessageCache.getMimeMessage(msg));

        // A second certificate: the decrypted message is forgotten, and with two certificates the
        // one to decrypt with is not known (MULTIPLE_CERTIFICATES_FOUND, reported as a failed decryption).
        saveCertificate(paul, "second.p12", pkcs12(certificate(paul.getName()), PASSWORD), PASSWORD);
        // Saving another certificate into the folder clears the cached decryption.
        assertNotSame(decrypted, MessageCache.getMimeMessage(msg));
        // The decryption error is kept by mailbox id and message digest.
        assertEquals("smime.DECRYPTION_FAILED", MessageCache.getDecryptionError(mbox.getId(), msg.getDigest()));

        // Deleting the second certificate's documents brings back the first.
        List<MailItem> docs = certFolderDocuments(paul);
        // Two saved certificates give four documents; indexes 2 and 3 belong to the second.
        assertEquals(4, docs.size());
        // The key, a child of the certificate document, is deleted before its parent.
        mbox.delete(null, docs.get(3).getId(), MailItem.Type.DOCUMENT);
        mbox.delete(null, docs.get(2).getId(), MailItem.Type.DOCUMENT);
        // With one certificate left the message is decrypted again into a new object.
        MimeMessage again = MessageCache.getMimeMessage(msg);
        assertNotSame(decrypted, again);
        assertEquals("text/plain", again.getContentType().split(";")[0]);
        // The new decryption is cached again.
        assertSame(again, MessageCache.getMimeMessage(msg));

        // Deleting the key forgets the decrypted message too: it cannot be decrypted any more.
        mbox.delete(null, docs.get(1).getId(), MailItem.Type.DOCUMENT);
        // With the key deleted the message no longer decrypts, so its content type differs from
        // the decrypted one.
        MimeMessage withoutKey = MessageCache.getMimeMessage(msg);
        assertNotEquals(again.getContentType(), withoutKey.getContentType());
        // The error now names the missing private key.
        assertEquals("smime.LOAD_PRIVATE_KEY_FAILED", MessageCache.getDecryptionError(mbox.getId(), msg.getDigest()));
    }
}
