/*
 * Base type for entities that holds repeated Position elements; JAXB binds the subclasses listed
 * in XmlSeeAlso by xsi:type.
 */
package com.microsoft.schemas.exchange.services._2006.types;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EntityType",
    propOrder = { "position" })
@XmlSeeAlso({ TaskSuggestionType.class, PhoneEntityType.class, UrlEntityType.class,
    ContactType.class, AddressEntityType.class,
    EmailAddressEntityType.class, MeetingSuggestionType.class })
public class EntityType
{

  @XmlElement(name = "Position")
  protected List<EmailPositionType> position;

  // Creates the list on first call and returns it live, so an entity with no Position elements
  // yields an empty list, and additions to it are marshalled.
  public List<EmailPositionType> getPosition()
  {
    if(position == null)
    {
      position = new ArrayList<EmailPositionType>();
    }
    return(position);
  }

}
