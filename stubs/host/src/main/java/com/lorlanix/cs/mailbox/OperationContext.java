// Stand-in for the host server's operation context: who a mailbox operation runs for.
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
}
