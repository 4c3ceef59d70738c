// Stand-in for the host server's mail SOAP messages: elements in urn:lorlanixMail.
@XmlSchema(namespace = "urn:lorlanixMail", elementFormDefault = XmlNsForm.QUALIFIED)
package com.lorlanix.soap.mail.message;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
