package com.lorlanix.ews.service;

import com.google.common.base.Strings;
import com.google.common.collect.ListMultimap;
import com.microsoft.schemas.exchange.services._2006.messages.ArrayOfResponseMessagesType;
import com.microsoft.schemas.exchange.services._2006.messages.FolderInfoResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.GetItemResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.ItemInfoResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseCodeType;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.SendItemResponseType;
import com.microsoft.schemas.exchange.services._2006.messages.SyncFolderHierarchyResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.types.BaseFolderType;
import com.microsoft.schemas.exchange.services._2006.types.BasePathToElementType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarFolderType;
import com.microsoft.schemas.exchange.services._2006.types.CompleteNameType;
import com.microsoft.schemas.exchange.services._2006.types.ContactItemType;
import com.microsoft.schemas.exchange.services._2006.types.ContactsFolderType;
import com.microsoft.schemas.exchange.services._2006.types.DefaultShapeNamesType;
import com.microsoft.schemas.exchange.services._2006.types.EffectiveRightsType;
import com.microsoft.schemas.exchange.services._2006.types.EmailAddressDictionaryType;
import com.microsoft.schemas.exchange.services._2006.types.ExtendedPropertyType;
import com.microsoft.schemas.exchange.services._2006.types.FileAsMappingType;
import com.microsoft.schemas.exchange.services._2006.types.FolderIdType;
import com.microsoft.schemas.exchange.services._2006.types.FolderResponseShapeType;
import com.microsoft.schemas.exchange.services._2006.types.FolderType;
import com.microsoft.schemas.exchange.services._2006.types.ImAddressDictionaryType;
import com.microsoft.schemas.exchange.services._2006.types.ItemIdType;
import com.microsoft.schemas.exchange.services._2006.types.ItemResponseShapeType;
import com.microsoft.schemas.exchange.services._2006.types.MapiPropertyTypeType;
import com.microsoft.schemas.exchange.services._2006.types.MimeContentType;
import com.microsoft.schemas.exchange.services._2006.types.NonEmptyArrayOfAttachmentsType;
import com.microsoft.schemas.exchange.services._2006.types.PathToExtendedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.PathToIndexedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.PathToUnindexedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.PhoneNumberDictionaryType;
import com.microsoft.schemas.exchange.services._2006.types.PhysicalAddressDictionaryType;
import com.microsoft.schemas.exchange.services._2006.types.ResponseClassType;
import com.microsoft.schemas.exchange.services._2006.types.SyncFolderHierarchyChangesType;
import com.microsoft.schemas.exchange.services._2006.types.SyncFolderHierarchyCreateOrUpdateType;
import com.microsoft.schemas.exchange.services._2006.types.SyncFolderHierarchyDeleteType;
import com.microsoft.schemas.exchange.services._2006.types.TasksFolderType;
import com.lorlanix.common.mailbox.ContactConstants;
import com.lorlanix.common.util.Pair;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.ACL;
import com.lorlanix.cs.mailbox.Contact;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Mountpoint;
import com.lorlanix.cs.mailbox.VCardParamsAndValue;
import com.lorlanix.ews.sync.MailItemChangeType;
import com.lorlanix.ews.util.ContactUtil;
import com.lorlanix.ews.util.EmailUtils;
import com.lorlanix.ews.util.EwsResponseUtil;
import com.lorlanix.ews.util.EwsUtil;
import com.lorlanix.ews.util.FolderUtil;
import com.lorlanix.ews.util.ItemUtil;
import com.lorlanix.operation.LorlanixOperationException;
import com.lorlanix.operation.data.EwsFolder;
import java.util.List;
import javax.xml.bind.JAXBElement;

import org.apache.commons.codec.binary.Base64;

/**
 * These static helpers turn mailbox items and folders into EWS response and sync-change elements.
 * They also build the fixed success and error messages for item, folder and folder-hierarchy
 * operations.
 */
public class ServiceResponseBuilder {

