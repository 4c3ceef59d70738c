/*
 * Abstract base for alternate id types that holds the Format attribute; JAXB picks one of the two
 * subclasses named in XmlSeeAlso by xsi:type.
 */
package com.microsoft.schemas.exchange.services._2006.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlternateIdBaseType")
@XmlSeeAlso({ AlternatePublicFolderIdType.class, AlternateIdType.class })
public abstract class AlternateIdBaseType
{

  // Required in the mapping, but setFormat accepts null.
  @XmlAttribute(name = "Format",
      required = true)
  protected IdFormatType format;

  public IdFormatType getFormat()
  {
    return(format);
  }

  public void setFormat(IdFormatType value)
  {
    format = value;
  }

}
