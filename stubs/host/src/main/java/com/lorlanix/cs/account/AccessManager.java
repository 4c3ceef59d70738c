// Stand-in for the host server's access manager: what the holder of an auth token administers.
package com.lorlanix.cs.account;

import com.lorlanix.common.service.ServiceException;

public class AccessManager {

    private static final AccessManager INSTANCE = new AccessManager();

    public static AccessManager getInstance() {
        return INSTANCE;
    }

    /** Whether the token's account administers its own domain only (a domain admin, not a global one). */
    public boolean isDomainAdminOnly(AuthToken authToken) throws ServiceException {
        if (authToken == null) {
            return false;
        }
        Account account = authToken.getAccount();
        return account != null && account.getBooleanAttr("lorlanixIsDomainAdminAccount", false)
                && !account.getBooleanAttr("lorlanixIsAdminAccount", false);
    }

    /** The domain of the token's account. */
    public Domain getDomain(AuthToken authToken) throws ServiceException {
        return Provisioning.getInstance().getDomain(authToken.getAccount());
    }
}
