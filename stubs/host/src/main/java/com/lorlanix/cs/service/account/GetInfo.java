// Stand-in for the host server's account GetInfoRequest: the account's id, name and attributes.
package com.lorlanix.cs.service.account;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.AccountConstants;
import com.lorlanix.common.soap.Element;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.soap.DocumentHandler;

import java.util.Map;

public class GetInfo extends DocumentHandler {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        Account account = getRequestedAccount(getLorlanixSoapContext(context));
        Element response = new Element.XMLElement(AccountConstants.GET_INFO_RESPONSE);
        response.addElement(AccountConstants.A_ID).setText(account.getId());
        response.addElement(AccountConstants.E_NAME).setText(account.getName());
        Element attrs = response.addElement(AccountConstants.E_ATTRS);
        for (Map.Entry<String, Object> attr : account.getAttrs().entrySet()) {
            if (!Provisioning.A_userPassword.equals(attr.getKey())) {
                Object value = attr.getValue();
                attrs.addElement(AccountConstants.E_ATTR).addAttribute(AccountConstants.A_NAME, attr.getKey())
                        .setText(value instanceof String[] ? String.join(",", (String[]) value) : value.toString());
            }
        }
        return response;
    }
}
