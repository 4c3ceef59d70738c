// Stand-in for the host server's SOAP message of a calendar request: <m l="folder" su=""><e/>...<mp/><inv/><fr/></m>.
package com.lorlanix.soap.mail.type;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class Msg {

    @XmlAttribute(name = "id")
    private String id;
    @XmlAttribute(name = "l")
    private String folderId;
    @XmlElement(name = "e")
    private List<EmailAddrInfo> emailAddresses = new ArrayList<>();
    @XmlElement(name = "su")
    private String subject;
    @XmlElement(name = "fr")
    private String fragment;
    @XmlElement(name = "mp")
    private MimePartInfo mimePart;
    @XmlElement(name = "inv")
    private Invitation invite;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public List<EmailAddrInfo> getEmailAddresses() {
        return emailAddresses;
    }

    public void addEmailAddress(EmailAddrInfo value) {
        emailAddresses.add(value);
    }

    public void setEmailAddresses(List<EmailAddrInfo> values) {
        emailAddresses.clear();
        if (values != null) {
            emailAddresses.addAll(values);
        }
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getFragment() {
        return fragment;
    }

    public void setFragment(String fragment) {
        this.fragment = fragment;
    }

    public MimePartInfo getMimePart() {
        return mimePart;
    }

    public void setMimePart(MimePartInfo mimePart) {
        this.mimePart = mimePart;
    }

    public Invitation getInvite() {
        return invite;
    }

    public void setInvite(Invitation invite) {
        this.invite = invite;
    }

}
