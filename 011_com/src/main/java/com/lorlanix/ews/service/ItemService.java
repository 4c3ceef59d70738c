/*
 * Turns Exchange Web Services item requests into calls on the mailbox operation classes and into
 * JAXB responses. Each public method reads the auth header and loads the inherited account,
 * mailbox and lorlanixAuth. It then normalises the ids it was given: distinguished folder names
 * become local folder ids, and shared ids are split into an owner id and a local id. Per-item work
 * goes to CalendarOperation, ContactOperation, EmailOperation, TaskOperation, ItemOperation or
 * FolderOperation, and ServiceResponseBuilder turns each result or LorlanixOperationException into
 * a message. Messages are collected in request order inside an ArrayOfResponseMessagesType, so one
 * failing item usually does not stop the batch.
 */
package com.lorlanix.ews.service;

import com.google.common.base.Strings;
import com.microsoft.schemas.exchange.services._2006.messages.ArrayOfResponseMessagesType;
import com.microsoft.schemas.exchange.services._2006.messages.AttachmentInfoResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.CopyItemResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.CopyItemType;
import com.microsoft.schemas.exchange.services._2006.messages.CreateAttachmentResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.CreateAttachmentType;
import com.microsoft.schemas.exchange.services._2006.messages.CreateItemResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.CreateItemType;
import com.microsoft.schemas.exchange.services._2006.messages.DeleteAttachmentResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.DeleteAttachmentResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.DeleteAttachmentType;
import com.microsoft.schemas.exchange.services._2006.messages.DeleteItemResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.DeleteItemType;
import com.microsoft.schemas.exchange.services._2006.messages.ExpandDLResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.ExpandDLResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.ExpandDLType;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemType;
import com.microsoft.schemas.exchange.services._2006.messages.GetAttachmentResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetAttachmentType;
import com.microsoft.schemas.exchange.services._2006.messages.GetEventsResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetEventsResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetEventsType;
import com.microsoft.schemas.exchange.services._2006.messages.GetItemResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.GetItemType;
import com.microsoft.schemas.exchange.services._2006.messages.GetRoomListsResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetRoomListsType;
import com.microsoft.schemas.exchange.services._2006.messages.GetRoomsResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetRoomsType;
import com.microsoft.schemas.exchange.services._2006.messages.GetStreamingEventsResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.ItemInfoResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.MoveItemResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.MoveItemType;
import com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory;
import com.microsoft.schemas.exchange.services._2006.messages.ResolveNamesResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.ResolveNamesResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.ResolveNamesType;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseCodeType;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.SendItemResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.SendItemType;
import com.microsoft.schemas.exchange.services._2006.messages.SyncFolderItemsResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.SyncFolderItemsResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.SyncFolderItemsType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateItemResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateItemResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateItemType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfResolutionType;
import com.microsoft.schemas.exchange.services._2006.types.AttachmentType;
import com.microsoft.schemas.exchange.services._2006.types.BaseFolderIdType;
import com.microsoft.schemas.exchange.services._2006.types.BaseItemIdType;
import com.microsoft.schemas.exchange.services._2006.types.BaseNotificationEventType;
import com.microsoft.schemas.exchange.services._2006.types.BaseObjectChangedEventType;
import com.microsoft.schemas.exchange.services._2006.types.BodyTypeResponseType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarItemCreateOrDeleteOperationType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarItemType;
import com.microsoft.schemas.exchange.services._2006.types.CancelCalendarItemType;
import com.microsoft.schemas.exchange.services._2006.types.ContactItemType;
import com.microsoft.schemas.exchange.services._2006.types.DefaultShapeNamesType;
import com.microsoft.schemas.exchange.services._2006.types.DistinguishedFolderIdType;
import com.microsoft.schemas.exchange.services._2006.types.DistributionListType;
import com.microsoft.schemas.exchange.services._2006.types.EmailAddressType;
import com.microsoft.schemas.exchange.services._2006.types.FolderIdType;
import com.microsoft.schemas.exchange.services._2006.types.ForwardItemType;
import com.microsoft.schemas.exchange.services._2006.types.IndexBasePointType;
import com.microsoft.schemas.exchange.services._2006.types.ItemChangeDescriptionType;
import com.microsoft.schemas.exchange.services._2006.types.ItemChangeType;
import com.microsoft.schemas.exchange.services._2006.types.ItemIdType;
import com.microsoft.schemas.exchange.services._2006.types.ItemQueryTraversalType;
import com.microsoft.schemas.exchange.services._2006.types.ItemResponseShapeType;
import com.microsoft.schemas.exchange.services._2006.types.ItemType;
import com.microsoft.schemas.exchange.services._2006.types.MessageDispositionType;
import com.microsoft.schemas.exchange.services._2006.types.MessageType;
import com.microsoft.schemas.exchange.services._2006.types.ModifiedEventType;
import com.microsoft.schemas.exchange.services._2006.types.MovedCopiedEventType;
import com.microsoft.schemas.exchange.services._2006.types.NotificationType;
import com.microsoft.schemas.exchange.services._2006.types.RequestAttachmentIdType;
import com.microsoft.schemas.exchange.services._2006.types.ResolutionType;
import com.microsoft.schemas.exchange.services._2006.types.ResponseClassType;
import com.microsoft.schemas.exchange.services._2006.types.SyncFolderItemsChangesType;
import com.microsoft.schemas.exchange.services._2006.types.SyncFolderItemsCreateOrUpdateType;
import com.microsoft.schemas.exchange.services._2006.types.SyncFolderItemsDeleteType;
import com.microsoft.schemas.exchange.services._2006.types.TargetFolderIdType;
import com.microsoft.schemas.exchange.services._2006.types.TaskType;
import com.microsoft.schemas.exchange.services._2006.types.TimeZoneContextType;
import com.microsoft.schemas.exchange.services._2006.types.TimeZoneDefinitionType;
import com.microsoft.schemas.exchange.services._2006.types.WellKnownResponseObjectType;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.Pair;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.NamedEntry;
import com.lorlanix.cs.mailbox.ACL;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.ContactAutoComplete;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.calendar.Invite;
import com.lorlanix.cs.mailbox.util.TypedIdList;
import com.lorlanix.ews.auth.AuthUtil;
import com.lorlanix.ews.auth.AuthenticationException;
import com.lorlanix.ews.sync.MailItemChangeType;
import com.lorlanix.ews.sync.SyncItem;
import com.lorlanix.ews.util.CalendarUtil;
import com.lorlanix.ews.util.EwsRequestUtil;
import com.lorlanix.ews.util.FolderUtil;
import com.lorlanix.ews.util.ItemUtil;
import com.lorlanix.operation.CalendarOperation;
import com.lorlanix.operation.ContactOperation;
import com.lorlanix.operation.EmailOperation;
import com.lorlanix.operation.FolderOperation;
import com.lorlanix.operation.ItemOperation;
import com.lorlanix.operation.TaskOperation;
import com.lorlanix.operation.LorlanixOperationException;
import com.lorlanix.operation.data.EwsCalendarInstance;
import com.lorlanix.operation.data.EwsItem;
import com.lorlanix.operation.data.EwsItemWatermarkComp;
import com.lorlanix.operation.data.MailAttachment;
import com.lorlanix.operation.remote.RemoteItemOperation;
import com.lorlanix.operation.remote.ZRemoteUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;
import javax.xml.bind.JAXBElement;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.handler.MessageContext;

/**
 * Serves the EWS item operations (create, delete, update, find, move, copy, send, get, sync,
 * attachments, names, rooms, events). Each authenticated operation first calls
 * populateWithAccountInfo, so account, mailbox and lorlanixAuth are filled before use. An id that
 * names a sharer on another server makes the method hand the whole request to RemoteItemOperation
 * and return its result.
 */
public class ItemService extends EwsService {

    public static final int UPDATE_TYPE_IS_SET = 1;
    public static final int UPDATE_TYPE_IS_DELETE = 2;
    public static final int UPDATE_TYPE_IS_APPEND = 3;
    
