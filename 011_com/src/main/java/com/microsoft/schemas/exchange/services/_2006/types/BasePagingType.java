/*
 * Abstract base for paged views that holds the optional MaxEntriesReturned attribute, shared by
 * the subclasses listed in XmlSeeAlso.
 */
package com.microsoft.schemas.exchange.services._2006.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BasePagingType")
@XmlSeeAlso({ ContactsViewType.class, SeekToConditionPageViewType.class, CalendarViewType.class, IndexedPageViewType.class,
    FractionalPageViewType.class })
public abstract class BasePagingType
{

  // Boxed Integer so an unset limit is null and the attribute is omitted, rather than written as
  // 0.
  @XmlAttribute(name = "MaxEntriesReturned")
  protected Integer maxEntriesReturned;

  public Integer getMaxEntriesReturned()
  {
    return(maxEntriesReturned);
  }

  public void setMaxEntriesReturned(Integer value)
  {
    maxEntriesReturned = value;
  }

}
