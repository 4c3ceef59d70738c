// Stand-in for the host server's account GetSmimeCertificateInfoRequest: one stored certificate by
// id, or all of them: <GetSmimeCertificateInfoRequest [certId=""]/>.
package com.lorlanix.soap.account.message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GetSmimeCertificateInfoRequest", namespace = "urn:lorlanixAccount")
@XmlAccessorType(XmlAccessType.NONE)
public class GetSmimeCertificateInfoRequest {

    @XmlAttribute(name = "certId")
    private String certId;

    public String getCertId() {
        return certId;
    }
}
