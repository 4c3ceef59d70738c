// Stand-in for the host server's operation context: who a mailbox operation runs for, from which
// address and user agent, and when it began.
package com.lorlanix.cs.mailbox;

import com.lorlanix.cs.account.Account;

public class OperationContext {

    private final String accountId;
    private boolean usingAdminPrivileges;

    public OperationContext(Mailbox mbox) {
        this.accountId = mbox.getAccountId();
    }

    public OperationContext(String accountId) {
        this.accountId = accountId;
    }

    public OperationContext(Account account) {
        this.accountId = account.getId();
    }

    /** For the holder of the token; an admin token's operations use admin privileges. */
    public OperationContext(com.lorlanix.cs.account.AuthToken authToken) {
        this.accountId = authToken.getAccountId();
        this.usingAdminPrivileges = authToken.isAdmin();
        this.authToken = authToken;
    }

    /** The token that the operation was made with, or null when it was made without one. */
    private com.lorlanix.cs.account.AuthToken authToken;

    public com.lorlanix.cs.account.AuthToken getAuthToken() {
        return authToken;
    }

    public boolean isUsingAdminPrivileges() {
        return usingAdminPrivileges;
    }
    public String getAuthenticatedUserId() {
        return accountId;
    }

    /** The SOAP protocol of the reply that the operation is for. */
    public com.lorlanix.common.soap.SoapProtocol getmResponseProtocol() {
        return com.lorlanix.common.soap.SoapProtocol.Soap12;
    }

    private final long timestamp = System.currentTimeMillis();
    private String requestIP;
    private String userAgent;

    /** The account that the operation runs for. */
    public Account getAuthenticatedUser() throws com.lorlanix.common.service.ServiceException {
        Account account = com.lorlanix.cs.account.Provisioning.getInstance().get(
                com.lorlanix.common.account.Key.AccountBy.id, accountId);
        if (account == null) {
            throw com.lorlanix.cs.account.AccountServiceException.NO_SUCH_ACCOUNT(accountId);
        }
        return account;
    }

    /** When the operation began, in milliseconds. */
    public long getTimestamp() {
        return timestamp;
    }

    public String getRequestIP() {
        return requestIP;
    }

    public OperationContext setRequestIP(String requestIP) {
        this.requestIP = requestIP;
        return this;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public OperationContext setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }
}
