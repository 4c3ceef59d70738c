/*
 * Posts one fixed GetFolder envelope over HTTP to the server that EwsTestSupport starts and checks
 * the status code that each mix of Basic credentials and Content-Type gets. A one-time class setup
 * starts the server and fetches the shared account before any test posts. The refusal test ends by
 * locking that account. The password test registers the cache-clearing listener before it changes
 * a password. Both tests rely on their steps running in the order written.
 */
package com.lorlanix.ews;

import static org.junit.Assert.assertEquals;

import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.ldap.ChangePasswordListener;
import com.lorlanix.ews.auth.LorlanixAuthentication;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** The endpoint refuses requests without valid Basic credentials (401) and bodies that are not XML (415). */
public class EwsAuthTest {

    /**
     * GetFolder on the inbox, asking for ids only; every request sends this same body, so a 415
     * can come only from the Content-Type header.
     */
    private static final String GET_FOLDER = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\""
            + " xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\"><soap:Body>"
            + "<m:GetFolder><m:FolderShape><t:BaseShape>IdOnly</t:BaseShape></m:FolderShape>"
            + "<m:FolderIds><t:DistinguishedFolderId Id=\"inbox\"/></m:FolderIds></m:GetFolder></soap:Body></soap:Envelope>";

    private static Account account;

    @BeforeClass
    public static void setUp() throws Exception {
        EwsTestSupport.start();
        account = EwsTestSupport.account("auth");
    }

    /**
     * Returns the status code alone: getResponseCode reports a 401 or 415 without throwing,
     * whereas reading the response body of an error status would throw. A null user sends no
     * Authorization header at all.
     */
    private static int post(String user, String password, String contentType) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(EwsTestSupport.url()).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", contentType);
        if (user != null) {
            // Basic credentials: Base64 of user:password encoded as UTF-8.
            conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(GET_FOLDER.getBytes(StandardCharsets.UTF_8));
        }
        return conn.getResponseCode();
    }

    @Test
    public void refusals() throws Exception {
        // The valid login comes first to show that the account and body are accepted, so each
        // refusal below is caused only by the one thing it changes.
        assertEquals(200, post(account.getName(), EwsTestSupport.PASSWORD, "text/xml; charset=utf-8"));
        assertEquals(401, post(null, null, "text/xml; charset=utf-8"));
        assertEquals(401, post(account.getName(), "wrong", "text/xml; charset=utf-8"));
        // An unknown address with the shared password; "text/xml" without a charset is also
        // accepted, as later 200s show.
        assertEquals(401, post("nobody@" + EwsTestSupport.DOMAIN, EwsTestSupport.PASSWORD, "text/xml"));
        // The right credentials but a non-XML media type give 415, not 401.
        assertEquals(415, post(account.getName(), EwsTestSupport.PASSWORD, "text/plain"));
        assertEquals(415, post(account.getName(), EwsTestSupport.PASSWORD, "application/x-www-form-urlencoded"));
        // An account that is no longer active is refused although its password is cached.
        Provisioning.getInstance().modifyAttrs(account, Map.of("lorlanixAccountStatus", "locked"));
        // Locking is kept last because every earlier post in this method needs the account active.
        assertEquals(401, post(account.getName(), EwsTestSupport.PASSWORD, "text/xml"));
    }

    /** A changed password ends the cached one, for an account whose mail address is not its name. */
    @Test
    public void passwordChangeEndsCachedPassword() throws Exception {
        // Registered before the password change so that changePassword reaches it; the later 401
        // for the old password depends on this listener.
        ChangePasswordListener.registerInternal(ChangePasswordListener.InternalChangePasswordListenerId.CPL_REMOVE_EWS_PWD_CACHE_ENTRY,
                new LorlanixAuthentication.EwsPasswordChangeListener());
        Account a = EwsTestSupport.account("pwchange");
        Provisioning.getInstance().modifyAttrs(a, Map.of("mail", "first.last@" + EwsTestSupport.DOMAIN));
        // This 200 puts the old password in the cache, which the change must then end.
        assertEquals(200, post(a.getName(), EwsTestSupport.PASSWORD, "text/xml"));
        Provisioning.getInstance().changePassword(a, EwsTestSupport.PASSWORD, "secret2");
        assertEquals(401, post(a.getName(), EwsTestSupport.PASSWORD, "text/xml"));
        assertEquals(200, post(a.getName(), "secret2", "text/xml"));
    }
}
