/*
 * Response message that adds one optional UserConfiguration element after the common
 * ResponseMessageType elements.
 */
package com.microsoft.schemas.exchange.services._2006.messages;

import com.microsoft.schemas.exchange.services._2006.types.UserConfigurationType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UpdateUserConfigurationResponseMessageType", propOrder = { "userConfiguration" })
public class UpdateUserConfigurationResponseMessageType extends ResponseMessageType
{

  // Null when the response carried no UserConfiguration element; a null value is omitted when
  // marshalling.
  @XmlElement(name = "UserConfiguration")
  protected UserConfigurationType userConfiguration;

  public UserConfigurationType getUserConfiguration()
  {
    return(userConfiguration);
  }

  public void setUserConfiguration(UserConfigurationType value)
  {
    userConfiguration = value;
  }

}