    /**
     * This builds the EWS contact item for a GetItem response. Which fields are set depends on the
     * requested base shape, whether MIME content is wanted, and the additional property paths in
     * respProps. The cast assumes zItem is a Contact.
     */
    private static ContactItemType buildGetItemResponseForContactData(MailItem zItem, int respDataType, boolean includeMimeContent,
                                                                      Mailbox mailbox, ItemResponseShapeType respProps,
                                                                      String ownerId, short effectiveRights) throws Exception {
        Contact zContact = (Contact) zItem;

        ContactItemType contactType = new ContactItemType();
        ItemIdType itemIdType = ItemUtil.createItemIdType(zItem.getId(), zItem.getModifiedSequence(), ownerId);

        contactType.setItemId(itemIdType);
        contactType.setItemId(itemIdType);

        // The shape is compared by enum ordinal, so respDataType must be the ordinal of a
        // DefaultShapeNamesType constant. DEFAULT and ID_ONLY both fill the summary fields.
        // ALL_PROPERTIES fills a different, smaller set. Any other value leaves only the item ID
        // plus MIME content and additional properties.
        if ((respDataType == DefaultShapeNamesType.DEFAULT.ordinal())
                || (respDataType == DefaultShapeNamesType.ID_ONLY.ordinal())) {
            contactType.setCompanyName(zContact.get(ContactConstants.A_company));

            CompleteNameType completeNameType = EwsResponseUtil.setCompleteName(zContact);

            contactType.setCompleteName(completeNameType);

            EmailAddressDictionaryType emailDict = EwsResponseUtil.fillWithEmailAddrs(zContact);

            // Email addresses are attached only when at least one entry exists. The IM, phone and
            // physical address dictionaries below are always attached, even when empty.
            if (emailDict.getEntry().size() != 0) {
                contactType.setEmailAddresses(emailDict);
            }

            // File-as data is sent only when the contact stores a file-as value. If that value
            // yields no mapping, LAST_COMMA_FIRST is used, and an empty display part leaves FileAs
            // unset.
            if (zContact.get(ContactConstants.A_fileAs) != null) {
                String value = zContact.get(ContactConstants.A_fileAs);
                Pair<String, String> fileAsData = ContactUtil.getFileAsData(value);

                if (!Strings.isNullOrEmpty(fileAsData.getSecond())) {
                    contactType.setFileAs(fileAsData.getSecond());
                }

                String fileAsMapping = fileAsData.getFirst();

                if (!Strings.isNullOrEmpty(fileAsMapping)) {
                    contactType.setFileAsMapping(FileAsMappingType.fromValue(fileAsMapping));
                } else {
                    contactType.setFileAsMapping(FileAsMappingType.LAST_COMMA_FIRST);
                }
            }

            contactType.setHasAttachments(zContact.hasAttachment());

            ImAddressDictionaryType imAddrType = EwsResponseUtil.fillWithImAddrInfos(zContact);

            contactType.setImAddresses(imAddrType);
            contactType.setJobTitle(zContact.get(ContactConstants.A_jobTitle));

            PhoneNumberDictionaryType phNoType = EwsResponseUtil.fillWithContactPhoneNumbers(zContact);

            contactType.setPhoneNumbers(phNoType);

            PhysicalAddressDictionaryType addrType = EwsResponseUtil.fillWithPhysicalAddrInfos(zContact);

            contactType.setPhysicalAddresses(addrType);
            contactType.setItemClass("IPM.Contact");
        } else if (respDataType == DefaultShapeNamesType.ALL_PROPERTIES.ordinal()) {
            FolderIdType folderId = new FolderIdType();

            folderId.setId(String.valueOf(zContact.getFolderId()));
            contactType.setParentFolderId(folderId);
            contactType.setItemClass("IPM.Contact");

	    NonEmptyArrayOfAttachmentsType attachmentList = EwsResponseUtil.populateWithContactAttachmentData(zContact, ownerId);

	    if (attachmentList != null) {
	        contactType.setAttachments(attachmentList);
            }

            contactType.setDepartment(zContact.get(ContactConstants.A_department));
            contactType.setCompanyName(zContact.get(ContactConstants.A_company));
        }

        // The contact's MIME text is sent Base64-encoded. If no MIME text is produced, the
        // MimeContent element is left off.
        if (includeMimeContent) {
            String mimeContent = EmailUtils.getMimeContentForContact(zContact, mailbox);

            if (mimeContent != null) {
                mimeContent = Base64.encodeBase64String(mimeContent.getBytes());

                MimeContentType mct = new MimeContentType();

                mct.setValue(mimeContent);
                contactType.setMimeContent(mct);
            }
        }

        List<ExtendedPropertyType> extProps = contactType.getExtendedProperty();

        // Additional properties are applied after the shape-based fields, so any field they set
        // replaces the value set above. Extended properties are collected into the contact's own
        // list, and null results are dropped.
        if (respProps.getAdditionalProperties() != null) {
            List<JAXBElement<? extends BasePathToElementType>> fieldList = respProps
                    .getAdditionalProperties().getPath();

            ListMultimap<String, VCardParamsAndValue> outlookFields = zContact
                    .getUnknownVCardProps();

            for (JAXBElement<? extends BasePathToElementType> field : fieldList) {
                BasePathToElementType addProp = field.getValue();

                if (addProp instanceof PathToUnindexedFieldType) {
                    PathToUnindexedFieldType fieldProp = (PathToUnindexedFieldType) addProp;
                    String uri = fieldProp.getFieldURI().value();

                    ContactUtil.setContactFieldUri(uri, contactType, zContact, outlookFields, effectiveRights, ownerId);
                } else if (addProp instanceof PathToIndexedFieldType) {
                    PathToIndexedFieldType fieldProp = (PathToIndexedFieldType) addProp;
                    String uri = fieldProp.getFieldURI().value();
                    String index = fieldProp.getFieldIndex();
                    // An indexed field is looked up as "<fieldURI>:<index>". For example,
                    // "contacts:PhoneNumber" with index "BusinessPhone" becomes
                    // "contacts:PhoneNumber:BusinessPhone".
                    String tag = uri + ":" + index;

                    ContactUtil.setContactFieldUri(tag, contactType, zContact, outlookFields, effectiveRights, ownerId);
                } else if (addProp instanceof PathToExtendedFieldType) {
                    PathToExtendedFieldType fieldProp = (PathToExtendedFieldType) addProp;
                    String tag = fieldProp.getPropertyName();

                    // The tag comes from the property name first, then the property tag, then the
                    // numeric property ID. Only a tag or ID that parses as a number is rewritten
                    // in hex, so a property name is never converted.
                    if (tag == null) {
                        tag = fieldProp.getPropertyTag();

                        if (tag == null) {
                            tag = String.valueOf(fieldProp.getPropertyId());
                        }

                        if (ContactUtil.isNumber(tag)) {
                            tag = EwsUtil.converToHex(tag);
                        }
                    }

                    ExtendedPropertyType extProp = ContactUtil.setContactExtendedField(tag, contactType, zContact, fieldProp, outlookFields);

                    if (extProp != null) {
                        extProps.add(extProp);
                    }
                } else {
                    // An unrecognised path type is logged and skipped, and the rest of the
                    // requested fields are still processed.
                    LorlanixLog.ews.info("Unknown field type for additional properties.");
                }
            }
        }


        return contactType;
    }

