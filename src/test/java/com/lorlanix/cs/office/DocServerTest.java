/*
 * Exercises document editing and preview end to end over HTTP, signed in as a user. The pieces are
 * a running test server carrying the document extension's servlets, and a DocumentServer that
 * signs its calls with the shared JWT secret. startServers sets the secret and document server
 * host, registers the editor and callback servlets directly, and starts DocumentServer on
 * DocUtil.DOCSERVICE_PORT with the mailbox server's keystore. Each test makes its own account and
 * documents, so tests share no mailbox state. Save tests call DocumentServer.save with a file URL,
 * a key from DocUtil.generateKey and a public URL, then read revisions back from the mailbox.
 * Preview tests fetch items through the user servlet with fmt=onlyoffice and check the PDF
 * returned.
 */
package com.lorlanix.cs.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lorlanix.TestServer;
import com.lorlanix.common.localconfig.LC;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.extension.ExtensionDispatcherServlet;
import com.lorlanix.cs.mailbox.DeliveryContext;
import com.lorlanix.cs.mailbox.DeliveryOptions;
import com.lorlanix.cs.mailbox.Document;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mime.ParsedMessage;
import com.lorlanix.cs.office.util.DocUtil;
import com.lorlanix.cs.service.AuthProvider;
import com.lorlanix.cs.util.JMSession;
import com.onlyoffice.DocumentServer;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.activation.DataHandler;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Document editing against the stand-in server and the OnlyOffice document server stand-in, which
 * listens on the port that the code calls, with the server's certificate. DocServerExtension loads
 * without a licence, with its OnlyOffice handler and formatter; its editor page and the document
 * server's callbacks come with the licensed feature only, so the tests register them as init()
 * does behind that check. The editor page checks the licence again on every request.
 */
public class DocServerTest {

    private static final String DOMAIN = "office.test";
    private static final String SECRET = "document-server-secret";
    /**
     * The Word content type. Saved documents must end up with it, including a .txt file saved
     * through the editor.
     */
    private static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    /**
     * The JSON answer of DocumentServer.save when the callback accepted the save; {"error":1}
     * marks a save that failed.
     */
    private static final String ERROR_0 = "{\"error\":0}";
    private static DocumentServer docServer;
    private static int accounts;

    @BeforeClass
    public static void startServers() throws Exception {
        TestServer.start();
        Provisioning prov = Provisioning.getInstance();
        prov.createDomain(DOMAIN, new HashMap<>());
        // The JWT secret goes on the global config, and the same SECRET is given to
        // DocumentServer, so tokens signed on either side verify on the other. A DocumentServer
        // built with another secret is refused.
        prov.modifyAttrs(prov.getConfig(), Map.of("lorlanixDocumentEditingJwtSecret", SECRET));
        // Enabling the onlyoffice service on this server and setting the document server host to
        // localhost makes the URLs that DocUtil builds reach the DocumentServer started below.
        prov.modifyAttrs(prov.getLocalServer(), Map.of("lorlanixServiceEnabled", "onlyoffice",
                Provisioning.A_lorlanixDocumentServerHost, "localhost"));
        DocServerExtension ext = new DocServerExtension();
        // Both servlets are bound to this extension instance: DocumentServlet answers the editor
        // page under /extension/doc/, and DocumentCallbackServlet answers the file URLs that
        // DocUtil.getFileUrl builds.
        ExtensionDispatcherServlet.register(ext, new DocumentServlet());
        ExtensionDispatcherServlet.register(ext, new DocumentCallbackServlet());
        // Started after the config it depends on is in place. Its TLS uses the mailbox server's
        // own keystore and password from local config.
        docServer = new DocumentServer(SECRET).start(DocUtil.DOCSERVICE_PORT, new File(LC.mailboxd_keystore.value()),
                LC.mailboxd_keystore_password.value());
    }

    @AfterClass
    public static void stopDocServer() {
        // Only the document server is stopped here; the test server is left running.
        docServer.stop();
    }

