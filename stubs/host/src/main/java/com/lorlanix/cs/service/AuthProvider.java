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
}
