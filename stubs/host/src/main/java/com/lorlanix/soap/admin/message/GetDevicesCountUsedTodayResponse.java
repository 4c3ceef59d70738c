// Stand-in for the host server's admin GetDevicesCountUsedTodayResponse: <GetDevicesCountUsedTodayResponse count=""/>.
package com.lorlanix.soap.admin.message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GetDevicesCountUsedTodayResponse", namespace = "urn:lorlanixSyncAdmin")
@XmlAccessorType(XmlAccessType.NONE)
public class GetDevicesCountUsedTodayResponse {

    @XmlAttribute(name = "count", required = true)
    private int count;

    GetDevicesCountUsedTodayResponse() {
    }

    public GetDevicesCountUsedTodayResponse(int count) {
        this.count = count;
    }
}