    /**
     * This builds an error-class message with no item attached. It gives exactly the same result
     * as buildItemOprFailureResponse.
     */
    public static ItemInfoResponseMessageType buildGetItemFailureResponse(ResponseCodeType code, String message) {
        ObjectFactory objFactory = new ObjectFactory();
        ItemInfoResponseMessageType getItemResponseMessage = objFactory.createItemInfoResponseMessageType();

        getItemResponseMessage.setResponseCode(code);
        getItemResponseMessage.setResponseClass(ResponseClassType.ERROR);
        getItemResponseMessage.setMessageText(message);

        return getItemResponseMessage;
    }

    public static ItemInfoResponseMessageType buildItemOprFailureResponse(ResponseCodeType code, String message) {
        ObjectFactory objFactory = new ObjectFactory();
        ItemInfoResponseMessageType getItemResponseMessage = objFactory.createItemInfoResponseMessageType();

        getItemResponseMessage.setResponseCode(code);
        getItemResponseMessage.setResponseClass(ResponseClassType.ERROR);
        getItemResponseMessage.setMessageText(message);

        return getItemResponseMessage;
    }

    /**
     * The given response messages are added in order to one response array. The list itself is not
     * copied.
     */
    public static SendItemResponseType buildSendItemResponseMsg(List<JAXBElement<? extends ResponseMessageType>> respMsgList) {
        ArrayOfResponseMessagesType sendResponses = new ArrayOfResponseMessagesType();

        sendResponses.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().addAll(respMsgList);

        SendItemResponseType sendItemResult = new SendItemResponseType();

        sendItemResult.setResponseMessages(sendResponses);

        return sendItemResult;
    }

