// Stand-in for the host server's auth context: the keys of what a login tells about itself, and the
// protocols that log in.
package com.lorlanix.cs.account.auth;

public final class AuthContext {

    public static final String AC_ORIGINATING_CLIENT_IP = "ocip";
    public static final String AC_REMOTE_IP = "remoteip";
    public static final String AC_ACCOUNT_NAME_PASSEDIN = "anp";
    public static final String AC_USER_AGENT = "ua";

    public enum Protocol {
        soap, imap, pop3, http_basic, zsync
    }

    private AuthContext() {
    }
}
