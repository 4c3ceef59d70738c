/*
 * Clears the pending emailed two-factor code on an account and reports the outcome as a status
 * name rather than as an exception.
 */
package com.lorlanix.cs.twofactor.service;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.OperationContext;

public class ResetCodeMethod implements TwoFactorAuthMethod {

    @Override
    public String doOperation(OperationContext octxt, Account account) throws ServiceException {
        try {
            TwoFactorAuthCodeUtil.resetCodeForEmailMethod(account);
        } catch (ServiceException e) {
            LorlanixLog.extensions.error("Error in resetting code", e);
            return Status.RESET_FAILED.name();
        }
        return Status.RESET_SUCCEEDED.name();
    }

}
