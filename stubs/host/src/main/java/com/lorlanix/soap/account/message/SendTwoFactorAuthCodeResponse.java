// Stand-in for the host server's account SendTwoFactorAuthCodeResponse: <status>SENT|...</status>.
package com.lorlanix.soap.account.message;

import com.lorlanix.common.service.ServiceException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "SendTwoFactorAuthCodeResponse", namespace = "urn:lorlanixAccount")
@XmlAccessorType(XmlAccessType.NONE)
public class SendTwoFactorAuthCodeResponse {

    public enum SendTwoFactorAuthCodeStatus {
        SENT, NOT_SENT, RESET_SUCCEEDED, RESET_FAILED;

        public static SendTwoFactorAuthCodeStatus fromString(String s) throws ServiceException {
            for (SendTwoFactorAuthCodeStatus status : values()) {
                if (status.name().equalsIgnoreCase(s)) {
                    return status;
                }
            }
            throw ServiceException.INVALID_REQUEST("unknown two-factor code status " + s, null);
        }
    }

    @XmlElement(name = "status")
    private SendTwoFactorAuthCodeStatus status;

    public SendTwoFactorAuthCodeStatus getStatus() {
        return status;
    }

    public void setStatus(SendTwoFactorAuthCodeStatus status) {
        this.status = status;
    }
}
