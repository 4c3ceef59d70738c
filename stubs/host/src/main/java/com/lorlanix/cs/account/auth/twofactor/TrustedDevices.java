// Stand-in for the host server's trusted devices: devices whose token stands in for an account's second factor.
package com.lorlanix.cs.account.auth.twofactor;

import com.lorlanix.common.service.ServiceException;

public interface TrustedDevices {

    /** Trusts the device of the current login and returns its token. */
    String registerTrustedDevice() throws ServiceException;

    /** Whether the token is that of a device that the account still trusts. */
    boolean verifyTrustedDevice(String token) throws ServiceException;
}
