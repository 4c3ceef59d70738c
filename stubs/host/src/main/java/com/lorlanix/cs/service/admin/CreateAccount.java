// Stand-in for the host server's admin CreateAccountRequest.
package com.lorlanix.cs.service.admin;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.AdminConstants;
import com.lorlanix.common.soap.Element;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;

import java.util.Map;

public class CreateAccount extends AdminDocumentHandler {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        Element password = request.getOptionalElement(AdminConstants.E_PASSWORD);
        Account account = Provisioning.getInstance().createAccount(request.getElement(AdminConstants.E_NAME).getText(),
                password == null ? null : password.getText(), GetAccount.attrs(request));
        Element response = new Element.XMLElement(AdminConstants.CREATE_ACCOUNT_RESPONSE);
        GetAccount.encode(response.addElement(AdminConstants.E_ACCOUNT), account);
        return response;
    }
}