    public static GetItemResponseType buildGetItemResponseMsg(List<JAXBElement<? extends ResponseMessageType>> respMsgList) {
        ArrayOfResponseMessagesType sendResponses = new ArrayOfResponseMessagesType();

        sendResponses.getCreateItemResponseMessageOrDeleteItemResponseMessageOrGetItemResponseMessage().addAll(respMsgList);

        GetItemResponseType getItemResult = new GetItemResponseType();

        getItemResult.setResponseMessages(sendResponses);

        return getItemResult;
    }

    public static FolderInfoResponseMessageType buildCreateFolderSuccessResponse(String createdFolderId, String ownerId) {
        return buildCreateFolderSuccessResponse(createdFolderId, ownerId, null);
    }

    /**
     * The change key is always the fixed value "0". The two-argument overload passes a null type.
     */
    public static FolderInfoResponseMessageType buildCreateFolderSuccessResponse(String createdFolderId, String ownerId, MailItem.Type type) {
        return EwsResponseUtil.createFoldrOprSuccessResponse(createdFolderId, ownerId, "0", type);
    }

    public static FolderInfoResponseMessageType buildMoveFolderSuccessResponse(String createdFolderId, String ownerId) {
        return EwsResponseUtil.createFoldrOprSuccessResponse(createdFolderId, ownerId, "0");
    }

    /**
     * This success response carries no folder and no message text.
     */
    public static FolderInfoResponseMessageType buildDeleteFolderSuccessResponse() {
        ObjectFactory objFactory = new ObjectFactory();
        FolderInfoResponseMessageType moveFolderResponseMessage =objFactory.createFolderInfoResponseMessageType();

        moveFolderResponseMessage.setResponseCode(ResponseCodeType.NO_ERROR);
        moveFolderResponseMessage.setResponseClass(ResponseClassType.SUCCESS);

        return moveFolderResponseMessage;
    }

