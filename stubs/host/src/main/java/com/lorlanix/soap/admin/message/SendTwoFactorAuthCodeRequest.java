// Stand-in for the host server's admin SendTwoFactorAuthCodeRequest: the account request's content
// for an admin's login to the admin console.
package com.lorlanix.soap.admin.message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "SendTwoFactorAuthCodeRequest", namespace = "urn:lorlanixAdmin")
@XmlType(name = "adminSendTwoFactorAuthCodeRequest")
@XmlAccessorType(XmlAccessType.NONE)
public class SendTwoFactorAuthCodeRequest extends com.lorlanix.soap.account.message.SendTwoFactorAuthCodeRequest {
}
