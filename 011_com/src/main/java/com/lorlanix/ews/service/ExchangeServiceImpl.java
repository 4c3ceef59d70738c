/*
 * Serves each operation of the EWS port type in one of two ways: it builds a service object and
 * calls it, or it logs the call and answers only the server version header. A served operation
 * runs prepare with whichever of the three headers its signature has. It then calls one service
 * method with the request and getMessageContext() and stores the answer in its result holder.
 * Inside a try, a caught exception is logged with errorQuietly and replaced by a failure answer
 * from ServiceResponseBuilder that carries the exception's message. Served operations without a
 * try let their service's unchecked exceptions pass on to the runtime with the result unset. The
 * only field is the injected context, so nothing passes from one call to the next.
 */
package com.lorlanix.ews.service;

import com.microsoft.schemas.exchange.services._2006.messages.AddDelegateResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.AddDelegateType;
import com.microsoft.schemas.exchange.services._2006.messages.AddDistributionGroupToImListResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.AddDistributionGroupToImListType;
import com.microsoft.schemas.exchange.services._2006.messages.AddImContactToGroupResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.AddImContactToGroupType;
import com.microsoft.schemas.exchange.services._2006.messages.AddImGroupResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.AddImGroupType;
import com.microsoft.schemas.exchange.services._2006.messages.AddNewImContactToGroupResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.AddNewImContactToGroupType;
import com.microsoft.schemas.exchange.services._2006.messages.AddNewTelUriContactToGroupResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.AddNewTelUriContactToGroupType;
import com.microsoft.schemas.exchange.services._2006.messages.ApplyConversationActionResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.ApplyConversationActionType;
import com.microsoft.schemas.exchange.services._2006.messages.ArchiveItemResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.ArchiveItemType;
import com.microsoft.schemas.exchange.services._2006.messages.ArrayOfResponseMessagesType;
import com.microsoft.schemas.exchange.services._2006.messages.BaseResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.ConvertIdResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.ConvertIdType;
import com.microsoft.schemas.exchange.services._2006.messages.CopyFolderResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.CopyFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.CopyItemResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.CopyItemType;
import com.microsoft.schemas.exchange.services._2006.messages.CreateAttachmentResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.CreateAttachmentType;
import com.microsoft.schemas.exchange.services._2006.messages.CreateFolderPathResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.CreateFolderPathType;
import com.microsoft.schemas.exchange.services._2006.messages.CreateFolderResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.CreateFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.CreateItemResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.CreateItemType;
import com.microsoft.schemas.exchange.services._2006.messages.CreateManagedFolderRequestType;
import com.microsoft.schemas.exchange.services._2006.messages.CreateManagedFolderResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.CreateUserConfigurationResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.CreateUserConfigurationType;
import com.microsoft.schemas.exchange.services._2006.messages.DeleteAttachmentResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.DeleteAttachmentType;
import com.microsoft.schemas.exchange.services._2006.messages.DeleteFolderResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.DeleteFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.DeleteItemResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.DeleteItemType;
import com.microsoft.schemas.exchange.services._2006.messages.DeleteUserConfigurationResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.DeleteUserConfigurationType;
import com.microsoft.schemas.exchange.services._2006.messages.DisableAppResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.DisableAppType;
import com.microsoft.schemas.exchange.services._2006.messages.DisconnectPhoneCallResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.DisconnectPhoneCallType;
import com.microsoft.schemas.exchange.services._2006.messages.EmptyFolderResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.EmptyFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.ExchangeService;
import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServicePortType;
import com.microsoft.schemas.exchange.services._2006.messages.ExpandDLResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.ExpandDLType;
import com.microsoft.schemas.exchange.services._2006.messages.ExportItemsResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.ExportItemsType;
import com.microsoft.schemas.exchange.services._2006.messages.FindConversationResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.FindConversationType;
import com.microsoft.schemas.exchange.services._2006.messages.FindFolderResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.FindFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemType;
import com.microsoft.schemas.exchange.services._2006.messages.FindMessageTrackingReportRequestType;
import com.microsoft.schemas.exchange.services._2006.messages.FindMessageTrackingReportResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.FindPeopleResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.FindPeopleType;
import com.microsoft.schemas.exchange.services._2006.messages.GetAppManifestsResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetAppManifestsType;
import com.microsoft.schemas.exchange.services._2006.messages.GetAppMarketplaceUrlResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetAppMarketplaceUrlType;
import com.microsoft.schemas.exchange.services._2006.messages.GetAttachmentResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetAttachmentType;
import com.microsoft.schemas.exchange.services._2006.messages.GetClientAccessTokenResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetClientAccessTokenType;
import com.microsoft.schemas.exchange.services._2006.messages.GetConversationItemsResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetConversationItemsType;
import com.microsoft.schemas.exchange.services._2006.messages.GetDelegateResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetDelegateType;
import com.microsoft.schemas.exchange.services._2006.messages.GetDiscoverySearchConfigurationResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetDiscoverySearchConfigurationType;
import com.microsoft.schemas.exchange.services._2006.messages.GetEventsResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetEventsType;
import com.microsoft.schemas.exchange.services._2006.messages.GetFolderResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.GetHoldOnMailboxesResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetHoldOnMailboxesType;
import com.microsoft.schemas.exchange.services._2006.messages.GetImItemListResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetImItemListType;
import com.microsoft.schemas.exchange.services._2006.messages.GetImItemsResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetImItemsType;
import com.microsoft.schemas.exchange.services._2006.messages.GetInboxRulesRequestType;
import com.microsoft.schemas.exchange.services._2006.messages.GetInboxRulesResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetItemResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetItemType;
import com.microsoft.schemas.exchange.services._2006.messages.GetMailTipsResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetMailTipsType;
import com.microsoft.schemas.exchange.services._2006.messages.GetMessageTrackingReportRequestType;
import com.microsoft.schemas.exchange.services._2006.messages.GetMessageTrackingReportResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetNonIndexableItemDetailsResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetNonIndexableItemDetailsType;
import com.microsoft.schemas.exchange.services._2006.messages.GetNonIndexableItemStatisticsResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetNonIndexableItemStatisticsType;
import com.microsoft.schemas.exchange.services._2006.messages.GetPasswordExpirationDateResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetPasswordExpirationDateType;
import com.microsoft.schemas.exchange.services._2006.messages.GetPersonaResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetPersonaType;
import com.microsoft.schemas.exchange.services._2006.messages.GetPhoneCallInformationResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetPhoneCallInformationType;
import com.microsoft.schemas.exchange.services._2006.messages.GetRoomListsResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetRoomListsType;
import com.microsoft.schemas.exchange.services._2006.messages.GetRoomsResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetRoomsType;
import com.microsoft.schemas.exchange.services._2006.messages.GetSearchableMailboxesResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetSearchableMailboxesType;
import com.microsoft.schemas.exchange.services._2006.messages.GetServerTimeZonesResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetServerTimeZonesType;
import com.microsoft.schemas.exchange.services._2006.messages.GetServiceConfigurationResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetServiceConfigurationType;
import com.microsoft.schemas.exchange.services._2006.messages.GetSharingFolderResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetSharingFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.GetSharingMetadataResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetSharingMetadataType;
import com.microsoft.schemas.exchange.services._2006.messages.GetStreamingEventsResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetStreamingEventsType;
import com.microsoft.schemas.exchange.services._2006.messages.GetUserAvailabilityRequestType;
import com.microsoft.schemas.exchange.services._2006.messages.GetUserAvailabilityResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetUserConfigurationResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetUserConfigurationType;
import com.microsoft.schemas.exchange.services._2006.messages.GetUserOofSettingsRequest;
import com.microsoft.schemas.exchange.services._2006.messages.GetUserOofSettingsResponse;
import com.microsoft.schemas.exchange.services._2006.messages.GetUserPhotoResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetUserPhotoType;
import com.microsoft.schemas.exchange.services._2006.messages.GetUserRetentionPolicyTagsResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetUserRetentionPolicyTagsType;
import com.microsoft.schemas.exchange.services._2006.messages.InstallAppResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.InstallAppType;
import com.microsoft.schemas.exchange.services._2006.messages.MarkAllItemsAsReadResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.MarkAllItemsAsReadType;
import com.microsoft.schemas.exchange.services._2006.messages.MarkAsJunkResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.MarkAsJunkType;
import com.microsoft.schemas.exchange.services._2006.messages.MoveFolderResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.MoveFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.MoveItemResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.MoveItemType;
import com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory;
import com.microsoft.schemas.exchange.services._2006.messages.PlayOnPhoneResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.PlayOnPhoneType;
import com.microsoft.schemas.exchange.services._2006.messages.RefreshSharingFolderResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.RefreshSharingFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.RemoveContactFromImListResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.RemoveContactFromImListType;
import com.microsoft.schemas.exchange.services._2006.messages.RemoveDelegateResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.RemoveDelegateType;
import com.microsoft.schemas.exchange.services._2006.messages.RemoveDistributionGroupFromImListResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.RemoveDistributionGroupFromImListType;
import com.microsoft.schemas.exchange.services._2006.messages.RemoveImContactFromGroupResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.RemoveImContactFromGroupType;
import com.microsoft.schemas.exchange.services._2006.messages.RemoveImGroupResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.RemoveImGroupType;
import com.microsoft.schemas.exchange.services._2006.messages.ResolveNamesResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.ResolveNamesType;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseCodeType;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.SearchMailboxesResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.SearchMailboxesType;
import com.microsoft.schemas.exchange.services._2006.messages.SendItemResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.SendItemType;
import com.microsoft.schemas.exchange.services._2006.messages.SetHoldOnMailboxesResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.SetHoldOnMailboxesType;
import com.microsoft.schemas.exchange.services._2006.messages.SetImGroupResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.SetImGroupType;
import com.microsoft.schemas.exchange.services._2006.messages.SetImListMigrationCompletedResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.SetImListMigrationCompletedType;
import com.microsoft.schemas.exchange.services._2006.messages.SetTeamMailboxRequestType;
import com.microsoft.schemas.exchange.services._2006.messages.SetTeamMailboxResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.SetUserOofSettingsRequest;
import com.microsoft.schemas.exchange.services._2006.messages.SetUserOofSettingsResponse;
import com.microsoft.schemas.exchange.services._2006.messages.SubscribeResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.SubscribeResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.SubscribeType;
import com.microsoft.schemas.exchange.services._2006.messages.SyncFolderHierarchyResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.SyncFolderHierarchyType;
import com.microsoft.schemas.exchange.services._2006.messages.SyncFolderItemsResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.SyncFolderItemsType;
import com.microsoft.schemas.exchange.services._2006.messages.UninstallAppResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.UninstallAppType;
import com.microsoft.schemas.exchange.services._2006.messages.UnpinTeamMailboxRequestType;
import com.microsoft.schemas.exchange.services._2006.messages.UnpinTeamMailboxResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.UnsubscribeResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.UnsubscribeType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateDelegateResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateDelegateType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateFolderResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateFolderType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateInboxRulesRequestType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateInboxRulesResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateItemInRecoverableItemsResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateItemInRecoverableItemsType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateItemResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateItemType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateUserConfigurationResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateUserConfigurationType;
import com.microsoft.schemas.exchange.services._2006.messages.UploadItemsResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.UploadItemsType;
import com.microsoft.schemas.exchange.services._2006.types.DateTimePrecisionType;
import com.microsoft.schemas.exchange.services._2006.types.MailboxCultureType;
import com.microsoft.schemas.exchange.services._2006.types.ManagementRoleType;
import com.microsoft.schemas.exchange.services._2006.types.RequestServerVersion;
import com.microsoft.schemas.exchange.services._2006.types.ResponseClassType;
import com.microsoft.schemas.exchange.services._2006.types.ServerVersionInfo;
import com.microsoft.schemas.exchange.services._2006.types.TimeZoneContextType;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.ews.auth.AuthenticationException;
import com.lorlanix.ews.util.EwsResponseUtil;
import com.lorlanix.operation.LorlanixOperationException;

