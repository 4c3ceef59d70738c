// Stand-in for the host server's account GetSmimeCertificateInfoResponse: <certificate/>...
package com.lorlanix.soap.account.message;

import com.lorlanix.soap.account.type.CertificateInfo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "GetSmimeCertificateInfoResponse", namespace = "urn:lorlanixAccount")
@XmlAccessorType(XmlAccessType.NONE)
public class GetSmimeCertificateInfoResponse {

    @XmlElement(name = "certificate")
    private List<CertificateInfo> certificates = new ArrayList<>();

    public void addCertificate(CertificateInfo certificate) {
        certificates.add(certificate);
    }
}
