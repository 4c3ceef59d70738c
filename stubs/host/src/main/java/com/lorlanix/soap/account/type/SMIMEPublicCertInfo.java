// Stand-in for the host server's SOAP public certificate of an address: its base64 DER, with the
// store it came from: <cert store="CONTACT|GAL|LDAP">MII...</cert>.
package com.lorlanix.soap.account.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.NONE)
public class SMIMEPublicCertInfo {

    @XmlAttribute(name = "store")
    private String storeType;
    @XmlValue
    private String value;

    public SMIMEPublicCertInfo() {
    }

    public SMIMEPublicCertInfo(String storeType, String value) {
        this.storeType = storeType;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
