// Stand-in for the host server's admin SendTwoFactorAuthCodeRequest: the account request's content
// for an admin's login to the admin console, its children in the admin namespace.
package com.lorlanix.soap.admin.message;

import com.lorlanix.soap.account.type.AuthToken;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "SendTwoFactorAuthCodeRequest", namespace = "urn:lorlanixAdmin")
@XmlType(name = "adminSendTwoFactorAuthCodeRequest")
@XmlAccessorType(XmlAccessType.NONE)
public class SendTwoFactorAuthCodeRequest extends com.lorlanix.soap.account.message.SendTwoFactorAuthCodeRequest {

    @XmlElement(name = "action", namespace = "urn:lorlanixAdmin")
    private SendTwoFactorAuthCodeAction action;
    @XmlElement(name = "authToken", namespace = "urn:lorlanixAdmin")
    private AuthToken authToken;

    @Override
    public SendTwoFactorAuthCodeAction getAction() {
        return action;
    }

    @Override
    public void setAction(SendTwoFactorAuthCodeAction action) {
        this.action = action;
    }

    @Override
    public AuthToken getAuthToken() {
        return authToken;
    }

    @Override
    public void setAuthToken(AuthToken authToken) {
        this.authToken = authToken;
    }
}
