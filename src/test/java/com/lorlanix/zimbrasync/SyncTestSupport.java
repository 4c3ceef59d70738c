/*
 * Shared helpers that let the sync tests act as a device over HTTP. start() brings up the test
 * server on every call, but it creates the test domain and registers the services and handler only
 * on its first call. account() creates uniquely named accounts in that domain. Client builds each
 * request's query string, Basic credentials and protocol headers, and returns the status, headers
 * and body. wbxml() turns a Body callback into request bytes. Tests call start() before the rest,
 * because accounts need the domain and requests need the handler.
 */
package com.lorlanix.zimbrasync;

import com.lorlanix.TestServer;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.extension.ExtensionDispatcherServlet;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.soap.SoapServlet;
import com.lorlanix.zimbrasync.service.LorlanixSyncService;
import com.lorlanix.zimbrasync.service.admin.LorlanixSyncAdminService;
import com.lorlanix.zimbrasync.wbxml.Node;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives the ActiveSync servlet as a device does. The extension needs a licensed feature and
 * refuses to load, so this registers what its init() registers after the licence check: the user
 * and admin SOAP services and the HTTP handler at the extension's path.
 */
public final class SyncTestSupport {

    public static final String DOMAIN = "sync.test";
    public static final String PASSWORD = "secret1";
    /**
     * Static and read only under the class lock, so repeat start() calls from several test classes
     * register once and create the domain once.
     */
    private static boolean registered;
    private static int accounts;

    private SyncTestSupport() {
    }

    public static synchronized void start() throws Exception {
        // Runs on every call. Only the registration below is guarded.
        TestServer.start();
        if (!registered) {
            Provisioning.getInstance().createDomain(DOMAIN, new HashMap<>());
            // Used only as the key for the handler registration below.
            LorlanixSync ext = new LorlanixSync();
            SoapServlet.addService(LorlanixSync.SOAP_SERVLET, new LorlanixSyncService());
            SoapServlet.addService(LorlanixSync.ADMIN_SERVLET, new LorlanixSyncAdminService());
            ExtensionDispatcherServlet.register(ext, new LorlanixSync.HttpHandler());
            registered = true;
        }
    }

    /** A new account of its own (a system resource, as seat-taking accounts need a licence). */
    public static synchronized Account account(String name) throws Exception {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put(Provisioning.A_lorlanixIsSystemResource, "TRUE");
        attrs.put("lorlanixFeatureMobileSyncEnabled", "TRUE");
        // The pre-increment makes the numbering start at 1.
        return Provisioning.getInstance().createAccount(name + (++accounts) + "@" + DOMAIN, PASSWORD, attrs);
    }

    public static Mailbox mailbox(Account account) throws Exception {
        return MailboxManager.getInstance().getMailboxByAccount(account);
    }

    /** A device of one account: each request names its user, device id and type. */
    public static class Client {
        public final Account account;
        public final String deviceId;
        /**
         * Public and mutable, so a test can send another protocol version or a wrong password for
         * one request.
         */
        public String version = "14.1";
        public String password = PASSWORD;
        /**
         * Applied after the default headers. setRequestProperty replaces a header of the same
         * name, so an entry here overrides a default.
         */
        public final Map<String, String> headers = new HashMap<>();

        public Client(Account account, String deviceId) {
            this.account = account;
            this.deviceId = deviceId;
        }

        /**
         * Sends one request and reads the whole answer whatever the status. Names and values in
         * params go into the URL as given, with no encoding.
         */
        public Response send(String method, String cmd, byte[] body, String... params) throws IOException {
            StringBuilder query = new StringBuilder("?User=").append(account.getName())
                    .append("&DeviceId=").append(deviceId).append("&DeviceType=TestPhone");
            if (cmd != null) {
                query.append("&Cmd=").append(cmd);
            }
            // Takes params as name/value pairs. An odd trailing name has no value and is left out:
            // ("Foo", "1", "Bar") adds only "&Foo=1".
            for (int i = 0; i + 1 < params.length; i += 2) {
                query.append('&').append(params[i]).append('=').append(params[i + 1]);
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(TestServer.httpUrl()
                    + "/service/extension/zimbrasync" + query).openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (account.getName() + ":" + password).getBytes(StandardCharsets.UTF_8)));
            conn.setRequestProperty("MS-ASProtocolVersion", version);
            conn.setRequestProperty("User-Agent", "TestPhone/1.0");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            // With no body there is neither a Content-Type nor an output stream, so a request
            // without a body sends neither.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/vnd.ms-sync.wbxml");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            Response response = new Response();
            // getResponseCode finishes the exchange, so the status is known before choosing which
            // stream to read.
            response.status = conn.getResponseCode();
            response.headers = conn.getHeaderFields();
            // For status 400 and above, getInputStream throws, so the error stream is read
            // instead. That stream can be null, which becomes an empty body.
            try (InputStream in = response.status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                response.body = in == null ? new byte[0] : in.readAllBytes();
            }
            return response;
        }

        /** A POST of one command with a WBXML body; throws unless the answer is 200. */
        public Node post(String cmd, byte[] body, String... params) throws IOException {
            Response response = send("POST", cmd, body, params);
            if (response.status != 200) {
                throw new IOException(cmd + " answered " + response.status + ": "
                        + new String(response.body, StandardCharsets.UTF_8));
            }
            // A 200 with an empty body gives null rather than a parsed Node. Callers that chain
            // text() on the result need a body.
            return response.body.length == 0 ? null : Node.parse(response.body);
        }
    }

    public static class Response {
        public int status;
        public Map<String, List<String>> headers;
        public byte[] body;

        public String header(String name) {
            List<String> values = headers.get(name);
            // Gives only the first value of the header, or null when the header is absent.
            return values == null ? null : values.get(0);
        }
    }

    /** Writes a WBXML body: each call gets a fresh serializer over a buffer. */
    public interface Body {
        void write(BinarySerializer out) throws Exception;
    }

    public static byte[] wbxml(Body body) throws Exception {
        // A new buffer and serializer for each call, so nothing written for one body carries over
        // into the next.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        BinarySerializer out = new BinarySerializer(buffer);
        body.write(out);
        return buffer.toByteArray();
    }
}
