// Stand-in for the host server's SOAP alternative names of a certificate's subject or issuer:
// <subjectAltName|issuerAltName><rfc822Name>a@b</rfc822Name><dNSName>..</dNSName>...</...>.
package com.lorlanix.soap.account.type;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class CertificateAltNames {

    @XmlElement(name = "otherName")
    private List<String> otherName = new ArrayList<>();

    @XmlElement(name = "rfc822Name")
    private List<String> rfc822Name = new ArrayList<>();

    @XmlElement(name = "dNSName")
    private List<String> dNSName = new ArrayList<>();

    @XmlElement(name = "x400Address")
    private List<String> x400Address = new ArrayList<>();

    @XmlElement(name = "directoryName")
    private List<String> directoryName = new ArrayList<>();

    @XmlElement(name = "ediPartyName")
    private List<String> ediPartyName = new ArrayList<>();

    @XmlElement(name = "uniformResourceIdentifier")
    private List<String> uniformResourceIdentifier = new ArrayList<>();

    @XmlElement(name = "iPAddress")
    private List<String> iPAddress = new ArrayList<>();

    @XmlElement(name = "registeredID")
    private List<String> registeredID = new ArrayList<>();

    public List<String> getOtherName() {
        return otherName;
    }

    public void addOtherName(String value) {
        otherName.add(value);
    }

    public List<String> getRfc822Name() {
        return rfc822Name;
    }

    public void addRfc822Name(String value) {
        rfc822Name.add(value);
    }

    public List<String> getdNSName() {
        return dNSName;
    }

    public void addDNSName(String value) {
        dNSName.add(value);
    }

    public List<String> getX400Address() {
        return x400Address;
    }

    public void addX400Address(String value) {
        x400Address.add(value);
    }

    public List<String> getDirectoryName() {
        return directoryName;
    }

    public void addDirectoryName(String value) {
        directoryName.add(value);
    }

    public List<String> getEdiPartyName() {
        return ediPartyName;
    }

    public void addEdiPartyName(String value) {
        ediPartyName.add(value);
    }

    public List<String> getUniformResourceIdentifier() {
        return uniformResourceIdentifier;
    }

    public void addUniformResourceIdentifier(String value) {
        uniformResourceIdentifier.add(value);
    }

    public List<String> getiPAddress() {
        return iPAddress;
    }

    public void addIPAddress(String value) {
        iPAddress.add(value);
    }

    public List<String> getRegisteredID() {
        return registeredID;
    }

    public void addRegisteredID(String value) {
        registeredID.add(value);
    }

    @Override
    public String toString() {
        return "[otherName=" + otherName + ", rfc822Name=" + rfc822Name + ", dNSName=" + dNSName + ", x400Address="
                + x400Address + ", directoryName=" + directoryName + ", ediPartyName=" + ediPartyName
                + ", uniformResourceIdentifier=" + uniformResourceIdentifier + ", iPAddress=" + iPAddress
                + ", registeredID=" + registeredID + "]";
    }
}