    /**
     * Creates each item in the request and returns one CreateItem message per item, in request
     * order. The settings shared by all items (save folder, invitation mode, disposition) are read
     * once before the loop. Inside the loop, each item's own or referenced id decides whether it
     * lives in a shared mailbox, and its JAXB class decides which operation creates it. A
     * LorlanixOperationException for one item becomes a failure message for that item only. When
     * an item belongs to an owner on another server, the remote result is returned for the whole
     * request, and messages already built here are not part of it.
     */
    public CreateItemResponseType createItem(CreateItemType request, MessageContext mc, TimeZoneDefinitionType timeZone) throws ServiceException, AuthenticationException {
        LorlanixLog.ews.info("Start: createItem");
        String authHeader = AuthUtil.getAuthHeader(mc);
        populateWithAccountInfo(authHeader, mc);
        String folderId = null;
        TargetFolderIdType folderType = request.getSavedItemFolderId();
        if (folderType != null) {
            // getLorlanixFolderId maps the distinguished folder element to a local folder id; when
            // that yields null, the explicit FolderId is used. If both are absent, folderId stays
            // null, and the operations below receive null as the target folder.
            folderId = FolderUtil.getLorlanixFolderId(folderType.getDistinguishedFolderId());
            if (folderId == null && folderType.getFolderId() != null) {
                folderId = folderType.getFolderId().getId();
            }
        }
        // -1 means the request left the attribute out; otherwise the value is the enum ordinal.
        // Every comparison against these values therefore depends on the declaration order of the
        // JAXB enums. The same convention holds for msgDispType and calOprType below.
        int meetingInvitationType = -1;
        if (request.getSendMeetingInvitations() != null) {
            meetingInvitationType = request.getSendMeetingInvitations().ordinal();
        }
        int msgDispType = -1;
        if (request.getMessageDisposition() != null) {
            msgDispType = request.getMessageDisposition().ordinal();
        }
        // calOprType reads the same attribute as meetingInvitationType, but only
        // meetingInvitationType is replaced by the default for well-known response objects.
        // calOprType therefore keeps exactly what the request sent, and the send-to-none check in
        // the message branch relies on that request value.
        int calOprType = -1;
        if (request.getSendMeetingInvitations() != null) {
            calOprType = request.getSendMeetingInvitations().ordinal();
        }
        // Items are processed in the order given. One ObjectFactory and one message list serve the
        // whole loop, and response is reassigned for every item before it is added.
        List<ItemType> itemList = request.getItems().getItemOrMessageOrCalendarItem();
        ObjectFactory objFactory = new ObjectFactory();
        List<JAXBElement<? extends ResponseMessageType>> createItemRespMsList = new ArrayList<JAXBElement<? extends ResponseMessageType>>();
        ItemInfoResponseMessageType response = null;
        // Ordinal of SEND_TO_NONE, computed once for the message branch. An absent attribute
        // leaves calOprType at -1, which differs from this value, so a message with no
        // SendMeetingInvitations attribute is still created. Only an explicit SEND_TO_NONE yields
        // the 'invitations are set to send to none' failure.
        int sendToNoneCalOprType = CalendarItemCreateOrDeleteOperationType.SEND_TO_NONE.ordinal();
        for (ItemType item : itemList) {
            String ownerId = null;
            String id = null;            
            // Without an ItemId, the id comes from the item being answered: a cancellation and any
            // other well-known response object both use ReferenceItemId. The cancellation test
            // comes first because in the EWS schema CancelCalendarItemType is itself a well-known
            // response object; swapping the order would send cancellations through the invitation
            // default. Any other item without an ItemId keeps a null id and is treated as new.
            if (item.getItemId() == null) {
                if (item instanceof CancelCalendarItemType) {
                    CancelCalendarItemType cancelItem = (CancelCalendarItemType) item;
                    id = cancelItem.getReferenceItemId().getId();
                } else {
                    if (item instanceof WellKnownResponseObjectType) {
                        WellKnownResponseObjectType wellKnownItem = (WellKnownResponseObjectType) item ;
                        id = wellKnownItem.getReferenceItemId().getId();
                        // The override writes to variables declared outside the loop. Once one
                        // response object triggers it, later items in the same request also see
                        // SEND_TO_ALL_AND_SAVE_COPY and SEND_AND_SAVE. Example: SEND_TO_NONE with
                        // SAVE_ONLY is replaced, while SEND_TO_NONE with SEND_AND_SAVE is kept as
                        // sent.
                        if (meetingInvitationType == -1 ||
                                (meetingInvitationType == CalendarItemCreateOrDeleteOperationType.SEND_TO_NONE.ordinal() && msgDispType == EwsConstants.EmailDispositionType.SAVE_ONLY.ordinal())) {
                        //Without usable sendMeetingInvitations and messageDisposition values, default to sending the meeting invites and saving a copy
                            meetingInvitationType = CalendarItemCreateOrDeleteOperationType.SEND_TO_ALL_AND_SAVE_COPY.ordinal();
                            msgDispType = EwsConstants.EmailDispositionType.SEND_AND_SAVE.ordinal();
                        }
                    }
                }
            } else {
                id = item.getItemId().getId();
            }
            // A forward takes the id of the message it forwards, even when an id was already found
            // above. The shared-mailbox test below therefore looks at the forwarded message's id.
            if (item instanceof ForwardItemType) {
                ItemIdType refId = ((ForwardItemType)item).getReferenceItemId();
                if (refId != null) { //Forwarded items use the referenced item id
                    id = refId.getId();
                }
            }
            // For an existing item, the owner is the first part of the pair that parseItemId
            // returns for its id. For a new item, the owner is read from a shared save folder
            // instead. Items whose id and save folder are both unshared leave ownerId null and are
            // created in the caller's own mailbox.
            if (id != null && FolderUtil.isSharedItem(id)) {
                //Check if the the request is to create a new event in shared folder
                Pair<String, String> sData = FolderUtil.parseItemId(id);
                ownerId = sData.getFirst();
                //Since there is a valid item id, the item will get saved in the folder where it currently belongs
                folderId = id;
            } else if (id == null && FolderUtil.isSharedItem(folderId)) {
                //The request is to save the item like an email, appointment in shared mailbox
                Pair<String, String> sData = FolderUtil.parseItemId(folderId);
                ownerId = sData.getFirst();
            }
            try {
                if (ownerId != null && !ZRemoteUtil.isOnLocalServer(ownerId)) { //If the shared folder owner is on remote server
                    RemoteItemOperation remoteItemOperation = new RemoteItemOperation(account, mailbox, lorlanixAuth);
                    return remoteItemOperation.createItem(ownerId, request, lorlanixAuth, mc, this);
                }
                // Dispatch is on the JAXB class. Every branch builds a new operation object from
                // the current account, mailbox and auth, creates the item, and turns the returned
                // MailItem into a message. Contacts and distribution lists share the contact
                // response builder, and the task response is built without the folder id. Anything
                // not matched here, including well-known response objects other than
                // cancellations, reaches the message branch and is cast to MessageType.
                if (item instanceof CalendarItemType) {
                    CalendarOperation calendarService = new CalendarOperation(getAccount(), getMailbox(), lorlanixAuth);
                    MailItem lorlanixMailItem = calendarService.createCalendarItem((CalendarItemType) item, folderId, meetingInvitationType, calOprType, msgDispType, timeZone);                    
                    response = ServiceResponseBuilder.buildCreateCalItemResponse(lorlanixMailItem, folderId);
                } else if (item instanceof ContactItemType) {
                    ContactOperation contactService = new ContactOperation(getAccount(), getMailbox(), lorlanixAuth);
                    MailItem lorlanixMailItem = contactService.createContact((ContactItemType) item, folderId, timeZone);
                    response = ServiceResponseBuilder.buildCreateContactResponse(lorlanixMailItem, folderId);
                } else if (item instanceof DistributionListType) {
                    ContactOperation contactService = new ContactOperation(getAccount(), getMailbox(), lorlanixAuth);
                    MailItem lorlanixMailItem = contactService.createDistributionList((DistributionListType) item, folderId);
                    response = ServiceResponseBuilder.buildCreateContactResponse(lorlanixMailItem, folderId);
                } else if (item instanceof TaskType) {
                    TaskOperation taskService = new TaskOperation(getAccount(), getMailbox(), lorlanixAuth);
                    MailItem lorlanixMailItem = taskService.createTask((TaskType) item, msgDispType, timeZone, folderId);
                    response = ServiceResponseBuilder.buildCreateTaskResponse(lorlanixMailItem);
                } else if (item instanceof CancelCalendarItemType) {
                    CalendarOperation calendarService = new CalendarOperation(getAccount(), getMailbox(), lorlanixAuth);
                    MailItem lorlanixMailItem = calendarService.cancelCalendarItem((CancelCalendarItemType) item, folderId, meetingInvitationType, calOprType, msgDispType, timeZone, ownerId);
                    response = ServiceResponseBuilder.buildCreateCalItemResponse(lorlanixMailItem, folderId);
                } else {
                    if (calOprType != sendToNoneCalOprType) { //i.e Send invitations
                        EmailOperation emailService = new EmailOperation(getAccount(), getMailbox(), lorlanixAuth);
                        MailItem mItem = emailService.createEmailMessage((MessageType) item, folderId, msgDispType, meetingInvitationType, calOprType, timeZone);
                        response = ServiceResponseBuilder.buildCreateEmailResponseItem(mItem, folderId);
                    } else {
                        response = ServiceResponseBuilder.buildUpdateItemFailureResponse(null, " Item not created, invitations are set to send to none");
                    }
                }
            } catch (LorlanixOperationException e) {
                // Only LorlanixOperationException becomes a per-item failure, with a null response
                // code; any other exception leaves the method. After a failure the loop continues
                // with the next item.
                response = ServiceResponseBuilder.buildUpdateItemFailureResponse(null, " Create item failed for, "+ e.getMessage());
            }            
            // Exactly one message is added per item, whether it succeeded or failed, so the
            // response list lines up with the request list position by position.
            createItemRespMsList.add(objFactory.createArrayOfResponseMessagesTypeCreateItemResponseMessage(response));
        }
        // The request is logged only at debug level, and only after every item has been processed.
        // A call that leaves early through an exception or a remote hand-off never reaches this
        // log line.
        if (LorlanixLog.ews.isDebugEnabled()) {
            LorlanixLog.ews.debug("Request : "+request);
        }
        ArrayOfResponseMessagesType createResponses = new ArrayOfResponseMessagesType();
        createResponses.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().addAll(createItemRespMsList);
        CreateItemResponseType createItemResult = new CreateItemResponseType();
        createItemResult.setResponseMessages(createResponses);
        LorlanixLog.ews.info("End:  createItem");
        return createItemResult;
    }

    /**
     * Deletes every listed item and returns one DeleteItem message per id, or a single failure
     * message when the list is empty. DeleteType is required, because its ordinal is read without
     * a null check. AffectedTaskOccurrences and SendMeetingCancellations fall back to -1 when
     * absent. All three values go unchanged to each ItemOperation.deleteItem call.
     */
    public DeleteItemResponseType deleteItem(DeleteItemType request, MessageContext mc) throws AuthenticationException, ServiceException {
        DeleteItemResponseType deleteItemResult = null;
        String authHeader = AuthUtil.getAuthHeader(mc);
        populateWithAccountInfo(authHeader, mc);
        int deleteType = request.getDeleteType().ordinal();
        List<BaseItemIdType> itemsToDelete = request.getItemIds().getItemIdOrOccurrenceItemIdOrRecurringMasterItemId();
        int taskAttribute = -1;
        if (request.getAffectedTaskOccurrences() != null) {
            taskAttribute = request.getAffectedTaskOccurrences().ordinal();
        }
        int cancellationType = -1;
        if(request.getSendMeetingCancellations() != null) {
            cancellationType = request.getSendMeetingCancellations().ordinal();
        }
        ObjectFactory objFactory = new ObjectFactory();
        List<JAXBElement<? extends ResponseMessageType>> deleteItemResponseMessageList = new ArrayList<JAXBElement<? extends ResponseMessageType>>();
        // An empty id list yields one ERROR_DELETE_ITEMS_FAILED message rather than an empty
        // response, so the caller always receives at least one message.
        if (itemsToDelete.size() == 0) {
            ItemInfoResponseMessageType response = ServiceResponseBuilder.buildItemOprFailureResponse(ResponseCodeType.ERROR_DELETE_ITEMS_FAILED, "No Item id(s) specified in request");
            deleteItemResponseMessageList.add(objFactory.createArrayOfResponseMessagesTypeDeleteItemResponseMessage(response));
        } else {
            // One ItemOperation bound to the caller's mailbox serves every id; owner information
            // travels inside the id string instead.
            ItemOperation operation = new ItemOperation(getAccount(), getMailbox(), lorlanixAuth);
            for (BaseItemIdType bItemId : itemsToDelete) {
            	// extractIdAndInstIndex returns the ids as a two-element array, with the local id
            	// first and the owner id second. The owner id is null for the caller's own items.
            	// The occurrence index comes as the pair's second value and is passed straight to
            	// deleteItem.
            	Pair<String[], Integer> data = EwsRequestUtil.extractIdAndInstIndex(bItemId);
                int instanceIndex = data.getSecond();
                String id = data.getFirst()[0];
                String ownerId = data.getFirst()[1];
                ItemInfoResponseMessageType response = null;
                try {
                	if (ownerId != null && !ZRemoteUtil.isOnLocalServer(ownerId)) { //If the shared folder owner is on remote server
                		RemoteItemOperation remoteItemOperation = new RemoteItemOperation(account, mailbox, lorlanixAuth);
                		return remoteItemOperation.deleteItem(ownerId, request, lorlanixAuth, mc, this);
                	}
                	// deleteItem takes a single id string. For a local shared owner, the owner is
                	// therefore joined back onto the id with an underscore; for example, owner
                	// 'u1' and id '42' become 'u1_42'. Own items pass the bare id.
                	if (ownerId == null) {
                		operation.deleteItem(id, deleteType, taskAttribute, cancellationType, instanceIndex);
                	} else {                		
                		operation.deleteItem(ownerId + "_" + id, deleteType, taskAttribute, cancellationType, instanceIndex);
                	}
                    response = ServiceResponseBuilder.buildDeleteItemSuccessResponse();
                } catch (LorlanixOperationException e) {
                    // The failure text combines the operation's error code and its message as
                    // 'code: message'. The exception is logged quietly, and the loop goes on with
                    // the next id.
                    LorlanixLog.ews.errorQuietly("Error in deleteItem", e);
                    response = ServiceResponseBuilder.buildItemOprFailureResponse(ResponseCodeType.ERROR_DELETE_ITEMS_FAILED, e.getErrorCode()+": "+e.getMessage());
                }
                deleteItemResponseMessageList.add(objFactory.createArrayOfResponseMessagesTypeDeleteItemResponseMessage(response));
            }                
        }
        ArrayOfResponseMessagesType itemResponses = new ArrayOfResponseMessagesType();
        itemResponses.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().addAll(deleteItemResponseMessageList);
        deleteItemResult = new DeleteItemResponseType();
        deleteItemResult.setResponseMessages(itemResponses);
        return deleteItemResult;
    }

