// Stand-in for the host server's account SOAP service: auth, account info and password change.
package com.lorlanix.cs.service.account;

import com.lorlanix.common.soap.AccountConstants;
import com.lorlanix.soap.DocumentDispatcher;
import com.lorlanix.soap.DocumentService;

public class AccountService implements DocumentService {

    @Override
    public void registerHandlers(DocumentDispatcher dispatcher) {
        dispatcher.registerHandler(AccountConstants.AUTH_REQUEST, new Auth());
        dispatcher.registerHandler(AccountConstants.GET_INFO_REQUEST, new GetInfo());
        dispatcher.registerHandler(AccountConstants.CHANGE_PASSWORD_REQUEST, new ChangePassword());
    }
}
