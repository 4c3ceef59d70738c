package com.microsoft.schemas.exchange.services._2006.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Master mailbox representation.
 * 
 * <p>Java class for MasterMailboxType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="MasterMailboxType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="MailboxType" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Alias" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="DisplayName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="SmtpAddress" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="GroupType" type="{http://schemas.microsoft.com/exchange/services/2006/types}ModernGroupTypeType" minOccurs="0"/>
 *         &lt;element name="Description" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Photo" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="SharePointUrl" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="InboxUrl" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="CalendarUrl" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="DomainController" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MasterMailboxType", propOrder = {
    "mailboxType",
    "alias",
    "displayName",
    "smtpAddress",
    "groupType",
    "description",
    "photo",
    "sharePointUrl",
    "inboxUrl",
    "calendarUrl",
    "domainController"
})
public class MasterMailboxType {

    // MailboxType is the only required element of this type. It is a plain String with no checked
    // set of values. It starts null, and in that case JAXB leaves the element out unless a schema
    // is set on the marshaller.
    @XmlElement(name = "MailboxType", required = true)
    protected String mailboxType;
    // All other elements are optional: null omits the element on output, and an absent element
    // reads back as null. Field names must stay in step with propOrder, whose order is the element
    // order in the XML.
    @XmlElement(name = "Alias")
    protected String alias;
    @XmlElement(name = "DisplayName")
    protected String displayName;
    @XmlElement(name = "SmtpAddress")
    protected String smtpAddress;
    // Typed as ModernGroupTypeType, not the FederatedDirectoryGroupTypeType used by
    // FederatedDirectoryGroupType. A group type value cannot be copied directly between the two
    // classes.
    @XmlElement(name = "GroupType")
    protected ModernGroupTypeType groupType;
    @XmlElement(name = "Description")
    protected String description;
    // Photo is held as a plain string. Nothing here parses, checks or converts its contents.
    @XmlElement(name = "Photo")
    protected String photo;
    // SharePointUrl, InboxUrl and CalendarUrl are Strings, not URI types, so neither the setter
    // nor unmarshalling checks their syntax. A malformed value passes through unchanged.
    @XmlElement(name = "SharePointUrl")
    protected String sharePointUrl;
    @XmlElement(name = "InboxUrl")
    protected String inboxUrl;
    @XmlElement(name = "CalendarUrl")
    protected String calendarUrl;
    @XmlElement(name = "DomainController")
    protected String domainController;

    /**
     * Gets the value of the mailboxType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMailboxType() {
        return mailboxType;
    }

    /**
     * Sets the value of the mailboxType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMailboxType(String value) {
        // Accepts null even though MailboxType is required. Null leaves the required element out
        // of the output.
        this.mailboxType = value;
    }

    /**
     * The alias of the mailbox.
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
        this.alias = value;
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
     * Contains the SMTP address of the mailbox.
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

    /**
     * Gets the value of the groupType property.
     * 
     * @return
     *     possible object is
     *     {@link ModernGroupTypeType }
     *     
     */
    public ModernGroupTypeType getGroupType() {
        return groupType;
    }

    /**
     * Sets the value of the groupType property.
     * 
     * @param value
     *     allowed object is
     *     {@link ModernGroupTypeType }
     *     
     */
    public void setGroupType(ModernGroupTypeType value) {
        this.groupType = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the photo property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPhoto() {
        return photo;
    }

    /**
     * Sets the value of the photo property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPhoto(String value) {
        this.photo = value;
    }

    /**
     * Gets the value of the sharePointUrl property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSharePointUrl() {
        return sharePointUrl;
    }

    /**
     * Sets the value of the sharePointUrl property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSharePointUrl(String value) {
        this.sharePointUrl = value;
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
     * Gets the value of the domainController property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDomainController() {
        return domainController;
    }

    /**
     * Sets the value of the domainController property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDomainController(String value) {
        this.domainController = value;
    }

}
