// Stand-in for the host server's auth token: an opaque value that this server issued for an
// account (or the admin), with its use and expiry, kept in memory.
package com.lorlanix.cs.account;

import com.lorlanix.common.auth.ZAuthToken;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class AuthToken {

    public enum Usage {
        AUTH, ENABLE_TWO_FACTOR_AUTH, TWO_FACTOR_AUTH, RESET_PASSWORD
    }

    private static final Map<String, AuthToken> ISSUED = new ConcurrentHashMap<>();
    private static final long LIFETIME = TimeUnit.HOURS.toMillis(12);

    private final String value = UUID.randomUUID().toString().replace("-", "");
    private final String accountId;
    private final boolean admin;
    private final Usage usage;
    private final long expires;

    AuthToken(String accountId, boolean admin, Usage usage) {
        this.accountId = accountId;
        this.admin = admin;
        this.usage = usage;
        this.expires = System.currentTimeMillis() + LIFETIME;
        ISSUED.put(value, this);
    }

    /** Issues a token for an account, or for the admin when admin is true. */
    public static AuthToken issue(String accountId, boolean admin, Usage usage) {
        return new AuthToken(accountId, admin, usage);
    }

    /** The token with this value, or null when it is unknown or expired. */
    public static AuthToken getAuthToken(String value) {
        AuthToken token = value == null ? null : ISSUED.get(value);
        return token == null || token.isExpired() ? null : token;
    }

    /** Ends the token: the server no longer takes it. */
    public void deRegister() {
        ISSUED.remove(value);
    }
    public String getAccountId() {
        return accountId;
    }

    /** The account that the token is for. */
    public Account getAccount() throws com.lorlanix.common.service.ServiceException {
        Account account = Provisioning.getInstance().get(com.lorlanix.common.account.Key.AccountBy.id, accountId);
        if (account == null) {
            throw AccountServiceException.NO_SUCH_ACCOUNT(accountId);
        }
        return account;
    }

    public boolean isAdmin() {
        return admin;
    }

    public Usage getUsage() {
        return usage;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() > expires;
    }

    public long getExpires() {
        return expires;
    }

    public String getEncoded() {
        return value;
    }

    public void encode(Map<String, String> cookies, boolean isAdmin) {
        cookies.putAll(toZAuthToken().cookieMap(isAdmin));
    }

    /** Logs the holder in on the response: the auth cookie, for the server's whole path, HTTP only. */
    public void encode(javax.servlet.http.HttpServletResponse resp, boolean isAdmin, boolean secureCookie) {
        for (Map.Entry<String, String> entry : toZAuthToken().cookieMap(isAdmin).entrySet()) {
            javax.servlet.http.Cookie cookie = new javax.servlet.http.Cookie(entry.getKey(), entry.getValue());
            cookie.setPath("/");
            cookie.setHttpOnly(true);
            cookie.setSecure(secureCookie);
            resp.addCookie(cookie);
        }
    }

    public ZAuthToken toZAuthToken() {
        return new ZAuthToken(value);
    }
}
