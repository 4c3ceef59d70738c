// Stand-in for the host server's account ChangePasswordRequest: the account, its current password
// and the new one; the change goes past the server's ChangePasswordListeners.
package com.lorlanix.cs.service.account;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.AccountConstants;
import com.lorlanix.common.soap.Element;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AccountServiceException;
import com.lorlanix.cs.account.AuthToken;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.service.AuthProvider;
import com.lorlanix.soap.DocumentHandler;

import java.util.Map;

public class ChangePassword extends DocumentHandler {

    @Override
    public boolean needsAuth(Map<String, Object> context) {
        return false;
    }

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        Element selector = request.getElement(AccountConstants.E_ACCOUNT);
        String name = selector.getText();
        Provisioning prov = Provisioning.getInstance();
        Account account = prov.get(Key.AccountBy.fromString(selector.getAttribute(AccountConstants.A_BY, "name")), name);
        if (account == null) {
            throw AccountServiceException.AUTH_FAILED(name);
        }
        prov.changePassword(account, request.getElement(AccountConstants.E_OLD_PASSWORD).getText(),
                request.getElement(AccountConstants.E_PASSWORD).getText());
        AuthToken token = AuthProvider.getAuthToken(account);
        Element response = new Element.XMLElement(AccountConstants.CHANGE_PASSWORD_RESPONSE);
        response.addElement(AccountConstants.E_AUTH_TOKEN).setText(token.getEncoded());
        response.addElement(AccountConstants.E_LIFETIME).setText(Long.toString(token.getExpires() - System.currentTimeMillis()));
        return response;
    }
}
