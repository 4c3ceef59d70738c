// Stand-in for the host server's SOAP provisioning client: admin auth with the local config's
// credentials.
package com.lorlanix.cs.account.soap;

import com.lorlanix.common.auth.ZAuthToken;
import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.AdminConstants;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SoapHttpTransport;

import java.io.IOException;

public class SoapProvisioning {

    private String uri;
    private ZAuthToken authToken;

    public void soapSetURI(String uri) {
        this.uri = uri;
    }

    public void soapLorlanixAdminAuthenticate() throws ServiceException {
        Element req = new Element.XMLElement(AdminConstants.AUTH_REQUEST);
        req.addElement(AdminConstants.E_NAME).setText(LC.lorlanix_ldap_user.value());
        req.addElement(AdminConstants.E_PASSWORD).setText(LC.lorlanix_ldap_password.value());
        try {
            Element resp = new SoapHttpTransport(uri).invoke(req);
            authToken = new ZAuthToken(resp.getOptionalElement(AdminConstants.E_AUTH_TOKEN).getText());
        } catch (IOException e) {
            throw ServiceException.FAILURE("cannot reach " + uri, e);
        }
    }

    public ZAuthToken getAuthToken() {
        return authToken;
    }
}
