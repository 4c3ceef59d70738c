// Stand-in for the host server's client HsmRequest.
package com.lorlanix.cs.client.soap;

import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.HsmConstants;

public class LmcHsmRequest extends LmcSoapRequest {

    @Override
    protected Element getRequestXML() {
        return new Element.XMLElement(HsmConstants.HSM_REQUEST);
    }

    @Override
    protected LmcSoapResponse parseResponseXML(Element response) {
        return new LmcSoapResponse() {
        };
    }
}
