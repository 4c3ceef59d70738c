// Stand-in for the host server's SOAP distinguished name of a certificate's subject or issuer:
// <subjectDN|issuerDN emailAddress="" cn="" c="" st="" l="" o="" ou=""/>.
package com.lorlanix.soap.account.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class CertificateDN {

    @XmlAttribute(name = "emailAddress")
    private String email;
    @XmlAttribute(name = "cn")
    private String commonName;
    @XmlAttribute(name = "c")
    private String country;
    @XmlAttribute(name = "st")
    private String state;
    @XmlAttribute(name = "l")
    private String city;
    @XmlAttribute(name = "o")
    private String org;
    @XmlAttribute(name = "ou")
    private String orgunit;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public String getOrgunit() {
        return orgunit;
    }

    public void setOrgunit(String orgunit) {
        this.orgunit = orgunit;
    }

    @Override
    public String toString() {
        return "[emailAddress=" + email + ", cn=" + commonName + ", c=" + country + ", st=" + state + ", l=" + city
                + ", o=" + org + ", ou=" + orgunit + "]";
    }
}