    /**
     * Applies the field changes of each ItemChange and returns one UpdateItem message per change,
     * carrying the item id and a new change key. The disposition defaults to SAVE_ONLY, the save
     * folder is resolved the same way as in createItem, and the invitation-or-cancellation mode
     * defaults to ordinal 0 when absent. Each item is loaded first, so its stored type, not the
     * JAXB class in the request, picks the operation that applies the changes.
     */
    public UpdateItemResponseType updateItem(UpdateItemType request, MessageContext mc) throws AuthenticationException, ServiceException {
        String authHeader = AuthUtil.getAuthHeader(mc);
        populateWithAccountInfo(authHeader, mc);
        List<ItemChangeType> itemList = request.getItemChanges().getItemChange();
        int msgDispositionType = MessageDispositionType.SAVE_ONLY.ordinal();
        if (request.getMessageDisposition() != null) {
            msgDispositionType = request.getMessageDisposition().ordinal();
        }
        String folderId = null;
        if (request.getSavedItemFolderId() != null) {
            TargetFolderIdType saveFolderType = request.getSavedItemFolderId();
            folderId = FolderUtil.getLorlanixFolderId(saveFolderType.getDistinguishedFolderId());
            if (folderId == null && saveFolderType.getFolderId() != null) {
                folderId = saveFolderType.getFolderId().getId();
            }
        }
        int calendarUpdateType = 0;
        if (request.getSendMeetingInvitationsOrCancellations() != null) {
            calendarUpdateType = request.getSendMeetingInvitationsOrCancellations().ordinal();
        }
        ObjectFactory objFactory = new ObjectFactory();
        List<JAXBElement<? extends ResponseMessageType>> updateItemRespMsList = new ArrayList<JAXBElement<? extends ResponseMessageType>>();
        UpdateItemResponseMessageType response = null;
        for (ItemChangeType item : itemList) {
            String itemId = null;
            String changeKey = null;
            int instanceIndex = -1;
            // The item is named in one of three ways. A plain ItemId may carry an occurrence index
            // after a dash. For a RecurringMasterItemId, its OccurrenceId is used. For an
            // OccurrenceItemId, its master id and InstanceIndex are used. The last branch assumes
            // an OccurrenceItemId is present whenever the other two are not.
            if (item.getItemId() != null) {
                String rawItemId = item.getItemId().getId();
                // Only ids that contain a dash are scanned for an index, and getInstanceIndex may
                // still return null, which leaves the index at -1. Example: if getInstanceIndex
                // yields '3', instanceIndex becomes 3, and the 3 is appended to the id again in
                // the response.
                if (rawItemId != null && rawItemId.indexOf("-") != -1) {
                    String indexString = ItemUtil.getInstanceIndex(rawItemId);
                    if (indexString != null) {
                        instanceIndex = Integer.parseInt(indexString);
                    }
                }
                itemId = ItemUtil.getItemId(rawItemId);
                // The change key sent by the client is not compared with the stored item anywhere
                // here. On success, the response carries the new modified sequence instead.
                changeKey = item.getItemId().getChangeKey();
            } else if (item.getRecurringMasterItemId() != null) {
                itemId = item.getRecurringMasterItemId().getOccurrenceId();
                changeKey = item.getRecurringMasterItemId().getChangeKey();
            } else {
                itemId = item.getOccurrenceItemId().getRecurringMasterId();
                changeKey = item.getOccurrenceItemId().getChangeKey();
                instanceIndex = item.getOccurrenceItemId().getInstanceIndex();
            }
            try {
                ItemOperation itemOperation = new ItemOperation(getAccount(), getMailbox(), lorlanixAuth);
                // Only ids that carry an owner are tested for a remote owner. Before the hand-off,
                // EmailOperation.checkCreateTag runs on this ItemChange against the local account
                // and mailbox.
                if (FolderUtil.isSharedItem(itemId)) {
                	String ownerId = null;
                	Pair<String, String> sData = FolderUtil.parseItemId(itemId);
                    ownerId = sData.getFirst();
                    if (ownerId != null && !ZRemoteUtil.isOnLocalServer(ownerId)) { //If the shared folder owner is on remote server
                        // check and create tag if required for remote items
                    	EmailOperation emailOperation = new EmailOperation(getAccount(), getMailbox(), lorlanixAuth);
                        emailOperation.checkCreateTag(item);
                        RemoteItemOperation remoteItemOperation = new RemoteItemOperation(account, mailbox, lorlanixAuth);
                        return remoteItemOperation.updateItem(ownerId, request, lorlanixAuth, mc, this);
                    }
                }

                // getItem returns the item together with its owner id, and the owner id is passed
                // to the type-specific update. A missing item yields a 'No such item' failure, and
                // the continue skips straight to the next change so that only one message is
                // added.
                Pair<MailItem,String> mailItemDetails = itemOperation.getItem(itemId);
                MailItem mailItem = mailItemDetails.getFirst();
                if (mailItem == null) {
                    response = ServiceResponseBuilder.buildUpdateItemFailureResponse(null, " No such item" + itemId);
                    updateItemRespMsList.add(objFactory.createArrayOfResponseMessagesTypeUpdateItemResponseMessage(response));
                    continue;
                } else {
                    String itemFolderId = String.valueOf(mailItem.getFolderId());
                    int newModSeq = -1;
                    String ownerId = mailItemDetails.getSecond();
                    // Id, subject, type and folder are added to the log context, so log lines
                    // written during the update below can be traced to this item.
                    LorlanixLog.addToContext("Update Item", String.valueOf(mailItem.getId()));
                    LorlanixLog.addToContext("subject", mailItem.getSubject());
                    LorlanixLog.addToContext("type", String.valueOf(mailItem.getType()));
                    LorlanixLog.addToContext("Item folder", String.valueOf(mailItem.getFolderId()));
                    // Only contacts, messages, appointments and tasks are updated. Any other type
                    // is logged and left unchanged: newModSeq stays -1, and a success message with
                    // change key '-1' is still returned. Appointments also receive the save
                    // folder, disposition, invitation mode, occurrence index, owner and the
                    // inherited time zone context.
                    List<ItemChangeDescriptionType> changes = item.getUpdates().getAppendToItemFieldOrSetItemFieldOrDeleteItemField();
                    if (mailItem.getType() == MailItem.Type.CONTACT) {
                        ContactOperation contactOperation = new ContactOperation(getAccount(), getMailbox(), lorlanixAuth);
                        newModSeq = contactOperation.updateContact(changes, mailItem, ownerId);
                    } else if (mailItem.getType() == MailItem.Type.MESSAGE) {
                        EmailOperation emailOperation = new EmailOperation(getAccount(), getMailbox(), lorlanixAuth);
                        newModSeq = emailOperation.updateEmail(changes, mailItem, ownerId, msgDispositionType);
                    } else if (mailItem.getType() == MailItem.Type.APPOINTMENT) {
                        CalendarOperation calendarOperation = new CalendarOperation(getAccount(), getMailbox(), lorlanixAuth);
                        newModSeq = calendarOperation.updateCalendarItem(changes, mailItem, folderId, msgDispositionType, calendarUpdateType, instanceIndex, ownerId, getTimeZoneContext());
                    } else if (mailItem.getType() == MailItem.Type.TASK) {
                        TaskOperation taskOperation = new TaskOperation(getAccount(), getMailbox(), lorlanixAuth);
                        newModSeq = taskOperation.updateTask(changes, mailItem, folderId);
                    } else {
                        LorlanixLog.ews.info("Update operation not supported for this mail item.");
                    }
                    changeKey = String.valueOf(newModSeq);
                }
                // The occurrence index is put back after a dash, so the response names the same
                // occurrence the request did. Example: item 300 with index 2 is reported as
                // '300-2'. For a RecurringMasterItemId the index stays -1, and nothing is
                // appended.
                if (instanceIndex != -1) {
                    itemId = itemId + "-" + instanceIndex;
                }
                response = ServiceResponseBuilder.buildUpdateItem(itemId, changeKey);
            } catch (LorlanixOperationException e) {
                // A LorlanixOperationException from the lookup or the update becomes a failure
                // naming the item id; any other exception leaves the method.
                response = ServiceResponseBuilder.buildUpdateItemFailureResponse(null, " Update item failed for " +itemId +", "+ e.getMessage());
            }            
            updateItemRespMsList.add(objFactory.createArrayOfResponseMessagesTypeUpdateItemResponseMessage(response));
        }
        ArrayOfResponseMessagesType updateResponses = new ArrayOfResponseMessagesType();
        updateResponses.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().addAll(updateItemRespMsList);
        UpdateItemResponseType updateItemResult = new UpdateItemResponseType();
        updateItemResult.setResponseMessages(updateResponses);
        return updateItemResult;
    }

