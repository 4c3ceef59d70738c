// Stand-in for the host server's SOAP attribute: <a n="key">value</a>.
package com.lorlanix.soap.admin.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.NONE)
public class Attr {

    @XmlAttribute(name = "n", required = true)
    private String key;

    @XmlValue
    private String value;

    public Attr() {
    }

    public Attr(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
