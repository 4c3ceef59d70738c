// Stand-in for the host server's SOAP certificate details: <certificate pubCertId="" pvtKeyId=""
// default="" emailAddress="" errorCode=""><subjectDN/><issuerDN/><signature/><validity/>
// <subjectAltName/><issuerAltName/></certificate>.
package com.lorlanix.soap.account.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "certificate", namespace = "urn:lorlanixAccount")
@XmlAccessorType(XmlAccessType.NONE)
public class CertificateInfo {

    @XmlAttribute(name = "pubCertId")
    private String pubCertId;
    @XmlAttribute(name = "pvtKeyId")
    private String pvtKeyId;
    @XmlAttribute(name = "default")
    private Boolean defaultCert;
    @XmlAttribute(name = "emailAddress")
    private String emailAddr;
    @XmlAttribute(name = "errorCode")
    private String errorCode;
    @XmlElement(name = "subjectDN")
    private CertificateDN subjectDN;
    @XmlElement(name = "issuerDN")
    private CertificateDN issuerDN;
    @XmlElement(name = "signature")
    private CertificateSignature signature;
    @XmlElement(name = "validity")
    private CertificateValidity validity;
    @XmlElement(name = "subjectAltName")
    private CertificateAltNames subjectAltName;
    @XmlElement(name = "issuerAltName")
    private CertificateAltNames issuerAltName;

    public void setPubCertId(String pubCertId) {
        this.pubCertId = pubCertId;
    }

    public void setPvtKeyId(String pvtKeyId) {
        this.pvtKeyId = pvtKeyId;
    }

    public void setDefaultCert(Boolean defaultCert) {
        this.defaultCert = defaultCert;
    }

    public String getEmailAddr() {
        return emailAddr;
    }

    public void setEmailAddr(String emailAddr) {
        this.emailAddr = emailAddr;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public CertificateDN getSubjectDN() {
        return subjectDN;
    }

    public void setSubjectDN(CertificateDN subjectDN) {
        this.subjectDN = subjectDN;
    }

    public CertificateDN getIssuerDN() {
        return issuerDN;
    }

    public void setIssuerDN(CertificateDN issuerDN) {
        this.issuerDN = issuerDN;
    }

    public CertificateSignature getSignature() {
        return signature;
    }

    public void setSignature(CertificateSignature signature) {
        this.signature = signature;
    }

    public CertificateValidity getValidity() {
        return validity;
    }

    public void setValidity(CertificateValidity validity) {
        this.validity = validity;
    }

    public CertificateAltNames getSubjectAltName() {
        return subjectAltName;
    }

    public void setSubjectAltName(CertificateAltNames subjectAltName) {
        this.subjectAltName = subjectAltName;
    }

    public CertificateAltNames getIssuerAltName() {
        return issuerAltName;
    }

    public void setIssuerAltName(CertificateAltNames issuerAltName) {
        this.issuerAltName = issuerAltName;
    }

    @Override
    public String toString() {
        return "CertificateInfo [pubCertId=" + pubCertId + ", pvtKeyId=" + pvtKeyId + ", default=" + defaultCert
                + ", emailAddress=" + emailAddr + ", errorCode=" + errorCode + ", subjectDN=" + subjectDN
                + ", issuerDN=" + issuerDN + ", signature=" + signature + ", validity=" + validity
                + ", subjectAltName=" + subjectAltName + ", issuerAltName=" + issuerAltName + "]";
    }
}