    /**
     * Lists the items of each requested folder, using either indexed paging or a calendar date
     * range. The request is validated first: any failed check leaves response set and produces a
     * single failure message without touching a folder. Otherwise each folder gets its own
     * message. That message is built from a mailbox and a set of rights that depend on whether the
     * folder is the caller's own, a local share or a remote share.
     */
    public FindItemResponseType findItem(FindItemType request, MessageContext mc) throws AuthenticationException, ServiceException {
        String authHeader = AuthUtil.getAuthHeader(mc);
        populateWithAccountInfo(authHeader, mc);
        ItemResponseShapeType itemRespShape = request.getItemShape();
        List<BaseFolderIdType> folderIds = request.getParentFolderIds().getFolderIdOrDistinguishedFolderId();
        int traversalType = -1;
        if (request.getTraversal() != null) {
            traversalType = request.getTraversal().ordinal();
        }
        // The time zone id passed to the builders is the account's preferred one, unless the
        // inherited timeZoneContext field is set. In that case its definition id takes over.
        String tzId = account.getAttr("lorlanixPrefTimeZoneId");
        if (timeZoneContext != null) {
        	tzId = timeZoneContext.getTimeZoneDefinition().getId();
        }
        boolean includeMimeContent = false;
        if(request.getItemShape().isIncludeMimeContent() != null) {
        	includeMimeContent = request.getItemShape().isIncludeMimeContent();
        }
        FindItemResponseMessageType response = null;
        ObjectFactory objFactory = new ObjectFactory();
        FindItemResponseType findItemResult = objFactory.createFindItemResponseType();
        ArrayOfResponseMessagesType responses = objFactory.createArrayOfResponseMessagesType();
        List<JAXBElement<? extends ResponseMessageType>> respMsgList = new ArrayList<JAXBElement<? extends ResponseMessageType>>();
        // Only shallow traversal is accepted; a missing traversal (-1), Associated and SoftDeleted
        // all fail. This check runs before the view checks, which may replace its message with a
        // calendar view error.
        if(traversalType == -1 || traversalType == ItemQueryTraversalType.ASSOCIATED.ordinal() || traversalType == ItemQueryTraversalType.SOFT_DELETED.ordinal()) {
            response = ServiceResponseBuilder.buildFindItemFailureResponse(null, "Item traversal type Shallow should be provided.");
        }
        // Paging defaults are offset 0, counted from the beginning, and a maximum of 0 when the
        // view gives none. offset is also handed to the calendar builder, where it stays 0 unless
        // a paged view was sent too.
        int offset = 0;
        int baseType = IndexBasePointType.BEGINNING.ordinal();
        int maxEntriesReturned = 0;
        if (request.getIndexedPageItemView() != null) {
            offset = request.getIndexedPageItemView().getOffset();
            baseType = request.getIndexedPageItemView().getBasePoint().ordinal();
            if(request.getIndexedPageItemView().getMaxEntriesReturned() != null) {
                maxEntriesReturned = request.getIndexedPageItemView().getMaxEntriesReturned();
            }
        }
        XMLGregorianCalendar startDate = null;
        XMLGregorianCalendar endDate = null;
        // A calendar view needs both dates, and the start must not be after the end.
        // XMLGregorianCalendar.compare can also return 2 (indeterminate), for instance when only
        // one date has a time zone; that case passes this check.
        if (request.getCalendarView() != null) {
        	startDate = request.getCalendarView().getStartDate();
        	endDate = request.getCalendarView().getEndDate();
            if (startDate == null) {
            	response = ServiceResponseBuilder.buildFindItemFailureResponse(null, "Start date should be provided in CalendarView.");
            } else if (endDate == null) {
            	response = ServiceResponseBuilder.buildFindItemFailureResponse(null, "End date should be provided in CalendarView.");
            } else if (startDate.compare(endDate) == 1) { //compare returns 1 when start date is after end date.
            	response = ServiceResponseBuilder.buildFindItemFailureResponse(null, "Start date should not be greater then end date in CalendarView.");
            }
            // When both views are sent, the calendar view's maximum replaces the paged one. The
            // paged view is still the one used for the search below.
            if (request.getCalendarView().getMaxEntriesReturned() != null) {
                maxEntriesReturned = request.getCalendarView().getMaxEntriesReturned();
            }
        }
        if (response == null) {
            Mailbox targetMailbox = null;
            // Each folder is handled on its own and gets one message. extractFldrAndEmail yields
            // the folder id and the mailbox email. A null pair from parseItemId is treated as a
            // folder in the caller's own mailbox, and a non-null pair gives the owner and the
            // local folder id.
            for (BaseFolderIdType folderType : folderIds) {
                Pair<String, String> data = EwsRequestUtil.extractFldrAndEmail(folderType);
                String reqFolderId = data.getFirst();
                try {
                    String emailAddress = data.getSecond();
                    Pair<String, String> mtpt = FolderUtil.parseItemId(reqFolderId);
                    String folderId;
                    String ownerId;
                    ItemOperation itemOperation;
                    if (mtpt != null) {
                        folderId = String.valueOf(mtpt.getSecond());
                        ownerId = mtpt.getFirst();
                    } else {
                        folderId = reqFolderId;
                        ownerId = null;
                    }                   
                    // Own folders get the full rights string 'rwidxa'. For a local share, the
                    // folder is loaded from the grantor's mailbox, and the rights this account
                    // holds on it are computed. The resulting rights value goes to the response
                    // builders.
                    short effectiveRights = 0;
                    if (ownerId == null) {
                    	targetMailbox = mailbox;
                    	itemOperation = new ItemOperation(account, targetMailbox, lorlanixAuth);
                        effectiveRights = ACL.stringToRights("rwidxa");
                    } else if (ownerId != null && ZRemoteUtil.isOnLocalServer(ownerId)) {
                        //Shared folder
                    	targetMailbox = ItemUtil.getGrantorMailbox(ownerId);
                        itemOperation = new ItemOperation(account, targetMailbox, lorlanixAuth);
                        MailItem item = itemOperation.getItem(folderId).getFirst();
                        effectiveRights = ItemUtil.getEffectiveRights(account.getId(), ownerId, item);
                    } else { //Shared folder on remote server
                        RemoteItemOperation remoteItemOperation = new RemoteItemOperation(account, mailbox, lorlanixAuth);
                        return remoteItemOperation.findItem(ownerId, request, lorlanixAuth, mc, this);
                    }
                    Pair<List<MailItem>, Integer> findItemList = null;
                    List<EwsCalendarInstance> instanceList = null;
                    // A paged view is used whenever present, even if a calendar view was also
                    // sent. The calendar branch converts both dates to epoch milliseconds for the
                    // builder, which also receives the instance list for that range and the
                    // maximum count. A request with neither view gives this folder a failure
                    // message.
                    if (request.getIndexedPageItemView() != null) {
                        findItemList = itemOperation.findItemWithIndexedPageItemView(folderId, emailAddress, traversalType, offset, baseType, maxEntriesReturned);
                        response = ServiceResponseBuilder.buildFindItemSuccessResponse(findItemList, account, targetMailbox, itemRespShape, offset, ownerId, tzId, ItemUtil.isNativeMac(lorlanixAuth), effectiveRights, includeMimeContent);
                    } else if(request.getCalendarView() != null) {
                        long startTime = startDate.toGregorianCalendar().getTime().getTime();
                        long endTime   = endDate.toGregorianCalendar().getTime().getTime();
                        instanceList = itemOperation.findItemWithCalendarView(folderId, emailAddress, traversalType, startDate, endDate);
                        response = ServiceResponseBuilder.buildFindItemSuccessResponseForCalendarInstanceData(instanceList, account, targetMailbox, itemRespShape, offset, ownerId, tzId, ItemUtil.isNativeMac(lorlanixAuth), effectiveRights, includeMimeContent, startTime, endTime, maxEntriesReturned);
                    } else {
                        response = ServiceResponseBuilder.buildFindItemFailureResponse(null, "Any one type of view should be provided.");
                    }
                } catch (Exception e) {
                    // Any exception, not only LorlanixOperationException, becomes a failure for
                    // this folder that names its id, and the loop moves on to the next folder.
                    response = ServiceResponseBuilder.buildFindItemFailureResponse(null, "Error in FindItem for folder id:" + reqFolderId + ". Cause:" + e.getMessage());
                }
                respMsgList.add(objFactory.createArrayOfResponseMessagesTypeFindItemResponseMessage(response));
            }
        } else {
            respMsgList.add(objFactory.createArrayOfResponseMessagesTypeFindItemResponseMessage(response));
        }
        responses.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().addAll(respMsgList);
        findItemResult.setResponseMessages(responses);
        return findItemResult;
    }

    /**
     * Moves each listed item to one target folder and returns one MoveItem message per id.
     * ToFolderId is dereferenced without a check, so the request must carry it. If neither its
     * distinguished form nor its explicit form resolves, a single failure message is returned
     * before any item is touched.
     */
    public MoveItemResponseType moveItem(MoveItemType request, MessageContext mc) throws AuthenticationException, ServiceException {
        String authHeader = AuthUtil.getAuthHeader(mc);
        populateWithAccountInfo(authHeader, mc);
        String toFolderId = null;

        TargetFolderIdType folderType = request.getToFolderId();
        toFolderId = FolderUtil.getLorlanixFolderId(folderType.getDistinguishedFolderId());
        if (toFolderId == null && folderType.getFolderId() != null) {
            toFolderId = folderType.getFolderId().getId();
        }        

        ObjectFactory objFactory = new ObjectFactory();
        List<JAXBElement<? extends ResponseMessageType>> respMsgList = new ArrayList<JAXBElement<? extends ResponseMessageType>>();               
        ItemInfoResponseMessageType getItemResp = null;

        if (toFolderId == null) {
            getItemResp = ServiceResponseBuilder.buildCopyItemFailureResponse(ResponseCodeType.ERROR_MOVE_COPY_FAILED, "To folderId not provided.");
            respMsgList.add(objFactory.createArrayOfResponseMessagesTypeMoveItemResponseMessage(getItemResp));
            MoveItemResponseType moveItemResponseType = createMoveItemResponse(respMsgList);
            return moveItemResponseType;
        }
        
        List<BaseItemIdType> itemIdList = request.getItemIds().getItemIdOrOccurrenceItemIdOrRecurringMasterItemId();        
        // One ItemOperation on the caller's mailbox serves every id; for shared items, the owner
        // id is passed alongside the local id.
        ItemOperation itemOperation = new ItemOperation(getAccount(), getMailbox(), lorlanixAuth);
        // Each id is cast to ItemIdType, so the list must hold plain item ids; any other id kind
        // raises ClassCastException. A shared id is split so that the move works on the local part
        // and the owner id.
        for (BaseItemIdType bItemId : itemIdList) {
            ItemIdType itemId = (ItemIdType) bItemId;
            getItemResp = null;
            String id = itemId.getId();
            String ownerId = null;
            if (FolderUtil.isSharedItem(id)) {
                //Check if the the request is to move an event in shared folder
                Pair<String, String> sData = FolderUtil.parseItemId(id);
                id = sData.getSecond();
                ownerId = sData.getFirst();
            }
            try {
                if (ownerId != null && !ZRemoteUtil.isOnLocalServer(ownerId)) { //If the shared folder owner is on remote server
                    RemoteItemOperation remoteItemOperation = new RemoteItemOperation(account, mailbox, lorlanixAuth);
                    return remoteItemOperation.moveItem(ownerId, request, lorlanixAuth, mc, this);
                } 
                // moveItem returns the new change key as an int. The success message reports the
                // id exactly as the client sent it, owner part included, together with that key.
                int changeKey = itemOperation.moveItem(id, toFolderId, ownerId);
                getItemResp = ServiceResponseBuilder.buildMoveItemSuccessResponse(itemId.getId(), changeKey);                
            } catch (LorlanixOperationException e) {
                // Failures are logged quietly and reuse the copy failure builder with
                // ERROR_MOVE_COPY_FAILED and the operation's message; the loop then continues.
                LorlanixLog.ews.errorQuietly("Error in moveItem", e);
                getItemResp = ServiceResponseBuilder.buildCopyItemFailureResponse(ResponseCodeType.ERROR_MOVE_COPY_FAILED, e.getMessage());
            }            
            respMsgList.add(objFactory.createArrayOfResponseMessagesTypeMoveItemResponseMessage(getItemResp));
        }
        MoveItemResponseType moveItemResponseType = createMoveItemResponse(respMsgList);        
        return moveItemResponseType;                
    }    

    /**
     * Wraps the collected move messages in the response envelope. Both the early no-target exit
     * and the normal path go through here, so both return the same shape.
     */
    private MoveItemResponseType createMoveItemResponse(
            List<JAXBElement<? extends ResponseMessageType>> respMsgList) {
        ArrayOfResponseMessagesType itemResponses = new ArrayOfResponseMessagesType(); 
        itemResponses.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().addAll(respMsgList);
        MoveItemResponseType moveItemResponseType = new MoveItemResponseType();
        moveItemResponseType.setResponseMessages(itemResponses);
        return moveItemResponseType;
    }

    /**
     * Reads the target folder directly from the request: the distinguished folder's enum value
     * string when present, otherwise the explicit folder id. Unlike moveItem, it does not map
     * distinguished names through FolderUtil.getLorlanixFolderId.
     */
    @SuppressWarnings("unused")
    private String parseFolderId(MoveItemType request) {
        TargetFolderIdType folderType = request.getToFolderId();
        String toFolderId;
        if (folderType.getDistinguishedFolderId() != null) {
            DistinguishedFolderIdType dIdType = folderType.getDistinguishedFolderId();
            toFolderId = dIdType.getId().value();
        } else {
            toFolderId = folderType.getFolderId().getId();
        }
        return toFolderId;
    }
    
