// Stand-in for the host server's SOAP class of service selector: <cos by="id|name">key</cos>.
package com.lorlanix.soap.admin.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.NONE)
public class CosSelector {

    public enum CosBy {
        id, name
    }

    @XmlAttribute(name = "by", required = true)
    private CosBy by;

    @XmlValue
    private String key;

    public CosBy getBy() {
        return by;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return by + ":" + key;
    }
}
