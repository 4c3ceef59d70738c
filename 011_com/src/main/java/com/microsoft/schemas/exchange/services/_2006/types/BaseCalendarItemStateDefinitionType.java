/*
 * Base type for calendar item state definitions with no content of its own; XmlSeeAlso lets JAXB
 * bind the three listed subclasses by xsi:type.
 */
package com.microsoft.schemas.exchange.services._2006.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BaseCalendarItemStateDefinitionType")
@XmlSeeAlso({ LocationBasedStateDefinitionType.class, DeleteFromFolderStateDefinitionType.class, DeletedOccurrenceStateDefinitionType.class })
public class BaseCalendarItemStateDefinitionType
{
}