    /**
     * Copies each listed item into one target folder and returns one CopyItem message per id. When
     * the target cannot be resolved, it returns a single failure with a null response code
     * instead. Ids are handled as in moveItem: each is cast to ItemIdType, split into owner and
     * local id when shared, and handed off when the owner is remote. The success message is built
     * from the new MailItem returned by copyItem, not from the request id.
     */
    public CopyItemResponseType copyItem(CopyItemType request, MessageContext mc) throws AuthenticationException, ServiceException {
        String authHeader = AuthUtil.getAuthHeader(mc);
        populateWithAccountInfo(authHeader, mc);
        String toFolderId = null; 
        
        TargetFolderIdType folderType = request.getToFolderId();
        toFolderId = FolderUtil.getLorlanixFolderId(folderType.getDistinguishedFolderId());
        if (toFolderId == null && folderType.getFolderId() != null) {
            toFolderId = folderType.getFolderId().getId();
        }        

        ItemInfoResponseMessageType getItemResp = null;        
        ObjectFactory objFactory = new ObjectFactory();
        List<JAXBElement<? extends ResponseMessageType>> respMsgList = new ArrayList<JAXBElement<? extends ResponseMessageType>>();               
        if (toFolderId == null) {
            getItemResp = ServiceResponseBuilder.buildCopyItemFailureResponse(null, "Target folder not provided");
            respMsgList.add(objFactory.createArrayOfResponseMessagesTypeCopyItemResponseMessage(getItemResp));
        } else {
            List<BaseItemIdType> itemIdList = request.getItemIds().getItemIdOrOccurrenceItemIdOrRecurringMasterItemId();
            ItemOperation itemOperation = new ItemOperation(getAccount(), getMailbox(), lorlanixAuth);
            for (BaseItemIdType bItemId : itemIdList) {
                ItemIdType itemId = (ItemIdType) bItemId;
                String id = itemId.getId();
                String ownerId = null;
                if (FolderUtil.isSharedItem(id)) {
                    //Check if the the request is to copy an event in shared folder
                    Pair<String, String> sData = FolderUtil.parseItemId(id);
                    id = sData.getSecond();
                    ownerId = sData.getFirst();               
                } 
                try {
                    if (ownerId != null && !ZRemoteUtil.isOnLocalServer(ownerId)) { //If the shared folder owner is on remote server
                        RemoteItemOperation remoteItemOperation = new RemoteItemOperation(account, mailbox, lorlanixAuth);
                        return remoteItemOperation.copyItem(ownerId, request, lorlanixAuth, mc, this);
                    } 
                    MailItem mailItem = itemOperation.copyItem(id, toFolderId, ownerId);
                    getItemResp = ServiceResponseBuilder.buildCopyItemSuccessResponse(mailItem);                
                } catch (LorlanixOperationException e) {
                    getItemResp = ServiceResponseBuilder.buildCopyItemFailureResponse(null, e.getMessage());
                }
                respMsgList.add(objFactory.createArrayOfResponseMessagesTypeCopyItemResponseMessage(getItemResp));                
            }
        }
        ArrayOfResponseMessagesType itemResponses = new ArrayOfResponseMessagesType(); 
        itemResponses.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().addAll(respMsgList);
        CopyItemResponseType copyItemResponseType = new CopyItemResponseType();
        copyItemResponseType.setResponseMessages(itemResponses);
        return copyItemResponseType;
    }
    
    /**
     * Sends each listed item and returns one SendItem message per id. The save location must be a
     * distinguished folder with a mailbox, because its enum value string and the mailbox address
     * are read without null checks; an explicit FolderId is not read. An item counts as sent only
     * when the returned text is exactly 'Success'. Any other text gives a failure message with no
     * detail.
     */
    public SendItemResponseType sendItem(SendItemType request, MessageContext mc) throws ServiceException, AuthenticationException {
        String authHeader = AuthUtil.getAuthHeader(mc);
        populateWithAccountInfo(authHeader, mc);
        List<BaseItemIdType> itemIds = request.getItemIds().getItemIdOrOccurrenceItemIdOrRecurringMasterItemId();
        String saveFolderId = request.getSavedItemFolderId().getDistinguishedFolderId().getId().value();
        String emailAddress = request.getSavedItemFolderId().getDistinguishedFolderId().getMailbox().getEmailAddress();
        EmailOperation emailService = new EmailOperation(getAccount(), getMailbox(), lorlanixAuth);
        ObjectFactory objFactory = new ObjectFactory();
        List<JAXBElement<? extends ResponseMessageType>> respMsgList = new ArrayList<JAXBElement<? extends ResponseMessageType>>();
        for (BaseItemIdType bItemId: itemIds) {
            ItemIdType itemId = (ItemIdType) bItemId;
            ItemInfoResponseMessageType sendItemResp = null;
            String message = emailService.sendEmailMessage(itemId.getId(), saveFolderId, emailAddress);
            if(message.equals("Success")) {
            sendItemResp = ServiceResponseBuilder.buildSendItemResponse(true, null);
            } else {
                sendItemResp = ServiceResponseBuilder.buildSendItemResponse(false, null);
            }
            respMsgList.add(objFactory.createArrayOfResponseMessagesTypeSendItemResponseMessage(sendItemResp));
        }
        return ServiceResponseBuilder.buildSendItemResponseMsg(respMsgList);
    }
    
    /**
     * Loads each listed item and returns one GetItem message per id, rendered in the requested
     * shape. The time zone comes from the timeZoneContext parameter, which here shadows the
     * inherited field that findItem uses. The shape defaults are IdOnly and the Best body type,
     * and MIME content is left out unless requested.
     */
    public GetItemResponseType getItem(GetItemType request, MessageContext mc, TimeZoneContextType timeZoneContext) throws ServiceException, AuthenticationException {
        String authHeader = AuthUtil.getAuthHeader(mc);
        populateWithAccountInfo(authHeader, mc);
        String tzId = account.getAttr("lorlanixPrefTimeZoneId");
        if(timeZoneContext != null) {
            tzId = timeZoneContext.getTimeZoneDefinition().getId();
        }
        List<BaseItemIdType> itemIds = request.getItemIds().getItemIdOrOccurrenceItemIdOrRecurringMasterItemId();
        ItemResponseShapeType respPropType = request.getItemShape();
        int respDataType = DefaultShapeNamesType.ID_ONLY.ordinal();
        if (respPropType.getBaseShape() != null) {
            respDataType = respPropType.getBaseShape().ordinal();
        }
        int bodyRespType = BodyTypeResponseType.BEST.ordinal();
        if (respPropType.getBodyType() != null) {
            bodyRespType = respPropType.getBodyType().ordinal();
        }
        boolean includeMimeContent = false;
        if(request.getItemShape().isIncludeMimeContent() != null) {
            includeMimeContent = request.getItemShape().isIncludeMimeContent();
        }
        ObjectFactory objFactory = new ObjectFactory();
        List<JAXBElement<? extends ResponseMessageType>> respMsgList = new ArrayList<JAXBElement<? extends ResponseMessageType>>();
        ItemOperation itemOperation = new ItemOperation(getAccount(), getMailbox(), lorlanixAuth);
        // Own items are read with getItem(id) and get full rights. Local shared items are read
        // with the owner-aware getItem, and the account's rights on that item are computed. A
        // remote owner hands the whole request off.
        for (BaseItemIdType bItemId: itemIds) {
        	Pair<String[], Integer> data = EwsRequestUtil.extractIdAndInstIndex(bItemId);        	
        	String id = data.getFirst()[0];
        	String ownerId = data.getFirst()[1];
        	int instanceIndex = data.getSecond();
            ItemInfoResponseMessageType getItemResp = null;
            try {
                MailItem item = null;
                short effectiveRights = 0;
                if (ownerId == null) {
                    item = itemOperation.getItem(id).getFirst();
                    effectiveRights = ACL.stringToRights("rwidxa");
                } else if (ownerId != null && ZRemoteUtil.isOnLocalServer(ownerId)) { 
                    //Getting a shared item
                    item = itemOperation.getItem(id, ownerId);
                    effectiveRights = ItemUtil.getEffectiveRights(account.getId(), ownerId, item);
                } else {
                    //The shared folder is on remote server
                    LorlanixLog.ews.info("The sharer is on remote server.");
                    RemoteItemOperation remoteItemOperation = new RemoteItemOperation(account, mailbox, lorlanixAuth);                    
                    return remoteItemOperation.getItemDetails(ownerId, request, lorlanixAuth, mc, this);
                }
                // A missing item gets a 'not found' failure. The continue also skips the common
                // add at the end of the loop, so each id still adds exactly one message.
                if (item == null) {
                    getItemResp = ServiceResponseBuilder.buildGetItemFailureResponse(null, "The item with id= "+ id +" was not found.");
                    respMsgList.add(objFactory.createArrayOfResponseMessagesTypeGetItemResponseMessage(getItemResp));
                    continue;
                }
                // The occurrence index is appended again; for example, id 57 with index 1 becomes
                // '57-1'. The builder therefore receives the id with its occurrence suffix.
                if (instanceIndex != -1) {
                	id = id + "-" + instanceIndex;
                }
                // Shared items are built against the grantor's mailbox, and own items against the
                // caller's mailbox.
                Mailbox targetMailbox = mailbox;
                if (ownerId != null) {
                	targetMailbox = ItemUtil.getGrantorMailbox(ownerId);
                }
                getItemResp = ServiceResponseBuilder.buildGetItemSuccessResponse(item, respDataType, bodyRespType, includeMimeContent, account, targetMailbox, ItemUtil.isNativeMac(lorlanixAuth), respPropType, id, ownerId, effectiveRights, tzId);
            } catch (Exception e) {
            	// Any exception becomes a failure for this id only, prefixed 'ErrorGetItem: ', and
            	// is logged quietly.
            	LorlanixLog.ews.errorQuietly("Error in getItem", e);
                getItemResp = ServiceResponseBuilder.buildGetItemFailureResponse(null, "ErrorGetItem: " + e.getMessage());
            }
            respMsgList.add(objFactory.createArrayOfResponseMessagesTypeGetItemResponseMessage(getItemResp));
        }
        ArrayOfResponseMessagesType itemResponses = new ArrayOfResponseMessagesType();
        itemResponses.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().addAll(respMsgList);
        GetItemResponseType getItemResponseType = new GetItemResponseType();
        getItemResponseType.setResponseMessages(itemResponses);
        return getItemResponseType;
    }

