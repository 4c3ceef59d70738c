// Stand-in for the host server's account helpers.
package com.lorlanix.cs.util;

import com.lorlanix.cs.account.Account;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.InternetAddress;

public final class AccountUtil {

    private AccountUtil() {
    }

    /** The account's address with its display name, when it has one. */
    public static InternetAddress getFriendlyEmailAddress(Account account) {
        try {
            return new InternetAddress(account.getName(), account.getAttr("displayName"), "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
