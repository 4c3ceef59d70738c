// Stand-in for the host server's account SendTwoFactorAuthCodeRequest: what to do with the email
// code (<action>email|reset</action>) and, when the SOAP header has none, the login's two-factor
// auth token.
package com.lorlanix.soap.account.message;

import com.lorlanix.soap.account.type.AuthToken;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SendTwoFactorAuthCodeRequest", namespace = "urn:lorlanixAccount")
@XmlAccessorType(XmlAccessType.NONE)
public class SendTwoFactorAuthCodeRequest {

    @XmlEnum
    public enum SendTwoFactorAuthCodeAction {
        @XmlEnumValue("email") EMAIL,
        @XmlEnumValue("reset") RESET
    }

    @XmlElement(name = "action")
    private SendTwoFactorAuthCodeAction action;
    @XmlElement(name = "authToken")
    private AuthToken authToken;

    public SendTwoFactorAuthCodeAction getAction() {
        return action;
    }

    public void setAction(SendTwoFactorAuthCodeAction action) {
        this.action = action;
    }

    public AuthToken getAuthToken() {
        return authToken;
    }

    public void setAuthToken(AuthToken authToken) {
        this.authToken = authToken;
    }
}
