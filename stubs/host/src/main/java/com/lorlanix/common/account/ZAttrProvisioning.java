// Stand-in for the host server's attribute values: the states of an account and when it sends
// read receipts.
package com.lorlanix.common.account;

public class ZAttrProvisioning {

    /** The values of lorlanixAccountStatus. */
    public enum AccountStatus {
        active, maintenance, locked, closed, lockout, pending
    }

    /** The values of lorlanixPrefMailSendReadReceipts. */
    public enum PrefMailSendReadReceipts {
        always, never, prompt;

        public boolean isAlways() {
            return this == always;
        }
    }
}