    public static JAXBElement<SyncFolderHierarchyCreateOrUpdateType> buildSyncFolderChangeResp(EwsFolder ewsFolder, String userAgent, FolderResponseShapeType folderRespShape, Mailbox mailbox) throws LorlanixOperationException {

        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        SyncFolderHierarchyCreateOrUpdateType change = new SyncFolderHierarchyCreateOrUpdateType();
        Folder folder = ewsFolder.getFolder();
        // only the shared folder has to pass the server id and owner id
        String folderId = null;

        if (folder instanceof Mountpoint) {
            Mountpoint mountpoint = (Mountpoint)folder;

            // A mounted folder gets the ID "<ownerId>_<remoteId>", so owner "u1" and remote folder
            // 257 give "u1_257". Any other folder uses its local numeric ID alone. The parent ID
            // below is never prefixed this way.
            folderId = mountpoint.getOwnerId() + "_" + mountpoint.getRemoteId();
        } else {
            folderId = String.valueOf(folder.getId());
        }

        FolderIdType idType = new FolderIdType();

        idType.setId(folderId);

        String changeKey = FolderUtil.createChangeKey(ewsFolder.getFolder());

        idType.setChangeKey(changeKey);

        boolean macNativeClient = EwsUtil.isMacNativeClient(userAgent);

        FolderIdType parentId = new FolderIdType();

        parentId.setId(String.valueOf(ewsFolder.getParentFolderId()));

        // The built-in Contacts, Tasks and Calendar folders are matched by ID before the default
        // view is checked. Their responses carry no total count, unread count or effective rights,
        // and they ignore the requested additional properties.
        if (folder.getId() == Mailbox.ID_FOLDER_CONTACTS) {
            ContactsFolderType cFolder = typeFactory.createContactsFolderType();

            cFolder.setDisplayName(folder.getName());
            cFolder.setFolderId(idType);
            cFolder.setParentFolderId(parentId);
            cFolder.setFolderClass(FolderUtil.getFolderClass(folder));

            change.setContactsFolder(cFolder);

            ExtendedPropertyType ept = new ExtendedPropertyType();
            PathToExtendedFieldType uri = new PathToExtendedFieldType();

            uri.setPropertyTag("0X10F4");
            uri.setPropertyType(MapiPropertyTypeType.BOOLEAN);
            ept.setExtendedFieldURI(uri);
            ept.setValue("false");

            cFolder.getExtendedProperty().add(ept);
        } else if (folder.getId() == Mailbox.ID_FOLDER_TASKS) {
            // For a Mac native client, the built-in Tasks folder gets a change element with no
            // folder set, and it is still returned below as a create or update. A task-view folder
            // in the general branch returns null instead, so callers must handle both outcomes.
            if (!macNativeClient) {
                TasksFolderType tFolder = typeFactory.createTasksFolderType();

                tFolder.setDisplayName(folder.getName());
                tFolder.setFolderId(idType);
                tFolder.setParentFolderId(parentId);
                tFolder.setFolderClass(FolderUtil.getFolderClass(folder));

                ExtendedPropertyType ept = new ExtendedPropertyType();
                PathToExtendedFieldType uri = new PathToExtendedFieldType();

                uri.setPropertyTag("0X10F4");
                uri.setPropertyType(MapiPropertyTypeType.BOOLEAN);
                ept.setExtendedFieldURI(uri);
                ept.setValue("false");
                tFolder.getExtendedProperty().add(ept);

                change.setTasksFolder(tFolder);
            }
        } else if (folder.getId() == Mailbox.ID_FOLDER_CALENDAR) {
            CalendarFolderType cFolder = typeFactory.createCalendarFolderType();

            cFolder.setDisplayName(folder.getName());
            cFolder.setFolderId(idType);
            cFolder.setParentFolderId(parentId);
            cFolder.setFolderClass(FolderUtil.getFolderClass(folder));

            ExtendedPropertyType ept = new ExtendedPropertyType();
            PathToExtendedFieldType uri = new PathToExtendedFieldType();

            uri.setPropertyTag("0X10F4");
            uri.setPropertyType(MapiPropertyTypeType.BOOLEAN);
            ept.setExtendedFieldURI(uri);
            ept.setValue("false");
            cFolder.getExtendedProperty().add(ept);

            change.setCalendarFolder(cFolder);
        } else {
            MailItem.Type view = folder.getDefaultView();
            BaseFolderType respFolder = null;

            // The response type follows the folder's default view, and any view not listed gets a
            // plain folder. A null view here would throw a NullPointerException from the switch.
            switch (view) {
                case CONTACT:
                    respFolder = typeFactory.createContactsFolderType();
                    break;

                case APPOINTMENT:
                    respFolder = typeFactory.createCalendarFolderType();
                    break;

                case TASK:
                    if (!macNativeClient) {
                        respFolder = typeFactory.createTasksFolderType();
                    } else {
                        // This returns null rather than a change element, so a Mac native client
                        // never sees a non-built-in task-view folder in the hierarchy.
                        return null;
                    }

                    break;

                default:
                    respFolder = typeFactory.createFolderType();
                    break;
            }

            respFolder.setDisplayName(folder.getName());
            respFolder.setFolderId(idType);
            respFolder.setParentFolderId(parentId);
            respFolder.setTotalCount((int) folder.getItemCount());

            ExtendedPropertyType ept = new ExtendedPropertyType();
            PathToExtendedFieldType uri = new PathToExtendedFieldType();

            uri.setPropertyTag("0X10F4");
            uri.setPropertyType(MapiPropertyTypeType.BOOLEAN);
            ept.setExtendedFieldURI(uri);

            // Only folder IDs 1 and 11 get "true" for this property. Every other folder gets
            // "false", the same value the built-in Contacts, Tasks and Calendar branches always
            // send.
            if ((folder.getId() == 1) || (folder.getId() == 11)) {
                ept.setValue("true");
            } else {
                ept.setValue("false");
            }

            respFolder.getExtendedProperty().add(ept);
            respFolder.setFolderClass(FolderUtil.getFolderClass(folder));

            if (folderRespShape.getAdditionalProperties() != null) {
                List<JAXBElement<? extends BasePathToElementType>> fieldList = folderRespShape.getAdditionalProperties().getPath();

                for (JAXBElement<? extends BasePathToElementType> field : fieldList) {
                    BasePathToElementType addProp = field.getValue();

                    if (addProp instanceof PathToUnindexedFieldType) {
                        PathToUnindexedFieldType fieldProp = (PathToUnindexedFieldType)addProp;
                        String tag = fieldProp.getFieldURI().value();

                        // Of the requested additional properties, only the unindexed
                        // "folder:EffectiveRights" path is filled in. Every other path is skipped
                        // without a log entry.
                        if (tag.equals("folder:EffectiveRights")) {
                            ACL acl = folder.getEffectiveACL();
                            EffectiveRightsType ewsRights = new EffectiveRightsType();

                            EwsResponseUtil.setEffectiveRights(acl, ewsRights, mailbox.getAccountId());
                            respFolder.setEffectiveRights(ewsRights);
                        }
                    }
                }
            }

            // Only a plain FolderType carries an unread count. Each concrete type must go into its
            // own slot on the change element.
            if (respFolder instanceof FolderType) {
                ((FolderType) respFolder).setUnreadCount(folder.getUnreadCount());
                change.setFolder((FolderType) respFolder);
            } else if(respFolder instanceof ContactsFolderType) {
                change.setContactsFolder((ContactsFolderType) respFolder);
            } else if(respFolder instanceof CalendarFolderType) {
                change.setCalendarFolder((CalendarFolderType) respFolder);
            } else if(respFolder instanceof TasksFolderType) {
                if (!macNativeClient) {
                    change.setTasksFolder((TasksFolderType) respFolder);
                }
            } else {
                // should never happen that we forget to add explicit handing for a derived class
                LorlanixLog.ews.warn("unknown BaseFolderType implementation? %s", respFolder.getClass().getName());
                assert(false);
            }
        }

        // Only ADD becomes a Create entry. Every other change type is sent as an Update.
        if (ewsFolder.getChangeType() == MailItemChangeType.ADD) {
            return typeFactory.createSyncFolderHierarchyChangesTypeCreate(change);
        }

        return typeFactory.createSyncFolderHierarchyChangesTypeUpdate(change);
    }

