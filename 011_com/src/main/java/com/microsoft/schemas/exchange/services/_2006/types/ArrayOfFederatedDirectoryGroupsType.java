/*
 * Holds repeated Group elements as a list kept in document order.
 */
package com.microsoft.schemas.exchange.services._2006.types;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfFederatedDirectoryGroupsType", propOrder = { "group" })
public class ArrayOfFederatedDirectoryGroupsType
{

  @XmlElement(name = "Group")
  protected List<FederatedDirectoryGroupType> group;

  // Lazily creates the list, so an absent set of groups gives an empty list, not null; changes to
  // the returned list are what get marshalled.
  public List<FederatedDirectoryGroupType> getGroup()
  {
    if(group == null)
    {
      group = new ArrayList<FederatedDirectoryGroupType>();
    }
    return(group);
  }

}
