// Stand-in for the host server's account GetSMIMEPublicCertsResponse: <certs email=""/>... for
// each address that has certificates.
package com.lorlanix.soap.account.message;

import com.lorlanix.soap.account.type.SMIMEPublicCertsInfo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GetSMIMEPublicCertsResponse", namespace = "urn:lorlanixAccount")
@XmlAccessorType(XmlAccessType.NONE)
public class GetSMIMEPublicCertsResponse {

    @XmlElement(name = "certs")
    private List<SMIMEPublicCertsInfo> certs = new ArrayList<>();

    public List<SMIMEPublicCertsInfo> getCerts() {
        return certs;
    }

    public void addCerts(SMIMEPublicCertsInfo info) {
        certs.add(info);
    }
}
