// Stand-in for the host server's admin CreateDomainRequest.
package com.lorlanix.cs.service.admin;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.AdminConstants;
import com.lorlanix.common.soap.Element;
import com.lorlanix.cs.account.Domain;
import com.lorlanix.cs.account.Provisioning;

import java.util.Map;

public class CreateDomain extends AdminDocumentHandler {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        Domain domain = Provisioning.getInstance().createDomain(request.getElement(AdminConstants.E_NAME).getText(),
                GetAccount.attrs(request));
        Element response = new Element.XMLElement(AdminConstants.CREATE_DOMAIN_RESPONSE);
        GetAccount.encode(response.addElement(AdminConstants.E_DOMAIN), domain);
        return response;
    }
}
