// Stand-in for the host server's app-specific password: one named password of an account, as the
// account stores it.
package com.lorlanix.cs.account;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.auth.twofactor.AppSpecificPasswordData;

public interface AppSpecificPassword {

    String getName();

    /** The password itself, known only when it was just generated. */
    String getPassword();

    Long getDateCreated();

    /** When it last logged in, or null. */
    Long getDateLastUsed();

    boolean isExpired();

    boolean validate(String providedPassword) throws ServiceException;

    /** Adds it to the account. */
    void store() throws ServiceException;

    /** Records a login with it. */
    void update() throws ServiceException;

    /** Removes it from the account. */
    void revoke() throws ServiceException;

    AppSpecificPasswordData getPasswordData();
}
