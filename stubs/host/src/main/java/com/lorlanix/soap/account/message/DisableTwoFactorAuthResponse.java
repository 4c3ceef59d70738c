// Stand-in for the host server's account DisableTwoFactorAuthResponse: empty.
package com.lorlanix.soap.account.message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DisableTwoFactorAuthResponse", namespace = "urn:lorlanixAccount")
@XmlAccessorType(XmlAccessType.NONE)
public class DisableTwoFactorAuthResponse {
}
