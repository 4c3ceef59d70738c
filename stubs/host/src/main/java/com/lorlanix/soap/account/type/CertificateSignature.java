// Stand-in for the host server's SOAP signature of a certificate: <signature serialNo="" algorithm=""/>.
package com.lorlanix.soap.account.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class CertificateSignature {

    @XmlAttribute(name = "serialNo")
    private String serialNumber;
    @XmlAttribute(name = "algorithm")
    private String algorithm;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    public String toString() {
        return "[serialNo=" + serialNumber + ", algorithm=" + algorithm + "]";
    }
}