    /** A user (a system resource: with no licence, accounts that take a seat are refused). */
    private static Account newAccount(String name, String... attrs) throws Exception {
        // attrs holds name, value pairs. They are added after the system resource flag, so a pair
        // with the same name overrides it, and an odd count throws on the last unpaired name.
        Map<String, Object> all = new HashMap<>();
        all.put(Provisioning.A_lorlanixIsSystemResource, "TRUE");
        for (int i = 0; i < attrs.length; i += 2) {
            all.put(attrs[i], attrs[i + 1]);
        }
        // The prefix gets the next counter value, and the domain is always office.test.
        return Provisioning.getInstance().createAccount(name + (++accounts) + "@" + DOMAIN, "secret1", all);
    }

    private static Mailbox mailbox(Account account) throws Exception {
        return MailboxManager.getInstance().getMailboxByAccount(account);
    }

    private static Document document(Account account, String name, String contentType, String text) throws Exception {
        // Creates the document in the Briefcase folder as its owner, with the text as UTF-8
        // content. This is revision 1, which the save tests compare against.
        return mailbox(account).createDocument(new OperationContext(account), Mailbox.ID_FOLDER_BRIEFCASE, name,
                contentType, account.getName(), new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), null, null);
    }

    private static String text(MailItem item) throws Exception {
        return new String(item.getContent(), StandardCharsets.UTF_8);
    }

    /** Where the account's users reach the document server: through their mail host, by its server's id. */
    private static String publicUrl(Account account) throws Exception {
        // Only the encoded server id is used from DocUtil.getDocServerDtls. The save tests pass
        // this URL to DocumentServer.save, and appending /gone gives one that cannot be served.
        return "https://localhost/zdocument/" + DocUtil.getDocServerDtls(account).get(DocUtil.ZIMBRAID_ENCODED_KEY);
    }

    /**
     * One HTTP answer, read in full so its fields can be checked after the stream is closed.
     */
    private static final class Response {
        int status;
        String contentType;
        byte[] body;
    }

    /** A GET as the account's browser sends it, with its auth cookie. */
    private static Response get(String url, Account account) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("Cookie", "LX_AUTH_TOKEN=" + AuthProvider.getAuthToken(account).getEncoded());
        Response resp = new Response();
        resp.status = conn.getResponseCode();
        resp.contentType = conn.getContentType();
        // For codes from 400 the body is on the error stream, which can be null when there is no
        // body. That case gives an empty array.
        try (InputStream in = resp.status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            resp.body = in == null ? new byte[0] : in.readAllBytes();
        }
        return resp;
    }

    /** The account's item through the user servlet, with the query's parameters. */
    private static Response home(Account account, String query) throws IOException {
        // Turns the SOAP URL into the user servlet URL for the signed-in user's own mailbox:
        // /soap/ becomes /home/~/? followed by the query.
        return get(TestServer.soapUrl().replace("/soap/", "/home/~/?" + query), account);
    }

    private static String pdfText(byte[] pdf) throws IOException {
        // loadPDF fails with IOException when the body is not a PDF, and the document is closed
        // once its text is extracted.
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            return new PDFTextStripper().getText(doc);
        }
    }

    @Test
    public void editorPageNeedsTheLicensedFeature() throws Exception {
        // Calling start again gives the running server, whose loaded extensions must not include
        // DocServerExtension. The editor page below is therefore reached only through the servlet
        // registered by hand.
        assertNull(TestServer.start().getExtensions().get("com.lorlanix.cs.office.DocServerExtension"));
        Account owner = newAccount("editor");
        Document doc = document(owner, "letter.docx", DOCX, "dear all");
        Response resp = get(TestServer.soapUrl().replace("/soap/", "/extension/doc/" + doc.getId()), owner);
        // The servlet answers, but its per-request licence check fails, and the error comes back
        // as status 500 with the message in the body.
        assertEquals(500, resp.status);
        assertTrue(new String(resp.body, StandardCharsets.UTF_8).contains("No rights for editing documents"));
    }

    @Test
    public void callbackStreamsTheDocumentForAValidToken() throws Exception {
        Document doc = document(newAccount("reader"), "minutes.txt", "text/plain", "the minutes");
        // getFileUrl points at the callback servlet. A download signed with SECRET must return the
        // stored bytes unchanged.
        assertEquals("the minutes", new String(docServer.download(DocUtil.getFileUrl(doc)), StandardCharsets.UTF_8));
    }

    @Test
    public void callbackRefusesABadToken() throws Exception {
        Account owner = newAccount("guarded");
        String url = DocUtil.getFileUrl(document(owner, "a.txt", "text/plain", "a"));
        // A download signed with a different secret gets HTTP 400, which download reports as an
        // IOException ending in that status.
        IOException wrongSecret = assertThrows(IOException.class, () -> new DocumentServer("another secret").download(url));
        assertTrue(wrongSecret.getMessage(), wrongSecret.getMessage().endsWith("HTTP 400"));
        // a token is good for the URL that it signs only
        String other = DocUtil.getFileUrl(document(owner, "b.txt", "text/plain", "b"));
        // This token is signed with the right SECRET, but its payload names the URL of b.txt. Sent
        // for a.txt it still gets 400, so the signed URL must match the requested one, not just
        // the signature.
        String token = Jwts.builder().claim("payload", Map.of("url", other)).signWith(SignatureAlgorithm.HS256,
                new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256")).compact();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("Authorization", "Bearer " + token);
        assertEquals(400, conn.getResponseCode());
    }

    @Test
    public void savedDocumentBecomesANewRevision() throws Exception {
        Account owner = newAccount("writer");
        Document doc = document(owner, "plan.docx", DOCX, "first draft");
        // The callback answers ERROR_0 once the edited content is stored against the document that
        // the key and file URL identify.
        assertEquals(ERROR_0, docServer.save(DocUtil.getFileUrl(doc), DocUtil.generateKey(doc), publicUrl(owner),
                "output.docx", "second draft".getBytes(StandardCharsets.UTF_8)));
        Mailbox mbox = mailbox(owner);
        Document saved = mbox.getDocumentById(null, doc.getId());
        // Saving adds revision 2 to the same item, keeping its id and name, rather than creating a
        // new item.
        assertEquals(2, saved.getVersion());
        assertEquals("plan.docx", saved.getName());
        assertEquals("second draft", text(saved));
        // the earlier revision's content stays where the revision table says
        assertEquals("first draft", text(mbox.getItemRevision(null, doc.getId(), MailItem.Type.DOCUMENT, 1)));
    }

    @Test
    public void savedTextFileBecomesADocxOfAFreeName() throws Exception {
        Account owner = newAccount("notes");
        document(owner, "todo.docx", DOCX, "taken");
        Document txt = document(owner, "todo.txt", "text/plain", "buy milk");
        assertEquals(ERROR_0, docServer.save(DocUtil.getFileUrl(txt), DocUtil.generateKey(txt), publicUrl(owner),
                "output.docx", "buy bread".getBytes(StandardCharsets.UTF_8)));
        Document saved = mailbox(owner).getDocumentById(null, txt.getId());
        assertEquals("todo(1).docx", saved.getName());
        assertEquals(DOCX, saved.getContentType());
        assertEquals("buy bread", text(saved));
    }

    @Test
    public void saveThatTheDocumentServerCannotServeIsReportedAsAnError() throws Exception {
        Account owner = newAccount("unsaved");
        Document doc = document(owner, "draft.docx", DOCX, "kept");
        // Appending /gone makes the edited file unreachable, so the callback answers {"error":1}
        // and the document stays at revision 1.
        assertEquals("{\"error\":1}", docServer.save(DocUtil.getFileUrl(doc), DocUtil.generateKey(doc),
                publicUrl(owner) + "/gone", "output.docx", "edits".getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, mailbox(owner).getDocumentById(null, doc.getId()).getVersion());
    }

    @Test
    public void callbackWithABadTokenSavesNothing() throws Exception {
        Account owner = newAccount("forged");
        Document doc = document(owner, "memo.docx", DOCX, "original");
        // A save signed with the wrong secret fails with HTTP 500, not the 400 of the download
        // path. Neither the revision nor the content changes.
        IOException refused = assertThrows(IOException.class, () -> new DocumentServer("another secret").save(
                DocUtil.getFileUrl(doc), DocUtil.generateKey(doc), publicUrl(owner), "output.docx",
                "forged".getBytes(StandardCharsets.UTF_8)));
        assertTrue(refused.getMessage(), refused.getMessage().endsWith("HTTP 500"));
        Document same = mailbox(owner).getDocumentById(null, doc.getId());
        assertEquals(1, same.getVersion());
        assertEquals("original", text(same));
    }

    @Test
    public void documentPreviewIsThePdfOfItsConversion() throws Exception {
        Account owner = newAccount("viewer");
        Document doc = document(owner, "report.txt", "text/plain", "quarterly figures");
        // view=html asks for a preview, which with fmt=onlyoffice comes back as a PDF. The PDF's
        // text must contain the document's text.
        Response resp = home(owner, "id=" + doc.getId() + "&fmt=onlyoffice&view=html");
        assertEquals(200, resp.status);
        assertEquals("application/pdf", resp.contentType);
        assertTrue(pdfText(resp.body).contains("quarterly figures"));
    }

    @Test
    public void attachmentPreviewIsThePdfOfItsConversion() throws Exception {
        Account owner = newAccount("recipient");
        MimeMessage mm = new MimeMessage(JMSession.getSession());
        mm.setSubject("budget");
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart body = new MimeBodyPart();
        body.setText("see attached");
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(
                "travel and hardware".getBytes(StandardCharsets.UTF_8), "application/octet-stream")));
        attachment.setFileName("budget.txt");
        multipart.addBodyPart(body);
        // The text body is added first, so the attachment is part 2 of the multipart.
        multipart.addBodyPart(attachment);
        mm.setContent(multipart);
        // saveChanges writes the multipart headers before the message is parsed and delivered to
        // the inbox.
        mm.saveChanges();
        Message msg = mailbox(owner).addMessage(new OperationContext(owner), new ParsedMessage(mm, false),
                new DeliveryOptions().setFolderId(Mailbox.ID_FOLDER_INBOX), new DeliveryContext());
        // part=2 picks the attachment out of the delivered message for preview.
        Response resp = home(owner, "id=" + msg.getId() + "&part=2&fmt=onlyoffice&view=html");
        assertEquals(200, resp.status);
        assertEquals("application/pdf", resp.contentType);
        assertTrue(pdfText(resp.body).contains("travel and hardware"));
    }

    @Test
    public void previewOnlyAsAskedAndWithinTheSizeLimit() throws Exception {
        // This account's preview limit is 10 bytes.
        Account owner = newAccount("limited", "lorlanixFilePreviewMaxSize", "10");
        // not a preview (no view=html): the document as it is
        Response plain = home(owner, "id=" + document(owner, "short.txt", "text/plain", "short").getId() + "&fmt=onlyoffice");
        assertEquals(200, plain.status);
        assertEquals("short", new String(plain.body, StandardCharsets.UTF_8));
        // "longer than ten bytes" is 21 bytes, over the 10-byte limit, so its preview request is
        // refused with 403. The 5-byte document above was never a preview.
        Document doc = document(owner, "long.txt", "text/plain", "longer than ten bytes");
        assertEquals(403, home(owner, "id=" + doc.getId() + "&fmt=onlyoffice&view=html").status);
    }
}
