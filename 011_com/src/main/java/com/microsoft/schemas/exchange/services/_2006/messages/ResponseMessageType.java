/*
 * Maps the common part of a service response message to and from XML through JAXB. It has an
 * optional text, a response code, an integer key and a block of arbitrary XML as child elements,
 * plus a ResponseClass attribute. The nested MessageXml type holds whatever child elements appear
 * inside MessageXml. All state lives in plain fields that JAXB reads and writes directly. The
 * getters and setters only pass values through, with no checks and no required call order.
 */
package com.microsoft.schemas.exchange.services._2006.messages;

import com.microsoft.schemas.exchange.services._2006.types.ResponseClassType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means JAXB binds the annotated fields, not the accessors, so changing an annotation
 * changes the XML. propOrder fixes the output order as text, code, key, then MessageXml, and the
 * attribute is not part of it. XmlSeeAlso pulls the listed subclasses into any JAXBContext built
 * from this class, so an element carrying the xsi:type of one of them unmarshals into that
 * subclass.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResponseMessageType", propOrder = { "messageText", "responseCode", "descriptiveLinkKey", "messageXml" })
@XmlSeeAlso({ GetServiceConfigurationResponseMessageType.class, GetUMPromptNamesResponseMessageType.class, GetImItemListResponseMessageType.class,
    AddDistributionGroupToImListResponseMessageType.class, AddImContactToGroupResponseMessageType.class,
    CreateUMCallDataRecordResponseMessageType.class, SetImListMigrationCompletedResponseMessageType.class,
    GetPasswordExpirationDateResponseMessageType.class,
    RemoveContactFromImListResponseMessageType.class, UpdateInboxRulesResponseType.class,
    UnpinTeamMailboxResponseMessageType.class,
    GetNonIndexableItemDetailsResponseMessageType.class, ValidateUMPinResponseMessageType.class,
    GetFederatedDirectoryUserResponseMessageType.class, DisconnectPhoneCallResponseMessageType.class,
    InstallAppResponseType.class, GetUMPinResponseMessageType.class,
    FindPeopleResponseMessageType.class, GetRoomListsResponseMessageType.class,
    UninstallAppResponseType.class, CompleteFindInGALSpeechRecognitionResponseMessageType.class,
    GetHoldOnMailboxesResponseMessageType.class, RemoveImContactFromGroupResponseMessageType.class,
    SetTeamMailboxResponseMessageType.class, SetHoldOnMailboxesResponseMessageType.class,
    GetUMCallDataRecordsResponseMessageType.class, GetClientIntentResponseMessageType.class,
    SaveUMPinResponseMessageType.class, DeleteUMPromptsResponseMessageType.class,
    GetUMSubscriberCallAnsweringDataResponseMessageType.class,
    GetNonIndexableItemStatisticsResponseMessageType.class, InitUMMailboxResponseMessageType.class,
    GetPhoneCallInformationResponseMessageType.class, GetAppMarketplaceUrlResponseMessageType.class,
    EncryptionConfigurationResponseType.class,
    GetAppManifestsResponseType.class, AddNewTelUriContactToGroupResponseMessageType.class,
    SetEncryptionConfigurationResponseType.class,
    GetUMCallSummaryResponseMessageType.class, FindMessageTrackingReportResponseMessageType.class,
    GetMessageTrackingReportResponseMessageType.class,
    GetUMPromptResponseMessageType.class, CreateUMPromptResponseMessageType.class,
    RefreshSharingFolderResponseMessageType.class,
    GetSearchableMailboxesResponseMessageType.class, GetDiscoverySearchConfigurationResponseMessageType.class,
    AddImGroupResponseMessageType.class, SetImGroupResponseMessageType.class,
    GetUserRetentionPolicyTagsResponseMessageType.class, GetRemindersResponseMessageType.class,
    PerformReminderActionResponseMessageType.class,
    GetImItemsResponseMessageType.class, GetRoomsResponseMessageType.class,
    FindConversationResponseMessageType.class, AddNewImContactToGroupResponseMessageType.class,
    RemoveDistributionGroupFromImListResponseMessageType.class,
    DisableAppResponseType.class, GetPersonaResponseMessageType.class,
    StartFindInGALSpeechRecognitionResponseMessageType.class,
    GetInboxRulesResponseType.class, GetUserPhotoResponseMessageType.class,
    GetSharingMetadataResponseMessageType.class,
    PlayOnPhoneResponseMessageType.class, ResetUMMailboxResponseMessageType.class,
    GetMailTipsResponseMessageType.class, ClientExtensionResponseType.class,
    GetSharingFolderResponseMessageType.class,
    RemoveImGroupResponseMessageType.class, FindMailboxStatisticsByKeywordsResponseMessageType.class,
    UploadItemsResponseMessageType.class, ServiceConfigurationResponseMessageType.class,
    GetUserConfigurationResponseMessageType.class, DelegateUserResponseMessageType.class,
    GetEventsResponseMessageType.class,
    ConvertIdResponseMessageType.class, SyncFolderItemsResponseMessageType.class,
    FindFolderResponseMessageType.class, GetConversationItemsResponseMessageType.class,
    ResolveNamesResponseMessageType.class, SearchMailboxesResponseMessageType.class,
    DeleteAttachmentResponseMessageType.class,
    BaseDelegateResponseMessageType.class, FolderInfoResponseMessageType.class,
    ExpandDLResponseMessageType.class, FindItemResponseMessageType.class,
    GetServerTimeZonesResponseMessageType.class,
    ExportItemsResponseMessageType.class, AttachmentInfoResponseMessageType.class,
    MailTipsResponseMessageType.class, GetClientAccessTokenResponseMessageType.class,
    MarkAsJunkResponseMessageType.class,
    SyncFolderHierarchyResponseMessageType.class, GetStreamingEventsResponseMessageType.class,
    SendNotificationResponseMessageType.class,
    ItemInfoResponseMessageType.class, SubscribeResponseMessageType.class })
