/*
 * Abstract base for folder id types with no content; JAXB chooses a concrete subclass from
 * XmlSeeAlso by xsi:type.
 */
package com.microsoft.schemas.exchange.services._2006.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BaseFolderIdType")
@XmlSeeAlso({ FolderIdType.class, DistinguishedFolderIdType.class, AddressListIdType.class })
public abstract class BaseFolderIdType
{
}
