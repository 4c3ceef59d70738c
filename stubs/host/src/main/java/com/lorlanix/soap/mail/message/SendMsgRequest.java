// Stand-in for the host server's mail SendMsgRequest.
package com.lorlanix.soap.mail.message;

import com.lorlanix.soap.mail.type.MsgToSend;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SendMsgRequest", namespace = "urn:lorlanixMail")
@XmlAccessorType(XmlAccessType.NONE)
public class SendMsgRequest {

    @XmlAttribute(name = "noSave")
    private Boolean noSaveToSent;
    @XmlElement(name = "m", required = true)
    private MsgToSend msg;

    public void setNoSaveToSent(Boolean noSaveToSent) {
        this.noSaveToSent = noSaveToSent;
    }

    public Boolean getNoSaveToSent() {
        return noSaveToSent;
    }

    public void setMsg(MsgToSend msg) {
        this.msg = msg;
    }

    public MsgToSend getMsg() {
        return msg;
    }
}
