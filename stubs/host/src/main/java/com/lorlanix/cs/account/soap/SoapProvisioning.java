// Stand-in for the host server's SOAP provisioning client: admin auth (with the local config's
// credentials or given ones) against the local admin SOAP service, and requests sent as that admin.
package com.lorlanix.cs.account.soap;

import com.lorlanix.common.auth.ZAuthToken;
import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.AdminConstants;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SoapHttpTransport;
import com.lorlanix.common.soap.SoapTransport;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.httpclient.URLUtil;
import com.lorlanix.soap.JaxbUtil;

import java.io.IOException;
import java.util.Map;

public class SoapProvisioning extends Provisioning {

    private String uri;
    private ZAuthToken authToken;
    private long authExpires;
    private SoapTransport.DebugListener debugListener;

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
