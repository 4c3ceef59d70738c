// Stand-in for the host server's SOAP auth token element: <authToken>value</authToken>.
package com.lorlanix.soap.account.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.NONE)
public class AuthToken {

    @XmlValue
    private String value;

    public AuthToken() {
    }

    public AuthToken(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
