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
    public static final String NO_SUCH_SERVER = "account.NO_SUCH_SERVER";

    protected AccountServiceException(String message, String code, boolean isReceiversFault) {
        super(message, code, isReceiversFault);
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

    public static AccountServiceException NO_SUCH_SERVER(String name) {
        return new AccountServiceException("no such server: " + name, NO_SUCH_SERVER, false);
    }

    public static AccountServiceException AUTH_FAILED(String name) {
        return new AccountServiceException("authentication failed for " + name, AUTH_FAILED, false);
    }
}
