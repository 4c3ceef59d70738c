// Stand-in for the host server's SOAP CreateAppointmentExceptionRequest: a new exception (the message's invite) of the series of the invite id.
package com.lorlanix.soap.mail.message;

import com.lorlanix.soap.mail.type.Msg;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CreateAppointmentExceptionRequest", namespace = "urn:lorlanixMail")
@XmlAccessorType(XmlAccessType.NONE)
public class CreateAppointmentExceptionRequest {

    @XmlAttribute(name = "id")
    private String id;
    @XmlAttribute(name = "comp")
    private Integer numComponents;
    @XmlAttribute(name = "ms")
    private Integer modifiedSequence;
    @XmlAttribute(name = "rev")
    private Integer revision;
    @XmlAttribute(name = "forcesend")
    private Boolean forceSend;
    @XmlElement(name = "m")
    private Msg msg;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getNumComponents() {
        return numComponents;
    }

    public void setNumComponents(Integer numComponents) {
        this.numComponents = numComponents;
    }

    public Integer getModifiedSequence() {
        return modifiedSequence;
    }

    public void setModifiedSequence(Integer modifiedSequence) {
        this.modifiedSequence = modifiedSequence;
    }

    public Integer getRevision() {
        return revision;
    }

    public void setRevision(Integer revision) {
        this.revision = revision;
    }

    public Boolean getForceSend() {
        return forceSend;
    }

    public void setForceSend(Boolean forceSend) {
        this.forceSend = forceSend;
    }

    public Msg getMsg() {
        return msg;
    }

    public void setMsg(Msg msg) {
        this.msg = msg;
    }

}
