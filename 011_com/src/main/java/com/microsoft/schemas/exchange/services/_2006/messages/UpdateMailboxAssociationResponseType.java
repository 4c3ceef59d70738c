/*
 * Response type for updating a mailbox association; it adds nothing to BaseResponseMessageType.
 */
package com.microsoft.schemas.exchange.services._2006.messages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateMailboxAssociationResponseType")
public class UpdateMailboxAssociationResponseType extends BaseResponseMessageType
{
}
