// Stand-in for the host server's admin SOAP service: the admin requests that the program's own
// clients send (auth, domain and account creation and lookup, account info).
package com.lorlanix.cs.service.admin;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.AdminConstants;
import com.lorlanix.common.soap.Element;
import com.lorlanix.soap.DocumentDispatcher;
import com.lorlanix.soap.DocumentService;

import java.util.Map;

public class AdminService implements DocumentService {

    /** The <a n="name">value</a> attributes of a request element. */
    public static Map<String, Object> getAttrs(Element request, boolean ignoreEmptyValues) throws ServiceException {
        Map<String, Object> attrs = GetAccount.attrs(request);
        if (ignoreEmptyValues) {
            attrs.values().removeIf(v -> v instanceof String && ((String) v).isEmpty());
        }
        return attrs;
    }

    @Override
    public void registerHandlers(DocumentDispatcher dispatcher) {
        dispatcher.registerHandler(AdminConstants.AUTH_REQUEST, new Auth());
        dispatcher.registerHandler(AdminConstants.CREATE_DOMAIN_REQUEST, new CreateDomain());
        dispatcher.registerHandler(AdminConstants.CREATE_ACCOUNT_REQUEST, new CreateAccount());
        dispatcher.registerHandler(AdminConstants.GET_ACCOUNT_REQUEST, new GetAccount());
        dispatcher.registerHandler(AdminConstants.GET_ACCOUNT_INFO_REQUEST, new GetAccountInfo());
    }
}
