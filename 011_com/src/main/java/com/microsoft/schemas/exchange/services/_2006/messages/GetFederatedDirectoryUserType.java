package com.microsoft.schemas.exchange.services._2006.messages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for GetFederatedDirectoryUserType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>&lt;complexType name="GetFederatedDirectoryUserType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://schemas.microsoft.com/exchange/services/2006/messages}BaseRequestType">
 *       &lt;sequence>
 *         &lt;element name="ExternalDirectoryObjectId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 &lt;/sequence>
 &lt;/extension>
 &lt;/complexContent>
 &lt;/complexType>
 </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetFederatedDirectoryUserType", propOrder = {
    "externalDirectoryObjectId"
})
public class GetFederatedDirectoryUserType
    extends BaseRequestType
{

    // The only element of the request, and required by the schema. Without schema validation a
    // null value is left out rather than rejected.
    @XmlElement(name = "ExternalDirectoryObjectId", required = true)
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
        this.externalDirectoryObjectId = value;
    }

}
