package com.lorlanix.cs.twofactor;

import com.lorlanix.common.soap.AdminConstants;
import com.lorlanix.cs.twofactor.service.SendTwoFactorAuthCode;
import com.lorlanix.soap.DocumentDispatcher;
import com.lorlanix.soap.RemovableDocumentService;

/**
 * The two-factor request of the admin SOAP service: the email code of the second step of an admin's
 * login to the admin console. Its token is an admin's, so the operation uses admin privileges and
 * the code is mailed through the admin service.
 */
public class TwoFactorAuthAdminService implements RemovableDocumentService {

    @Override
    public void registerHandlers(DocumentDispatcher dispatcher) {
        dispatcher.registerHandler(AdminConstants.SEND_TWO_FACTOR_AUTH_CODE_REQUEST, new SendTwoFactorAuthCode());
    }

    @Override
    public void deregisterHandlers(DocumentDispatcher dispatcher) {
        dispatcher.unRegisterHandler(AdminConstants.SEND_TWO_FACTOR_AUTH_CODE_REQUEST);
    }
}
