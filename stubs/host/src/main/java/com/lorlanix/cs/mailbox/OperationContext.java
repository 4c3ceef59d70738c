// Stand-in for the host server's operation context: who a mailbox operation runs for.
package com.lorlanix.cs.mailbox;

import com.lorlanix.cs.account.Account;

public class OperationContext {

    private final String accountId;

    public OperationContext(Mailbox mbox) {
        this.accountId = mbox.getAccountId();
    }

    public OperationContext(Account account) {
        this.accountId = account.getId();
    }

    public String getAuthenticatedUserId() {
        return accountId;
    }
}
