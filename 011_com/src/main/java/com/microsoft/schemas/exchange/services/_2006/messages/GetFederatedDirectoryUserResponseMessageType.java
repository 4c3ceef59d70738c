package com.microsoft.schemas.exchange.services._2006.messages;

import com.microsoft.schemas.exchange.services._2006.types.ArrayOfFederatedDirectoryGroupsType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for GetFederatedDirectoryUserResponseMessageType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>&lt;complexType name="GetFederatedDirectoryUserResponseMessageType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://schemas.microsoft.com/exchange/services/2006/messages}ResponseMessageType">
 *       &lt;sequence>
 *         &lt;element name="Groups" type="{http://schemas.microsoft.com/exchange/services/2006/types}ArrayOfFederatedDirectoryGroupsType" minOccurs="0"/>
 *         &lt;element name="PhotoUrl" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 &lt;/sequence>
 &lt;/extension>
 &lt;/complexContent>
 &lt;/complexType>
 </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetFederatedDirectoryUserResponseMessageType", propOrder = {
    "groups",
    "photoUrl"
})
public class GetFederatedDirectoryUserResponseMessageType
    extends ResponseMessageType
{

    // Unlike the group response, this class extends ResponseMessageType, so it carries that type's
    // content rather than a ResponseMessages list. Groups is optional: null leaves it out.
    @XmlElement(name = "Groups")
    protected ArrayOfFederatedDirectoryGroupsType groups;
    // Held as a plain string. Nothing here parses or checks it as a URL.
    @XmlElement(name = "PhotoUrl")
    protected String photoUrl;

    /**
     * Gets the value of the groups property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfFederatedDirectoryGroupsType }
     *     
     */
    public ArrayOfFederatedDirectoryGroupsType getGroups() {
        return groups;
    }

    /**
     * Sets the value of the groups property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfFederatedDirectoryGroupsType }
     *     
     */
    public void setGroups(ArrayOfFederatedDirectoryGroupsType value) {
        this.groups = value;
    }

    /**
     * Gets the value of the photoUrl property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPhotoUrl() {
        return photoUrl;
    }

    /**
     * Sets the value of the photoUrl property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPhotoUrl(String value) {
        this.photoUrl = value;
    }

}
