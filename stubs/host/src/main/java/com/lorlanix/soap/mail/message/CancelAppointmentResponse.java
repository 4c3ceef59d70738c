// Stand-in for the host server's SOAP CancelAppointmentResponse.
package com.lorlanix.soap.mail.message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CancelAppointmentResponse", namespace = "urn:lorlanixMail")
@XmlAccessorType(XmlAccessType.NONE)
public class CancelAppointmentResponse {
}
