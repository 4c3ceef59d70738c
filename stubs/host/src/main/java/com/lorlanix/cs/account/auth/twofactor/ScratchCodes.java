// Stand-in for the host server's scratch codes: an account's one-time codes in place of its second factor.
package com.lorlanix.cs.account.auth.twofactor;

import com.lorlanix.common.service.ServiceException;

import java.util.List;

public interface ScratchCodes {

    /** The codes that the account has not used yet. */
    List<String> getCodes() throws ServiceException;

    /** Makes a new set of codes as the config says, in place of the old one, and returns it. */
    List<String> generateCodes(TwoFactorAuth.CredentialConfig config) throws ServiceException;
}
