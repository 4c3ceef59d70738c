/*
 * Request body that names a mailbox association and its master mailbox, written as Association
 * then Master after the BaseRequestType content.
 */
package com.microsoft.schemas.exchange.services._2006.messages;

import com.microsoft.schemas.exchange.services._2006.types.MailboxAssociationType;
import com.microsoft.schemas.exchange.services._2006.types.MasterMailboxType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateMailboxAssociationType", propOrder = { "association", "master" })
public class UpdateMailboxAssociationType extends BaseRequestType
{

  // Both elements are marked required in the mapping, yet the setters accept null, so a request
  // must set association and master before it is marshalled.
  @XmlElement(name = "Association",
      required = true)
  protected MailboxAssociationType association;
  @XmlElement(name = "Master",
      required = true)
  protected MasterMailboxType master;

  public MailboxAssociationType getAssociation()
  {
    return association;
  }

  public void setAssociation(MailboxAssociationType value)
  {
    association = value;
  }

  public MasterMailboxType getMaster()
  {
    return master;
  }

  public void setMaster(MasterMailboxType value)
  {
    master = value;
  }

}
