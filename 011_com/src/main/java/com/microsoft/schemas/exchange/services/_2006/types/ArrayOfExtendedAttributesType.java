/*
 * Wraps a repeated ExtendedAttribute element as a list kept in document order.
 */
package com.microsoft.schemas.exchange.services._2006.types;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfExtendedAttributesType",
    propOrder = { "extendedAttribute" })
public class ArrayOfExtendedAttributesType
{

  @XmlElement(name = "ExtendedAttribute")
  protected List<ExtendedAttributeType> extendedAttribute;

  // Creates the list on first call so it is never null, and returns the live list; with no setter,
  // callers fill it by adding to the result.
  public List<ExtendedAttributeType> getExtendedAttribute()
  {
    if(extendedAttribute == null)
    {
      extendedAttribute = new ArrayList<ExtendedAttributeType>();
    }
    return(extendedAttribute);
  }

}
