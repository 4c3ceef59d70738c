// Stand-in for the host server's account SOAP messages: elements in urn:lorlanixAccount.
@XmlSchema(namespace = "urn:lorlanixAccount", elementFormDefault = XmlNsForm.QUALIFIED)
package com.lorlanix.soap.account.message;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
