/*
 * Starts the conversion daemon in its own JVM with a generated local config, waits until its port
 * accepts connections, and drives its TCP protocol. Requests begin with a one-byte command, 'x'
 * for extract or 'c' for convert, followed by modified-UTF strings from writeUTF and int counts.
 * Plain ASCII "ping" and "quit" carry no framing. Setup writes a text, an HTML and a .docx
 * document into a temporary folder that all tests share. Further tests run VerityEngine's main as
 * a command and create a VerityEngine in this JVM to check how it treats a document left over from
 * a crash.
 */
package com.lorlanix.cs.convertd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorlanix.ProgramRun;
import com.lorlanix.cs.convert.ConversionException;
import com.lorlanix.cs.convert.DocumentText;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The conversion daemon started as the README does, driven through its TCP protocol on a
 * plain-text, an HTML and a .docx document.
 */
public class ConvertdTest {

    /**
     * A class rule keeps the folder alive for every test in the class; the daemon's base and cache
     * directories sit inside it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File dir;
    private static int port;
    private static Process daemon;

    @BeforeClass
    public static void startDaemon() throws Exception {
        dir = tmp.getRoot();
        port = com.lorlanix.TestServer.freePort();
        // The limit of 40 bytes is what extract's tests of cut-off text depend on.
        File config = writeConfig("daemon.xml", port, 40);
        Files.write(new File(dir, "a.txt").toPath(), "hello plain text".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "a.html").toPath(), ("<html><head><title>Greeting</title><meta name=\"author\" content=\"Bob\">"
                + "</head><body><p>Hi there</p></body></html>").getBytes(StandardCharsets.UTF_8));
        XWPFDocument docx = new XWPFDocument();
        docx.createParagraph().createRun().setText("Quarterly report body");
        docx.getProperties().getCoreProperties().setTitle("Q Report");
        docx.getProperties().getCoreProperties().setCreator("Alice");
        try (FileOutputStream out = new FileOutputStream(new File(dir, "r.docx"))) {
            docx.write(out);
        }
        daemon = start(config);
        // Up to 100 tries 200 ms apart, about 20 seconds. The first connection that succeeds
        // returns at once.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(200);
            }
        }
        // The daemon's stdout and stderr go to "<config name>.log", so the failure shows why it
        // did not start.
        fail("daemon did not start: " + new String(Files.readAllBytes(new File(dir, "daemon.xml.log").toPath())));
    }

    private static Process start(File config) throws IOException {
        // The config property comes before the main class, so it is a JVM system property. Stderr
        // is merged into the log file that daemonLogsAsItsLog4jPropertiesSay reads.
        return new ProcessBuilder(ProgramRun.javaCommand("-Dlorlanix.config=" + config,
                "com.lorlanix.cs.convertd.TransformationServer")).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, config.getName() + ".log")).start();
    }

    @AfterClass
    public static void stopDaemon() {
        // The daemon is killed rather than sent "quit".
        daemon.destroyForcibly();
    }

    /**
     * Each config gets its own base directory, "base-" plus its file name, while all of them share
     * "cache". Tests that open no socket pass port 0.
     */
    private static File writeConfig(String name, int port, int maxBytes) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), ("<localconfig>"
                + "<key name=\"convertd_port\"><value>" + port + "</value></key>"
                + "<key name=\"convertd_base_dir\"><value>" + new File(dir, "base-" + name) + "</value></key>"
                + "<key name=\"convertd_cache_dir\"><value>" + new File(dir, "cache") + "</value></key>"
                + "<key name=\"convertd_extract_max_bytes\"><value>" + maxBytes + "</value></key>"
                + "</localconfig>").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** What the daemon answers to an extract request: status, content type, attributes, text. */
    private static Map<String, String> extract(String id, String file, boolean chunked) throws IOException {
        // Request: 'x', id, source path (empty when the document is sent in chunks), file name,
        // and 0 options. Chunked requests then send an int length and the bytes, ending with -1.
        // Reply: status, and on anything but OK one error string. Otherwise come the content type,
        // a count of attribute pairs, the charset, and the text as an int length plus UTF-8 bytes.
        try (Socket s = new Socket("127.0.0.1", port)) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());
            out.write('x');
            out.writeUTF(id);
            out.writeUTF(chunked ? "" : new File(dir, file).getPath());
            out.writeUTF(file);
            out.writeInt(0);
            if (chunked) {
                byte[] doc = Files.readAllBytes(new File(dir, file).toPath());
                out.writeInt(doc.length);
                out.write(doc);
                out.writeInt(-1);
            }
            out.flush();
            Map<String, String> reply = new HashMap<>();
            reply.put("status", in.readUTF());
            if (!"OK".equals(reply.get("status"))) {
                reply.put("error", in.readUTF());
                return reply;
            }
            reply.put("type", in.readUTF());
            for (int n = in.readInt(); n > 0; n--) {
                // Attributes such as title, author and metadata share this map with the fixed
                // keys.
                reply.put(in.readUTF(), in.readUTF());
            }
            reply.put("charset", in.readUTF());
            byte[] text = new byte[in.readInt()];
            in.readFully(text);
            reply.put("text", new String(text, StandardCharsets.UTF_8));
            return reply;
        }
    }

    private static String[] convert(String docId, String path, String file) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            // Request: 'c', document id, output path relative to the cache directory, source path,
            // base URL, and 0 options. The reply is two strings: the status, then the written path
            // or an error.
            DataInputStream in = new DataInputStream(s.getInputStream());
            out.write('c');
            out.writeUTF(docId);
            out.writeUTF(path);
            out.writeUTF(new File(dir, file).getPath());
            out.writeUTF("http://files.example/doc/");
            out.writeInt(0);
            out.flush();
            return new String[] { in.readUTF(), in.readUTF() };
        }
    }

    @Test
    public void pingAnswersOk() throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            // Four raw bytes with no writeUTF framing. The answer is two raw bytes, not a
            // length-prefixed string.
            s.getOutputStream().write("ping".getBytes(StandardCharsets.US_ASCII));
            byte[] ack = new byte[2];
            new DataInputStream(s.getInputStream()).readFully(ack);
            assertEquals("OK", new String(ack, StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void daemonLogsAsItsLog4jPropertiesSay() throws Exception {
        String log = new String(Files.readAllBytes(new File(dir, "daemon.xml.log").toPath()), StandardCharsets.UTF_8);
        // The exact level, thread and logger text come from the daemon's log4j layout.
        assertTrue(log, log.contains(" INFO  [main] lorlanix.convert - Starting convertd"));
    }

    @Test
    public void extractGivesTypeAttributesCharsetAndTextCutAtTheLimit() throws Exception {
        // The text file is read by path; the HTML and .docx files below are sent in chunks.
        Map<String, String> txt = extract("t1", "a.txt", false);
        assertEquals("OK", txt.get("status"));
        assertEquals("text/plain", txt.get("type"));
        assertEquals("UTF-8", txt.get("charset"));
        assertEquals("hello plain text", txt.get("text").trim());

        Map<String, String> html = extract("t2", "a.html", true);
        assertEquals("text/html", html.get("type"));
        assertEquals("Greeting", html.get("title"));
        assertEquals("Bob", html.get("author"));
        assertEquals("Hi there", html.get("text").trim());

        Map<String, String> docx = extract("t3", "r.docx", true);
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", docx.get("type"));
        assertEquals("Q Report", docx.get("title"));
        assertEquals("Alice", docx.get("author"));
        // The metadata attribute begins with the title and then the author.
        assertTrue(docx.get("metadata"), docx.get("metadata").startsWith("Q Report Alice"));
        // convertd_extract_max_bytes is 40 here: text past it is dropped, not sent.
        Files.write(new File(dir, "long.txt").toPath(), "0123456789".repeat(10).getBytes(StandardCharsets.UTF_8));
        // 100 bytes exceed the limit of 40, so the daemon sends empty text rather than the first
        // 40 bytes.
        assertEquals("", extract("t4", "long.txt", false).get("text"));
        Files.write(new File(dir, "short.txt").toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        // 10 bytes fit under the limit and come back whole.
        assertEquals("0123456789", extract("t5", "short.txt", false).get("text").trim());
    }

    @Test
    public void extractOfAnEmptyChunkedDocumentIsAnError() throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.write('x');
            out.writeUTF("t6");
            out.writeUTF("");
            out.writeUTF("empty.txt");
            out.writeInt(0);
            // The option count 0 is followed at once by the -1 end marker, so the document has
            // zero bytes.
            out.writeInt(-1);
            out.flush();
            DataInputStream in = new DataInputStream(s.getInputStream());
            assertEquals("ERR", in.readUTF());
            assertEquals("Unable to read source document (Source document has zero length)", in.readUTF());
        }
    }

    @Test
    public void convertWritesHtmlUnderTheCacheDirAndRefusesPathsOutsideIt() throws Exception {
        // The output path "docs/r.html" is resolved under the shared cache directory.
        String[] reply = convert("c1", "docs/r.html", "r.docx");
        assertEquals("OK", reply[0]);
        File html = new File(dir, "cache/docs/r.html");
        // Compared in canonical form, so differing spellings of the same path still match.
        assertEquals(html.getCanonicalPath(), new File(reply[1]).getCanonicalPath());
        String written = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8);
        assertTrue(written, written.contains("<title>Q Report</title>"));
        // The base URL from the request is written into the page as <base href>.
        assertTrue(written, written.contains("<base href=\"http://files.example/doc/\">"));
        assertTrue(written, written.contains("Quarterly report body"));

        // A path with ".." would leave the cache directory. It is refused, and nothing is written
        // beside the temporary folder's files.
        reply = convert("c2", "../outside.html", "a.html");
        assertEquals("ERR", reply[0]);
        assertTrue(reply[1], reply[1].startsWith("Invalid conversion path"));
        assertFalse(new File(dir, "outside.html").exists());
    }

    @Test
    public void convertReadsItsOptionsOffTheStream() throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());
            out.write('c');
            out.writeUTF("c3");
            out.writeUTF("docs/o.html");
            out.writeUTF(new File(dir, "a.html").getPath());
            out.writeUTF("http://files.example/doc/");
            // One option pair is sent. The "ping" that follows only gets its answer if the daemon
            // reads exactly that pair before parsing the next request.
            out.writeInt(1);
            out.writeUTF("charset");
            out.writeUTF("utf-8");
            // the next request on the same connection
            out.write("ping".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            assertEquals("OK", in.readUTF());
            // Discards the written path; only the answer to the ping matters here.
            in.readUTF();
            byte[] ack = new byte[2];
            in.readFully(ack);
            assertEquals("OK", new String(ack, StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void quitShutsTheDaemonDown() throws Exception {
        // A second daemon on its own port, so shutting it down leaves the shared one running for
        // the other tests.
        int secondPort = com.lorlanix.TestServer.freePort();
        Process second = start(writeConfig("second.xml", secondPort, 100));
        // Retries until a connection opens, sends "quit" once, and stops early if the process has
        // already exited.
        for (int i = 0; i < 100 && second.isAlive(); i++) {
            try (Socket s = new Socket("127.0.0.1", secondPort)) {
                s.getOutputStream().write("quit".getBytes(StandardCharsets.US_ASCII));
                break;
            } catch (IOException e) {
                Thread.sleep(200);
            }
        }
        assertTrue("daemon still running", second.waitFor(30, TimeUnit.SECONDS));
        // Exit status 0 shows a normal shutdown rather than a crash.
        assertEquals(0, second.exitValue());
    }

    @Test
    public void verityEngineMainConvertsAndExtracts() throws Exception {
        // Port 0 because only main runs here. Relative file names resolve against dir, which exec
        // sets as the working directory.
        String config = "-Dlorlanix.config=" + writeConfig("main.xml", 0, 1000);
        ProgramRun extract = ProgramRun.exec(dir, ProgramRun.javaCommand(config,
                "com.lorlanix.cs.convertd.VerityEngine", "extract", "r.docx", "r.txt"));
        assertEquals(extract.out, 0, extract.status);
        assertEquals("Quarterly report body", new String(Files.readAllBytes(new File(dir, "r.txt").toPath()),
                StandardCharsets.UTF_8).trim());
        ProgramRun convert = ProgramRun.exec(dir, ProgramRun.javaCommand(config,
                "com.lorlanix.cs.convertd.VerityEngine", "convert", "a.html", "a-out.html"));
        assertEquals(convert.out, 0, convert.status);
        String html = new String(Files.readAllBytes(new File(dir, "a-out.html").toPath()), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<title>Greeting</title>") && html.contains("Hi there"));
    }

    @Test
    public void documentThatDiedInProcessingIsBlacklistedAndRefusedNextTime() throws Exception {
        // The engine reads lorlanix.config, so the property is swapped before construction and
        // restored in finally for whatever runs next in this JVM.
        String previous = System.getProperty("lorlanix.config");
        System.setProperty("lorlanix.config", writeConfig("engine.xml", 0, 1000).getPath());
        try {
            // The engine's base directory is "base-engine.xml", from the config file's name.
            File inprocessing = new File(dir, "base-engine.xml/inprocessing");
            assertTrue(inprocessing.mkdirs());
            // The marker of a document that was being extracted when the daemon died.
            assertTrue(new File(inprocessing, "doc-9").createNewFile());
            VerityEngine engine = new VerityEngine();
            // Bytes that are not a valid .docx document.
            byte[] broken = "PK\003\004 not really a zip".getBytes(StandardCharsets.ISO_8859_1);
            // With doc-9's marker already present, extract returns empty content, adds doc-9 under
            // crash and removes the marker from inprocessing.
            DocumentText text = engine.extract(new ByteArrayInputStream(broken), "broken.docx", "doc-9", null);
            assertEquals(0, text.getContentBytes().length);
            assertTrue(new File(dir, "base-engine.xml/crash/doc-9").exists());
            assertFalse(new File(inprocessing, "doc-9").exists());
            try {
                // Valid text under the same id is still refused, so the block follows the document
                // id, not the content.
                engine.extract(new ByteArrayInputStream("fine".getBytes(StandardCharsets.UTF_8)), "fine.txt", "doc-9", null);
                fail("a blacklisted document was extracted");
            } catch (ConversionException e) {
                assertEquals("Cannot handle this document", e.getMessage());
            }
            // Other documents still go through, and leave no marker behind.
            DocumentText fine = engine.extract(new ByteArrayInputStream("fine".getBytes(StandardCharsets.UTF_8)),
                    "fine.txt", "doc-10", null);
            assertEquals("fine", new String(fine.getContentBytes(), StandardCharsets.UTF_8).trim());
            assertFalse(new File(inprocessing, "doc-10").exists());
        } finally {
            if (previous == null) {
                System.clearProperty("lorlanix.config");
            } else {
                System.setProperty("lorlanix.config", previous);
            }
        }
    }
}
