// Stand-in for the host server's client AbortHsmRequest.
package com.lorlanix.cs.client.soap;

import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.HsmConstants;

public class LmcAbortHsmRequest extends LmcSoapRequest {

    @Override
    protected Element getRequestXML() {
        return new Element.XMLElement(HsmConstants.ABORT_HSM_REQUEST);
    }

    @Override
    protected LmcSoapResponse parseResponseXML(Element response) {
        return new LmcAbortHsmResponse(response.getAttributeBool("aborted", false));
    }
}