    /**
     * Returns the changes in one folder since the client's sync state, together with the new sync
     * state. Every path produces exactly one response message, through createSyncFolderItemResult.
     * Delete changes are built directly. Creations and updates are built in one of two ways,
     * chosen by the client's user agent.
     */
    public SyncFolderItemsResponseType syncFolderItems(SyncFolderItemsType request, MessageContext mc) throws ServiceException, AuthenticationException {
        String authHeader = AuthUtil.getAuthHeader(mc);
        populateWithAccountInfo(authHeader, mc);
        String folderId = null;       
       
        TargetFolderIdType folderType = request.getSyncFolderId();
        folderId = FolderUtil.getLorlanixFolderId(folderType.getDistinguishedFolderId());
        if (folderId == null && folderType.getFolderId() != null) {
            folderId = folderType.getFolderId().getId();
        }
              
        SyncFolderItemsResponseMessageType resp = null;
        ObjectFactory objFactory = new ObjectFactory();
        List<JAXBElement<? extends ResponseMessageType>> responseMessageList = new ArrayList<JAXBElement<? extends ResponseMessageType>>();
        // A missing or empty folder id returns at once with a single failure message, and no sync
        // work is done.
        if(StringUtil.isNullOrEmpty(folderId)) {
            resp = ServiceResponseBuilder.buildSyncFolderItemFailureResp(null, "Sync folderId not provided.");
            SyncFolderItemsResponseType syncFolderItemsResult = createSyncFolderItemResult(resp, objFactory,responseMessageList);
            return syncFolderItemsResult;
        }
        LorlanixLog.addToContext("EWSOperation", "syncFolderItem");
        LorlanixLog.addToContext("Folder", folderId);
        int maxChangesReturned = request.getMaxChangesReturned();
        int syncScope = 0; //For the time being we only support NormalItems.
        Set<Integer> ignoredItemIdList = null;
        // Ignored ids are converted to local integer ids. With no Ignore element the set stays
        // null and is passed on as null.
        if(request.getIgnore() != null) {
            List<ItemIdType> ignoreIdList = request.getIgnore().getItemId();
            ignoredItemIdList = FolderUtil.convertToZIdList(ignoreIdList);
        }
        String syncState = request.getSyncState();
        if (syncState == null || syncState.equals("")) {
            syncState = "0"; //Sync state==0 means start of syncing the folder.  
        }
        LorlanixLog.addToContext("EwsClientReqSyncState", syncState);
        LorlanixLog.ews.info("Start syncFolderItem");
        ItemOperation itemOperation = new ItemOperation(getAccount(), getMailbox(), lorlanixAuth);
        // The types factory builds the change container. Every change below is appended to its
        // CreateOrUpdateOrDelete list in the order the operation returned the items.
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        SyncFolderItemsChangesType changes = typeFactory.createSyncFolderItemsChangesType();
        try {
            // ItemOperation returns the changed items and the sync state to hand back. A null item
            // list is treated as no changes, and the new state is still returned.
            Pair<List<SyncItem>, String> syncFolderItemResult = itemOperation.syncFolderItems(folderId, maxChangesReturned, syncScope, ignoredItemIdList, syncState);
            List<SyncItem> itemsToSync = syncFolderItemResult.getFirst();
            if(itemsToSync != null) {
                for (SyncItem item: itemsToSync) {
                    if (item.getChangeType() == MailItemChangeType.DELETE) {
                        JAXBElement<SyncFolderItemsDeleteType> changeType = ServiceResponseBuilder.buildSyncItemsDeleteChangeResp(item);
                        changes.getCreateOrUpdateOrDelete().add(changeType);
                    } else {
                        JAXBElement<SyncFolderItemsCreateOrUpdateType> changeType = null;
                        // User agents containing 'MacOutlook' get the plain change builder. All
                        // others get buildSyncItemsChangeRespForNativeMac, with the requested item
                        // shape and the item's owner. getUserAgent must not be null here, since
                        // contains is called on its result.
                        if (lorlanixAuth.getUserAgent().contains("MacOutlook")) {
                            MailItem mItem = item.getMailItem();
                            CalendarItem calItem = null;
                            // For these clients, an appointment that CalendarUtil.isOrphan reports
                            // gets one change per invite instead of one change for the item; for
                            // example, three invites produce three changes. The continue skips the
                            // shared add below, which would otherwise append the last change a
                            // second time.
                            if (mItem.getType() == MailItem.Type.APPOINTMENT && mItem instanceof CalendarItem) {
                                calItem = (CalendarItem) mItem;
                                if (calItem != null && CalendarUtil.isOrphan(calItem)) {
                                    for (Invite invite : calItem.getInvites()) {
                                        changeType = ServiceResponseBuilder.buildSyncItemsChangeResp(item, invite);
                                        changes.getCreateOrUpdateOrDelete().add(changeType);
                                    }
                                    continue;
                                } else {
                                    changeType = ServiceResponseBuilder.buildSyncItemsChangeResp(item);
                                }
                            } else {
                                changeType = ServiceResponseBuilder.buildSyncItemsChangeResp(item);
                            }
                        } else {
                            try {
                                changeType = ServiceResponseBuilder.buildSyncItemsChangeRespForNativeMac(item, request.getItemShape(), item.getOwnerId());
                            } catch (MessagingException | DatatypeConfigurationException | IOException e) {
                                // A failure while building a native-Mac change ends the whole sync
                                // with one failure message. The changes collected so far are not
                                // sent, and no new sync state is returned.
                                resp = ServiceResponseBuilder.buildSyncFolderItemFailureResp(null, e.getMessage());
                                return createSyncFolderItemResult(resp, objFactory, responseMessageList);
                            }
                        }
                        changes.getCreateOrUpdateOrDelete().add(changeType);
                    }
                }
            }
            // ItemUtil derives whether every change has been returned from the new sync state
            // string. That same string is logged and sent back as the new state.
            boolean allReturned = ItemUtil.havAllItemsReturnedToClient(syncFolderItemResult.getSecond());
            LorlanixLog.addToContext("EwsClientRespSyncState", syncFolderItemResult.getSecond());         
            resp = ServiceResponseBuilder.buildSyncFolderItemsSuccessResp(changes, allReturned, syncFolderItemResult.getSecond());
        } catch (LorlanixOperationException e) {
            // A message starting with 'Invalid sync key received' maps to
            // ERROR_INVALID_SYNC_STATE_DATA, which keeps a bad sync state apart from other errors.
            // Every other failure gets a null response code.
            if (e.getMessage().startsWith("Invalid sync key received")) {
                resp = ServiceResponseBuilder.buildSyncFolderItemFailureResp(ResponseCodeType.ERROR_INVALID_SYNC_STATE_DATA, e.getMessage());
            } else {
                resp = ServiceResponseBuilder.buildSyncFolderItemFailureResp(null, e.getMessage());
            }
        }
        SyncFolderItemsResponseType syncFolderItemsResult =  createSyncFolderItemResult(resp, objFactory, responseMessageList);
        return syncFolderItemsResult;
    }
    
    /**
     * Adds the single sync message to the given list and wraps it. Each path through
     * syncFolderItems calls this once, so the list ends up holding one entry.
     */
    private SyncFolderItemsResponseType createSyncFolderItemResult(SyncFolderItemsResponseMessageType resp,
            ObjectFactory objFactory,
            List<JAXBElement<? extends ResponseMessageType>> responseMessageList) {
        responseMessageList.add(objFactory.createArrayOfResponseMessagesTypeSyncFolderItemsResponseMessage(resp));
        ArrayOfResponseMessagesType syncResponses = new ArrayOfResponseMessagesType();
        syncResponses.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().addAll(responseMessageList);
        SyncFolderItemsResponseType syncFolderItemsResult = new SyncFolderItemsResponseType();
        syncFolderItemsResult.setResponseMessages(syncResponses);
        return syncFolderItemsResult;      
    }

    /**
     * Looks up names matching the unresolved entry and returns one ResolveNames message.
     * SearchScope is required, since its ordinal is read directly. The folder comes from
     * ParentFolderIds; when several are given, each one overwrites folderId, so only the last one
     * is searched.
     */
    public ResolveNamesResponseType resolveNames(ResolveNamesType request, MessageContext mc) throws ServiceException, AuthenticationException {
        String authHeader = AuthUtil.getAuthHeader(mc);
        populateWithAccountInfo(authHeader, mc);        
        int searchScope = request.getSearchScope().ordinal();
        String searchString = request.getUnresolvedEntry();
        List<BaseFolderIdType> folderIdTypes = null;
        String folderId = null;
        if(request.getParentFolderIds() != null)  {
            folderIdTypes = request.getParentFolderIds().getFolderIdOrDistinguishedFolderId();
            for (BaseFolderIdType bFolderIdType : folderIdTypes) {
                if (bFolderIdType != null && bFolderIdType instanceof DistinguishedFolderIdType) {
                    DistinguishedFolderIdType dIdType = (DistinguishedFolderIdType)bFolderIdType;
                    folderId = FolderUtil.getLorlanixFolderId(dIdType);
                } else {
                    // An entry that is not a distinguished folder id is cast to FolderIdType, so
                    // the list must hold only these two id kinds.
                    FolderIdType folderIdType = (FolderIdType)bFolderIdType;
                    folderId = folderIdType.getId();
                }
            }            
        }
        ResolveNamesResponseMessageType resp = null;
        try {
            ItemOperation itemOperation = new ItemOperation(getAccount(), getMailbox(), lorlanixAuth);
            ContactAutoComplete.AutoCompleteResult result = itemOperation.resolveNames(searchScope, searchString, folderId);
            // No matches give a failure message rather than an empty success. Otherwise each
            // contact entry becomes one resolution, and the number of entries is passed to the
            // builder.
            if (result.entries.size() == 0) {
                resp = ServiceResponseBuilder.buildResolveNamesFailureResp(ResponseCodeType.ERROR_RESOLVE_NAMES_INVALID_FOLDER_TYPE,"ResolveNames Failed to find a match: "+searchString);
            } else {
                com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
                ArrayOfResolutionType resolutionList = typeFactory.createArrayOfResolutionType();
                for (ContactAutoComplete.ContactEntry entry : result.entries) {
                    ResolutionType resolType = ServiceResponseBuilder.buildResolutionType(entry);
                    resolutionList.getResolution().add(resolType);
                }                
                resp = ServiceResponseBuilder.buildResolveNamesSuccessResp(resolutionList, result.entries.size());
            }
        } catch (LorlanixOperationException e) {
            resp = ServiceResponseBuilder.buildResolveNamesFailureResp(null, e.getMessage());
        }        
        ObjectFactory objFactory = new ObjectFactory();
        List<JAXBElement<? extends ResponseMessageType>> resolveNamesRespMsgList = new ArrayList<JAXBElement<? extends ResponseMessageType>>();           
        resolveNamesRespMsgList.add(objFactory.createArrayOfResponseMessagesTypeResolveNamesResponseMessage(resp));
        ArrayOfResponseMessagesType resolveResponse = new ArrayOfResponseMessagesType();
        resolveResponse.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().addAll(resolveNamesRespMsgList);
        ResolveNamesResponseType resolveNameResult = new ResolveNamesResponseType();
        resolveNameResult.setResponseMessages(resolveResponse);
        LorlanixLog.ews.info("End:  resolveNamesResponse");
        return  resolveNameResult;  
    }    


