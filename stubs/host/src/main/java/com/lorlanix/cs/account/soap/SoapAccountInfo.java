// Stand-in for the host server's account info of the SOAP provisioning client: the attributes
// (<a n="name">value</a>) of a GetAccountInfoResponse.
package com.lorlanix.cs.account.soap;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.AdminConstants;
import com.lorlanix.common.soap.Element;

import java.util.HashMap;
import java.util.Map;

public class SoapAccountInfo {

    private final Map<String, String> attrs = new HashMap<>();

    SoapAccountInfo(Element response) throws ServiceException {
        for (Element a : response.listElements(AdminConstants.E_A)) {
            attrs.putIfAbsent(a.getAttribute(AdminConstants.A_N), a.getText());
        }
    }

    /** The attribute's (first) value, or null when the info has none. */
    public String getAttr(String name) {
        return attrs.get(name);
    }
}
