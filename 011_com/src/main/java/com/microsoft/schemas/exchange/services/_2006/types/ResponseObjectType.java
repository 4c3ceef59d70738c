package com.microsoft.schemas.exchange.services._2006.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Base type of the response objects, such as replies and meeting responses.
 * 
 * <p>Java class for ResponseObjectType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ResponseObjectType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://schemas.microsoft.com/exchange/services/2006/types}ResponseObjectCoreType">
 *       &lt;attribute name="ObjectName" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResponseObjectType")
@XmlSeeAlso({
    // This class is abstract, so an element of this type can only be read back as one of these
    // registered subclasses, chosen by xsi:type. A subclass missing from this list must be known
    // to the JAXBContext some other way.
    SmartResponseBaseType.class,
    PostReplyItemBaseType.class,
    RemoveItemType.class,
    ProposeNewTimeType.class,
    ReferenceItemResponseType.class,
    AddItemToMyCalendarType.class,
    WellKnownResponseObjectType.class
})
public abstract class ResponseObjectType
    extends ResponseObjectCoreType
{

    // Bound as the ObjectName attribute on the element, not as a child element, so it takes no
    // part in propOrder. A null value omits the attribute.
    @XmlAttribute(name = "ObjectName")
    protected String objectName;

    /**
     * Gets the value of the objectName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getObjectName() {
        return objectName;
    }

    /**
     * Sets the value of the objectName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setObjectName(String value) {
        this.objectName = value;
    }

}
