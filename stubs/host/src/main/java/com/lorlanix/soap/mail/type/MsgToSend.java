// Stand-in for the host server's SOAP message to send: <m f=""><e/>...<su/><mp/></m>.
package com.lorlanix.soap.mail.type;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class MsgToSend {

    @XmlAttribute(name = "f")
    private String flags;
    @XmlElement(name = "e")
    private List<EmailAddrInfo> emailAddresses = new ArrayList<>();
    @XmlElement(name = "su")
    private String subject;
    @XmlElement(name = "mp")
    private MimePartInfo mimePart;

    public void setFlags(String flags) {
        this.flags = flags;
    }

    public String getFlags() {
        return flags;
    }

    public void addEmailAddress(EmailAddrInfo address) {
        emailAddresses.add(address);
    }

    public List<EmailAddrInfo> getEmailAddresses() {
        return emailAddresses;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }

    public void setMimePart(MimePartInfo mimePart) {
        this.mimePart = mimePart;
    }

    public MimePartInfo getMimePart() {
        return mimePart;
    }
}
