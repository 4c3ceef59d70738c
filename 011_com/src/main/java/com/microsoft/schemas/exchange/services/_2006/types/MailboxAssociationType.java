package com.microsoft.schemas.exchange.services._2006.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Mailbox membership data.
 * 
 * <p>Java class for MailboxAssociationType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="MailboxAssociationType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Group" type="{http://schemas.microsoft.com/exchange/services/2006/types}GroupLocatorType"/>
 *         &lt;element name="User" type="{http://schemas.microsoft.com/exchange/services/2006/types}UserLocatorType"/>
 *         &lt;element name="IsMember" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="JoinDate" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="IsPin" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="JoinedBy" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MailboxAssociationType", propOrder = {
    "group",
    "user",
    "isMember",
    "joinDate",
    "isPin",
    "joinedBy"
})
public class MailboxAssociationType {

    // required = true reflects the schema's mandatory Group and User elements, but nothing here
    // enforces it. The field starts null and the setter accepts null; without a schema set on the
    // marshaller, JAXB then leaves the element out and produces output the schema rejects.
    @XmlElement(name = "Group", required = true)
    protected GroupLocatorType group;
    @XmlElement(name = "User", required = true)
    protected UserLocatorType user;
    // IsMember and IsPin are Boolean so that an absent element stays distinct from false. Callers
    // must check for null before unboxing.
    @XmlElement(name = "IsMember")
    protected Boolean isMember;
    // Marshalled in xs:dateTime lexical form. Calendar fields left undefined are omitted from the
    // text.
    @XmlElement(name = "JoinDate")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar joinDate;
    // The element is named IsPin here, not IsPinned as in FederatedDirectoryGroupType. The
    // accessors follow that name: isIsPin and setIsPin.
    @XmlElement(name = "IsPin")
    protected Boolean isPin;
    @XmlElement(name = "JoinedBy")
    protected String joinedBy;

    /**
     * Gets the value of the group property.
     * 
     * @return
     *     possible object is
     *     {@link GroupLocatorType }
     *     
     */
    public GroupLocatorType getGroup() {
        // Returns the stored locator, not a copy, so changes made through it affect this
        // association.
        return group;
    }

    /**
     * Sets the value of the group property.
     * 
     * @param value
     *     allowed object is
     *     {@link GroupLocatorType }
     *     
     */
    public void setGroup(GroupLocatorType value) {
        this.group = value;
    }

    /**
     * Gets the value of the user property.
     * 
     * @return
     *     possible object is
     *     {@link UserLocatorType }
     *     
     */
    public UserLocatorType getUser() {
        return user;
    }

    /**
     * Sets the value of the user property.
     * 
     * @param value
     *     allowed object is
     *     {@link UserLocatorType }
     *     
     */
    public void setUser(UserLocatorType value) {
        this.user = value;
    }

    /**
     * Gets the value of the isMember property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isIsMember() {
        return isMember;
    }

    /**
     * Sets the value of the isMember property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIsMember(Boolean value) {
        this.isMember = value;
    }

    /**
     * Gets the value of the joinDate property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getJoinDate() {
        return joinDate;
    }

    /**
     * Sets the value of the joinDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setJoinDate(XMLGregorianCalendar value) {
        this.joinDate = value;
    }

    /**
     * Gets the value of the isPin property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isIsPin() {
        return isPin;
    }

    /**
     * Sets the value of the isPin property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIsPin(Boolean value) {
        this.isPin = value;
    }

    /**
     * Gets the value of the joinedBy property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getJoinedBy() {
        return joinedBy;
    }

    /**
     * Sets the value of the joinedBy property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setJoinedBy(String value) {
        this.joinedBy = value;
    }

}
