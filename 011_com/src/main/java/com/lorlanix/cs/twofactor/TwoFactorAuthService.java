package com.lorlanix.cs.twofactor;

import com.lorlanix.common.soap.AccountConstants;
import com.lorlanix.cs.twofactor.service.DisableTwoFactorAuth;
import com.lorlanix.cs.twofactor.service.GenerateScratchCodes;
import com.lorlanix.cs.twofactor.service.GetScratchCodes;
import com.lorlanix.cs.twofactor.service.SendTwoFactorAuthCode;
import com.lorlanix.soap.DocumentDispatcher;
import com.lorlanix.soap.RemovableDocumentService;

/**
 * The two-factor requests of the user SOAP service: the email code of a login's second step, the
 * scratch codes, and turning a two-factor method off. Both methods must name the same requests.
 */
public class TwoFactorAuthService implements RemovableDocumentService {

    @Override
    public void registerHandlers(DocumentDispatcher dispatcher) {
        dispatcher.registerHandler(AccountConstants.SEND_TWO_FACTOR_AUTH_CODE_REQUEST, new SendTwoFactorAuthCode());
        dispatcher.registerHandler(AccountConstants.GET_SCRATCH_CODES_REQUEST, new GetScratchCodes());
        dispatcher.registerHandler(AccountConstants.GENERATE_SCRATCH_CODES_REQUEST, new GenerateScratchCodes());
        dispatcher.registerHandler(AccountConstants.DISABLE_TWO_FACTOR_AUTH_REQUEST, new DisableTwoFactorAuth());
    }

    @Override
    public void deregisterHandlers(DocumentDispatcher dispatcher) {
        dispatcher.unRegisterHandler(AccountConstants.SEND_TWO_FACTOR_AUTH_CODE_REQUEST);
        dispatcher.unRegisterHandler(AccountConstants.GET_SCRATCH_CODES_REQUEST);
        dispatcher.unRegisterHandler(AccountConstants.GENERATE_SCRATCH_CODES_REQUEST);
        dispatcher.unRegisterHandler(AccountConstants.DISABLE_TWO_FACTOR_AUTH_REQUEST);
    }
}
