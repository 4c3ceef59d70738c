// Stand-in for the host server's app-specific passwords: how an account's apps log in without a second factor.
package com.lorlanix.cs.account.auth.twofactor;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.AppSpecificPassword;

import java.util.Set;

public interface AppSpecificPasswords {

    /** Whether the account may log in with them. */
    boolean isEnabled() throws ServiceException;

    /** Checks a login's password against them; throws when none matches. */
    void authenticate(String providedPassword) throws ServiceException;

    AppSpecificPassword generatePassword(String name) throws ServiceException;

    Set<AppSpecificPasswordData> getPasswords() throws ServiceException;

    void revoke(String name) throws ServiceException;

    void revokeAll() throws ServiceException;

    /** The name of the app whose password it is, or null. */
    String getAppNameByPassword(String password) throws ServiceException;
}
