// Stand-in for the host server's auth token provider.
package com.lorlanix.cs.service;

import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AuthToken;

public final class AuthProvider {

    private AuthProvider() {
    }

    public static AuthToken getAuthToken(Account account, AuthToken.Usage usage) {
        return AuthToken.issue(account.getId(), false, usage);
    }

    public static AuthToken getAuthToken(Account account) {
        return getAuthToken(account, AuthToken.Usage.AUTH);
    }

    /** The token that the server issued with this value. */
    public static AuthToken getAuthToken(String encoded) throws com.lorlanix.cs.account.AuthTokenException {
        AuthToken token = AuthToken.getAuthToken(encoded);
        if (token == null) {
            throw new com.lorlanix.cs.account.AuthTokenException("unknown or expired auth token");
        }
        return token;
    }

    /**
     * The token of the request's auth cookie (the admin one when isAdminReq), or null when it has
     * none; a cookie with a token that the server does not take is a failure.
     */
    public static AuthToken getAuthToken(javax.servlet.http.HttpServletRequest req, boolean isAdminReq)
            throws com.lorlanix.cs.account.AuthTokenException {
        String name = isAdminReq ? com.lorlanix.common.auth.ZAuthToken.COOKIE_ADMIN_AUTH_TOKEN
                : com.lorlanix.common.auth.ZAuthToken.COOKIE_AUTH_TOKEN;
        if (req.getCookies() != null) {
            for (javax.servlet.http.Cookie cookie : req.getCookies()) {
                if (cookie.getName().equals(name)) {
                    return getAuthToken(cookie.getValue());
                }
            }
        }
        return null;
    }

    /** The account of a live token of that use. */
    public static Account validateAuthToken(com.lorlanix.cs.account.Provisioning prov, AuthToken authToken,
            boolean addToLoggingContext, AuthToken.Usage usage) throws com.lorlanix.common.service.ServiceException {
        if (authToken.isExpired() || AuthToken.getAuthToken(authToken.getEncoded()) == null) {
            throw com.lorlanix.common.service.ServiceException.AUTH_EXPIRED();
        }
        if (authToken.getUsage() != usage) {
            throw com.lorlanix.cs.account.AccountServiceException.AuthFailedServiceException.AUTH_FAILED(
                    authToken.getAccountId(), "auth token is not for " + usage);
        }
        Account account = prov.get(com.lorlanix.common.account.Key.AccountBy.id, authToken.getAccountId());
        if (account == null) {
            throw com.lorlanix.cs.account.AccountServiceException.NO_SUCH_ACCOUNT(authToken.getAccountId());
        }
        if (addToLoggingContext) {
            com.lorlanix.common.util.LorlanixLog.addAccountNameToContext(account.getName());
        }
        return account;
    }
}
