package com.microsoft.schemas.exchange.services._2006.messages;

import com.microsoft.schemas.exchange.services._2006.types.ArrayOfFederatedDirectoryIdentityDetailsType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for GetFederatedDirectoryGroupResponseMessageType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>&lt;complexType name="GetFederatedDirectoryGroupResponseMessageType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://schemas.microsoft.com/exchange/services/2006/messages}BaseResponseMessageType">
 *       &lt;sequence>
 *         &lt;element name="Members" type="{http://schemas.microsoft.com/exchange/services/2006/types}ArrayOfFederatedDirectoryIdentityDetailsType" minOccurs="0"/>
 *         &lt;element name="Owners" type="{http://schemas.microsoft.com/exchange/services/2006/types}ArrayOfFederatedDirectoryIdentityDetailsType" minOccurs="0"/>
 &lt;/sequence>
 &lt;/extension>
 &lt;/complexContent>
 &lt;/complexType>
 </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetFederatedDirectoryGroupResponseMessageType", propOrder = {
    "members",
    "owners"
})
public class GetFederatedDirectoryGroupResponseMessageType
    extends BaseResponseMessageType
{

    // This extends BaseResponseMessageType, so the inherited, required ResponseMessages is written
    // before Members and Owners. Both of those are optional. A null list is left out, while an
    // empty list object marshals as an empty element, so the two are not the same.
    @XmlElement(name = "Members")
    protected ArrayOfFederatedDirectoryIdentityDetailsType members;
    // Same rules as members: null is left out, and an empty list is written.
    @XmlElement(name = "Owners")
    protected ArrayOfFederatedDirectoryIdentityDetailsType owners;

    /**
     * Gets the value of the members property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfFederatedDirectoryIdentityDetailsType }
     *     
     */
    public ArrayOfFederatedDirectoryIdentityDetailsType getMembers() {
        return members;
    }

    /**
     * Sets the value of the members property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfFederatedDirectoryIdentityDetailsType }
     *     
     */
    public void setMembers(ArrayOfFederatedDirectoryIdentityDetailsType value) {
        this.members = value;
    }

    /**
     * Gets the value of the owners property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfFederatedDirectoryIdentityDetailsType }
     *     
     */
    public ArrayOfFederatedDirectoryIdentityDetailsType getOwners() {
        return owners;
    }

    /**
     * Sets the value of the owners property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfFederatedDirectoryIdentityDetailsType }
     *     
     */
    public void setOwners(ArrayOfFederatedDirectoryIdentityDetailsType value) {
        this.owners = value;
    }

}
