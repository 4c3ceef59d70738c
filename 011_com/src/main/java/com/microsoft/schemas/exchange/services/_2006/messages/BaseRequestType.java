/*
 * Abstract JAXB root for the request payloads of the messages namespace. It has no elements of its
 * own, which matches the empty complex type in the schema fragment above. Its main job is the
 * XmlSeeAlso list. When a JAXB context is built from this class, each listed class is bound too.
 * Some listed classes, such as BaseDelegateType, carry their own XmlSeeAlso lists, so their
 * subtypes are reached in turn. Because the class is abstract it is never created directly. A
 * concrete request such as GetFederatedDirectoryUserType or GetFederatedDirectoryGroupType extends
 * it and declares the actual elements, in the order given by its own propOrder.
 */
package com.microsoft.schemas.exchange.services._2006.messages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for BaseRequestType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>&lt;complexType name="BaseRequestType">
 &lt;/complexType>
 </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BaseRequestType")
@XmlSeeAlso({
    // Each class named here becomes known to any JAXB context that starts from BaseRequestType. A
    // new request class meant to be read or written through this base needs an entry here, unless
    // the context is given that class some other way. An entry is needed even for a class that
    // adds no elements, such as GetEncryptionConfigurationType, so that its type is recognised.
    // BaseDelegateType is listed here, and it names its Add, Get, Remove and Update subtypes in
    // its own XmlSeeAlso, so those four are reached through it rather than listed here.
    GetUserRetentionPolicyTagsType.class,
    GetUserPhotoType.class,
    UninstallAppType.class,
    MarkAllItemsAsReadType.class,
    DeleteFolderType.class,
    GetUserConfigurationType.class,
    GetClientIntentType.class,
    GetPhoneCallInformationType.class,
    CreateItemType.class,
    RefreshSharingFolderType.class,
    GetAttachmentType.class,
    GetUMPromptType.class,
    GetClientExtensionType.class,
    GetMailTipsType.class,
    GetImItemListType.class,
    GetUMPromptNamesType.class,
    GetSearchableMailboxesType.class,
    DeleteUserConfigurationType.class,
    CreateUMPromptType.class,
    GetClientAccessTokenType.class,
    StartFindInGALSpeechRecognitionType.class,
    GetFederatedDirectoryGroupType.class,
    GetServiceConfigurationType.class,
    GetSharingMetadataType.class,
    GetSharingFolderType.class,
    DisableAppType.class,
    GetRoomListsType.class,
    CreateFolderType.class,
    GetEventsType.class,
    DeleteItemType.class,
    ExpandDLType.class,
    GetConversationItemsType.class,
    EmptyFolderType.class,
    SetImListMigrationCompletedType.class,
    GetHoldOnMailboxesType.class,
    GetFederatedDirectoryUserType.class,
    ConvertIdType.class,
    UnsubscribeType.class,
    GetEncryptionConfigurationType.class,
    UpdateItemType.class,
    GetUserOofSettingsRequest.class,
    RemoveImContactFromGroupType.class,
    AddImContactToGroupType.class,
    GetMessageTrackingReportRequestType.class,
    SyncFolderHierarchyType.class,
    CreateAttachmentType.class,
    FindPeopleType.class,
    CreateFolderPathType.class,
    InstallAppType.class,
    UpdateUserConfigurationType.class,
    AddImGroupType.class,
    ArchiveItemType.class,
    SetUserOofSettingsRequest.class,
    UpdateItemInRecoverableItemsType.class,
    SendItemType.class,
    FindMessageTrackingReportRequestType.class,
    SyncFolderItemsType.class,
    GetAppMarketplaceUrlType.class,
    CreateUMCallDataRecordType.class,
    DisconnectPhoneCallType.class,
    PerformReminderActionType.class,
    GetInboxRulesRequestType.class,
    SubscribeType.class,
    MarkAsJunkType.class,
    AddDistributionGroupToImListType.class,
    RemoveImGroupType.class,
    ExportItemsType.class,
    GetUMCallDataRecordsType.class,
    ValidateUMPinType.class,
    SetEncryptionConfigurationType.class,
    CreateUserConfigurationType.class,
    AddNewTelUriContactToGroupType.class,
    GetUserAvailabilityRequestType.class,
    SetHoldOnMailboxesType.class,
    InitUMMailboxType.class,
    FindFolderType.class,
    UpdateMailboxAssociationType.class,
    FindMailboxStatisticsByKeywordsType.class,
    RemoveContactFromImListType.class,
    RemoveDistributionGroupFromImListType.class,
    GetPasswordExpirationDateType.class,
    GetRemindersType.class,
    GetNonIndexableItemDetailsType.class,
    DeleteAttachmentType.class,
    SetTeamMailboxRequestType.class,
    ResolveNamesType.class,
    GetUMPinType.class,
    GetUMSubscriberCallAnsweringDataType.class,
    GetStreamingEventsType.class,
    GetDiscoverySearchConfigurationType.class,
    CompleteFindInGALSpeechRecognitionType.class,
    SetImGroupType.class,
    GetAppManifestsType.class,
    GetRoomsType.class,
    DeleteUMPromptsType.class,
    ResetUMMailboxType.class,
    UpdateInboxRulesRequestType.class,
    CreateManagedFolderRequestType.class,
    SearchMailboxesType.class,
    GetFolderType.class,
    SetClientExtensionType.class,
    SaveUMPinType.class,
    GetImItemsType.class,
    UploadItemsType.class,
    GetPersonaType.class,
    FindConversationType.class,
    GetUMCallSummaryType.class,
    ApplyConversationActionType.class,
    GetNonIndexableItemStatisticsType.class,
    GetItemType.class,
    AddNewImContactToGroupType.class,
    FindItemType.class,
    GetServerTimeZonesType.class,
    UnpinTeamMailboxRequestType.class,
    PlayOnPhoneType.class,
    UpdateFolderType.class,
    BaseDelegateType.class,
    BaseMoveCopyFolderType.class,
    BaseMoveCopyItemType.class
})
public abstract class BaseRequestType {


}
