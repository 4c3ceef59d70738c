/*
 * Response object with no content beyond ResponseObjectType; only its XML type name tells it apart
 * when binding.
 */
package com.microsoft.schemas.exchange.services._2006.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AddItemToMyCalendarType")
public class AddItemToMyCalendarType extends ResponseObjectType
{
}
