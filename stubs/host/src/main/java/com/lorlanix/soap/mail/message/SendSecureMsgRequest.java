// Stand-in for the host server's mail SendSecureMsgRequest: a SendMsgRequest to sign, encrypt or
// both, with the stored certificate to sign with: <SendSecureMsgRequest sign="" encrypt="" certId="">.
package com.lorlanix.soap.mail.message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SendSecureMsgRequest", namespace = "urn:lorlanixMail")
@XmlAccessorType(XmlAccessType.NONE)
public class SendSecureMsgRequest extends SendMsgRequest {

    @XmlAttribute(name = "sign")
    private Boolean sign = Boolean.FALSE;
    @XmlAttribute(name = "encrypt")
    private Boolean encrypt = Boolean.FALSE;
    @XmlAttribute(name = "certId")
    private String certId;

    public Boolean getSign() {
        return sign;
    }

    public void setSign(Boolean sign) {
        this.sign = sign;
    }

    public Boolean getEncrypt() {
        return encrypt;
    }

    public void setEncrypt(Boolean encrypt) {
        this.encrypt = encrypt;
    }

    public String getCertId() {
        return certId;
    }

    public void setCertId(String certId) {
        this.certId = certId;
    }
}
