/*
 * Response type for setting the encryption configuration; it adds no elements and carries only the
 * fields of ResponseMessageType.
 */
package com.microsoft.schemas.exchange.services._2006.messages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetEncryptionConfigurationResponseType")
public class SetEncryptionConfigurationResponseType extends ResponseMessageType
{
}