    /**
     * Returns the requested attachments in a single GetAttachment message that holds all matches,
     * or returns one failure message. Requested ids are cleaned with ItemUtil.sanitizeHtmlRefs
     * before they are checked and compared inside the loop. The first id is also checked once as
     * sent, before anything is loaded.
     */
    public GetAttachmentResponseType getAttachment(GetAttachmentType request, MessageContext mc) throws ServiceException, AuthenticationException {        
        String authHeader = AuthUtil.getAuthHeader(mc);
        populateWithAccountInfo(authHeader, mc);
        List<RequestAttachmentIdType> itemIds = request.getAttachmentIds().getAttachmentId();
        ObjectFactory objFactory = new ObjectFactory();
        List<JAXBElement<? extends ResponseMessageType>> respMsgList = new ArrayList<JAXBElement<? extends ResponseMessageType>>();
        ItemOperation itemOperation = new ItemOperation(getAccount(), getMailbox(), lorlanixAuth);
        AttachmentInfoResponseMessageType getAttachResp = null;
        List<AttachmentType> attachments = new ArrayList<AttachmentType>();
        if(itemIds.size() != 0) {
          // The first attachment id alone decides the owner and which item's attachments are
          // loaded. The other ids are validated and matched only against that item's
          // attachments.
          RequestAttachmentIdType itemAttachId = itemIds.get(0);
          String id = itemAttachId.getId();
          String ownerId = null;
            if (FolderUtil.isSharedItem(id)) {
              //Check if the the request is to get an attachment in shared folder
                Pair<String, String> sData = FolderUtil.parseItemId(id);
                id = sData.getSecond();
                ownerId = sData.getFirst();
            }           
            // An invalid first id fails the whole request without loading anything. The remote
            // hand-off test sits after this check, so even a request bound for a remote owner must
            // have a first id that passes here.
            if(!ItemUtil.isValidAttachmentId(id)) {
                getAttachResp = ServiceResponseBuilder.buildGetAttachmentFailureResponse(ResponseCodeType.ERROR_INVALID_ATTACHMENT_ID, "Attachment Id is incorrect.");
            } else {
                try {
                    if (ownerId != null && !ZRemoteUtil.isOnLocalServer(ownerId)) { //If the shared folder owner is on remote server
                      RemoteItemOperation remoteItemOperation = new RemoteItemOperation(account, mailbox, lorlanixAuth);
                      return remoteItemOperation.getAttachment(ownerId, request, lorlanixAuth, mc, this);
                    }
                    // getAttachmentDetails splits the local id into the two parts that
                    // ItemOperation.getAttachment takes. The returned list is what every requested
                    // id is matched against.
                    Pair<String, String> attachmentId = ItemUtil.getAttachmentDetails(id);
                    List<MailAttachment> attachmentList = itemOperation.getAttachment(attachmentId.getFirst(),attachmentId.getSecond(), ownerId);
                    // Each requested id takes the first attachment with an equal id, and ids with
                    // no match are skipped without an error. A single invalid id clears everything
                    // collected and fails the request. Example: for ids A, B and X where X is
                    // invalid, only the failure is returned.
                    for (RequestAttachmentIdType attachId :itemIds) {
                    	String requestedAttachId = ItemUtil.sanitizeHtmlRefs(attachId.getId());
                        if(ItemUtil.isValidAttachmentId(requestedAttachId)) {
                            for (MailAttachment attachment : attachmentList) {
                                if (attachment.getAttachmentId().equals(requestedAttachId)) {
                                    AttachmentType attachmentType = ServiceResponseBuilder.buildGetAttachmentTypeSuccessResponse(attachment, ItemUtil.isNativeMac(lorlanixAuth));
                                    attachments.add(attachmentType);
                                    break;
                                }
                            }
                        } else {
                            getAttachResp = ServiceResponseBuilder.buildGetAttachmentFailureResponse(ResponseCodeType.ERROR_INVALID_ATTACHMENT_ID, "Attachment Id is incorrect.");
                            attachments.clear();
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Any exception becomes a failure message. Attachments matched before the
                    // exception are kept, however, and the check below turns them into a success.
                    LorlanixLog.ews.errorQuietly("Error in getAttachment", e);
                    getAttachResp = ServiceResponseBuilder.buildGetAttachmentFailureResponse(null, "ErrorGetAttachment: " + e.getMessage());
                }
            }            
        } else {
            getAttachResp = ServiceResponseBuilder.buildGetAttachmentFailureResponse(ResponseCodeType.ERROR_INVALID_ATTACHMENT_ID, "Attachment Ids not provided.");
        }
        // Collected attachments always win: they produce a success message even when a failure was
        // set. With nothing collected and no failure set, valid ids matched nothing, and
        // 'Attachment not found' is returned.
        if(attachments.size() != 0) {
            getAttachResp = ServiceResponseBuilder.buildGetAttachmentSuccessResponse(attachments);
        } else if (getAttachResp == null) { // the item has attachments, none of them requested
            getAttachResp = ServiceResponseBuilder.buildGetAttachmentFailureResponse(ResponseCodeType.ERROR_INVALID_ATTACHMENT_ID, "Attachment not found.");
        }
        respMsgList.add(objFactory.createArrayOfResponseMessagesTypeGetAttachmentResponseMessage(getAttachResp));          
        ArrayOfResponseMessagesType attachmentResponses = new ArrayOfResponseMessagesType();
        attachmentResponses.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().addAll(respMsgList);
        GetAttachmentResponseType getAttachmentResponseType = new GetAttachmentResponseType();
        getAttachmentResponseType.setResponseMessages(attachmentResponses);        
        return getAttachmentResponseType;
    }

    /**
     * Deletes each listed attachment and returns one DeleteAttachment message per id, or a single
     * failure when AttachmentIds is absent. Each id is split into owner and local part when
     * shared, then checked with isValidAttachmentId. It is then split again by
     * getAttachmentDetails and passed to deleteAttachment along with the owner.
     */
    public DeleteAttachmentResponseType deleteAttachment(DeleteAttachmentType request, MessageContext mc) throws AuthenticationException, ServiceException {
        String authHeader = AuthUtil.getAuthHeader(mc);
        populateWithAccountInfo(authHeader, mc);
        if (LorlanixLog.ews.isDebugEnabled()) {
            LorlanixLog.ews.debug(request);
        }
        ObjectFactory objFactory = new ObjectFactory();
        List<JAXBElement<? extends ResponseMessageType>> respMsgList = new ArrayList<JAXBElement<? extends ResponseMessageType>>();
        DeleteAttachmentResponseMessageType attachmentInfoMsg = null;
        if (request.getAttachmentIds() != null) {
            List<RequestAttachmentIdType> attachmentIdTypeList = request.getAttachmentIds().getAttachmentId();
            for (RequestAttachmentIdType attachmentIdType : attachmentIdTypeList) {
                String id = attachmentIdType.getId();
                String ownerId = null;
                if (FolderUtil.isSharedItem(id)) {
                    //Check if the attachment belongs to an item in a shared folder
                    Pair<String, String> sData = FolderUtil.parseItemId(id);
                    id = sData.getSecond();
                    ownerId = sData.getFirst();
                }
                if (ItemUtil.isValidAttachmentId(id)) {                    
                    try {
                        if (ownerId != null && !ZRemoteUtil.isOnLocalServer(ownerId)) { //If the shared folder owner is on remote server
                            RemoteItemOperation remoteItemOperation = new RemoteItemOperation(account, mailbox, lorlanixAuth);                    
                            return remoteItemOperation.deleteAttachment(ownerId, request, lorlanixAuth, mc, this);
                        }
                        ItemOperation itemOperation = new ItemOperation(getAccount(), getMailbox(), lorlanixAuth);
                        Pair<String, String> attachIdInfo = ItemUtil.getAttachmentDetails(id);
                        // deleteAttachment returns the changed parent item, whose id and modified
                        // sequence go into the success message.
                        MailItem zItem = itemOperation.deleteAttachment(attachIdInfo.getFirst(), attachIdInfo.getSecond(), ownerId);
                        attachmentInfoMsg = ServiceResponseBuilder.buildDeleteAttachmentSuccessResponse(zItem.getId(),
                                zItem.getModifiedSequence()); 
                    } catch (LorlanixOperationException e) {
                        attachmentInfoMsg = ServiceResponseBuilder.buildDeleteAttachmentFailureResponse(null, e.getMessage());
                    }
                } else {
                    attachmentInfoMsg = ServiceResponseBuilder.buildDeleteAttachmentFailureResponse(null, "Invalid attachment Id.");
                }
            // This add sits inside the loop, so every id contributes one message, valid or not, in
            // request order.
            respMsgList.add(objFactory.createArrayOfResponseMessagesTypeDeleteAttachmentResponseMessage(attachmentInfoMsg));
            }
        } else {
            attachmentInfoMsg = ServiceResponseBuilder.buildDeleteAttachmentFailureResponse(null, "Error deleting attachment.");
            respMsgList.add(objFactory.createArrayOfResponseMessagesTypeDeleteAttachmentResponseMessage(attachmentInfoMsg));
        }
        ArrayOfResponseMessagesType attachmentResponses = new ArrayOfResponseMessagesType();
        attachmentResponses.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().addAll(respMsgList);
        DeleteAttachmentResponseType deleteAttachmentResponseType = new DeleteAttachmentResponseType();
        deleteAttachmentResponseType.setResponseMessages(attachmentResponses);        
        return deleteAttachmentResponseType;
    }

    /**
     * Adds the given attachments to one parent item and returns one CreateAttachment message.
     * ParentItemId must be present, since getId is called on it. An empty id or missing
     * Attachments each give a failure with ERROR_INVALID_ID_EMPTY. The success message reports the
     * parent id as the client sent it, owner part included, with the parent's new modified
     * sequence and the created attachments.
     */
    public CreateAttachmentResponseType createAttachment(CreateAttachmentType request, MessageContext mc) throws AuthenticationException, ServiceException {
        String authHeader = AuthUtil.getAuthHeader(mc);
        populateWithAccountInfo(authHeader, mc);
        if (LorlanixLog.ews.isDebugEnabled()) {
            LorlanixLog.ews.debug(request);
        }
        ItemIdType itemIdType = request.getParentItemId();
        String itemId = itemIdType.getId();
        ObjectFactory objFactory = new ObjectFactory();
        List<JAXBElement<? extends ResponseMessageType>> respMsgList = new ArrayList<JAXBElement<? extends ResponseMessageType>>();

        AttachmentInfoResponseMessageType attachmentInfoMsg = null;
        if (Strings.isNullOrEmpty(itemId)) {
            attachmentInfoMsg = ServiceResponseBuilder.buildCreateAttachmentFailureResponse(ResponseCodeType.ERROR_INVALID_ID_EMPTY, "Parent Id not provided.");
        } else if (request.getAttachments() != null) {
            String ownerId = null;
            String id = itemId;
            if(FolderUtil.isSharedItem(itemId)) {
                //Check if the parent item is in a shared folder
                Pair<String, String> sData = FolderUtil.parseItemId(itemId);
                id = sData.getSecond();
                ownerId = sData.getFirst();
            }
            try {
            	if (ownerId != null && !ZRemoteUtil.isOnLocalServer(ownerId)) { //If the shared folder owner is on remote server
                    RemoteItemOperation remoteItemOperation = new RemoteItemOperation(account, mailbox, lorlanixAuth);
                    return remoteItemOperation.createAttachment(ownerId, request, lorlanixAuth, mc, this);
                }
                List<AttachmentType> attachments = request.getAttachments().getItemAttachmentOrFileAttachment();
                ItemOperation itemOperation = new ItemOperation(getAccount(), getMailbox(), lorlanixAuth);
                Pair<MailItem,List<MailAttachment>> attachData = itemOperation.createAttachment(id, attachments, ownerId, ItemUtil.isNativeMac(lorlanixAuth));
                attachmentInfoMsg = ServiceResponseBuilder.buildCreateAttachmentSuccessResponse(itemId, attachData.getFirst().getModifiedSequence(), attachData.getSecond());
            } catch (LorlanixOperationException e) {
                attachmentInfoMsg = ServiceResponseBuilder.buildCreateAttachmentFailureResponse(null, "Error creating attachment." + e.getMessage());
            }            
        } else {            
            attachmentInfoMsg = ServiceResponseBuilder.buildCreateAttachmentFailureResponse(ResponseCodeType.ERROR_INVALID_ID_EMPTY, "Attachment data not provided.");
        }
        respMsgList.add(objFactory.createArrayOfResponseMessagesTypeCreateAttachmentResponseMessage(attachmentInfoMsg));
        ArrayOfResponseMessagesType attachmentResponses = new ArrayOfResponseMessagesType();
        attachmentResponses.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().addAll(respMsgList);
        CreateAttachmentResponseType createAttachmentResponseType = new CreateAttachmentResponseType();
        createAttachmentResponseType.setResponseMessages(attachmentResponses);
        return createAttachmentResponseType;
    }

    /**
     * Expands a distribution list, named by address, display name or item id, into its members.
     * When expandDl returns null, a failure message is placed inside the usual response wrapper. A
     * null Mailbox element or a LorlanixOperationException makes the method return null.
     */
    public ExpandDLResponseType expandDL(ExpandDLType request, MessageContext mc) throws AuthenticationException, ServiceException {
        ExpandDLResponseType expandDlResp = null;
        String authHeader = AuthUtil.getAuthHeader(mc);
        populateWithAccountInfo(authHeader, mc);
        EmailAddressType dlAddr = request.getMailbox();
        if (dlAddr != null) {
            String dlEmail = dlAddr.getEmailAddress();
            String dlName = dlAddr.getName();
            String id = null;
            if (dlAddr.getItemId() != null) {
                id = dlAddr.getItemId().getId();
            }
            ItemOperation itemOperation = new ItemOperation(getAccount(), getMailbox(), lorlanixAuth);
            try {
                Set<String> members = itemOperation.expandDl(dlEmail, dlName, id);
                ExpandDLResponseMessageType expandDlRspMsg = members == null // no such list
                    ? ServiceResponseBuilder.buildExpandDlFailureResponse(null, "Distribution list not found.")
                    : ServiceResponseBuilder.buildExpandDlSuccessResponseMsg(members);
                expandDlResp = ServiceResponseBuilder.buildExpandDlSuccessResponse(expandDlRspMsg);
                return expandDlResp;
            } catch (LorlanixOperationException e) {
                return null;
            }
        }
        return null;
    }
    
    /**
     * Lists the rooms of one room list. The room list address is read before authentication, so
     * the request must contain RoomList. Auth, service and operation errors all become a failure
     * with ERROR_INTERNAL_SERVER_TRANSIENT_ERROR instead of being thrown.
     */
    public GetRoomsResponseMessageType getRooms(GetRoomsType getRoomsRequest, MessageContext mc) {
        String roomEmail = getRoomsRequest.getRoomList().getEmailAddress();
        GetRoomsResponseMessageType roomsResp = null;
        try {
            String authHeader = AuthUtil.getAuthHeader(mc);
            populateWithAccountInfo(authHeader, mc);
            ItemOperation itemOperation = new ItemOperation(getAccount(), getMailbox(), lorlanixAuth);
            List<NamedEntry> resources = itemOperation.getRooms(roomEmail);
            roomsResp = ServiceResponseBuilder.buildGetRoomsSuccessResponse(resources);
        } catch(ServiceException | LorlanixOperationException | AuthenticationException e) {
            roomsResp = ServiceResponseBuilder.buildGetRoomsFailureResponse(e.getMessage(), ResponseCodeType.ERROR_INTERNAL_SERVER_TRANSIENT_ERROR);
        }
        return roomsResp;
    }
    
    
    /**
     * Lists all room lists. As in getRooms, any auth, service or operation error becomes a failure
     * message with the transient error code.
     */
    public GetRoomListsResponseMessageType getRoomLists(GetRoomListsType getRoomListsRequest, MessageContext mc) {
        GetRoomListsResponseMessageType roomsResp = null;
        try {
            String authHeader = AuthUtil.getAuthHeader(mc);
            populateWithAccountInfo(authHeader, mc);
            ItemOperation itemOperation = new ItemOperation(getAccount(), getMailbox(), lorlanixAuth);
            List<NamedEntry> resources = itemOperation.getRoomList();
            roomsResp = ServiceResponseBuilder.buildGetRoomListsSuccessResponse(resources);
        } catch(ServiceException | LorlanixOperationException | AuthenticationException e) {
            roomsResp = ServiceResponseBuilder.buildGetRoomListsFailureResponse(e.getMessage(), ResponseCodeType.ERROR_INTERNAL_SERVER_TRANSIENT_ERROR);
        }
        return roomsResp;
    }
    
    /**
     * Reports what changed since a subscription's watermark as created, moved, modified and
     * deleted events in one GetEvents message. The watermark is a millisecond timestamp string.
     * The owner part of the subscription id, if present, selects a shared mailbox; without one,
     * the caller's own mailbox is used. Auth, service and operation errors give a failure response
     * with the transient error code.
     */
    public GetEventsResponseType getEvents(GetEventsType request, MessageContext mc) {
        GetEventsResponseType eventsResp = null;
        try {
            String authHeader = AuthUtil.getAuthHeader(mc);
            populateWithAccountInfo(authHeader, mc);
            String subscriptionId = request.getSubscriptionId();
            Pair<String, String> idData = FolderUtil.parseItemId(subscriptionId);
            String ownerId = null;
            if (idData != null) {
                ownerId = idData.getFirst();
            }
            if (ownerId != null && !ZRemoteUtil.isOnLocalServer(ownerId)) { //If the shared folder owner is on remote machine
                RemoteItemOperation remoteItemOperation = new RemoteItemOperation(account, mailbox, lorlanixAuth);                    
                return remoteItemOperation.getEvents(ownerId, request, mc, this);
            }
            ItemOperation itemOperation = new ItemOperation(getAccount(), getMailbox(), lorlanixAuth);
            String time = request.getWatermark();
            // getChanges returns the changed items as string maps, plus a typed id list of items
            // that left folders. The maps are wrapped as EwsItem and sorted with
            // EwsItemWatermarkComp before any event is built.
            Pair<List<Map<String, String>>, TypedIdList> changes = itemOperation.getChanges(time, ownerId);
            List<Map<String, String>> itemDetails = changes.getFirst();
            TypedIdList removedFromFolder = changes.getSecond();
            eventsResp = new GetEventsResponseType();
            ArrayOfResponseMessagesType arrayRespMsg = new ArrayOfResponseMessagesType();
            List<JAXBElement<? extends ResponseMessageType>> respMsgList = arrayRespMsg.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage();
            ObjectFactory objFactory = new ObjectFactory();
            // The message is added to the list before it is filled. The list holds this same
            // object, so every setter called below still shows in the response.
            GetEventsResponseMessageType respMsg = objFactory.createGetEventsResponseMessageType();
            respMsgList.add(objFactory.createArrayOfResponseMessagesTypeGetEventsResponseMessage(respMsg));
            respMsg.setResponseClass(ResponseClassType.SUCCESS);
            respMsg.setResponseCode(ResponseCodeType.NO_ERROR);
            NotificationType notification = new NotificationType();
            // All events go into this one notification, so MoreEvents is false and the previous
            // watermark echoes the one in the request.
            notification.setMoreEvents(false);
            notification.setPreviousWatermark(time);
            notification.setSubscriptionId(request.getSubscriptionId());
            respMsg.setNotification(notification);
            List<JAXBElement<? extends BaseNotificationEventType>> eventList = notification.getCopiedEventOrCreatedEventOrDeletedEvent();
            com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory= new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
            // Long.parseLong requires the watermark to be a plain decimal number. It is then
            // compared with item dates and change dates in milliseconds.
            long lastSyncTime = Long.parseLong(time);
            List<EwsItem> items = new ArrayList<EwsItem>();
            for (Map<String, String> itemInfo : itemDetails) {
                EwsItem item = new EwsItem(itemInfo);
                items.add(item);
            }
            Collections.sort(items, new EwsItemWatermarkComp());
            // The server's limit on tracked previous folders is passed to every previous-folder
            // lookup and to the moved-event builder below.
            int maxFolderTracking = account.getServer().getPrevFoldersToTrackMax();
            for (EwsItem item: items) {
                long creationDate = item.getDate();
                long modDate = item.getChangeDate();
                // An item counts as created only when it was never changed after creation and was
                // created after the watermark. Example: with watermark 1000, a date of 1500 and a
                // change date of 1500 give a created event. A change date of 1800 falls through to
                // the moved-or-modified test.
                if (modDate == creationDate && modDate > lastSyncTime) {
                    BaseObjectChangedEventType changeType = ServiceResponseBuilder.createCreatedEventType(item, ownerId);
                    eventList.add(typeFactory.createNotificationTypeCreatedEvent(changeType));
                } else {
                    // The folder the item was in just before its latest change (mod sequence minus
                    // one) is compared with its current folder. If that folder differs, is not -1
                    // and the item is not a folder, the result is a moved event. Anything else,
                    // including every folder item, gives a modified event.
                    int prevFolder = ItemUtil.getPrevFolderAtModseq(item.getModifiedSequence() - 1, item.getPrevFolders(), maxFolderTracking);
                    int currentFolder = item.getFolderId();
                    if(prevFolder != currentFolder && prevFolder != -1 && item.getType() != MailItem.Type.FOLDER) {
                        MovedCopiedEventType delType = ServiceResponseBuilder.createMovedEventType(item, maxFolderTracking, ownerId);
                        eventList.add(typeFactory.createNotificationTypeMovedEvent(delType));
                    } else {
                        ModifiedEventType modType = ServiceResponseBuilder.createModifiedEventType(item, ownerId);                        
                        eventList.add(typeFactory.createNotificationTypeModifiedEvent(modType));
                    }
                }
            }
            // With the dumpster enabled, deletions come from it as id-to-folder pairs, looked up
            // with the watermark in seconds; for example, 1700000000123 becomes 1700000000.
            // Otherwise, items deleted from trash are used instead.
            if (getAccount().isDumpsterEnabled()) {
                int delSyncTime = (int) (lastSyncTime/1000); //converting msecs to secs
                Map<Integer, Integer> id2folderIdMap = itemOperation.getDeletedItemsFromDumpster(ownerId, delSyncTime);
                for (Map.Entry<Integer, Integer> entry : id2folderIdMap.entrySet()) {
                    BaseObjectChangedEventType delType = ServiceResponseBuilder.createDeletedEventType(entry.getKey(), entry.getValue(), ownerId);
                    eventList.add(typeFactory.createNotificationTypeDeletedEvent(delType));
                }
            } else {
                // Without a dumpster, the deleted ids carry only a type, so their folder is
                // inferred. The subfolders from getSubFolders are grouped by default view, and one
                // deleted event is sent for every folder of the item's type. Example: two folders
                // with a MESSAGE view and one deleted message yield two events. Types with no
                // matching folder yield none.
                TypedIdList delItems = itemOperation.getItemsDeletedFromTrash(time, ownerId);
                if (delItems != null && delItems.size() != 0) {
                    Set<MailItem.Type> mTypes = new HashSet<MailItem.Type>();
                    mTypes.addAll(Arrays.asList(MailItem.Type.values()));
                    FolderOperation foldrOperation = new FolderOperation(getAccount(), getMailbox(), lorlanixAuth);
                    Pair<List<Folder>, Integer> findFoldrList = foldrOperation.getSubFolders(String.valueOf(1), getMailbox().getAccountId(), 1, 0, 0, 0, mTypes);
                    Map<MailItem.Type, List<Integer>> type2foldersMap = new HashMap<MailItem.Type, List<Integer>>();
                    for (Folder folder : findFoldrList.getFirst()) {
                        MailItem.Type folderType = folder.getDefaultView();
                        // A folder whose default view is UNKNOWN and whose id is 3 is grouped with
                        // the MESSAGE folders.
                        if ((MailItem.Type.UNKNOWN == folderType) && (folder.getId() == 3)) {
                            folderType = MailItem.Type.MESSAGE;
                        }
                        List<Integer> folderList = type2foldersMap.get(folderType);
                        if (folderList == null) {
                            List<Integer> newfolderList = new ArrayList<Integer>();
                            newfolderList.add(folder.getId());
                            type2foldersMap.put(folderType, newfolderList);
                        } else {
                            folderList.add(folder.getId());
                        }
                    }
                    for (MailItem.Type type : delItems.types()) {
                        for(int id : delItems.getIds(type)) {
                            if (type2foldersMap.get(type)!= null) {
                                for(int folderId : type2foldersMap.get(type)) {
                                    BaseObjectChangedEventType delType = ServiceResponseBuilder.createDeletedEventType(id, folderId, ownerId);
                                    eventList.add(typeFactory.createNotificationTypeDeletedEvent(delType));
                                }
                            }
                        }
                    }
                }
            }
            // Each item that left a folder gets a deleted event for the folder it was in at its
            // own mod sequence. Unlike the moved test above, the sequence is not reduced by one. A
            // result of -1 gives no event.
            if (removedFromFolder != null) {
                for (Map.Entry<MailItem.Type, List<TypedIdList.ItemInfo>> entry : removedFromFolder) {
                    for (TypedIdList.ItemInfo iinfo :entry.getValue()) {
                        int prevFolder = ItemUtil.getPrevFolderAtModseq(iinfo.getModSequence(), iinfo.getPrevFolders(), maxFolderTracking); 
                        if (prevFolder != -1) {
                            BaseObjectChangedEventType delType = ServiceResponseBuilder.createDeletedEventType(iinfo.getId(), prevFolder, ownerId);
                            eventList.add(typeFactory.createNotificationTypeDeletedEvent(delType));
                        }
                    }
                }
            }
            // When getChanges found no changed items, a status event stamped with the current time
            // is added. Deleted events from the steps above can still appear next to it.
            if(itemDetails.size() == 0) {
                BaseNotificationEventType status = new BaseNotificationEventType();
                status.setWatermark(String.valueOf(System.currentTimeMillis()));
                eventList.add(typeFactory.createNotificationTypeStatusEvent(status));
            }
            eventsResp.setResponseMessages(arrayRespMsg);
        } catch(ServiceException | AuthenticationException | LorlanixOperationException e) {
            eventsResp = ServiceResponseBuilder.buildGetEventsFailureResponse(e.getMessage(), ResponseCodeType.ERROR_INTERNAL_SERVER_TRANSIENT_ERROR);
        }
        return eventsResp;
    }

    /**
     * Builds the response from ServiceResponseBuilder alone: no request is read and no
     * authentication is done here.
     */
    public GetStreamingEventsResponseType getStreamingEvents() {
        GetStreamingEventsResponseType eventsResp = ServiceResponseBuilder.buildGetStreamingEventsSuccessResponse();
        return eventsResp;
    }    
}
