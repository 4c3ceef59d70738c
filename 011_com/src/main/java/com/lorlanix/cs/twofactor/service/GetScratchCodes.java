/*
 * Returns the scratch codes already held for the requested account, without creating new ones. The
 * account comes from the SOAP context, and the request fails when two-factor authentication is not
 * enabled for it. The stored list is copied into a JAXB response, which the context turns into the
 * reply element.
 */
package com.lorlanix.cs.twofactor.service;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.auth.twofactor.ScratchCodes;
import com.lorlanix.cs.account.auth.twofactor.TwoFactorAuth;
import com.lorlanix.cs.service.account.AccountDocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.soap.account.message.GetScratchCodesResponse;

import java.util.List;
import java.util.Map;

public class GetScratchCodes extends AccountDocumentHandler {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        Account account = getRequestedAccount(zsc);
        TwoFactorAuth auth = TwoFactorAuth.getFactory().getTwoFactorAuth(account);
        if (!auth.twoFactorAuthEnabled()) {
            throw ServiceException.FAILURE("two-factor authentication is not enabled", null);
        }
        final ScratchCodes scratchCodes = TwoFactorAuth.getFactory().getScratchCodes(account);
        // This only reads the current codes; creating new ones is left to the generate handler.
        List<String> codes = scratchCodes.getCodes();
        GetScratchCodesResponse response = new GetScratchCodesResponse();
        response.setScratchCodes(codes);
        return zsc.jaxbToElement(response);
    }
}
