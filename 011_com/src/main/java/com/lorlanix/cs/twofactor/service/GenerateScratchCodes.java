/*
 * Handles a SOAP request that creates a fresh set of scratch codes for the requested account and
 * returns them. It resolves the account from the SOAP context and refuses when two-factor
 * authentication is off for it. Otherwise the account's scratch-code store generates codes from
 * the credential configuration, and the list is marshalled into the response element.
 */
package com.lorlanix.cs.twofactor.service;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.auth.twofactor.ScratchCodes;
import com.lorlanix.cs.account.auth.twofactor.TwoFactorAuth;
import com.lorlanix.cs.service.account.AccountDocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.soap.account.message.GenerateScratchCodesResponse;

import java.util.List;
import java.util.Map;

public class GenerateScratchCodes extends AccountDocumentHandler {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        Account account = getRequestedAccount(zsc);
        TwoFactorAuth auth = TwoFactorAuth.getFactory().getTwoFactorAuth(account);
        if (!auth.twoFactorAuthEnabled()) {
            throw ServiceException.FAILURE("two-factor authentication is not enabled", new Throwable());
        }
        final ScratchCodes scratchCodes = TwoFactorAuth.getFactory().getScratchCodes(account);
        // New codes are generated from the same credential configuration that the account's
        // two-factor setup uses.
        List<String> codes = scratchCodes.generateCodes(auth.getCredentialConfig());
        GenerateScratchCodesResponse response = new GenerateScratchCodesResponse();
        response.setScratchCodes(codes);
        return zsc.jaxbToElement(response);
    }
}