import java.util.ArrayList;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.bind.JAXBElement;
import javax.xml.ws.Holder;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

/**
 * The EWS endpoint that EwsCXFServlet publishes, with EWS.wsdl as its contract. Each call gets a
 * service object of its own (FolderService, ItemService, UserService or AvailabilityService), which
 * is given the call's MailboxCulture, RequestServerVersion and TimeZoneContext headers and reads the
 * credentials from the call's message context; every answer carries the server version header. A
 * ServiceException or AuthenticationException that a service throws becomes an error response
 * message of that operation. Operations that no service serves answer the version header only.
 */
@WebService(serviceName = "ExchangeService",
            portName = "ExchangeServicePort",
            targetNamespace = "http://schemas.microsoft.com/exchange/services/2006/messages",
            endpointInterface = "com.microsoft.schemas.exchange.services._2006.messages.ExchangeServicePortType")
public class ExchangeServiceImpl implements ExchangeServicePortType {

    /**
     * Injected by the runtime; getMessageContext() answers the context of the call on the current
     * thread.
     */
    @Resource
    private WebServiceContext wsContext;

    /**
     * Each served operation calls this once and passes the result to the service method as its
     * context argument.
     */
    private MessageContext getMessageContext() {
        return wsContext.getMessageContext();
    }

    /**
     * Gives a new service the headers of the call (null where the operation has none) and fills the
     * server version header, whose holder the service passes on when it proxies the call to another
     * server.
     */
    private static <S extends EwsService> S prepare(S service, MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion, TimeZoneContextType timeZoneContext,
            Holder<ServerVersionInfo> serverVersion) {
        // All three setters run on every call, null or not. Because each service object is new, a
        // null simply leaves that header unset in it.
        service.setMailboxCulture(mailboxCulture);
        service.setRequestVersion(requestServerVersion);
        service.setTimeZoneContext(timeZoneContext);
        // This is filled before the service runs, so the version header is already in place if the
        // service then throws.
        serverVersion.value = ServiceResponseBuilder.createServerVersionObj();
        // The service gets the holder itself. Whatever value the holder has when the operation
        // returns is the one sent.
        service.setServerVersion(serverVersion);
        // Returning the argument lets an operation create, prepare and assign its service in one
        // statement, typed as the concrete class through S.
        return service;
    }

    /**
     * Puts the one response message into the response.
     */
    private static <R extends BaseResponseMessageType> R withMessage(R response,
            JAXBElement<? extends ResponseMessageType> message) {
        // A new array on every call, so the response carries exactly the one message passed in.
        ArrayOfResponseMessagesType messages = new ArrayOfResponseMessagesType();
        // Despite its generated name, this list accepts the response message element of any
        // operation. The element name, set by the ObjectFactory method that built it, decides
        // which tag is written.
        messages.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().add(message);
        // Any earlier list is replaced. Every caller passes a newly made response, so nothing is
        // lost.
        response.setResponseMessages(messages);
        return response;
    }

    /**
     * The two OOF responses hold a single ResponseMessage rather than an
     * ArrayOfResponseMessagesType, so withMessage cannot fill them. One overload per response
     * class gives them the same one-call shape.
     */
    private static GetUserOofSettingsResponse oofResponse(GetUserOofSettingsResponse response,
            ResponseMessageType message) {
        response.setResponseMessage(message);
        return response;
    }

    /**
     * Same as the overload above, for the SetUserOofSettings response.
     */
    private static SetUserOofSettingsResponse oofResponse(SetUserOofSettingsResponse response,
            ResponseMessageType message) {
        response.setResponseMessage(message);
        return response;
    }

    /**
     * Operations without a service: the response stays empty and only the version header is sent.
     */
    private static void unsupported(String operation, Holder<ServerVersionInfo> serverVersion) {
        // Logged at info with the EWS operation name that the caller passes as a literal.
        LorlanixLog.ews.info("EWS operation %s is not supported", operation);
        // No service is created on this path, so prepare never runs and the version header has to
        // be set here.
        serverVersion.value = ServiceResponseBuilder.createServerVersionObj();
    }

    /**
     * ItemService receives all three headers. A ServiceException or AuthenticationException turns
     * the answer into a CreateAttachment response holding one CreateAttachmentResponseMessage with
     * ERROR_INTERNAL_SERVER_ERROR. Its text is the exception's message, which is null for an
     * exception built without one.
     */
    @Override
    public void createAttachment(CreateAttachmentType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            TimeZoneContextType timeZoneContext,
            Holder<CreateAttachmentResponseType> createAttachmentResult,
            Holder<ServerVersionInfo> serverVersion) {
        ItemService itemService = prepare(new ItemService(), mailboxCulture, requestServerVersion,
            timeZoneContext, serverVersion);
        try {
            createAttachmentResult.value = itemService.createAttachment(request, getMessageContext());
        } catch (ServiceException | AuthenticationException e) {
            LorlanixLog.ews.errorQuietly("Error in CreateAttachment", e);
            createAttachmentResult.value = withMessage(new CreateAttachmentResponseType(),
                new ObjectFactory().createArrayOfResponseMessagesTypeCreateAttachmentResponseMessage(
                    ServiceResponseBuilder.buildCreateAttachmentFailureResponse(
                        ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR, e.getMessage())));
        }
    }

    /**
     * This operation has five headers, but only culture, version and time zone go to prepare.
     * DateTimePrecision and ManagementRole reach neither prepare nor findItem. A caught failure
     * becomes one FindItemResponseMessage with ERROR_INTERNAL_SERVER_ERROR, so the client reads an
     * error message rather than a list of items.
     */
    @Override
    public void findItem(FindItemType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            TimeZoneContextType timeZoneContext,
            DateTimePrecisionType dateTimePrecision,
            ManagementRoleType managementRole,
            Holder<FindItemResponseType> findItemResult,
            Holder<ServerVersionInfo> serverVersion) {
        ItemService itemService = prepare(new ItemService(), mailboxCulture, requestServerVersion,
            timeZoneContext, serverVersion);
        try {
            findItemResult.value = itemService.findItem(request, getMessageContext());
        } catch (ServiceException | AuthenticationException e) {
            LorlanixLog.ews.errorQuietly("Error in FindItem", e);
            findItemResult.value = withMessage(new FindItemResponseType(),
                new ObjectFactory().createArrayOfResponseMessagesTypeFindItemResponseMessage(
                    ServiceResponseBuilder.buildFindItemFailureResponse(
                        ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR, e.getMessage())));
        }
    }

