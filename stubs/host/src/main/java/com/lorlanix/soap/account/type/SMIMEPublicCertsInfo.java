// Stand-in for the host server's SOAP public certificates of one address: <certs email=""><cert/>...</certs>.
package com.lorlanix.soap.account.type;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class SMIMEPublicCertsInfo {

    @XmlAttribute(name = "email")
    private String email;
    @XmlElement(name = "cert")
    private List<SMIMEPublicCertInfo> certs = new ArrayList<>();

    public SMIMEPublicCertsInfo() {
    }

    public SMIMEPublicCertsInfo(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public List<SMIMEPublicCertInfo> getCerts() {
        return certs;
    }

    public void addCert(SMIMEPublicCertInfo cert) {
        certs.add(cert);
    }
}
