/*
 * Holds repeated IdentityDetails elements as a list kept in document order.
 */
package com.microsoft.schemas.exchange.services._2006.types;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfFederatedDirectoryIdentityDetailsType", propOrder = { "identityDetails" })
public class ArrayOfFederatedDirectoryIdentityDetailsType
{

  @XmlElement(name = "IdentityDetails")
  protected List<FederatedDirectoryIdentityDetailsType> identityDetails;

  // Returns the live list, created on first call; with no setter, adding to or clearing this list
  // is how callers change the IdentityDetails that get marshalled.
  public List<FederatedDirectoryIdentityDetailsType> getIdentityDetails()
  {
    if(identityDetails == null)
    {
      identityDetails = new ArrayList<FederatedDirectoryIdentityDetailsType>();
    }
    return(identityDetails);
  }

}
