// Stand-in for the OnlyOffice document server, on localhost over HTTPS: its conversion service
// (POST /ConvertService.ashx: the document at the url of the signed request, fetched with a signed
// token as the real server fetches it, becomes a PDF of its text, read by Apache Tika and laid out
// with Apache PDFBox), the files it keeps (GET /cache/files/<key>/<name>), and the editor's save,
// which keeps the edited file and posts the callback (status 2 with the file's URL) to the mail
// server. Every token is a JWT (HS256) signed with the secret that it shares with the mail server.
package com.onlyoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.tika.Tika;
import org.apache.tika.exception.TikaException;
import org.json.JSONObject;

public class DocumentServer {

    public static final String CONVERT_PATH = "/ConvertService.ashx";
    public static final String FILES_PATH = "/cache/files/";

    /** The conversion service's error codes: download failed, conversion failed, bad token. */
    static final int ERROR_CONVERSION = -3;
    static final int ERROR_DOWNLOAD = -4;
    static final int ERROR_TOKEN = -8;

    private static final float MARGIN = 50;
    private static final float FONT_SIZE = 11;
    private static final float LEADING = 14;

    private final Key key;
    /** The files kept, each under "<document key>/<file name>". */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private HttpsServer server;

    /** The server of the secret that it shares with the mail server. */
    public DocumentServer(String secret) {
        this.key = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), SignatureAlgorithm.HS256.getJcaName());
    }

    /** Starts on the port of localhost, over HTTPS with the key of the keystore (PKCS12). */
    public DocumentServer start(int port, File keystore, String password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(CONVERT_PATH, this::convert);
        server.createContext(FILES_PATH, this::file);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Where the mail server reaches this server itself. */
    public String getUrl() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    /**
     * Fetches a document as the editor and the conversion do: a GET of its URL with the token of
     * {"payload": {"url": url}} in Authorization.
     */
    public byte[] download(String url) throws IOException {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("url", url);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("Authorization", "Bearer " + sign(payload));
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("GET " + url + ": HTTP " + conn.getResponseCode());
        }
        try (InputStream in = conn.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * What the editor does once its users have saved and closed a document: keeps the edited file
     * under the document's key, then posts status 2 (ready for saving) with the file's URL under
     * publicUrl (where the mail server's users reach this server) to the document's callback URL,
     * the body repeated as the token's payload in Authorization. Returns the mail server's answer;
     * an answer other than HTTP 200 is a failure.
     */
    public String save(String callbackUrl, String documentKey, String publicUrl, String fileName, byte[] content)
            throws IOException {
        files.put(documentKey + "/" + fileName, content);
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("key", documentKey);
        payload.put("status", 2);
        payload.put("url", publicUrl + FILES_PATH + documentKey + "/" + fileName);
        HttpURLConnection conn = (HttpURLConnection) new URL(callbackUrl).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Authorization", "Bearer " + sign(payload));
        try (OutputStream out = conn.getOutputStream()) {
            out.write(new JSONObject(payload).toString().getBytes(StandardCharsets.UTF_8));
        }
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("POST " + callbackUrl + ": HTTP " + conn.getResponseCode());
        }
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private String sign(Map<String, Object> payload) {
        return Jwts.builder().claim("payload", payload).signWith(SignatureAlgorithm.HS256, key).compact();
    }

    /** The conversion service: the request is the token's claims (url, filetype, key, outputtype, title). */
    private void convert(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        JSONObject answer = new JSONObject();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Claims claims;
        try {
            claims = Jwts.parser().setSigningKey(key).parseClaimsJws(auth.substring("Bearer ".length())).getBody();
        } catch (JwtException | IllegalArgumentException | NullPointerException | StringIndexOutOfBoundsException e) {
            send(exchange, 200, "application/json", answer.put("error", ERROR_TOKEN).toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        String documentKey = claims.get("key", String.class);
        byte[] document;
        try {
            document = download(claims.get("url", String.class));
        } catch (IOException e) {
            send(exchange, 200, "application/json", answer.put("error", ERROR_DOWNLOAD).toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            if (!"pdf".equals(claims.get("outputtype", String.class))) {
                throw new TikaException("no conversion to " + claims.get("outputtype", String.class));
            }
            files.put(documentKey + "/output.pdf", toPdf(document, claims.get("title", String.class)));
        } catch (TikaException | IOException e) {
            send(exchange, 200, "application/json", answer.put("error", ERROR_CONVERSION).toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        answer.put("endConvert", true).put("percent", 100).put("fileUrl", getUrl() + FILES_PATH + documentKey + "/output.pdf");
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(FILES_PATH.length());
        byte[] content = files.get(name);
        if (content == null) {
            send(exchange, 404, "text/plain", ("no file " + name).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, name.endsWith(".pdf") ? "application/pdf" : "application/octet-stream", content);
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The document's text in pages of A4, Helvetica, its lines wrapped at the margins. */
    static byte[] toPdf(byte[] document, String title) throws IOException, TikaException {
        String text = new Tika().parseToString(new ByteArrayInputStream(document));
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        float width = PDRectangle.A4.getWidth() - 2 * MARGIN;
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\r?\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : printable(font, paragraph).split(" ")) {
                String longer = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && font.getStringWidth(longer) / 1000 * FONT_SIZE > width) {
                    lines.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(longer);
                }
            }
            lines.add(line.toString());
        }
        int perPage = (int) ((PDRectangle.A4.getHeight() - 2 * MARGIN) / LEADING);
        try (PDDocument pdf = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            pdf.getDocumentInformation().setTitle(title);
            for (int first = 0; first < Math.max(lines.size(), 1); first += perPage) {
                PDPage page = new PDPage(PDRectangle.A4);
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.beginText();
                    content.setFont(font, FONT_SIZE);
                    content.setLeading(LEADING);
                    content.newLineAtOffset(MARGIN, PDRectangle.A4.getHeight() - MARGIN);
                    for (String line : lines.subList(first, Math.min(first + perPage, lines.size()))) {
                        content.showText(line);
                        content.newLine();
                    }
                    content.endText();
                }
            }
            pdf.save(out);
            return out.toByteArray();
        }
    }

    /** The text with each character that the font cannot show as '?', and tabs as spaces. */
    private static String printable(PDType1Font font, String text) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i) == '\t' ? ' ' : text.charAt(i);
            try {
                font.encode(String.valueOf(c));
                sb.append(Character.isISOControl(c) ? '?' : c);
            } catch (IllegalArgumentException e) {
                sb.append('?');
            }
        }
        return sb.toString();
    }
}
