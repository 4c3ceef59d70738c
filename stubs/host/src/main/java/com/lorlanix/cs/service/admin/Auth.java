// Stand-in for the host server's admin AuthRequest: the admin credentials of the local config.
package com.lorlanix.cs.service.admin;

import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.AdminConstants;
import com.lorlanix.common.soap.Element;
import com.lorlanix.cs.account.AccountServiceException;
import com.lorlanix.cs.account.AuthToken;
import com.lorlanix.soap.DocumentHandler;

import java.util.Map;

public class Auth extends DocumentHandler {

    @Override
    public boolean needsAuth(Map<String, Object> context) {
        return false;
    }

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        String name = request.getElement(AdminConstants.E_NAME).getText();
        String password = request.getElement(AdminConstants.E_PASSWORD).getText();
        if (!LC.lorlanix_ldap_user.value().equals(name) || !LC.lorlanix_ldap_password.value().equals(password)) {
            throw AccountServiceException.AUTH_FAILED(name);
        }
        AuthToken token = AuthToken.issue(name, true, AuthToken.Usage.AUTH);
        Element response = new Element.XMLElement(AdminConstants.AUTH_RESPONSE);
        response.addElement(AdminConstants.E_AUTH_TOKEN).setText(token.getEncoded());
        response.addElement("lifetime").setText(Long.toString(token.getExpires() - System.currentTimeMillis()));
        return response;
    }
}
