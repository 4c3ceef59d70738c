// Stand-in for the host server's SOAP organizer of a calendar component: <or a="address" d="name" sentBy=""/>.
package com.lorlanix.soap.mail.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class CalendarOrganizer {

    @XmlAttribute(name = "a")
    private String address;
    @XmlAttribute(name = "d")
    private String displayName;
    @XmlAttribute(name = "sentBy")
    private String sentBy;

    public CalendarOrganizer() {
    }

    public CalendarOrganizer(String address, String displayName) {
        this.address = address;
        this.displayName = displayName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getSentBy() {
        return sentBy;
    }

    public void setSentBy(String sentBy) {
        this.sentBy = sentBy;
    }

}
