// Stand-in for the host server's JavaMail session: one session for parsing and building messages
// (this stand-in has no SMTP relay; SendMsg delivers to local mailboxes).
package com.lorlanix.cs.util;

import java.util.Properties;

import javax.mail.Session;

public final class JMSession {

    private static final Session SESSION = Session.getInstance(new Properties());

    private JMSession() {
    }

    public static Session getSession() {
        return SESSION;
    }

    /** The session for sending the account's mail: the one session, since this server sends through no relay. */
    public static Session getSmtpSession(com.lorlanix.cs.account.Account account) {
        return SESSION;
    }
}
