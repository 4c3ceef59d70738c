// Stand-in for the host server's admin GetAccountInfoRequest: the account's name and its id.
package com.lorlanix.cs.service.admin;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.AdminConstants;
import com.lorlanix.common.soap.Element;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AccountServiceException;
import com.lorlanix.cs.account.Provisioning;

import java.util.Map;

public class GetAccountInfo extends AdminDocumentHandler {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        Element selector = request.getElement(AdminConstants.E_ACCOUNT);
        String key = selector.getText();
        Account account = Provisioning.getInstance().get(
                Key.AccountBy.fromString(selector.getAttribute(AdminConstants.A_BY, "name")), key);
        if (account == null) {
            throw AccountServiceException.NO_SUCH_ACCOUNT(key);
        }
        Element response = new Element.XMLElement(AdminConstants.GET_ACCOUNT_INFO_RESPONSE);
        response.addElement(AdminConstants.E_NAME).setText(account.getName());
        response.addElement(AdminConstants.E_A).addAttribute(AdminConstants.A_N, Provisioning.A_lorlanixId)
                .setText(account.getId());
        return response;
    }
}
