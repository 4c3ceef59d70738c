// Stand-in for the host server's mail SOAP types: elements in urn:lorlanixMail.
@XmlSchema(namespace = "urn:lorlanixMail", elementFormDefault = XmlNsForm.QUALIFIED)
package com.lorlanix.soap.mail.type;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
