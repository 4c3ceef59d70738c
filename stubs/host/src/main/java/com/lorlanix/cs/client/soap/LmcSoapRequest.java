// Stand-in for the host server's client request: sends its element with the session's token and
// reads the response.
package com.lorlanix.cs.client.soap;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SoapHttpTransport;
import com.lorlanix.cs.client.LmcSession;

import java.io.IOException;

public abstract class LmcSoapRequest {

    private LmcSession session;

    public void setSession(LmcSession session) {
        this.session = session;
    }

    protected abstract Element getRequestXML();

    protected abstract LmcSoapResponse parseResponseXML(Element response) throws ServiceException, LmcSoapClientException;

    public LmcSoapResponse invoke(String serverURL)
            throws LmcSoapClientException, IOException, ServiceException, org.apache.http.HttpException {
        SoapHttpTransport transport = new SoapHttpTransport(serverURL);
        if (session != null) {
            transport.setAuthToken(session.getAuthToken());
        }
        return parseResponseXML(transport.invoke(getRequestXML()));
    }
}
