// Stand-in for the host server's SOAP ModifyAppointmentResponse: the calendar item, the invite (mail item id), the change (ms) and revision.
package com.lorlanix.soap.mail.message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ModifyAppointmentResponse", namespace = "urn:lorlanixMail")
@XmlAccessorType(XmlAccessType.NONE)
public class ModifyAppointmentResponse {

    @XmlAttribute(name = "calItemId")
    private String calItemId;
    @XmlAttribute(name = "invId")
    private String invId;
    @XmlAttribute(name = "ms")
    private int modifiedSequence;
    @XmlAttribute(name = "rev")
    private int revision;

    public String getCalItemId() {
        return calItemId;
    }

    public void setCalItemId(String calItemId) {
        this.calItemId = calItemId;
    }

    public String getInvId() {
        return invId;
    }

    public void setInvId(String invId) {
        this.invId = invId;
    }

    public int getModifiedSequence() {
        return modifiedSequence;
    }

    public void setModifiedSequence(int modifiedSequence) {
        this.modifiedSequence = modifiedSequence;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

}
