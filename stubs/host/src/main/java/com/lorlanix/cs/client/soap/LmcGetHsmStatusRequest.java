// Stand-in for the host server's client GetHsmStatusRequest.
package com.lorlanix.cs.client.soap;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.HsmConstants;

public class LmcGetHsmStatusRequest extends LmcSoapRequest {

    @Override
    protected Element getRequestXML() {
        return new Element.XMLElement(HsmConstants.GET_HSM_STATUS_REQUEST);
    }

    @Override
    protected LmcSoapResponse parseResponseXML(Element response) throws ServiceException {
        return new LmcGetHsmStatusResponse(response);
    }
}
