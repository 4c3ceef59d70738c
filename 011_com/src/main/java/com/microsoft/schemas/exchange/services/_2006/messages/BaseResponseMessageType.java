/*
 * Holds the ResponseMessages wrapper shared by response payloads of the messages namespace, and
 * serves as their JAXB base. Unlike BaseRequestType it is concrete, so it can be created and
 * marshalled on its own. Subclasses add their elements after the inherited one:
 * GetFederatedDirectoryGroupResponseMessageType, for example, appends Members and Owners, and JAXB
 * writes ResponseMessages before them. This hierarchy is separate from ResponseMessageType, which
 * BaseDelegateResponseMessageType and EncryptionConfigurationResponseType extend instead.
 */
package com.microsoft.schemas.exchange.services._2006.messages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for BaseResponseMessageType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>&lt;complexType name="BaseResponseMessageType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ResponseMessages" type="{http://schemas.microsoft.com/exchange/services/2006/messages}ArrayOfResponseMessagesType"/>
 &lt;/sequence>
 &lt;/restriction>
 &lt;/complexContent>
 &lt;/complexType>
 </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BaseResponseMessageType", propOrder = {
    "responseMessages"
})
@XmlSeeAlso({
    // Every class named here is bound together with this one, so a response element can be read
    // back as its concrete subtype, such as GetFederatedDirectoryGroupResponseMessageType. A new
    // response class extending this base needs an entry here to be recognised through it.
    CreateItemResponseType.class,
    GetConversationItemsResponseType.class,
    FindMailboxStatisticsByKeywordsResponseType.class,
    DeleteAttachmentResponseType.class,
    GetServerTimeZonesResponseType.class,
    SubscribeResponseType.class,
    UpdateUserConfigurationResponseType.class,
    MoveFolderResponseType.class,
    ArchiveItemResponseType.class,
    UploadItemsResponseType.class,
    SearchMailboxesResponseType.class,
    GetUserConfigurationResponseType.class,
    GetEventsResponseType.class,
    CreateFolderPathResponseType.class,
    ResolveNamesResponseType.class,
    GetFolderResponseType.class,
    GetFederatedDirectoryGroupResponseMessageType.class,
    GetItemResponseType.class,
    UpdateMailboxAssociationResponseType.class,
    SyncFolderItemsResponseType.class,
    ConvertIdResponseType.class,
    CreateFolderResponseType.class,
    CreateManagedFolderResponseType.class,
    MarkAllItemsAsReadResponseType.class,
    FindItemResponseType.class,
    CreateAttachmentResponseType.class,
    CopyFolderResponseType.class,
    MoveItemResponseType.class,
    DeleteUserConfigurationResponseType.class,
    UpdateItemResponseType.class,
    CreateUserConfigurationResponseType.class,
    UnsubscribeResponseType.class,
    UpdateFolderResponseType.class,
    ExportItemsResponseType.class,
    ApplyConversationActionResponseType.class,
    SetClientExtensionResponseType.class,
    SendNotificationResponseType.class,
    SyncFolderHierarchyResponseType.class,
    DeleteFolderResponseType.class,
    SendItemResponseType.class,
    GetClientAccessTokenResponseType.class,
    GetStreamingEventsResponseType.class,
    CopyItemResponseType.class,
    UpdateItemInRecoverableItemsResponseType.class,
    EmptyFolderResponseType.class,
    FindFolderResponseType.class,
    ExpandDLResponseType.class,
    DeleteItemResponseType.class,
    GetAttachmentResponseType.class,
    MarkAsJunkResponseType.class,
    GetUserPhotoResponseType.class
})
public class BaseResponseMessageType {

    // Marked required in the binding metadata, but nothing in this class enforces that: a new
    // instance holds null until setResponseMessages is called, while the schema expects the
    // element to be present.
    @XmlElement(name = "ResponseMessages", required = true)
    protected ArrayOfResponseMessagesType responseMessages;

    /**
     * Gets the value of the responseMessages property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfResponseMessagesType }
     *     
     */
    public ArrayOfResponseMessagesType getResponseMessages() {
        // Returns the stored reference itself, so changes made through the returned object show up
        // in this message.
        return responseMessages;
    }

    /**
     * Sets the value of the responseMessages property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfResponseMessagesType }
     *     
     */
    public void setResponseMessages(ArrayOfResponseMessagesType value) {
        // Replaces the wrapper outright; null is accepted and leaves the required element unset.
        this.responseMessages = value;
    }

}
