/*
 * The contract for one send-code action: perform it for the account and return a Status name for
 * the response.
 */
package com.lorlanix.cs.twofactor.service;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.OperationContext;

public interface TwoFactorAuthMethod {

    String doOperation(OperationContext octxt, Account account) throws ServiceException;

}
