// Stand-in for the host server's admin GetDevicesCountSinceLastUsedResponse: <GetDevicesCountSinceLastUsedResponse count=""/>.
package com.lorlanix.soap.admin.message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GetDevicesCountSinceLastUsedResponse", namespace = "urn:lorlanixSyncAdmin")
@XmlAccessorType(XmlAccessType.NONE)
public class GetDevicesCountSinceLastUsedResponse {

    @XmlAttribute(name = "count", required = true)
    private int count;

    GetDevicesCountSinceLastUsedResponse() {
    }

    public GetDevicesCountSinceLastUsedResponse(int count) {
        this.count = count;
    }
}