    public static JAXBElement<SyncFolderHierarchyDeleteType> buildSyncFolderDeleteChangeResp(EwsFolder f) {
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        SyncFolderHierarchyDeleteType change = typeFactory.createSyncFolderHierarchyDeleteType();
        FolderIdType idType = new FolderIdType();

        // only shared folder needs to pass the ownerId
        String ownerId = null;

        // Only a mounted folder adds its owner ID, so the deleted ID is "<ownerId>_<serverId>".
        // When the folder is null or not a mountpoint, the server ID is used on its own.
        if ((f.getFolder() != null) && (f.getFolder() instanceof Mountpoint))
        {
            Mountpoint mp = (Mountpoint)f.getFolder();

            ownerId = mp.getOwnerId();
        }

        if (ownerId != null) {
            idType.setId(ownerId + "_" + f.getServerId());
        } else {
            idType.setId(String.valueOf(f.getServerId()));
        }

        change.setFolderId(idType);

        return typeFactory.createSyncFolderHierarchyChangesTypeDelete(change);
    }

    public static SyncFolderHierarchyResponseMessageType buildSyncFolderHierarchyFailureResp(ResponseCodeType code, String message) {
        ObjectFactory objFactory = new ObjectFactory();
        SyncFolderHierarchyResponseMessageType syncFolderResponseMessage = objFactory.createSyncFolderHierarchyResponseMessageType();

        syncFolderResponseMessage.setResponseCode(code);
        syncFolderResponseMessage.setResponseClass(ResponseClassType.ERROR);
        syncFolderResponseMessage.setMessageText(message);

        return syncFolderResponseMessage;
    }

    public static SyncFolderHierarchyResponseMessageType buildSyncFolderHierarchySuccessResp(SyncFolderHierarchyChangesType changes, String syncState) {
        ObjectFactory objFactory = new ObjectFactory();
        SyncFolderHierarchyResponseMessageType syncFolderResponseMessage = objFactory.createSyncFolderHierarchyResponseMessageType();

        syncFolderResponseMessage.setResponseCode(ResponseCodeType.NO_ERROR);
        syncFolderResponseMessage.setResponseClass(ResponseClassType.SUCCESS);
        // Every success response marks the last folder as included in range. A null syncState is
        // turned into the text "null" by the string concatenation.
        syncFolderResponseMessage.setIncludesLastFolderInRange(true);
        syncFolderResponseMessage.setSyncState(syncState + "");
        syncFolderResponseMessage.setChanges(changes);

        return syncFolderResponseMessage;
    }
}
