// Stand-in for the host server's admin GetDevicesCountResponse: <GetDevicesCountResponse count=""/>.
package com.lorlanix.soap.admin.message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GetDevicesCountResponse", namespace = "urn:lorlanixSyncAdmin")
@XmlAccessorType(XmlAccessType.NONE)
public class GetDevicesCountResponse {

    @XmlAttribute(name = "count", required = true)
    private int count;

    GetDevicesCountResponse() {
    }

    public GetDevicesCountResponse(int count) {
        this.count = count;
    }
}
