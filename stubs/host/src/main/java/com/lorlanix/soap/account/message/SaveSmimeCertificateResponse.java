// Stand-in for the host server's account SaveSmimeCertificateResponse: the saved certificate.
package com.lorlanix.soap.account.message;

import com.lorlanix.soap.account.type.CertificateInfo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SaveSmimeCertificateResponse", namespace = "urn:lorlanixAccount")
@XmlAccessorType(XmlAccessType.NONE)
public class SaveSmimeCertificateResponse {

    @XmlElement(name = "certificate")
    private CertificateInfo certificate;

    public void setCertificate(CertificateInfo certificate) {
        this.certificate = certificate;
    }
}
