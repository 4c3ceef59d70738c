package com.microsoft.schemas.exchange.services._2006.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Identity details of a federated directory object.
 * 
 * <p>Java class for FederatedDirectoryIdentityDetailsType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="FederatedDirectoryIdentityDetailsType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ExternalDirectoryObjectId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FederatedDirectoryIdentityDetailsType", propOrder = {
    "externalDirectoryObjectId"
})
public class FederatedDirectoryIdentityDetailsType {

    // This is the only element of the type, and it is optional. If it is null, the enclosing
    // element is still written by its parent but has no children; such an empty element reads back
    // with this field null.
    @XmlElement(name = "ExternalDirectoryObjectId")
    protected String externalDirectoryObjectId;

    /**
     * Gets the value of the externalDirectoryObjectId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getExternalDirectoryObjectId() {
        return externalDirectoryObjectId;
    }

    /**
     * Sets the value of the externalDirectoryObjectId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setExternalDirectoryObjectId(String value) {
        // Stored as given. An empty string still writes an empty ExternalDirectoryObjectId
        // element, whereas null omits it.
        this.externalDirectoryObjectId = value;
    }

}
