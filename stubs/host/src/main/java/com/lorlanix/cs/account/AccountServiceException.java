// Stand-in for the host server's directory errors.
package com.lorlanix.cs.account;

import com.lorlanix.common.service.ServiceException;

public class AccountServiceException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public static final String NO_SUCH_ACCOUNT = "account.NO_SUCH_ACCOUNT";
    public static final String NO_SUCH_COS = "account.NO_SUCH_COS";
    public static final String NO_SUCH_DOMAIN = "account.NO_SUCH_DOMAIN";
    public static final String ACCOUNT_EXISTS = "account.ACCOUNT_EXISTS";
    public static final String COS_EXISTS = "account.COS_EXISTS";
    public static final String DOMAIN_EXISTS = "account.DOMAIN_EXISTS";
    public static final String AUTH_FAILED = "account.AUTH_FAILED";
    public static final String TWO_FACTOR_AUTH_FAILED = "account.TWO_FACTOR_AUTH_FAILED";
    public static final String MAINTENANCE_MODE = "account.MAINTENANCE_MODE";
    public static final String NO_SUCH_SERVER = "account.NO_SUCH_SERVER";
    public static final String NO_SUCH_DISTRIBUTION_LIST = "account.NO_SUCH_DISTRIBUTION_LIST";

    protected AccountServiceException(String message, String code, boolean isReceiversFault) {
        super(message, code, isReceiversFault);
    }

    public static AccountServiceException MAINTENANCE_MODE() {
        return new AccountServiceException("account is in maintenance mode", MAINTENANCE_MODE, true);
    }

    /** A failed login: the account's name, the name that the client gave and the reason, for the log. */
    public static class AuthFailedServiceException extends AccountServiceException {

        private static final long serialVersionUID = 1L;

        private final String reason;

        AuthFailedServiceException(String acctName, String namePassedIn, String reason, String code) {
            super("authentication failed for [" + (namePassedIn == null ? acctName : namePassedIn) + "]", code, false);
            this.reason = reason;
        }

        public String getReason() {
            return reason;
        }

        public static AuthFailedServiceException AUTH_FAILED(String acctName, String reason) {
            return new AuthFailedServiceException(acctName, acctName, reason, AUTH_FAILED);
        }

        public static AuthFailedServiceException TWO_FACTOR_AUTH_FAILED(String acctName, String namePassedIn, String reason) {
            return new AuthFailedServiceException(acctName, namePassedIn, reason, TWO_FACTOR_AUTH_FAILED);
        }
    }
    public static AccountServiceException NO_SUCH_ACCOUNT(String name) {
        return new AccountServiceException("no such account: " + name, NO_SUCH_ACCOUNT, false);
    }

    public static AccountServiceException NO_SUCH_COS(String name) {
        return new AccountServiceException("no such cos: " + name, NO_SUCH_COS, false);
    }

    public static AccountServiceException NO_SUCH_DOMAIN(String name) {
        return new AccountServiceException("no such domain: " + name, NO_SUCH_DOMAIN, false);
    }

    public static AccountServiceException ACCOUNT_EXISTS(String name) {
        return new AccountServiceException("email address already exists: " + name, ACCOUNT_EXISTS, false);
    }

    public static AccountServiceException COS_EXISTS(String name) {
        return new AccountServiceException("cos already exists: " + name, COS_EXISTS, false);
    }

    public static AccountServiceException DOMAIN_EXISTS(String name) {
        return new AccountServiceException("domain already exists: " + name, DOMAIN_EXISTS, false);
    }

    public static AccountServiceException NO_SUCH_DISTRIBUTION_LIST(String name) {
        return new AccountServiceException("no such distribution list: " + name, NO_SUCH_DISTRIBUTION_LIST, false);
    }

    public static AccountServiceException NO_SUCH_SERVER(String name) {
        return new AccountServiceException("no such server: " + name, NO_SUCH_SERVER, false);
    }

    public static AccountServiceException AUTH_FAILED(String name) {
        return new AccountServiceException("authentication failed for " + name, AUTH_FAILED, false);
    }
}
