// Stand-in for the host server's SOAP provisioning client: admin auth (with the local config's
// credentials or given ones) against the local admin SOAP service, and requests sent as that admin.
package com.lorlanix.cs.account.soap;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.auth.ZAuthToken;
import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.AdminConstants;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SoapHttpTransport;
import com.lorlanix.common.soap.SoapTransport;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.httpclient.URLUtil;
import com.lorlanix.soap.JaxbUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoapProvisioning extends Provisioning {

    private String uri;
    private ZAuthToken authToken;
    private long authExpires;
    private SoapTransport.DebugListener debugListener;

    /** Where a client connects and, when an account is given, as whom it authenticates as admin. */
    public static class Options {
        private String uri;
        private String account;
        private String password;

        public void setUri(String uri) {
            this.uri = uri;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

    public SoapProvisioning() {
    }

    /** A client of the options' URI, authenticated as the admin account that they name. */
    public SoapProvisioning(Options options) throws ServiceException {
        soapSetURI(options.uri);
        if (options.account != null) {
            soapAdminAuthenticate(options.account, options.password);
        }
    }

    /** A client of the local admin service, authenticated as the local config's admin. */
    public static SoapProvisioning getAdminInstance() throws ServiceException {
        SoapProvisioning prov = new SoapProvisioning();
        prov.soapSetURI(URLUtil.getAdminURL((com.lorlanix.cs.account.Server) null));
        prov.soapLorlanixAdminAuthenticate();
        return prov;
    }

    public void soapSetURI(String uri) {
        this.uri = uri;
    }

    public void soapSetTransportDebugListener(SoapTransport.DebugListener listener) {
        this.debugListener = listener;
    }

    public void soapLorlanixAdminAuthenticate() throws ServiceException {
        soapAdminAuthenticate(LC.lorlanix_ldap_user.value(), LC.lorlanix_ldap_password.value());
    }

    public void soapAdminAuthenticate(String name, String password) throws ServiceException {
        Element req = new Element.XMLElement(AdminConstants.AUTH_REQUEST);
        req.addElement(AdminConstants.E_NAME).setText(name);
        req.addElement(AdminConstants.E_PASSWORD).setText(password);
        Element resp = send(req, null);
        authToken = new ZAuthToken(resp.getElement(AdminConstants.E_AUTH_TOKEN).getText());
        Element lifetime = resp.getOptionalElement("lifetime");
        authExpires = lifetime == null ? Long.MAX_VALUE : System.currentTimeMillis() + Long.parseLong(lifetime.getText());
    }

    public ZAuthToken getAuthToken() {
        return authToken;
    }

    public boolean isExpired() {
        return authToken == null || System.currentTimeMillis() >= authExpires;
    }

    public Element invoke(Element request) throws ServiceException {
        return send(request, authToken);
    }

    public Object invokeJaxb(Object request) throws ServiceException {
        Element response = invoke(JaxbUtil.jaxbToElement(request));
        String name = request.getClass().getName().replaceAll("Request$", "Response");
        try {
            return JaxbUtil.elementToJaxb(response, Class.forName(name));
        } catch (ClassNotFoundException e) {
            throw ServiceException.FAILURE("no response type " + name, e);
        }
    }

    /** Creates the account through CreateAccountRequest; the account as the server made it. */
    @Override
    public Account createAccount(String emailAddress, String password, Map<String, Object> attrs)
            throws ServiceException {
        Element req = new Element.XMLElement(AdminConstants.CREATE_ACCOUNT_REQUEST);
        req.addElement(AdminConstants.E_NAME).setText(emailAddress);
        if (password != null) {
            req.addElement(AdminConstants.E_PASSWORD).setText(password);
        }
        if (attrs != null) {
            addAttrElements(req, attrs);
        }
        Element account = invoke(req).getElement(AdminConstants.E_ACCOUNT);
        Map<String, List<String>> values = new HashMap<>();
        for (Element a : account.listElements(AdminConstants.E_A)) {
            values.computeIfAbsent(a.getAttribute(AdminConstants.A_N), n -> new ArrayList<>()).add(a.getText());
        }
        Map<String, Object> created = new HashMap<>();
        values.forEach((n, v) -> created.put(n, v.size() == 1 ? v.get(0) : v.toArray(new String[0])));
        return new Account(account.getAttribute(AdminConstants.A_NAME), account.getAttribute(AdminConstants.A_ID), created);
    }

    /** The account's info through GetAccountInfoRequest. */
    public SoapAccountInfo getAccountInfo(Key.AccountBy keyType, String key) throws ServiceException {
        Element req = new Element.XMLElement(AdminConstants.GET_ACCOUNT_INFO_REQUEST);
        req.addElement(AdminConstants.E_ACCOUNT).addAttribute(AdminConstants.A_BY, keyType.name()).setText(key);
        return new SoapAccountInfo(invoke(req));
    }

    /** Adds each attribute as <a n="name">value</a>, one element a value. */
    public static void addAttrElements(Element request, Map<String, ? extends Object> attrs) {
        for (Map.Entry<String, ? extends Object> attr : attrs.entrySet()) {
            Object value = attr.getValue();
            for (Object v : value instanceof Object[] ? (Object[]) value : new Object[] { value }) {
                request.addElement(AdminConstants.E_A).addAttribute(AdminConstants.A_N, attr.getKey())
                        .setText(v == null ? "" : v.toString());
            }
        }
    }

    private Element send(Element request, ZAuthToken token) throws ServiceException {
        SoapHttpTransport transport = new SoapHttpTransport(uri);
        transport.setAuthToken(token);
        transport.setDebugListener(debugListener);
        try {
            return transport.invoke(request);
        } catch (IOException e) {
            throw ServiceException.FAILURE("cannot reach " + uri, e);
        }
    }
}
