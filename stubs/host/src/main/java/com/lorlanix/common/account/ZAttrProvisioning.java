// Stand-in for the host server's attribute values: the states of an account and when it sends
// read receipts.
package com.lorlanix.common.account;

public class ZAttrProvisioning {

    public static final String A_mail = "mail";
    /** The domain of a login name without one. */
    public static final String A_lorlanixDefaultDomainName = "lorlanixDefaultDomainName";
    /** The out-of-office reply: whether it is on, its text, and the time span it is on for (generalized time). */
    public static final String A_lorlanixPrefOutOfOfficeReplyEnabled = "lorlanixPrefOutOfOfficeReplyEnabled";
    public static final String A_lorlanixPrefOutOfOfficeReply = "lorlanixPrefOutOfOfficeReply";
    public static final String A_lorlanixPrefOutOfOfficeFromDate = "lorlanixPrefOutOfOfficeFromDate";
    public static final String A_lorlanixPrefOutOfOfficeUntilDate = "lorlanixPrefOutOfOfficeUntilDate";
    /** The reply to senders outside the domain: whether it is on, its text, and whether they get none. */
    public static final String A_lorlanixPrefOutOfOfficeExternalReplyEnabled = "lorlanixPrefOutOfOfficeExternalReplyEnabled";
    public static final String A_lorlanixPrefOutOfOfficeExternalReply = "lorlanixPrefOutOfOfficeExternalReply";
    public static final String A_lorlanixPrefOutOfOfficeSuppressExternalReply = "lorlanixPrefOutOfOfficeSuppressExternalReply";
    /** Which outside senders get the external reply (a PrefExternalSendersType). */
    public static final String A_lorlanixPrefExternalSendersType = "lorlanixPrefExternalSendersType";

    /** The values of lorlanixPrefExternalSendersType: all outside senders, those in the address book, or those not in it. */
    public enum PrefExternalSendersType {
        ALL, ALLNOTINAB, INAB;

        public boolean isALL() {
            return this == ALL;
        }

        public boolean isALLNOTINAB() {
            return this == ALLNOTINAB;
        }

        public boolean isINAB() {
            return this == INAB;
        }
    }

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
