// Stand-in for the host server's SOAP address of a message: <e a="address" t="f|t|c|b"/>.
package com.lorlanix.soap.mail.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class EmailAddrInfo {

    @XmlAttribute(name = "a", required = true)
    private String address;
    @XmlAttribute(name = "t")
    private String addressType;
    @XmlAttribute(name = "p")
    private String personal;

    public EmailAddrInfo() {
    }

    public EmailAddrInfo(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public String getAddressType() {
        return addressType;
    }

    public void setAddressType(String addressType) {
        this.addressType = addressType;
    }

    public void setPersonal(String personal) {
        this.personal = personal;
    }

    /** An address with its display name and type (t: f from, t to, c cc, b bcc). */
    public static EmailAddrInfo createForAddressPersonalAndAddressType(String address, String personal,
            String addressType) {
        EmailAddrInfo info = new EmailAddrInfo(address);
        info.setPersonal(personal);
        info.setAddressType(addressType);
        return info;
    }

    public String getPersonal() {
        return personal;
    }
}
