// Stand-in for the host server's SOAP device selector: <device id="device id"/>.
package com.lorlanix.soap.admin.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class DeviceId {

    @XmlAttribute(name = "id", required = true)
    private String id;

    public String getId() {
        return id;
    }
}
