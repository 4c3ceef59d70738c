// Stand-in for the host server's SOAP attendee of a calendar component: <at a="" d="" role="REQ" ptst="NE" rsvp="1" cutype="IND" sentBy=""/>.
package com.lorlanix.soap.mail.type;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.NONE)
public class CalendarAttendee {

    @XmlAttribute(name = "a")
    private String address;
    @XmlAttribute(name = "d")
    private String displayName;
    @XmlAttribute(name = "role")
    private String role;
    @XmlAttribute(name = "ptst")
    private String partStat;
    @XmlAttribute(name = "rsvp")
    private Boolean rsvp;
    @XmlAttribute(name = "cutype")
    private String cuType;
    @XmlAttribute(name = "sentBy")
    private String sentBy;

    public CalendarAttendee() {
    }

    public CalendarAttendee(String address, String displayName) {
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

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getPartStat() {
        return partStat;
    }

    public void setPartStat(String partStat) {
        this.partStat = partStat;
    }

    public Boolean getRsvp() {
        return rsvp;
    }

    public void setRsvp(Boolean rsvp) {
        this.rsvp = rsvp;
    }

    public String getCuType() {
        return cuType;
    }

    public void setCuType(String cuType) {
        this.cuType = cuType;
    }

    public String getSentBy() {
        return sentBy;
    }

    public void setSentBy(String sentBy) {
        this.sentBy = sentBy;
    }

}
