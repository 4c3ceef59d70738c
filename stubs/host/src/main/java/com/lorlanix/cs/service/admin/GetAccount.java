// Stand-in for the host server's admin GetAccountRequest, and the attribute form of the admin
// requests: <a n="name">value</a>.
package com.lorlanix.cs.service.admin;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.AdminConstants;
import com.lorlanix.common.soap.Element;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AccountServiceException;
import com.lorlanix.cs.account.NamedEntry;
import com.lorlanix.cs.account.Provisioning;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetAccount extends AdminDocumentHandler {

    @Override
    public Element handle(Element request, Map<String, Object> context) throws ServiceException {
        Element selector = request.getElement(AdminConstants.E_ACCOUNT);
        String key = selector.getText();
        Account account = Provisioning.getInstance().get(
                Key.AccountBy.fromString(selector.getAttribute(AdminConstants.A_BY, "name")), key);
        if (account == null) {
            throw AccountServiceException.NO_SUCH_ACCOUNT(key);
        }
        Element response = new Element.XMLElement(AdminConstants.GET_ACCOUNT_RESPONSE);
        encode(response.addElement(AdminConstants.E_ACCOUNT), account);
        return response;
    }

    /** The request's <a n=""> attributes; a repeated name becomes a multi-valued attribute. */
    static Map<String, Object> attrs(Element request) throws ServiceException {
        Map<String, List<String>> values = new HashMap<>();
        for (Element a : request.listElements(AdminConstants.E_A)) {
            values.computeIfAbsent(a.getAttribute(AdminConstants.A_N), n -> new ArrayList<>()).add(a.getText());
        }
        Map<String, Object> attrs = new HashMap<>();
        values.forEach((n, v) -> attrs.put(n, v.size() == 1 ? v.get(0) : v.toArray(new String[0])));
        return attrs;
    }

    static void encode(Element el, NamedEntry entry) {
        el.addAttribute(AdminConstants.A_NAME, entry.getName());
        el.addAttribute(AdminConstants.A_ID, entry.getId());
        for (Map.Entry<String, Object> attr : entry.getAttrs().entrySet()) {
            if (Provisioning.A_userPassword.equals(attr.getKey())) {
                continue;
            }
            Object value = attr.getValue();
            for (String v : value instanceof String[] ? (String[]) value : new String[] { value.toString() }) {
                el.addElement(AdminConstants.E_A).addAttribute(AdminConstants.A_N, attr.getKey()).setText(v);
            }
        }
    }
}
