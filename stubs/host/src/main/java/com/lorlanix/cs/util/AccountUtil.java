// Stand-in for the host server's account helpers.
package com.lorlanix.cs.util;

import com.lorlanix.common.service.ServiceException;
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

    /** The SOAP address of the server of the account's mailbox (this one). */
    public static String getSoapUri(Account account) throws ServiceException {
        return com.lorlanix.cs.httpclient.URLUtil.getSoapURL(account.getServer(), false);
    }

    /** Whether the address is one of the account's: its name, an alias, or an address it may send as. */
    public static boolean addressMatchesAccountOrSendAs(Account account, String address) throws ServiceException {
        if (address == null) {
            return false;
        }
        java.util.List<String> addresses = new java.util.ArrayList<>();
        addresses.add(account.getName());
        addresses.addAll(java.util.Arrays.asList(account.getAliases()));
        addresses.addAll(java.util.Arrays.asList(account.getAllowFromAddress()));
        for (String own : addresses) {
            if (own.equalsIgnoreCase(address.trim())) {
                return true;
            }
        }
        return false;
    }

    /** Refuses sending mail when the account's mailbox is over its quota (lorlanixMailQuota bytes, 0 none). */
    public static void checkQuotaWhenSendMail(com.lorlanix.cs.mailbox.Mailbox mbox) throws ServiceException {
        long quota = mbox.getAccount().getLongAttr("lorlanixMailQuota", 0);
        if (quota > 0 && mbox.getSize() > quota) {
            throw com.lorlanix.cs.mailbox.MailServiceException.QUOTA_EXCEEDED(quota);
        }
    }

    /** Whether the address is one of the account's own: its name or an alias. */
    public static boolean addressMatchesAccount(Account account, String address) throws ServiceException {
        if (address == null) {
            return false;
        }
        if (account.getName().equalsIgnoreCase(address.trim())) {
            return true;
        }
        for (String alias : account.getAliases()) {
            if (alias.equalsIgnoreCase(address.trim())) {
                return true;
            }
        }
        return false;
    }
}
