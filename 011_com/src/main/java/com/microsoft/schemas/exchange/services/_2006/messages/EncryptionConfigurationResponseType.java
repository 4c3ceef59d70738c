package com.microsoft.schemas.exchange.services._2006.messages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for EncryptionConfigurationResponseType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>&lt;complexType name="EncryptionConfigurationResponseType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://schemas.microsoft.com/exchange/services/2006/messages}ResponseMessageType">
 *       &lt;sequence>
 *         &lt;element name="ImageBase64" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="EmailText" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="PortalText" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="DisclaimerText" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 &lt;/sequence>
 &lt;/extension>
 &lt;/complexContent>
 &lt;/complexType>
 </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EncryptionConfigurationResponseType", propOrder = {
    "imageBase64",
    "emailText",
    "portalText",
    "disclaimerText"
})
public class EncryptionConfigurationResponseType
    extends ResponseMessageType
{

    // All four elements are optional: null means the element was absent and is left out on
    // marshal. Their XML order follows propOrder. Renaming a field without updating propOrder
    // makes JAXB reject the class when the context is created.
    @XmlElement(name = "ImageBase64")
    protected String imageBase64;
    @XmlElement(name = "EmailText")
    protected String emailText;
    @XmlElement(name = "PortalText")
    protected String portalText;
    @XmlElement(name = "DisclaimerText")
    protected String disclaimerText;

    // The schema types ImageBase64 as a plain string. The value is therefore the raw text, and
    // callers must decode any Base64 content themselves.
    public String getImageBase64() {
        return imageBase64;
    }

    /**
     * Sets the value of the imageBase64 property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setImageBase64(String value) {
        this.imageBase64 = value;
    }

    /**
     * Gets the value of the emailText property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEmailText() {
        return emailText;
    }

    /**
     * Sets the value of the emailText property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEmailText(String value) {
        this.emailText = value;
    }

    /**
     * Gets the value of the portalText property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPortalText() {
        return portalText;
    }

    /**
     * Sets the value of the portalText property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPortalText(String value) {
        this.portalText = value;
    }

    /**
     * Gets the value of the disclaimerText property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDisclaimerText() {
        return disclaimerText;
    }

    /**
     * Sets the value of the disclaimerText property.
     * 
     * @param disclaimerText
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDisclaimerText(String disclaimerText) {
        // The parameter name differs from the other setters, but this simply replaces the field,
        // with null meaning the element is omitted.
        this.disclaimerText = disclaimerText;
    }

}
