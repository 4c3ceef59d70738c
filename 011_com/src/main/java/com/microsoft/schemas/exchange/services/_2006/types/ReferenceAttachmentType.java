package com.microsoft.schemas.exchange.services._2006.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A reference attachment.
 * 
 * <p>Java class for ReferenceAttachmentType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ReferenceAttachmentType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://schemas.microsoft.com/exchange/services/2006/types}AttachmentType">
 *       &lt;sequence>
 *         &lt;element name="AttachLongPathName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReferenceAttachmentType", propOrder = {
    "attachLongPathName"
})
public class ReferenceAttachmentType
    extends AttachmentType
{

    // This is the only element this subclass adds. Under xs:extension, it is written after all
    // elements of AttachmentType. It is optional, so null omits it.
    @XmlElement(name = "AttachLongPathName")
    protected String attachLongPathName;

    /**
     * Gets the value of the attachLongPathName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAttachLongPathName() {
        return attachLongPathName;
    }

    /**
     * Sets the value of the attachLongPathName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAttachLongPathName(String value) {
        // Stored as given, with no check of its form or length.
        this.attachLongPathName = value;
    }

}
