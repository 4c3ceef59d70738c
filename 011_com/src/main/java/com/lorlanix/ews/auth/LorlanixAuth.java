package com.lorlanix.ews.auth;

import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.Mailbox;

/**
 * Authentication context of one EWS request: the user name from the Basic header, whether it was
 * authorized, the account and, for an account on this server, its mailbox, and the client's IPs
 * and user agent.
 */
public class LorlanixAuth {

    private String userName;
    private boolean authorized;
    private Account account;
    private Mailbox mailbox;
    private String clientIp;
    private String remoteIp;
    private String userAgent;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public Mailbox getMailbox() {
        return mailbox;
    }

    public void setMailbox(Mailbox mailbox) {
        this.mailbox = mailbox;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public String toString() {
        return "LorlanixAuth [userName=" + userName + ", authorized=" + authorized + ", clientIp=" + clientIp
            + ", remoteIp=" + remoteIp + ", userAgent=" + userAgent + "]";
    }
}
