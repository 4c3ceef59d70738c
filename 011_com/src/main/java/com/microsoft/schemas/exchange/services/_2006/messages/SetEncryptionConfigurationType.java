/*
 * Request body that sends four optional strings: an image given as Base64 text and three texts,
 * each in its own child element, after whatever BaseRequestType contributes.
 */
package com.microsoft.schemas.exchange.services._2006.messages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder sets the marshalled order as image, email, portal, disclaimer; null fields are left
 * out.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SetEncryptionConfigurationType", propOrder = { "imageBase64", "emailText", "portalText", "disclaimerText" })
public class SetEncryptionConfigurationType extends BaseRequestType
{

  // Kept as a String: nothing here encodes or decodes the Base64, so the caller must supply
  // already-encoded text.
  @XmlElement(name = "ImageBase64")
  protected String imageBase64;
  @XmlElement(name = "EmailText")
  protected String emailText;
  @XmlElement(name = "PortalText")
  protected String portalText;
  @XmlElement(name = "DisclaimerText")
  protected String disclaimerText;

  public String getImageBase64()
  {
    return imageBase64;
  }

  public void setImageBase64(String value)
  {
    imageBase64 = value;
  }

  public String getEmailText()
  {
    return emailText;
  }

  public void setEmailText(String value)
  {
    emailText = value;
  }

  public String getPortalText()
  {
    return portalText;
  }

  public void setPortalText(String value)
  {
    portalText = value;
  }

  public String getDisclaimerText()
  {
    return disclaimerText;
  }

  public void setDisclaimerText(String value)
  {
    disclaimerText = value;
  }

}
