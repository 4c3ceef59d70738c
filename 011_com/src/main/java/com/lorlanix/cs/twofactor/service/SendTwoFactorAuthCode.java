/*
 * Serves the SOAP request that sends or resets an emailed two-factor code during a login that
 * still needs its second factor. Because needsAuth returns false, the handler finds the token
 * itself, from the SOAP context or else from the request body, and insists its usage is
 * TWO_FACTOR_AUTH. It then validates the token to an account and requires two-factor
 * authentication to be both enabled and required there. Finally it checks the action, delegates to
 * the method the factory returns and maps that status string into the response.
 */
package com.lorlanix.cs.twofactor.service;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AccountServiceException;
import com.lorlanix.cs.account.AuthToken;
import com.lorlanix.cs.account.AuthTokenException;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.auth.twofactor.TwoFactorAuth;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.service.AuthProvider;
import com.lorlanix.cs.service.account.AccountDocumentHandler;
import com.lorlanix.cs.twofactor.service.exception.SendTwoFactorAuthCodeException;
import com.lorlanix.soap.JaxbUtil;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.soap.account.message.SendTwoFactorAuthCodeRequest;
import com.lorlanix.soap.account.message.SendTwoFactorAuthCodeResponse;

import java.util.Map;

public class SendTwoFactorAuthCode extends AccountDocumentHandler {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        final LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        AuthToken authToken = zsc.getAuthToken();
        SendTwoFactorAuthCodeRequest sendTFACodeRequest = JaxbUtil
                .elementToJaxb(request);
        // The token in the request body is consulted only when the context carries none; one that
        // cannot be read is reported as AUTH_REQUIRED.
        if (authToken == null && sendTFACodeRequest.getAuthToken() != null) {
            try {
                authToken = AuthProvider.getAuthToken(sendTFACodeRequest.getAuthToken().getValue());
            } catch (AuthTokenException e) {
               LorlanixLog.extensions.error("invalid auth token",e);
                throw ServiceException.AUTH_REQUIRED();
            }
        }
        if (authToken == null) {
            LorlanixLog.extensions.error("no valid authtoken present");
            throw ServiceException.AUTH_REQUIRED();
        }
        OperationContext operationContext = new OperationContext(authToken);
        AuthToken.Usage usage = authToken.getUsage();
        // Only a token issued for the two-factor step is accepted; tokens of any other usage fail
        // with AUTH_FAILED.
        if (usage != AuthToken.Usage.TWO_FACTOR_AUTH) {
            LorlanixLog.extensions.error("incompatible auth token usage");
            throw AccountServiceException.AuthFailedServiceException.AUTH_FAILED("incompatible auth token usage");
        }
        Provisioning prov = Provisioning.getInstance();
        Account account = AuthProvider.validateAuthToken(prov, authToken, false, usage);
        TwoFactorAuth auth = TwoFactorAuth.getFactory().getTwoFactorAuth(account);
        // Both conditions must hold; an account with two-factor enabled but not required is
        // refused.
        if (!auth.twoFactorAuthEnabled() || !auth.twoFactorAuthRequired()) {
            throw AccountServiceException.AuthFailedServiceException.AUTH_FAILED("two-factor authentication must be enabled");
        }
        SendTwoFactorAuthCodeRequest.SendTwoFactorAuthCodeAction action = sendTFACodeRequest.getAction();
        // isActionValid accepts only email and reset, ignoring case, which are the two names
        // SendTwoFactorAuthMethodFactory recognizes.
        if (action == null || !TwoFactorAuthCodeUtil.isActionValid(action.name())) {
            LorlanixLog.extensions.error("Method action is not valid.");
            throw SendTwoFactorAuthCodeException.INVALID_ACTION("Method action is not valid.");
        }
        TwoFactorAuthMethod sendTFAMethod = SendTwoFactorAuthMethodFactory.getMethod(action.toString());
        String status = sendTFAMethod.doOperation(operationContext, account);
        SendTwoFactorAuthCodeResponse response = new SendTwoFactorAuthCodeResponse();
        // The method's returned Status name is converted into the response's own status enum.
        response.setStatus(SendTwoFactorAuthCodeResponse.SendTwoFactorAuthCodeStatus.fromString(status));
        return zsc.jaxbToElement(response);
    }

    @Override
    public boolean needsAuth(Map<String, Object> context) {
       return false;
    }

    @Override
    public boolean needsAdminAuth(Map<String, Object> context) {
       return false;
    }
}
