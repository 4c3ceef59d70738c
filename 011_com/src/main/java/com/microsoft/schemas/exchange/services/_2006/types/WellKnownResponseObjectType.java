package com.microsoft.schemas.exchange.services._2006.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Base type of the well-known response objects, such as the meeting
 * registration responses.
 * 
 * <p>Java class for WellKnownResponseObjectType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="WellKnownResponseObjectType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://schemas.microsoft.com/exchange/services/2006/types}ResponseObjectType">
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WellKnownResponseObjectType")
@XmlSeeAlso({
    // Registers this subclass with any context built from this class. Unlike ResponseObjectType,
    // this class is not abstract, so it can be created and marshalled itself.
    MeetingRegistrationResponseObjectType.class
})
public class WellKnownResponseObjectType
    extends ResponseObjectType
{


}
