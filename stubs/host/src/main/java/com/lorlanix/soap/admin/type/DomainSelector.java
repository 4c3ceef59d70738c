// Stand-in for the host server's SOAP domain selector: <domain by="id|name">key</domain>.
package com.lorlanix.soap.admin.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.NONE)
public class DomainSelector {

    public enum DomainBy {
        id, name
    }

    @XmlAttribute(name = "by", required = true)
    private DomainBy by;

    @XmlValue
    private String key;

    public DomainBy getBy() {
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