    /**
     * FindPeople carries only RequestServerVersion among the headers. The call is logged,
     * findPeopleResult is never assigned, and the request is not read.
     */
    @Override
    public void findPeople(FindPeopleType request,
            RequestServerVersion requestServerVersion,
            Holder<FindPeopleResponseMessageType> findPeopleResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("FindPeople", serverVersion);
    }

    /**
     * The time zone context reaches the service twice here: prepare sets it on the ItemService,
     * and getItem also takes it as an argument. A caught failure becomes one
     * GetItemResponseMessage with ERROR_INTERNAL_SERVER_ERROR.
     */
    @Override
    public void getItem(GetItemType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            TimeZoneContextType timeZoneContext,
            DateTimePrecisionType dateTimePrecision,
            ManagementRoleType managementRole,
            Holder<GetItemResponseType> getItemResult,
            Holder<ServerVersionInfo> serverVersion) {
        ItemService itemService = prepare(new ItemService(), mailboxCulture, requestServerVersion,
            timeZoneContext, serverVersion);
        try {
            // Of the ItemService calls, only this one passes the whole TimeZoneContextType as a
            // third argument.
            getItemResult.value = itemService.getItem(request, getMessageContext(), timeZoneContext);
        } catch (ServiceException | AuthenticationException e) {
            LorlanixLog.ews.errorQuietly("Error in GetItem", e);
            getItemResult.value = withMessage(new GetItemResponseType(),
                new ObjectFactory().createArrayOfResponseMessagesTypeGetItemResponseMessage(
                    ServiceResponseBuilder.buildGetItemFailureResponse(
                        ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR, e.getMessage())));
        }
    }

    /**
     * Adding a new contact to an IM group is not served. Only the version header is set, and
     * addNewImContactToGroupResult stays unassigned.
     */
    @Override
    public void addNewImContactToGroup(AddNewImContactToGroupType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<AddNewImContactToGroupResponseMessageType> addNewImContactToGroupResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("AddNewImContactToGroup", serverVersion);
    }

    /**
     * No list of server time zones is built. The caller gets the version header, and
     * getServerTimeZonesResult is left untouched.
     */
    @Override
    public void getServerTimeZones(GetServerTimeZonesType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<GetServerTimeZonesResponseType> getServerTimeZonesResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("GetServerTimeZones", serverVersion);
    }

    /**
     * The signature has no MailboxCulture header. The request is only logged, and the call is
     * answered with the version header alone.
     */
    @Override
    public void unpinTeamMailbox(UnpinTeamMailboxRequestType request,
            RequestServerVersion requestServerVersion,
            Holder<UnpinTeamMailboxResponseMessageType> unpinTeamMailboxResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("UnpinTeamMailbox", serverVersion);
    }

    /**
     * FolderService serves CreateFolder, but this operation makes no service, so the folder path
     * in the request is neither read nor created.
     */
    @Override
    public void createFolderPath(CreateFolderPathType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            TimeZoneContextType timeZoneContext,
            Holder<CreateFolderPathResponseType> createFolderPathResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("CreateFolderPath", serverVersion);
    }

    /**
     * Logged at info. installAppResult is never assigned, and no app in the request is looked at.
     */
    @Override
    public void installApp(InstallAppType request,
            RequestServerVersion requestServerVersion,
            Holder<InstallAppResponseType> installAppResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("InstallApp", serverVersion);
    }

    /**
     * The ManagementRole header comes with the call but is not read, and no statistics are
     * gathered.
     */
    @Override
    public void getNonIndexableItemStatistics(GetNonIndexableItemStatisticsType request,
            RequestServerVersion requestServerVersion,
            ManagementRoleType managementRole,
            Holder<GetNonIndexableItemStatisticsResponseMessageType> getNonIndexableItemStatisticsResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("GetNonIndexableItemStatistics", serverVersion);
    }

    /**
     * No tracking data is produced, here or in FindMessageTrackingReport. Both only log and set
     * the version header.
     */
    @Override
    public void getMessageTrackingReport(GetMessageTrackingReportRequestType request,
            RequestServerVersion requestServerVersion,
            Holder<GetMessageTrackingReportResponseMessageType> getMessageTrackingReportResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("GetMessageTrackingReport", serverVersion);
    }