public class ResponseMessageType
{

  // Each of the four element fields stays null when its element is absent, and a null value leaves
  // the element out when marshalling.
  @XmlElement(name = "MessageText")
  protected String messageText;
  @XmlElement(name = "ResponseCode")
  protected ResponseCodeType responseCode;
  // Boxed Integer rather than int, so an absent key (null) differs from a key of 0.
  @XmlElement(name = "DescriptiveLinkKey")
  protected Integer descriptiveLinkKey;
  @XmlElement(name = "MessageXml")
  protected MessageXml messageXml;
  // required = true marks the attribute as mandatory in the mapping, but setResponseClass accepts
  // null, so code that builds a response must set it itself.
  @XmlAttribute(name = "ResponseClass",
      required = true)
  protected ResponseClassType responseClass;

  public String getMessageText()
  {
    return(messageText);
  }

  public void setMessageText(String value)
  {
    messageText = value;
  }

  public ResponseCodeType getResponseCode()
  {
    return(responseCode);
  }

  public void setResponseCode(ResponseCodeType value)
  {
    responseCode = value;
  }

  public Integer getDescriptiveLinkKey()
  {
    return(descriptiveLinkKey);
  }

  public void setDescriptiveLinkKey(Integer value)
  {
    descriptiveLinkKey = value;
  }

  public MessageXml getMessageXml()
  {
    return messageXml;
  }

  public void setMessageXml(MessageXml value)
  {
    messageXml = value;
  }

  public ResponseClassType getResponseClass()
  {
    return(responseClass);
  }

  public void setResponseClass(ResponseClassType value)
  {
    responseClass = value;
  }

  // Anonymous type (empty name) bound to the MessageXml element; it has no fields beyond the list
  // of child elements.
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlType(name = "",
      propOrder = { "any" })
  public static class MessageXml
  {

    // lax = true makes JAXB unmarshal a child into a bound object when its name matches a class
    // the JAXBContext knows, and keep any other child as a DOM Element, so entries can be of
    // either kind.
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    // Returns the live list, not a copy, and there is no setter: callers add or remove children on
    // the returned list, and those changes go out on the next marshal.
    public List<Object> getAny()
    {
      // Created on first use so a caller never gets null, even when the element had no children or
      // the object was built by hand.
      if(any == null)
      {
        any = new ArrayList<Object>();
      }
      return(any);
    }

  }

}
