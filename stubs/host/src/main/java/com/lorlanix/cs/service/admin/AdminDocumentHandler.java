// Stand-in for the host server's admin SOAP handler: needs an admin token, which holds every right.
package com.lorlanix.cs.service.admin;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AccountServiceException;
import com.lorlanix.cs.account.Server;
import com.lorlanix.cs.account.accesscontrol.AdminRight;
import com.lorlanix.soap.DocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;

import java.util.List;
import java.util.Map;

public abstract class AdminDocumentHandler extends DocumentHandler {

    @Override
    public boolean needsAdminAuth(Map<String, Object> context) {
        return true;
    }

    public boolean domainAuthSufficient(Map<String, Object> context) {
        return false;
    }

    protected void checkRight(LorlanixSoapContext zsc, Map<String, Object> context, Object target, AdminRight right)
            throws ServiceException {
        if (zsc.getAuthToken() == null || !zsc.getAuthToken().isAdmin()) {
            throw ServiceException.PERM_DENIED("need right " + right);
        }
    }

    /** Refuses an unknown server as the server does, then checks the right. */
    protected void defendAgainstServerNameHarvesting(Server server, Key.ServerBy by, String value,
            LorlanixSoapContext zsc, AdminRight right) throws ServiceException {
        if (server == null) {
            throw AccountServiceException.NO_SUCH_SERVER(value);
        }
        checkRight(zsc, null, server, right);
    }

    public void docRights(List<AdminRight> relatedRights, List<String> notes) {
    }

    /**
     * The path of the request's element that names the account it is for, which the server sends
     * the request on to the server of; none here, where this server holds every account.
     */
    protected String[] getProxiedAccountElementPath() {
        return null;
    }

    /** Refuses an unknown account as the server does (with no hint whether it exists), then checks the right. */
    protected void defendAgainstAccountHarvesting(Account account, Key.AccountBy by, String value,
            LorlanixSoapContext zsc, AdminRight right) throws ServiceException {
        if (account == null) {
            throw AccountServiceException.NO_SUCH_ACCOUNT(value);
        }
        checkRight(zsc, null, account, right);
    }
}
