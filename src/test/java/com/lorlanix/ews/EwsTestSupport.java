package com.lorlanix.ews;

import com.lorlanix.TestServer;
import com.lorlanix.common.calendar.WellKnownTimeZones;
import com.lorlanix.common.localconfig.LC;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.extension.ExtensionDispatcherServlet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls the EWS endpoint as a client does. The extension needs a licensed feature and refuses to
 * load, so this registers what its init() registers after the licence check: the HTTP handler at
 * the extension's path, with the time zones it loads.
 */
public final class EwsTestSupport {

    public static final String DOMAIN = "ews.test";
    public static final String PASSWORD = "secret1";
    private static boolean registered;
    private static int accounts;

    private EwsTestSupport() {
    }

    public static synchronized void start() throws Exception {
        TestServer.start();
        if (!registered) {
            Provisioning.getInstance().createDomain(DOMAIN, new HashMap<>());
            ExtensionDispatcherServlet.register(new LorlanixEws(), new LorlanixEws.EwsHttpHandler());
            WellKnownTimeZones.loadFromFile(new File(LC.timezone_file.value()));
            registered = true;
        }
    }

    /** A new account of its own (a system resource, as seat-taking accounts need a licence). */
    public static synchronized Account account(String name) throws Exception {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put(Provisioning.A_lorlanixIsSystemResource, "TRUE");
        return Provisioning.getInstance().createAccount(name + (++accounts) + "@" + DOMAIN, PASSWORD, attrs);
    }

    public static String url() {
        return TestServer.httpUrl() + "/service/extension/zimbraews";
    }

    /** Posts a SOAP body (the elements inside soap:Body) with the account's Basic credentials. */
    public static String call(Account account, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url()).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (account.getName() + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
        String envelope = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\""
                + " xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\">"
                + "<soap:Header><t:RequestServerVersion Version=\"Exchange2010\"/></soap:Header>"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
        try (OutputStream out = conn.getOutputStream()) {
            out.write(envelope.getBytes(StandardCharsets.UTF_8));
        }
        int status = conn.getResponseCode();
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status != 200) {
                throw new IOException(status + ": " + text);
            }
            return text;
        }
    }
}