    /**
     * UserService gets no time zone because this operation has none. This failure builder takes
     * the message first and the code second, the reverse of the builders used with withMessage. It
     * returns the whole GetDelegate response, so no wrapping is needed.
     */
    @Override
    public void getDelegate(GetDelegateType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<GetDelegateResponseMessageType> getDelegateResult,
            Holder<ServerVersionInfo> serverVersion) {
        UserService userService = prepare(new UserService(), mailboxCulture, requestServerVersion,
            null, serverVersion);
        try {
            getDelegateResult.value = userService.getDelegate(request, getMessageContext());
        } catch (ServiceException | AuthenticationException e) {
            LorlanixLog.ews.errorQuietly("Error in GetDelegate", e);
            // The builder's result is assigned directly, because GetDelegate's response type is
            // itself a response message rather than an array holder.
            getDelegateResult.value = ServiceResponseBuilder.buildGetDelegateFailureResponse(
                e.getMessage(), ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * No conversation action in the request is applied. applyConversationActionResult stays
     * unassigned, and only the version header answers.
     */
    @Override
    public void applyConversationAction(ApplyConversationActionType request,
            RequestServerVersion requestServerVersion,
            Holder<ApplyConversationActionResponseType> applyConversationActionResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("ApplyConversationAction", serverVersion);
    }

    /**
     * The time zone is null because SyncFolderHierarchy carries no TimeZoneContext header. A
     * caught failure becomes one SyncFolderHierarchyResponseMessage, so a syncing client gets an
     * error code rather than no response messages at all.
     */
    @Override
    public void syncFolderHierarchy(SyncFolderHierarchyType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<SyncFolderHierarchyResponseType> syncFolderHierarchyResult,
            Holder<ServerVersionInfo> serverVersion) {
        FolderService folderService = prepare(new FolderService(), mailboxCulture, requestServerVersion,
            null, serverVersion);
        try {
            syncFolderHierarchyResult.value = folderService.syncFolderHierarchy(request, getMessageContext());
        } catch (ServiceException | AuthenticationException e) {
            LorlanixLog.ews.errorQuietly("Error in SyncFolderHierarchy", e);
            syncFolderHierarchyResult.value = withMessage(new SyncFolderHierarchyResponseType(),
                new ObjectFactory().createArrayOfResponseMessagesTypeSyncFolderHierarchyResponseMessage(
                    ServiceResponseBuilder.buildSyncFolderHierarchyFailureResponse(
                        ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR, e.getMessage())));
        }
    }

    /**
     * Like GetMessageTrackingReport above, this only logs and sets the version header.
     */
    @Override
    public void findMessageTrackingReport(FindMessageTrackingReportRequestType request,
            RequestServerVersion requestServerVersion,
            Holder<FindMessageTrackingReportResponseMessageType> findMessageTrackingReportResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("FindMessageTrackingReport", serverVersion);
    }

    /**
     * Item synchronisation goes to ItemService, not FolderService, even though the request names a
     * folder. The time zone is null because the signature has none. A caught failure becomes one
     * SyncFolderItemsResponseMessage with ERROR_INTERNAL_SERVER_ERROR.
     */
    @Override
    public void syncFolderItems(SyncFolderItemsType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<SyncFolderItemsResponseType> syncFolderItemsResult,
            Holder<ServerVersionInfo> serverVersion) {
        ItemService itemService = prepare(new ItemService(), mailboxCulture, requestServerVersion,
            null, serverVersion);
        try {
            syncFolderItemsResult.value = itemService.syncFolderItems(request, getMessageContext());
        } catch (ServiceException | AuthenticationException e) {
            LorlanixLog.ews.errorQuietly("Error in SyncFolderItems", e);
            syncFolderItemsResult.value = withMessage(new SyncFolderItemsResponseType(),
                new ObjectFactory().createArrayOfResponseMessagesTypeSyncFolderItemsResponseMessage(
                    ServiceResponseBuilder.buildSyncFolderItemsFailureResponse(
                        ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR, e.getMessage())));
        }
    }

    /**
     * Playing a message on a phone is not served. The call is logged and only the version header
     * is set.
     */
    @Override
    public void playOnPhone(PlayOnPhoneType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<PlayOnPhoneResponseMessageType> playOnPhoneResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("PlayOnPhone", serverVersion);
    }

    /**
     * No marketplace address is produced. getAppMarketplaceUrlResult stays unassigned.
     */
    @Override
    public void getAppMarketplaceUrl(GetAppMarketplaceUrlType request,
            RequestServerVersion requestServerVersion,
            Holder<GetAppMarketplaceUrlResponseMessageType> getAppMarketplaceUrlResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("GetAppMarketplaceUrl", serverVersion);
    }

    /**
     * Not served, like PlayOnPhone and GetPhoneCallInformation. Only the version header answers.
     */
    @Override
    public void disconnectPhoneCall(DisconnectPhoneCallType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<DisconnectPhoneCallResponseMessageType> disconnectPhoneCallResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("DisconnectPhoneCall", serverVersion);
    }

    /**
     * FolderService receives all three headers. The failure path does not use withMessage. It
     * hands EwsResponseUtil.createUpdateFolderResponse a new ObjectFactory, a new empty message
     * list and the failure message, and that helper builds the UpdateFolder response.
     */
    @Override
    public void updateFolder(UpdateFolderType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            TimeZoneContextType timeZoneContext,
            Holder<UpdateFolderResponseType> updateFolderResult,
            Holder<ServerVersionInfo> serverVersion) {
        FolderService folderService = prepare(new FolderService(), mailboxCulture, requestServerVersion,
            timeZoneContext, serverVersion);
        try {
            updateFolderResult.value = folderService.updateFolder(request, getMessageContext());
        } catch (ServiceException | AuthenticationException e) {
            LorlanixLog.ews.errorQuietly("Error in UpdateFolder", e);
            // The empty list and the single failure message are the helper's inputs. What it
            // combines them into is decided inside EwsResponseUtil.
            updateFolderResult.value = EwsResponseUtil.createUpdateFolderResponse(new ObjectFactory(),
                new ArrayList<JAXBElement<? extends ResponseMessageType>>(),
                ServiceResponseBuilder.buildUpdateFolderFailureResponse(
                    ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /**
     * ItemService runs without a time zone because CopyItem has no such header. A caught failure
     * becomes one CopyItemResponseMessage built by buildCopyItemFailureResponse, the builder
     * MoveItem below also uses.
     */
    @Override
    public void copyItem(CopyItemType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<CopyItemResponseType> copyItemResult,
            Holder<ServerVersionInfo> serverVersion) {
        ItemService itemService = prepare(new ItemService(), mailboxCulture, requestServerVersion,
            null, serverVersion);
        try {
            copyItemResult.value = itemService.copyItem(request, getMessageContext());
        } catch (ServiceException | AuthenticationException e) {
            LorlanixLog.ews.errorQuietly("Error in CopyItem", e);
            copyItemResult.value = withMessage(new CopyItemResponseType(),
                new ObjectFactory().createArrayOfResponseMessagesTypeCopyItemResponseMessage(
                    ServiceResponseBuilder.buildCopyItemFailureResponse(
                        ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR, e.getMessage())));
        }
    }

    /**
     * Archiving is not served. archiveItemResult stays unassigned, and only the version header
     * answers.
     */
    @Override
    public void archiveItem(ArchiveItemType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<ArchiveItemResponseType> archiveItemResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("ArchiveItem", serverVersion);
    }

    /**
     * There is no catch. Since this method declares no checked exception, the service method
     * declares neither ServiceException nor AuthenticationException. An unchecked exception from
     * it leaves updateUserConfigurationResult unset and passes to the runtime.
     */
    @Override
    public void updateUserConfiguration(UpdateUserConfigurationType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<UpdateUserConfigurationResponseType> updateUserConfigurationResult,
            Holder<ServerVersionInfo> serverVersion) {
        UserService userService = prepare(new UserService(), mailboxCulture, requestServerVersion,
            null, serverVersion);
        updateUserConfigurationResult.value = userService.updateUserConfiguration(request, getMessageContext());
    }

    /**
     * Creating an IM group is not served. The call is logged and answered with the version header.
     */
    @Override
    public void addImGroup(AddImGroupType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<AddImGroupResponseMessageType> addImGroupResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("AddImGroup", serverVersion);
    }

    /**
     * Among the three headers the OOF operations carry only RequestServerVersion, so prepare gets
     * null for culture and time zone. A caught failure puts one failure ResponseMessage directly
     * on a new SetUserOofSettingsResponse through oofResponse.
     */
    @Override
    public void setUserOofSettings(SetUserOofSettingsRequest request,
            RequestServerVersion requestServerVersion,
            Holder<SetUserOofSettingsResponse> setUserOofSettingsResult,
            Holder<ServerVersionInfo> serverVersion) {
        UserService userService = prepare(new UserService(), null, requestServerVersion,
            null, serverVersion);
        try {
            setUserOofSettingsResult.value = userService.setOofSetting(request, getMessageContext());
        } catch (ServiceException | AuthenticationException e) {
            LorlanixLog.ews.errorQuietly("Error in SetUserOofSettings", e);
            setUserOofSettingsResult.value = oofResponse(new SetUserOofSettingsResponse(),
                ServiceResponseBuilder.buildSetUserOofSettingFailureResponse(
                    ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /**
     * This operation carries TimeZoneContext and ManagementRole, but nothing is updated. Unlike
     * UpdateItem, which ItemService serves, it only logs and sets the version header.
     */
    @Override
    public void updateItemInRecoverableItems(UpdateItemInRecoverableItemsType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            TimeZoneContextType timeZoneContext,
            ManagementRoleType managementRole,
            Holder<UpdateItemInRecoverableItemsResponseType> updateItemInRecoverableItemsResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("UpdateItemInRecoverableItems", serverVersion);
    }

    /**
     * Sending an existing item is not served. No item is sent, and sendItemResult stays
     * unassigned.
     */
    @Override
    public void sendItem(SendItemType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<SendItemResponseType> sendItemResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("SendItem", serverVersion);
    }

    /**
     * UserService receives all three headers. As with GetDelegate, the failure builder takes the
     * message then the code and returns the complete UpdateInboxRules response, which is assigned
     * as is.
     */
    @Override
    public void updateInboxRules(UpdateInboxRulesRequestType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            TimeZoneContextType timeZoneContext,
            Holder<UpdateInboxRulesResponseType> updateInboxRulesResult,
            Holder<ServerVersionInfo> serverVersion) {
        UserService userService = prepare(new UserService(), mailboxCulture, requestServerVersion,
            timeZoneContext, serverVersion);
        try {
            updateInboxRulesResult.value = userService.updateInboxRules(request, getMessageContext());
        } catch (ServiceException | AuthenticationException e) {
            LorlanixLog.ews.errorQuietly("Error in UpdateInboxRules", e);
            updateInboxRulesResult.value = ServiceResponseBuilder.buildUpdateInboxRulesFailureResponse(
                e.getMessage(), ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * The ManagementRole header is not read. No hold information is returned, only the version
     * header.
     */
    @Override
    public void getHoldOnMailboxes(GetHoldOnMailboxesType request,
            RequestServerVersion requestServerVersion,
            ManagementRoleType managementRole,
            Holder<GetHoldOnMailboxesResponseMessageType> getHoldOnMailboxesResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("GetHoldOnMailboxes", serverVersion);
    }

    /**
     * No id in the request is converted. convertIdResult stays unassigned.
     */
    @Override
    public void convertId(ConvertIdType request,
            RequestServerVersion requestServerVersion,
            Holder<ConvertIdResponseType> convertIdResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("ConvertId", serverVersion);
    }

    /**
     * Managed folders are not created. The call is logged and answered with the version header.
     */
    @Override
    public void createManagedFolder(CreateManagedFolderRequestType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<CreateManagedFolderResponseType> createManagedFolderResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("CreateManagedFolder", serverVersion);
    }

    /**
     * There is no catch, so getRooms declares no checked exception. The request and context go
     * straight to ItemService, whose answer, or unchecked exception, is the result.
     */
    @Override
    public void getRooms(GetRoomsType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<GetRoomsResponseMessageType> getRoomsResult,
            Holder<ServerVersionInfo> serverVersion) {
        ItemService itemService = prepare(new ItemService(), mailboxCulture, requestServerVersion,
            null, serverVersion);
        getRoomsResult.value = itemService.getRooms(request, getMessageContext());
    }

    /**
     * Not served. Only the version header is set.
     */
    @Override
    public void setImListMigrationCompleted(SetImListMigrationCompletedType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<SetImListMigrationCompletedResponseMessageType> setImListMigrationCompletedResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("SetImListMigrationCompleted", serverVersion);
    }

    /**
     * No mailbox search is run. The ManagementRole header is not read, and searchMailboxesResult
     * stays unassigned.
     */
    @Override
    public void searchMailboxes(SearchMailboxesType request,
            RequestServerVersion requestServerVersion,
            ManagementRoleType managementRole,
            Holder<SearchMailboxesResponseType> searchMailboxesResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("SearchMailboxes", serverVersion);
    }

    /**
     * Subscribe below hands out subscription ids, but ending a subscription is not served. This
     * call only logs and sets the version header, so no subscription state is touched here.
     */
    @Override
    public void unsubscribe(UnsubscribeType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<UnsubscribeResponseType> unsubscribeResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("Unsubscribe", serverVersion);
    }

    /**
     * FolderService runs without a time zone. CopyFolder, MoveFolder, GetFolder, CreateFolder and
     * DeleteFolder all build their failure message with buildFolderOprFailureResponse. Only the
     * ObjectFactory element around it differs, here CopyFolderResponseMessage.
     */
    @Override
    public void copyFolder(CopyFolderType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<CopyFolderResponseType> copyFolderResult,
            Holder<ServerVersionInfo> serverVersion) {
        FolderService folderService = prepare(new FolderService(), mailboxCulture, requestServerVersion,
            null, serverVersion);
        try {
            copyFolderResult.value = folderService.copyFolder(request, getMessageContext());
        } catch (ServiceException | AuthenticationException e) {
            LorlanixLog.ews.errorQuietly("Error in CopyFolder", e);
            copyFolderResult.value = withMessage(new CopyFolderResponseType(),
                new ObjectFactory().createArrayOfResponseMessagesTypeCopyFolderResponseMessage(
                    ServiceResponseBuilder.buildFolderOprFailureResponse(
                        ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR, e.getMessage())));
        }
    }

    /**
     * Same shape as CopyFolder. The failure message is wrapped as a MoveFolderResponseMessage
     * element.
     */
    @Override
    public void moveFolder(MoveFolderType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<MoveFolderResponseType> moveFolderResult,
            Holder<ServerVersionInfo> serverVersion) {
        FolderService folderService = prepare(new FolderService(), mailboxCulture, requestServerVersion,
            null, serverVersion);
        try {
            moveFolderResult.value = folderService.moveFolder(request, getMessageContext());
        } catch (ServiceException | AuthenticationException e) {
            LorlanixLog.ews.errorQuietly("Error in MoveFolder", e);
            moveFolderResult.value = withMessage(new MoveFolderResponseType(),
                new ObjectFactory().createArrayOfResponseMessagesTypeMoveFolderResponseMessage(
                    ServiceResponseBuilder.buildFolderOprFailureResponse(
                        ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR, e.getMessage())));
        }
    }

    /**
     * ItemService runs without a time zone. A caught failure is handled differently from the
     * withMessage operations: the failure message is built with a null first argument and the
     * exception's message.
     */
    @Override
    public void expandDL(ExpandDLType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<ExpandDLResponseType> expandDLResult,
            Holder<ServerVersionInfo> serverVersion) {
        ItemService itemService = prepare(new ItemService(), mailboxCulture, requestServerVersion,
            null, serverVersion);
        try {
            expandDLResult.value = itemService.expandDL(request, getMessageContext());
        } catch (ServiceException | AuthenticationException e) {
            LorlanixLog.ews.errorQuietly("Error in ExpandDL", e);
            // The failure message is passed to buildExpandDlSuccessResponse, whose result becomes
            // the whole ExpandDL response.
            expandDLResult.value = ServiceResponseBuilder.buildExpandDlSuccessResponse(
                ServiceResponseBuilder.buildExpandDlFailureResponse(null, e.getMessage()));
        }
    }

    /**
     * ItemService runs without a time zone. A caught failure becomes one DeleteItemResponseMessage
     * built by buildItemOprFailureResponse with ERROR_INTERNAL_SERVER_ERROR.
     */
    @Override
    public void deleteItem(DeleteItemType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<DeleteItemResponseType> deleteItemResult,
            Holder<ServerVersionInfo> serverVersion) {
        ItemService itemService = prepare(new ItemService(), mailboxCulture, requestServerVersion,
            null, serverVersion);
        try {
            deleteItemResult.value = itemService.deleteItem(request, getMessageContext());
        } catch (ServiceException | AuthenticationException e) {
            LorlanixLog.ews.errorQuietly("Error in DeleteItem", e);
            deleteItemResult.value = withMessage(new DeleteItemResponseType(),
                new ObjectFactory().createArrayOfResponseMessagesTypeDeleteItemResponseMessage(
                    ServiceResponseBuilder.buildItemOprFailureResponse(
                        ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR, e.getMessage())));
        }
    }

    /**
     * Renaming or changing an IM group is not served. setImGroupResult stays unassigned.
     */
    @Override
    public void setImGroup(SetImGroupType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<SetImGroupResponseMessageType> setImGroupResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("SetImGroup", serverVersion);
    }

    /**
     * No conversation items are read. Only the version header answers the call.
     */
    @Override
    public void getConversationItems(GetConversationItemsType request,
            RequestServerVersion requestServerVersion,
            Holder<GetConversationItemsResponseType> getConversationItemsResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("GetConversationItems", serverVersion);
    }

    /**
     * FolderService runs without a time zone. A caught failure becomes one
     * EmptyFolderResponseMessage with ERROR_INTERNAL_SERVER_ERROR, so the client sees that the
     * folder was not emptied.
     */
    @Override
    public void emptyFolder(EmptyFolderType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<EmptyFolderResponseType> emptyFolderResult,
            Holder<ServerVersionInfo> serverVersion) {
        FolderService folderService = prepare(new FolderService(), mailboxCulture, requestServerVersion,
            null, serverVersion);
        try {
            emptyFolderResult.value = folderService.emptyFolder(request, getMessageContext());
        } catch (ServiceException | AuthenticationException e) {
            LorlanixLog.ews.errorQuietly("Error in EmptyFolder", e);
            emptyFolderResult.value = withMessage(new EmptyFolderResponseType(),
                new ObjectFactory().createArrayOfResponseMessagesTypeEmptyFolderResponseMessage(
                    ServiceResponseBuilder.buildEmptyFolderFailureResponse(
                        ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR, e.getMessage())));
        }
    }

    /**
     * No app manifests are returned. The call is logged and the version header set.
     */
    @Override
    public void getAppManifests(GetAppManifestsType request,
            RequestServerVersion requestServerVersion,
            Holder<GetAppManifestsResponseType> getAppManifestsResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("GetAppManifests", serverVersion);
    }

    /**
     * ItemService receives all three headers, since an update may carry date values that depend on
     * the time zone. A caught failure becomes one UpdateItemResponseMessage with
     * ERROR_INTERNAL_SERVER_ERROR.
     */
    @Override
    public void updateItem(UpdateItemType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            TimeZoneContextType timeZoneContext,
            Holder<UpdateItemResponseType> updateItemResult,
            Holder<ServerVersionInfo> serverVersion) {
        ItemService itemService = prepare(new ItemService(), mailboxCulture, requestServerVersion,
            timeZoneContext, serverVersion);
        try {
            updateItemResult.value = itemService.updateItem(request, getMessageContext());
        } catch (ServiceException | AuthenticationException e) {
            LorlanixLog.ews.errorQuietly("Error in UpdateItem", e);
            updateItemResult.value = withMessage(new UpdateItemResponseType(),
                new ObjectFactory().createArrayOfResponseMessagesTypeUpdateItemResponseMessage(
                    ServiceResponseBuilder.buildUpdateItemFailureResponse(
                        ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR, e.getMessage())));
        }
    }

    /**
     * Uploading items is not served. uploadItemsResult stays unassigned.
     */
    @Override
    public void uploadItems(UploadItemsType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<UploadItemsResponseType> uploadItemsResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("UploadItems", serverVersion);
    }

    /**
     * Adding an existing contact to an IM group is not served. Only the version header is set.
     */
    @Override
    public void addImContactToGroup(AddImContactToGroupType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<AddImContactToGroupResponseMessageType> addImContactToGroupResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("AddImContactToGroup", serverVersion);
    }

    /**
     * No persona is looked up. getPersonaResult stays unassigned.
     */
    @Override
    public void getPersona(GetPersonaType request,
            RequestServerVersion requestServerVersion,
            Holder<GetPersonaResponseMessageType> getPersonaResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("GetPersona", serverVersion);
    }

    /**
     * Conversations are not searched. The call only logs and sets the version header.
     */
    @Override
    public void findConversation(FindConversationType request,
            RequestServerVersion requestServerVersion,
            Holder<FindConversationResponseMessageType> findConversationResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("FindConversation", serverVersion);
    }

    /**
     * Not served, like the other IM group operations. The request is not read.
     */
    @Override
    public void removeImContactFromGroup(RemoveImContactFromGroupType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<RemoveImContactFromGroupResponseMessageType> removeImContactFromGroupResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("RemoveImContactFromGroup", serverVersion);
    }

    /**
     * FolderService receives all three headers. A caught failure becomes one
     * GetFolderResponseMessage from buildFolderOprFailureResponse with
     * ERROR_INTERNAL_SERVER_ERROR.
     */
    @Override
    public void getFolder(GetFolderType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            TimeZoneContextType timeZoneContext,
            Holder<GetFolderResponseType> getFolderResult,
            Holder<ServerVersionInfo> serverVersion) {
        FolderService folderService = prepare(new FolderService(), mailboxCulture, requestServerVersion,
            timeZoneContext, serverVersion);
        try {
            getFolderResult.value = folderService.getFolder(request, getMessageContext());
        } catch (ServiceException | AuthenticationException e) {
            LorlanixLog.ews.errorQuietly("Error in GetFolder", e);
            getFolderResult.value = withMessage(new GetFolderResponseType(),
                new ObjectFactory().createArrayOfResponseMessagesTypeGetFolderResponseMessage(
                    ServiceResponseBuilder.buildFolderOprFailureResponse(
                        ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR, e.getMessage())));
        }
    }

    /**
     * IM items are not returned. getImItemsResult stays unassigned.
     */
    @Override
    public void getImItems(GetImItemsType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<GetImItemsResponseMessageType> getImItemsResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("GetImItems", serverVersion);
    }

    /**
     * The ManagementRole header is not read, and no item details are gathered.
     */
    @Override
    public void getNonIndexableItemDetails(GetNonIndexableItemDetailsType request,
            RequestServerVersion requestServerVersion,
            ManagementRoleType managementRole,
            Holder<GetNonIndexableItemDetailsResponseMessageType> getNonIndexableItemDetailsResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("GetNonIndexableItemDetails", serverVersion);
    }

    /**
     * No access token is issued. Only the version header answers.
     */
    @Override
    public void getClientAccessToken(GetClientAccessTokenType request,
            RequestServerVersion requestServerVersion,
            Holder<GetClientAccessTokenResponseType> getClientAccessTokenResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("GetClientAccessToken", serverVersion);
    }

    /**
     * Team mailboxes are not changed. The call is logged and the version header set.
     */
    @Override
    public void setTeamMailbox(SetTeamMailboxRequestType request,
            RequestServerVersion requestServerVersion,
            ManagementRoleType managementRole,
            Holder<SetTeamMailboxResponseMessageType> setTeamMailboxResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("SetTeamMailbox", serverVersion);
    }

    /**
     * The port type places RequestServerVersion before MailboxCulture in this operation. No
     * configuration is returned.
     */
    @Override
    public void getServiceConfiguration(GetServiceConfigurationType request,
            RequestServerVersion requestServerVersion,
            MailboxCultureType mailboxCulture,
            Holder<GetServiceConfigurationResponseMessageType> getServiceConfigurationResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("GetServiceConfiguration", serverVersion);
    }

    /**
     * There is no catch, so removeDelegate declares no checked exception. Its answer, or an
     * unchecked exception, goes straight through, and the time zone is null.
     */
    @Override
    public void removeDelegate(RemoveDelegateType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<RemoveDelegateResponseMessageType> removeDelegateResult,
            Holder<ServerVersionInfo> serverVersion) {
        UserService userService = prepare(new UserService(), mailboxCulture, requestServerVersion,
            null, serverVersion);
        removeDelegateResult.value = userService.removeDelegate(request, getMessageContext());
    }

    /**
     * ItemService runs without a time zone. A caught failure becomes one
     * DeleteAttachmentResponseMessage with ERROR_INTERNAL_SERVER_ERROR.
     */
    @Override
    public void deleteAttachment(DeleteAttachmentType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<DeleteAttachmentResponseType> deleteAttachmentResult,
            Holder<ServerVersionInfo> serverVersion) {
        ItemService itemService = prepare(new ItemService(), mailboxCulture, requestServerVersion,
            null, serverVersion);
        try {
            deleteAttachmentResult.value = itemService.deleteAttachment(request, getMessageContext());
        } catch (ServiceException | AuthenticationException e) {
            LorlanixLog.ews.errorQuietly("Error in DeleteAttachment", e);
            deleteAttachmentResult.value = withMessage(new DeleteAttachmentResponseType(),
                new ObjectFactory().createArrayOfResponseMessagesTypeDeleteAttachmentResponseMessage(
                    ServiceResponseBuilder.buildDeleteAttachmentFailureResponse(
                        ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR, e.getMessage())));
        }
    }

    /**
     * Removing a contact from the IM list is not served. Only the version header answers.
     */
    @Override
    public void removeContactFromImList(RemoveContactFromImListType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<RemoveContactFromImListResponseMessageType> removeContactFromImListResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("RemoveContactFromImList", serverVersion);
    }

    /**
     * The ManagementRole header is not read, and no mailbox list is built.
     */
    @Override
    public void getSearchableMailboxes(GetSearchableMailboxesType request,
            RequestServerVersion requestServerVersion,
            ManagementRoleType managementRole,
            Holder<GetSearchableMailboxesResponseMessageType> getSearchableMailboxesResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("GetSearchableMailboxes", serverVersion);
    }

    /**
     * UserService serves GetUserConfiguration and UpdateUserConfiguration, but deleting a
     * configuration is not served. Nothing is removed.
     */
    @Override
    public void deleteUserConfiguration(DeleteUserConfigurationType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<DeleteUserConfigurationResponseType> deleteUserConfigurationResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("DeleteUserConfiguration", serverVersion);
    }

    /**
     * As in GetServiceConfiguration, RequestServerVersion comes before MailboxCulture. No mail
     * tips are returned.
     */
    @Override
    public void getMailTips(GetMailTipsType request,
            RequestServerVersion requestServerVersion,
            MailboxCultureType mailboxCulture,
            Holder<GetMailTipsResponseMessageType> getMailTipsResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("GetMailTips", serverVersion);
    }

    /**
     * The IM item list is not returned. getImItemListResult stays unassigned.
     */
    @Override
    public void getImItemList(GetImItemListType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<GetImItemListResponseMessageType> getImItemListResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("GetImItemList", serverVersion);
    }

    /**
     * There is no catch, so the service method declares no checked exception. This is the one
     * UserService call that takes the message context before the request.
     */
    @Override
    public void getPasswordExpirationDate(GetPasswordExpirationDateType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<GetPasswordExpirationDateResponseMessageType> getPasswordExpirationDateResult,
            Holder<ServerVersionInfo> serverVersion) {
        UserService userService = prepare(new UserService(), mailboxCulture, requestServerVersion,
            null, serverVersion);
        getPasswordExpirationDateResult.value = userService.getPasswordExpirationDate(getMessageContext(), request);
    }

    /**
     * Removing a distribution group from the IM list is not served.
     */
    @Override
    public void removeDistributionGroupFromImList(RemoveDistributionGroupFromImListType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<RemoveDistributionGroupFromImListResponseMessageType> removeDistributionGroupFromImListResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("RemoveDistributionGroupFromImList", serverVersion);
    }

    /**
     * There is no catch, so updateDelegate declares no checked exception. Its answer, or an
     * unchecked exception, goes straight through.
     */
    @Override
    public void updateDelegate(UpdateDelegateType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<UpdateDelegateResponseMessageType> updateDelegateResult,
            Holder<ServerVersionInfo> serverVersion) {
        UserService userService = prepare(new UserService(), mailboxCulture, requestServerVersion,
            null, serverVersion);
        updateDelegateResult.value = userService.updateDelegate(request, getMessageContext());
    }

    /**
     * ItemService is prepared with culture and version, but its getStreamingEvents takes neither
     * the request nor the message context. The answer is the same whatever the request names.
     */
    @Override
    public void getStreamingEvents(GetStreamingEventsType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<GetStreamingEventsResponseType> getStreamingEventsResult,
            Holder<ServerVersionInfo> serverVersion) {
        ItemService itemService = prepare(new ItemService(), mailboxCulture, requestServerVersion,
            null, serverVersion);
        // There is no catch, so the service method declares no checked exception.
        getStreamingEventsResult.value = itemService.getStreamingEvents();
    }

    /**
     * FolderService receives all three headers. A caught failure becomes one
     * CreateFolderResponseMessage from buildFolderOprFailureResponse with
     * ERROR_INTERNAL_SERVER_ERROR.
     */
    @Override
    public void createFolder(CreateFolderType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            TimeZoneContextType timeZoneContext,
            Holder<CreateFolderResponseType> createFolderResult,
            Holder<ServerVersionInfo> serverVersion) {
        FolderService folderService = prepare(new FolderService(), mailboxCulture, requestServerVersion,
            timeZoneContext, serverVersion);
        try {
            createFolderResult.value = folderService.createFolder(request, getMessageContext());
        } catch (ServiceException | AuthenticationException e) {
            LorlanixLog.ews.errorQuietly("Error in CreateFolder", e);
            createFolderResult.value = withMessage(new CreateFolderResponseType(),
                new ObjectFactory().createArrayOfResponseMessagesTypeCreateFolderResponseMessage(
                    ServiceResponseBuilder.buildFolderOprFailureResponse(
                        ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR, e.getMessage())));
        }
    }

    /**
     * The ManagementRole header is not read. No discovery configuration is returned.
     */
    @Override
    public void getDiscoverySearchConfiguration(GetDiscoverySearchConfigurationType request,
            RequestServerVersion requestServerVersion,
            ManagementRoleType managementRole,
            Holder<GetDiscoverySearchConfigurationResponseMessageType> getDiscoverySearchConfigurationResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("GetDiscoverySearchConfiguration", serverVersion);
    }

    /**
     * There is no catch, so getEvents declares no checked exception. The request, with the
     * watermark that Subscribe set, goes to ItemService as is.
     */
    @Override
    public void getEvents(GetEventsType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<GetEventsResponseType> getEventsResult,
            Holder<ServerVersionInfo> serverVersion) {
        ItemService itemService = prepare(new ItemService(), mailboxCulture, requestServerVersion,
            null, serverVersion);
        getEventsResult.value = itemService.getEvents(request, getMessageContext());
    }

    /**
     * ItemService runs without a time zone. A caught failure becomes one
     * ResolveNamesResponseMessage from buildResolveNamesFailureResp with
     * ERROR_INTERNAL_SERVER_ERROR.
     */
    @Override
    public void resolveNames(ResolveNamesType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<ResolveNamesResponseType> resolveNamesResult,
            Holder<ServerVersionInfo> serverVersion) {
        ItemService itemService = prepare(new ItemService(), mailboxCulture, requestServerVersion,
            null, serverVersion);
        try {
            resolveNamesResult.value = itemService.resolveNames(request, getMessageContext());
        } catch (ServiceException | AuthenticationException e) {
            LorlanixLog.ews.errorQuietly("Error in ResolveNames", e);
            resolveNamesResult.value = withMessage(new ResolveNamesResponseType(),
                new ObjectFactory().createArrayOfResponseMessagesTypeResolveNamesResponseMessage(
                    ServiceResponseBuilder.buildResolveNamesFailureResp(
                        ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR, e.getMessage())));
        }
    }

    /**
     * The port type puts TimeZoneContext before RequestServerVersion here and has no
     * MailboxCulture, so prepare gets null for culture. This is the only operation whose catch
     * also takes LorlanixOperationException. The failure builder takes the message then the code
     * and returns the full response.
     */
    @Override
    public void getUserAvailability(GetUserAvailabilityRequestType request,
            TimeZoneContextType timeZoneContext,
            RequestServerVersion requestServerVersion,
            Holder<GetUserAvailabilityResponseType> getUserAvailabilityResult,
            Holder<ServerVersionInfo> serverVersion) {
        AvailabilityService availabilityService = prepare(new AvailabilityService(), null, requestServerVersion,
            timeZoneContext, serverVersion);
        try {
            getUserAvailabilityResult.value = availabilityService.getUserAvailability(request, getMessageContext());
        } catch (ServiceException | AuthenticationException | LorlanixOperationException e) {
            LorlanixLog.ews.errorQuietly("Error in GetUserAvailability", e);
            // All three exception types get the same ERROR_INTERNAL_SERVER_ERROR answer. Which one
            // was thrown shows only in the log.
            getUserAvailabilityResult.value = ServiceResponseBuilder.buildGetUserAvbltyFailureResponse(
                e.getMessage(), ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * There is no catch, so getRoomLists declares no checked exception. The time zone is null.
     */
    @Override
    public void getRoomLists(GetRoomListsType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<GetRoomListsResponseMessageType> getRoomListsResult,
            Holder<ServerVersionInfo> serverVersion) {
        ItemService itemService = prepare(new ItemService(), mailboxCulture, requestServerVersion,
            null, serverVersion);
        getRoomListsResult.value = itemService.getRoomLists(request, getMessageContext());
    }

    /**
     * No sharing metadata is produced. Only the version header answers.
     */
    @Override
    public void getSharingMetadata(GetSharingMetadataType request,
            RequestServerVersion requestServerVersion,
            Holder<GetSharingMetadataResponseMessageType> getSharingMetadataResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("GetSharingMetadata", serverVersion);
    }

    /**
     * The sharing folder is not looked up. getSharingFolderResult stays unassigned.
     */
    @Override
    public void getSharingFolder(GetSharingFolderType request,
            RequestServerVersion requestServerVersion,
            Holder<GetSharingFolderResponseMessageType> getSharingFolderResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("GetSharingFolder", serverVersion);
    }

    /**
     * No app is disabled. The call is logged and the version header set.
     */
    @Override
    public void disableApp(DisableAppType request,
            RequestServerVersion requestServerVersion,
            Holder<DisableAppResponseType> disableAppResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("DisableApp", serverVersion);
    }

    /**
     * No app is uninstalled. Only the version header answers.
     */
    @Override
    public void uninstallApp(UninstallAppType request,
            RequestServerVersion requestServerVersion,
            Holder<UninstallAppResponseType> uninstallAppResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("UninstallApp", serverVersion);
    }

    /**
     * Items are not marked as read. markAllItemsAsReadResult stays unassigned, and the request is
     * not read.
     */
    @Override
    public void markAllItemsAsRead(MarkAllItemsAsReadType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<MarkAllItemsAsReadResponseType> markAllItemsAsReadResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("MarkAllItemsAsRead", serverVersion);
    }

    /**
     * Adding a distribution group to the IM list is not served.
     */
    @Override
    public void addDistributionGroupToImList(AddDistributionGroupToImListType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<AddDistributionGroupToImListResponseMessageType> addDistributionGroupToImListResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("AddDistributionGroupToImList", serverVersion);
    }

    /**
     * FolderService runs without a time zone. A caught failure becomes one
     * DeleteFolderResponseMessage from buildFolderOprFailureResponse with
     * ERROR_INTERNAL_SERVER_ERROR.
     */
    @Override
    public void deleteFolder(DeleteFolderType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<DeleteFolderResponseType> deleteFolderResult,
            Holder<ServerVersionInfo> serverVersion) {
        FolderService folderService = prepare(new FolderService(), mailboxCulture, requestServerVersion,
            null, serverVersion);
        try {
            deleteFolderResult.value = folderService.deleteFolder(request, getMessageContext());
        } catch (ServiceException | AuthenticationException e) {
            LorlanixLog.ews.errorQuietly("Error in DeleteFolder", e);
            deleteFolderResult.value = withMessage(new DeleteFolderResponseType(),
                new ObjectFactory().createArrayOfResponseMessagesTypeDeleteFolderResponseMessage(
                    ServiceResponseBuilder.buildFolderOprFailureResponse(
                        ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR, e.getMessage())));
        }
    }

    /**
     * There is no catch, so getUserConfiguration declares no checked exception. The time zone is
     * null.
     */
    @Override
    public void getUserConfiguration(GetUserConfigurationType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<GetUserConfigurationResponseType> getUserConfigurationResult,
            Holder<ServerVersionInfo> serverVersion) {
        UserService userService = prepare(new UserService(), mailboxCulture, requestServerVersion,
            null, serverVersion);
        getUserConfigurationResult.value = userService.getUserConfiguration(request, getMessageContext());
    }

    /**
     * Removing an IM group is not served. Only the version header answers.
     */
    @Override
    public void removeImGroup(RemoveImGroupType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<RemoveImGroupResponseMessageType> removeImGroupResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("RemoveImGroup", serverVersion);
    }

    /**
     * No items are exported. The ManagementRole header is not read, and exportItemsResult stays
     * unassigned.
     */
    @Override
    public void exportItems(ExportItemsType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            ManagementRoleType managementRole,
            Holder<ExportItemsResponseType> exportItemsResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("ExportItems", serverVersion);
    }

    /**
     * As with SetUserOofSettings, prepare gets null culture and time zone. A caught failure puts
     * one failure ResponseMessage on a new GetUserOofSettingsResponse through oofResponse.
     */
    @Override
    public void getUserOofSettings(GetUserOofSettingsRequest request,
            RequestServerVersion requestServerVersion,
            Holder<GetUserOofSettingsResponse> getUserOofSettingsResult,
            Holder<ServerVersionInfo> serverVersion) {
        UserService userService = prepare(new UserService(), null, requestServerVersion,
            null, serverVersion);
        try {
            getUserOofSettingsResult.value = userService.getOofsetting(request, getMessageContext());
        } catch (ServiceException | AuthenticationException e) {
            LorlanixLog.ews.errorQuietly("Error in GetUserOofSettings", e);
            getUserOofSettingsResult.value = oofResponse(new GetUserOofSettingsResponse(),
                ServiceResponseBuilder.buildGetUserOofSettingFailureResponse(
                    ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR, e.getMessage()));
        }
    }

    /**
     * No photo is returned. The call is logged and the version header set.
     */
    @Override
    public void getUserPhoto(GetUserPhotoType request,
            RequestServerVersion requestServerVersion,
            Holder<GetUserPhotoResponseMessageType> getUserPhotoResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("GetUserPhoto", serverVersion);
    }

    /**
     * Items are not marked as junk. markAsJunkResult stays unassigned.
     */
    @Override
    public void markAsJunk(MarkAsJunkType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<MarkAsJunkResponseType> markAsJunkResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("MarkAsJunk", serverVersion);
    }

    /**
     * UserService receives all three headers. The failure builder gets only the exception's
     * message, so the response code of a GetInboxRules failure is chosen inside the builder, not
     * here.
     */
    @Override
    public void getInboxRules(GetInboxRulesRequestType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            TimeZoneContextType timeZoneContext,
            Holder<GetInboxRulesResponseType> getInboxRulesResult,
            Holder<ServerVersionInfo> serverVersion) {
        UserService userService = prepare(new UserService(), mailboxCulture, requestServerVersion,
            timeZoneContext, serverVersion);
        try {
            getInboxRulesResult.value = userService.getInboxRules(request, getMessageContext());
        } catch (ServiceException | AuthenticationException e) {
            LorlanixLog.ews.errorQuietly("Error in GetInboxRules", e);
            getInboxRulesResult.value = ServiceResponseBuilder.buildGetInboxRulesFailureResponse(
                e.getMessage());
        }
    }

    /**
     * No retention tags are returned. Only the version header answers.
     */
    @Override
    public void getUserRetentionPolicyTags(GetUserRetentionPolicyTagsType request,
            RequestServerVersion requestServerVersion,
            Holder<GetUserRetentionPolicyTagsResponseMessageType> getUserRetentionPolicyTagsResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("GetUserRetentionPolicyTags", serverVersion);
    }

    /**
     * The response message is built here rather than by a service. FolderService supplies only the
     * subscription id. The holder is assigned after the try in both outcomes, so the client always
     * gets exactly one SubscribeResponseMessage.
     */
    @Override
    public void subscribe(SubscribeType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<SubscribeResponseType> subscribeResult,
            Holder<ServerVersionInfo> serverVersion) {
        FolderService folderService = prepare(new FolderService(), mailboxCulture, requestServerVersion,
            null, serverVersion);
        // One factory serves both the message and the element that wraps it.
        ObjectFactory objFactory = new ObjectFactory();
        SubscribeResponseMessageType respMsg = objFactory.createSubscribeResponseMessageType();
        try {
            // If getSubscriptionId throws, nothing else in the try runs, so a failed message has
            // no id and no watermark.
            respMsg.setSubscriptionId(folderService.getSubscriptionId(request, getMessageContext()));
            // GetEvents reads the watermark as milliseconds since the epoch and reports what changed
            // after it, so a new subscription starts from now.
            respMsg.setWatermark(String.valueOf(System.currentTimeMillis()));
            // SUCCESS and NO_ERROR are set only after both the id and the watermark are in place.
            respMsg.setResponseClass(ResponseClassType.SUCCESS);
            respMsg.setResponseCode(ResponseCodeType.NO_ERROR);
        } catch (ServiceException | AuthenticationException e) {
            LorlanixLog.ews.errorQuietly("Error in Subscribe", e);
            // On failure the message has only class, code and text.
            respMsg.setResponseClass(ResponseClassType.ERROR);
            respMsg.setResponseCode(ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR);
            respMsg.setMessageText(e.getMessage());
        }
        // Shared by both outcomes.
        subscribeResult.value = withMessage(new SubscribeResponseType(),
            objFactory.createArrayOfResponseMessagesTypeSubscribeResponseMessage(respMsg));
    }

    /**
     * There is no catch, so addDelegate declares no checked exception. The time zone is null.
     */
    @Override
    public void addDelegate(AddDelegateType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<AddDelegateResponseMessageType> addDelegateResult,
            Holder<ServerVersionInfo> serverVersion) {
        UserService userService = prepare(new UserService(), mailboxCulture, requestServerVersion,
            null, serverVersion);
        addDelegateResult.value = userService.addDelegate(request, getMessageContext());
    }

    /**
     * Holds are not set on any mailbox. The ManagementRole header is not read.
     */
    @Override
    public void setHoldOnMailboxes(SetHoldOnMailboxesType request,
            RequestServerVersion requestServerVersion,
            ManagementRoleType managementRole,
            Holder<SetHoldOnMailboxesResponseMessageType> setHoldOnMailboxesResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("SetHoldOnMailboxes", serverVersion);
    }

    /**
     * FolderService receives culture, version and time zone. ManagementRole is not passed on. A
     * caught failure becomes one FindFolderResponseMessage with ERROR_INTERNAL_SERVER_ERROR.
     */
    @Override
    public void findFolder(FindFolderType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            TimeZoneContextType timeZoneContext,
            ManagementRoleType managementRole,
            Holder<FindFolderResponseType> findFolderResult,
            Holder<ServerVersionInfo> serverVersion) {
        FolderService folderService = prepare(new FolderService(), mailboxCulture, requestServerVersion,
            timeZoneContext, serverVersion);
        try {
            findFolderResult.value = folderService.findFolder(request, getMessageContext());
        } catch (ServiceException | AuthenticationException e) {
            LorlanixLog.ews.errorQuietly("Error in FindFolder", e);
            findFolderResult.value = withMessage(new FindFolderResponseType(),
                new ObjectFactory().createArrayOfResponseMessagesTypeFindFolderResponseMessage(
                    ServiceResponseBuilder.buildFindFolderFailureResponse(
                        ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR, e.getMessage())));
        }
    }

    /**
     * ItemService runs without a time zone. The failure message comes from the same builder as
     * CopyItem's and is wrapped as a MoveItemResponseMessage element, so the tag written names
     * MoveItem.
     */
    @Override
    public void moveItem(MoveItemType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<MoveItemResponseType> moveItemResult,
            Holder<ServerVersionInfo> serverVersion) {
        ItemService itemService = prepare(new ItemService(), mailboxCulture, requestServerVersion,
            null, serverVersion);
        try {
            moveItemResult.value = itemService.moveItem(request, getMessageContext());
        } catch (ServiceException | AuthenticationException e) {
            LorlanixLog.ews.errorQuietly("Error in MoveItem", e);
            moveItemResult.value = withMessage(new MoveItemResponseType(),
                new ObjectFactory().createArrayOfResponseMessagesTypeMoveItemResponseMessage(
                    ServiceResponseBuilder.buildCopyItemFailureResponse(
                        ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR, e.getMessage())));
        }
    }

    /**
     * Creating a user configuration is not served. createUserConfigurationResult stays unassigned.
     */
    @Override
    public void createUserConfiguration(CreateUserConfigurationType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<CreateUserConfigurationResponseType> createUserConfigurationResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("CreateUserConfiguration", serverVersion);
    }

    /**
     * Adding a telephone contact to an IM group is not served. Only the version header answers.
     */
    @Override
    public void addNewTelUriContactToGroup(AddNewTelUriContactToGroupType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<AddNewTelUriContactToGroupResponseMessageType> addNewTelUriContactToGroupResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("AddNewTelUriContactToGroup", serverVersion);
    }

    /**
     * ItemService receives all three headers. createItem also takes just the TimeZoneDefinition
     * out of the context, or null when the call has no TimeZoneContext header. A caught failure
     * becomes one CreateItemResponseMessage with ERROR_INTERNAL_SERVER_ERROR.
     */
    @Override
    public void createItem(CreateItemType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            TimeZoneContextType timeZoneContext,
            Holder<CreateItemResponseType> createItemResult,
            Holder<ServerVersionInfo> serverVersion) {
        ItemService itemService = prepare(new ItemService(), mailboxCulture, requestServerVersion,
            timeZoneContext, serverVersion);
        try {
            // The null check keeps a call without the header from failing here; createItem then
            // gets null for the definition.
            createItemResult.value = itemService.createItem(request, getMessageContext(),
                timeZoneContext != null ? timeZoneContext.getTimeZoneDefinition() : null);
        } catch (ServiceException | AuthenticationException e) {
            LorlanixLog.ews.errorQuietly("Error in CreateItem", e);
            createItemResult.value = withMessage(new CreateItemResponseType(),
                new ObjectFactory().createArrayOfResponseMessagesTypeCreateItemResponseMessage(
                    ServiceResponseBuilder.buildCreateItemFailureResponse(
                        ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR, e.getMessage())));
        }
    }

    /**
     * Phone call information is not returned. The call is logged and the version header set.
     */
    @Override
    public void getPhoneCallInformation(GetPhoneCallInformationType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            Holder<GetPhoneCallInformationResponseMessageType> getPhoneCallInformationResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("GetPhoneCallInformation", serverVersion);
    }

    /**
     * ItemService receives all three headers. A caught failure becomes one
     * GetAttachmentResponseMessage with ERROR_INTERNAL_SERVER_ERROR.
     */
    @Override
    public void getAttachment(GetAttachmentType request,
            MailboxCultureType mailboxCulture,
            RequestServerVersion requestServerVersion,
            TimeZoneContextType timeZoneContext,
            Holder<GetAttachmentResponseType> getAttachmentResult,
            Holder<ServerVersionInfo> serverVersion) {
        ItemService itemService = prepare(new ItemService(), mailboxCulture, requestServerVersion,
            timeZoneContext, serverVersion);
        try {
            getAttachmentResult.value = itemService.getAttachment(request, getMessageContext());
        } catch (ServiceException | AuthenticationException e) {
            LorlanixLog.ews.errorQuietly("Error in GetAttachment", e);
            getAttachmentResult.value = withMessage(new GetAttachmentResponseType(),
                new ObjectFactory().createArrayOfResponseMessagesTypeGetAttachmentResponseMessage(
                    ServiceResponseBuilder.buildGetAttachmentFailureResponse(
                        ResponseCodeType.ERROR_INTERNAL_SERVER_ERROR, e.getMessage())));
        }
    }

    /**
     * No sharing folder is refreshed. refreshSharingFolderResult stays unassigned, and only the
     * version header answers.
     */
    @Override
    public void refreshSharingFolder(RefreshSharingFolderType request,
            RequestServerVersion requestServerVersion,
            Holder<RefreshSharingFolderResponseMessageType> refreshSharingFolderResult,
            Holder<ServerVersionInfo> serverVersion) {
        unsupported("RefreshSharingFolder", serverVersion);
    }
}
