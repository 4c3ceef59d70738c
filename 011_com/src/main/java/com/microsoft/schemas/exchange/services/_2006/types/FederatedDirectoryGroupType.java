package com.microsoft.schemas.exchange.services._2006.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Properties of a directory object representation of a federated group.
 * 
 * <p>Java class for FederatedDirectoryGroupType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="FederatedDirectoryGroupType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Alias" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="CalendarUrl" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="DisplayName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ExternalDirectoryObjectId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="GroupType" type="{http://schemas.microsoft.com/exchange/services/2006/types}FederatedDirectoryGroupTypeType" minOccurs="0"/>
 *         &lt;element name="InboxUrl" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="IsMember" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="IsPinned" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="JoinDate" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="LegacyDn" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="PeopleUrl" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="PhotoUrl" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="SmtpAddress" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FederatedDirectoryGroupType", propOrder = {
    "alias",
    "calendarUrl",
    "displayName",
    "externalDirectoryObjectId",
    "groupType",
    "inboxUrl",
    "isMember",
    "isPinned",
    "joinDate",
    "legacyDn",
    "peopleUrl",
    "photoUrl",
    "smtpAddress"
})
public class FederatedDirectoryGroupType {

    // Every element of this type is optional, so a null field leaves its element out when
    // marshalling, and an absent element leaves the field null after unmarshalling. With FIELD
    // access, JAXB reads and writes these fields directly and bypasses the accessors. Each field
    // name must also appear in the propOrder list above, or creating the JAXBContext fails. That
    // list also fixes the element order in the output.
    @XmlElement(name = "Alias")
    protected String alias;
    @XmlElement(name = "CalendarUrl")
    protected String calendarUrl;
    @XmlElement(name = "DisplayName")
    protected String displayName;
    @XmlElement(name = "ExternalDirectoryObjectId")
    protected String externalDirectoryObjectId;
    // Typed as FederatedDirectoryGroupTypeType rather than String, so the element text must map
    // onto that type when unmarshalling. The group type in MasterMailboxType is a different Java
    // type.
    @XmlElement(name = "GroupType")
    protected FederatedDirectoryGroupTypeType groupType;
    @XmlElement(name = "InboxUrl")
    protected String inboxUrl;
    // Boolean rather than boolean, so a missing IsMember element stays distinct from false; null
    // means the element was not present.
    @XmlElement(name = "IsMember")
    protected Boolean isMember;
    @XmlElement(name = "IsPinned")
    protected Boolean isPinned;
    // The dateTime schema type makes the calendar marshal in xs:dateTime lexical form. Calendar
    // fields left undefined, such as the timezone, are left out of the text rather than filled in.
    @XmlElement(name = "JoinDate")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar joinDate;
    @XmlElement(name = "LegacyDn")
    protected String legacyDn;
    @XmlElement(name = "PeopleUrl")
    protected String peopleUrl;
    @XmlElement(name = "PhotoUrl")
    protected String photoUrl;
    @XmlElement(name = "SmtpAddress")
    protected String smtpAddress;

    /**
     * Gets the value of the alias property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Sets the value of the alias property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAlias(String value) {
        // Setters store the value as given, with no check. Passing null clears the property, which
        // drops its element from the output.
        this.alias = value;
    }

    /**
     * Gets the value of the calendarUrl property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCalendarUrl() {
        return calendarUrl;
    }

    /**
     * Sets the value of the calendarUrl property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCalendarUrl(String value) {
        this.calendarUrl = value;
    }

    /**
     * Gets the value of the displayName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets the value of the displayName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDisplayName(String value) {
        this.displayName = value;
    }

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

    /**
     * Gets the value of the groupType property.
     * 
     * @return
     *     possible object is
     *     {@link FederatedDirectoryGroupTypeType }
     *     
     */
    public FederatedDirectoryGroupTypeType getGroupType() {
        return groupType;
    }

    /**
     * Sets the value of the groupType property.
     * 
     * @param value
     *     allowed object is
     *     {@link FederatedDirectoryGroupTypeType }
     *     
     */
    public void setGroupType(FederatedDirectoryGroupTypeType value) {
        this.groupType = value;
    }

    /**
     * Gets the value of the inboxUrl property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInboxUrl() {
        return inboxUrl;
    }

    /**
     * Sets the value of the inboxUrl property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInboxUrl(String value) {
        this.inboxUrl = value;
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
        // The getter is named isIsMember because the property itself is isMember. It returns a
        // Boolean that is null when the element was absent, so unboxing it straight into a
        // condition throws NullPointerException.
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
     * Gets the value of the isPinned property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isIsPinned() {
        // Same as isIsMember: null means IsPinned was not sent, so check for null before unboxing.
        return isPinned;
    }

    /**
     * Sets the value of the isPinned property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIsPinned(Boolean value) {
        this.isPinned = value;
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
        // Returns the stored calendar itself, not a copy. XMLGregorianCalendar is mutable, so
        // changing the result changes this object.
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
        // Keeps a reference to the caller's calendar. Later changes to that calendar show up in
        // this object and in its marshalled output.
        this.joinDate = value;
    }

    /**
     * Gets the value of the legacyDn property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLegacyDn() {
        return legacyDn;
    }

    /**
     * Sets the value of the legacyDn property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLegacyDn(String value) {
        this.legacyDn = value;
    }

    /**
     * Gets the value of the peopleUrl property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPeopleUrl() {
        return peopleUrl;
    }

    /**
     * Sets the value of the peopleUrl property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPeopleUrl(String value) {
        this.peopleUrl = value;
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

    /**
     * Gets the value of the smtpAddress property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSmtpAddress() {
        return smtpAddress;
    }

    /**
     * Sets the value of the smtpAddress property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSmtpAddress(String value) {
        this.smtpAddress = value;
    }

}
