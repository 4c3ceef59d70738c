// Stand-in for the host server's SOAP CreateAppointmentRequest: a new appointment (or task) from the message's invite.
package com.lorlanix.soap.mail.message;

import com.lorlanix.soap.mail.type.Msg;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CreateAppointmentRequest", namespace = "urn:lorlanixMail")
@XmlAccessorType(XmlAccessType.NONE)
public class CreateAppointmentRequest {

    @XmlAttribute(name = "neuter")
    private Boolean neuter;
    @XmlAttribute(name = "html")
    private Boolean wantHtml;
    @XmlAttribute(name = "forcesend")
    private Boolean forceSend;
    @XmlAttribute(name = "echo")
    private Boolean echo;
    @XmlElement(name = "m")
    private Msg msg;

    public Boolean getNeuter() {
        return neuter;
    }

    public void setNeuter(Boolean neuter) {
        this.neuter = neuter;
    }

    public Boolean getWantHtml() {
        return wantHtml;
    }

    public void setWantHtml(Boolean wantHtml) {
        this.wantHtml = wantHtml;
    }

    public Boolean getForceSend() {
        return forceSend;
    }

    public void setForceSend(Boolean forceSend) {
        this.forceSend = forceSend;
    }

    public Boolean getEcho() {
        return echo;
    }

    public void setEcho(Boolean echo) {
        this.echo = echo;
    }

    public Msg getMsg() {
        return msg;
    }

    public void setMsg(Msg msg) {
        this.msg = msg;
    }

}
