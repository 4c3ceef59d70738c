package com.lorlanix.ews.service;
import com.microsoft.schemas.exchange.services._2006.messages.FindFolderResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseCodeType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfFoldersType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfPermissionsType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfRealItemsType;
import com.microsoft.schemas.exchange.services._2006.types.BaseFolderType;
import com.microsoft.schemas.exchange.services._2006.types.BasePathToElementType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarFolderType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarItemType;
import com.microsoft.schemas.exchange.services._2006.types.ContactItemType;
import com.microsoft.schemas.exchange.services._2006.types.ContactsFolderType;
import com.microsoft.schemas.exchange.services._2006.types.DefaultShapeNamesType;
import com.microsoft.schemas.exchange.services._2006.types.EffectiveRightsType;
import com.microsoft.schemas.exchange.services._2006.types.ExtendedPropertyType;
import com.microsoft.schemas.exchange.services._2006.types.FindFolderParentType;
import com.microsoft.schemas.exchange.services._2006.types.FindItemParentType;
import com.microsoft.schemas.exchange.services._2006.types.FolderIdType;
import com.microsoft.schemas.exchange.services._2006.types.FolderResponseShapeType;
import com.microsoft.schemas.exchange.services._2006.types.FolderType;
import com.microsoft.schemas.exchange.services._2006.types.ItemResponseShapeType;
import com.microsoft.schemas.exchange.services._2006.types.MessageType;
import com.microsoft.schemas.exchange.services._2006.types.NonEmptyArrayOfPathsToElementType;
import com.microsoft.schemas.exchange.services._2006.types.PathToExtendedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.PathToIndexedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.PathToUnindexedFieldType;
import com.microsoft.schemas.exchange.services._2006.types.PermissionSetType;
import com.microsoft.schemas.exchange.services._2006.types.PermissionType;
import com.microsoft.schemas.exchange.services._2006.types.ResponseClassType;
import com.microsoft.schemas.exchange.services._2006.types.SearchFolderType;
import com.microsoft.schemas.exchange.services._2006.types.TaskType;
import com.microsoft.schemas.exchange.services._2006.types.TasksFolderType;
import com.lorlanix.common.util.Pair;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.ACL;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Message;
import com.lorlanix.cs.mailbox.Mountpoint;
import com.lorlanix.cs.mailbox.calendar.cache.InstanceData;
import com.lorlanix.ews.util.FolderUtil;
import com.lorlanix.ews.util.ItemUtil;
import com.lorlanix.operation.data.EwsCalendarInstance;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import javax.xml.bind.JAXBElement;

/**
 * These are static builders that turn mailbox folders and items into EWS JAXB response messages.
 * They keep no state between calls.
 */
public class ServiceResponseBuilder {

    /*
     * Builds FindFolderResponse message Failure response.
     */
    public static FindFolderResponseMessageType buildFindFolderFailureResponse(ResponseCodeType code, String message) {
        // A failure response carries only the code, the ERROR class and the message text. It has
        // no root folder.
        com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory objFactory =
            new com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory();
        FindFolderResponseMessageType findFolderResponseMessage = objFactory.createFindFolderResponseMessageType();
        findFolderResponseMessage.setResponseCode(code);
        findFolderResponseMessage.setResponseClass(ResponseClassType.ERROR);
        findFolderResponseMessage.setMessageText(message);
        return findFolderResponseMessage;
    }

    /*
     * Builds FindFolderResponse message Success response.
     */
    public static FindFolderResponseMessageType buildFindFolderSuccessResponse(Pair<List<Folder>, Integer> findFoldrResult,
            FolderResponseShapeType responseProps, int offset, String reqFolderId, Mailbox mailbox,
            String authAccountId) {
        com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory objFactory =
            new com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory();
        FindFolderResponseMessageType findFolderResponseMsg = objFactory.createFindFolderResponseMessageType();
        // The pair holds the folders for this page first and the total matching count second.
        List<Folder> folderList = findFoldrResult.getFirst();
        int totalFolders = findFoldrResult.getSecond();
        findFolderResponseMsg.setResponseClass(ResponseClassType.SUCCESS);
        findFolderResponseMsg.setResponseCode(ResponseCodeType.NO_ERROR);
        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory =
            new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        FindFolderParentType parentFolder = typeFactory.createFindFolderParentType();
        parentFolder.setTotalItemsInView(totalFolders);
        // The last folder is in range only when this page holds all the folders counted. For
        // example, 20 returned out of 50 total gives false, and 50 out of 50 gives true.
        if (folderList.size() < totalFolders)
            parentFolder.setIncludesLastItemInRange(false);
        else
            parentFolder.setIncludesLastItemInRange(true);
        parentFolder.setIndexedPagingOffset(offset);
        ArrayOfFoldersType folders = typeFactory.createArrayOfFoldersType();
        for (Folder zFolder : folderList) {
            String folderId = String.valueOf(zFolder.getId());
            String ownerId = null;
            // Child ids must resolve in the owner's mailbox. If the requested folder id is a
            // shared id, every child gets the owner id taken from that request id as a prefix.
            // Otherwise only mountpoints are rewritten, to "ownerId_remoteId". The ownerId set
            // here also prefixes the parent folder id and picks the account used for
            // EffectiveRights.
            if (FolderUtil.isSharedItem(reqFolderId)) {
                Pair<String, String> folderIds = FolderUtil.parseItemId(reqFolderId);
                ownerId = folderIds.getFirst();
                if (ownerId != null) {
                    folderId = ownerId + "_" + zFolder.getId();
                }
            } else {
                if (zFolder instanceof Mountpoint) {
                    Mountpoint mtpt = (Mountpoint) zFolder;
                    folderId = mtpt.getOwnerId() + "_" + mtpt.getRemoteId();
                    ownerId = mtpt.getOwnerId();
                }
            }
            String modSeq = String.valueOf(zFolder.getModifiedSequence());
            // The concrete EWS folder type follows the folder's default view. Appointment, contact
            // and task views get their specific types, and every other view falls back to
            // FolderType.
            BaseFolderType folderType = new FolderType();
            if (zFolder.getDefaultView() == MailItem.Type.APPOINTMENT) {
                folderType = new CalendarFolderType();
            } else if (zFolder.getDefaultView() == MailItem.Type.CONTACT) {
                folderType = new ContactsFolderType();
            } else if (zFolder.getDefaultView() == MailItem.Type.TASK) {
                folderType = new TasksFolderType();
            }
            FolderIdType folderIdType = new FolderIdType();
            folderIdType.setId(folderId);
            folderIdType.setChangeKey(modSeq);
            // The child count is the size of the folder's subfolder hierarchy, as returned by
            // getSubfolderHierarchy().
            int childFolderCount = zFolder.getSubfolderHierarchy().size();
            // With no base shape, no base properties are set. Only the FolderId below and any
            // additional properties appear.
            if (responseProps.getBaseShape() != null) {
                if (responseProps.getBaseShape().equals(DefaultShapeNamesType.ALL_PROPERTIES)) {
                    FolderIdType parentFldrIdType = new FolderIdType();
                    if (ownerId == null) {
                        parentFldrIdType.setId(String.valueOf(zFolder.getParentId()));
                    } else {
                        parentFldrIdType.setId(ownerId + "_" + String.valueOf(zFolder.getParentId()));
                    }
                    folderType.setParentFolderId(parentFldrIdType);
                    folderType.setDisplayName(zFolder.getName());
                    if (zFolder.getDefaultView() == MailItem.Type.CONTACT) {
                        folderType.setTotalCount(
                                zFolder.getItemCount() > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) zFolder.getItemCount());
                        folderType.setChildFolderCount(childFolderCount);
                        folderType.setFolderClass("IPF.Contact");
                    } else if (zFolder.getDefaultView() == MailItem.Type.APPOINTMENT) {
                        folderType.setTotalCount(
                                zFolder.getItemCount() > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) zFolder.getItemCount());
                        folderType.setChildFolderCount(childFolderCount);
                        folderType.setFolderClass("IPF.Task");
                    } else if (zFolder.getDefaultView() == MailItem.Type.SEARCHFOLDER) {
                        ((SearchFolderType) folderType).setUnreadCount(zFolder.getUnreadCount());
                        folderType.setTotalCount(
                                zFolder.getItemCount() > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) zFolder.getItemCount());
                        folderType.setChildFolderCount(childFolderCount);
                        folderType.setFolderClass("IPF.Contact");
                    } else if (zFolder.getDefaultView() == MailItem.Type.TASK) {
                        ((TasksFolderType) folderType).setUnreadCount(zFolder.getUnreadCount());
                        folderType.setTotalCount(
                                zFolder.getItemCount() > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) zFolder.getItemCount());
                        folderType.setChildFolderCount(childFolderCount);
                        folderType.setFolderClass("IPF.Task");
                    } else {
                        ((FolderType) folderType).setUnreadCount(zFolder.getUnreadCount());
                        folderType.setTotalCount(
                                zFolder.getItemCount() > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) zFolder.getItemCount());
                        folderType.setChildFolderCount(childFolderCount);
                        folderType.setFolderClass("IPF.Note");
                    }
                } else if (responseProps.getBaseShape().equals(DefaultShapeNamesType.DEFAULT)) {
                    folderType.setDisplayName(zFolder.getName());
                    if (zFolder.getDefaultView() == MailItem.Type.CONTACT) {
                        folderType.setTotalCount(
                                zFolder.getItemCount() > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) zFolder.getItemCount());
                        folderType.setChildFolderCount(childFolderCount);
                    } else if (zFolder.getDefaultView() == MailItem.Type.APPOINTMENT) {
                        folderType.setChildFolderCount(childFolderCount);
                    } else if (zFolder.getDefaultView() == MailItem.Type.SEARCHFOLDER) {
                        ((SearchFolderType) folderType).setUnreadCount(zFolder.getUnreadCount());
                        folderType.setTotalCount(
                                zFolder.getItemCount() > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) zFolder.getItemCount());
                    } else {
                        ((FolderType) folderType).setUnreadCount(zFolder.getUnreadCount());
                        folderType.setTotalCount(
                                zFolder.getItemCount() > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) zFolder.getItemCount());
                        folderType.setChildFolderCount(childFolderCount);
                    }
                }
            }
            // Additional properties are applied after the base shape. A property requested both
            // ways is set again here, and the later value is the one kept.
            if (responseProps.getAdditionalProperties() != null) {
                NonEmptyArrayOfPathsToElementType additionalProps = responseProps.getAdditionalProperties();
                for (JAXBElement<? extends BasePathToElementType> field : additionalProps.getPath()) {
                    BasePathToElementType addProp = field.getValue();
                    if (addProp instanceof PathToUnindexedFieldType) {
                        PathToUnindexedFieldType fieldProp = (PathToUnindexedFieldType) addProp;
                        String tag = fieldProp.getFieldURI().value();
                        if (tag.equalsIgnoreCase("folder:ParentFolderId")) {
                            FolderIdType parentFldrIdType = new FolderIdType();
                            parentFldrIdType.setId(String.valueOf(zFolder.getParentId()));
                            if (ownerId == null) {
                                parentFldrIdType.setId(String.valueOf(zFolder.getParentId()));
                            } else {
                                parentFldrIdType.setId(ownerId + "_" + String.valueOf(zFolder.getParentId()));
                            }
                            folderType.setParentFolderId(parentFldrIdType);
                        } else if (tag.equalsIgnoreCase("folder:DisplayName")) {
                            folderType.setDisplayName(zFolder.getName());
                        } else if (tag.equalsIgnoreCase("folder:FolderClass")) {
                            folderType.setFolderClass(FolderUtil.getFolderClass(zFolder));
                        } else if (tag.equalsIgnoreCase("folder:ManagedFolderInformation")) {
                            LorlanixLog.ews.warn("ManagedFolderInformation property is not supported.");
                        } else if (tag.equalsIgnoreCase("folder:ChildFolderCount")) {
                            folderType.setChildFolderCount(childFolderCount);
                        } else if (tag.equalsIgnoreCase("folder:PermissionSet")) {
                            ACL acl = zFolder.getEffectiveACL();
                            PermissionSetType ps = typeFactory.createPermissionSetType();
                            ArrayOfPermissionsType apt = new ArrayOfPermissionsType();
                            ps.setPermissions(apt);
                            List<PermissionType> pTypeList = apt.getPermission();
                            // A folder with no effective ACL still gets a PermissionSet, but its
                            // permission list is empty.
                            if (acl != null) {
                                setFolderPermission(zFolder, acl, pTypeList);
                            }
                            ((FolderType) folderType).setPermissionSet(ps);
                        } else if (tag.equals("folder:EffectiveRights")) {
                            EffectiveRightsType effRightsType = null;
                            // With an owner id, rights are computed against the owner's account.
                            // Otherwise they are computed against the mailbox being searched. In
                            // both cases they are evaluated for the authenticated account.
                            if (ownerId == null) {
                                effRightsType =
                                    FolderUtil.setEffectiveRightsForFolder(mailbox.getAccountId(), authAccountId, zFolder);
                            } else {
                                effRightsType = FolderUtil.setEffectiveRightsForFolder(ownerId, authAccountId, zFolder);
                            }
                            folderType.setEffectiveRights(effRightsType);
                        }
                    } else if (addProp instanceof PathToIndexedFieldType) {
                        PathToIndexedFieldType fieldProp = (PathToIndexedFieldType) addProp;
                        String tag = fieldProp.getFieldURI().value();
                        LorlanixLog.ews.warn("Indexed property : " + tag + " is not supported.");
                    } else if (addProp instanceof PathToExtendedFieldType) {
                        PathToExtendedFieldType fieldPath = (PathToExtendedFieldType) field.getValue();
                        String tag = ItemUtil.getPropertyName(fieldPath);
                        // Extended properties whose name cannot be resolved are skipped without
                        // adding anything to the folder.
                        if (tag == null)
                            continue;
                        ExtendedPropertyType ext = null;
                        if (tag.equalsIgnoreCase("0X670A")) {
                            ext = new ExtendedPropertyType();
                            ext.setExtendedFieldURI(fieldPath);
                            // The value is the mailbox's last change date, not a per-folder date.
                            Date folderDate = new Date(mailbox.getLastChangeDate());
                            // The format uses the JVM's default time zone. Its offset has no
                            // colon, for example "+0000". A new formatter is created on each use,
                            // so no formatter state is shared between calls.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                            ext.setValue(sdf.format(folderDate));
                        } else if (tag.equalsIgnoreCase("0X670B")) {
                            ext = new ExtendedPropertyType();
                            ext.setExtendedFieldURI(fieldPath);
                            ext.setValue(String.valueOf(zFolder.getDeletedCount()));
                        } else if (tag.equalsIgnoreCase("0x3004")) {
                            ext = new ExtendedPropertyType();
                            ext.setExtendedFieldURI(fieldPath);
                            ext.setValue(String.valueOf(""));
                        } else if (tag.equalsIgnoreCase("A7B529B5-4B75-47A7-A24F-20743D6C55CD") &&
                                fieldPath.getPropertyName().equals("FolderColor")) {
                            ext = new ExtendedPropertyType();
                            ext.setExtendedFieldURI(fieldPath);
                            ext.setValue(String.valueOf("#711A76FF"));
                        } else if (tag.equalsIgnoreCase("A7B529B5-4B75-47A7-A24F-20743D6C55CD") &&
                                fieldPath.getPropertyName().equals("FolderOrder")) {
                            ext = new ExtendedPropertyType();
                            ext.setExtendedFieldURI(fieldPath);
                            ext.setValue(String.valueOf(2));
                        } else {
                            LorlanixLog.ews.debug("Unsupported property : " + fieldPath.getPropertyName());
                        }
                        // Tags that match none of the cases leave ext null, so no extended
                        // property is added for them.
                        if (ext != null)
                            folderType.getExtendedProperty().add(ext);
                    } else {
                        LorlanixLog.ews.debug("Unsupported additional property.");
                    }
                }
            }
            // The folder id and change key are set on every folder whatever the requested shape.
            // The change key is the folder's modified sequence.
            folderType.setFolderId(folderIdType);
            folders.getFolderOrCalendarFolderOrContactsFolder().add(folderType);
        }
        parentFolder.setFolders(folders);
        findFolderResponseMsg.setRootFolder(parentFolder);
        return findFolderResponseMsg;
    }

    /*
     * Builds FindItemResponseMessage Success response.
     */
    public static FindItemResponseMessageType buildFindItemSuccessResponse(Pair<List<MailItem>, Integer> findItemList,
            Account account, Mailbox mailbox, ItemResponseShapeType itemRespShape, int offset,
            String ownerId, String tzId, boolean nativeMacClient, short effectiveRights,
            boolean includeMimeContent) throws Exception {

        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory =
                new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory objFactory =
                new com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory();
        FindItemResponseMessageType findItemResponseMessageType = objFactory.createFindItemResponseMessageType();
        ArrayOfRealItemsType itemTypes = typeFactory.createArrayOfRealItemsType();
        // respDataType holds the ordinal of DefaultShapeNamesType, with ID_ONLY when no base shape
        // is given. The item builders receive it as an int, so reordering the enum constants
        // changes what they see.
        int respDataType = DefaultShapeNamesType.ID_ONLY.ordinal();
        if (itemRespShape.getBaseShape() != null) {
            respDataType = itemRespShape.getBaseShape().ordinal();
        }
        FindItemParentType findItemParentType = typeFactory.createFindItemParentType();
        List<MailItem> mailItems = findItemList.getFirst();
        Integer totalItems = findItemList.getSecond();
        findItemParentType.setIndexedPagingOffset(offset);
        findItemParentType.setTotalItemsInView(totalItems);
        // totalItems is unboxed in this comparison, so the second element of the pair must not be
        // null. A page of 20 out of 50 matching items reports that the last item is not in range.
        if (mailItems.size() < totalItems)
            findItemParentType.setIncludesLastItemInRange(false);
        else
            findItemParentType.setIncludesLastItemInRange(true);
        // Every item is appended to the same itemTypes array, so the response keeps the order of
        // the input list.
        for (MailItem item : mailItems) {
            populateArrayOfRealItemsType(item, null, itemTypes, account, mailbox, itemRespShape,
                    ownerId, tzId, nativeMacClient, effectiveRights, includeMimeContent, respDataType);
        }
        findItemParentType.setItems(itemTypes);
        findItemResponseMessageType.setRootFolder(findItemParentType);
        findItemResponseMessageType.setResponseCode(ResponseCodeType.NO_ERROR);
        findItemResponseMessageType.setResponseClass(ResponseClassType.SUCCESS);
        return findItemResponseMessageType;
    }

    /*
     * Builds ArrayOfRealItems for FindItemResopnseMessage or GetItemResponseMessage Success response.
     */
    private static void populateArrayOfRealItemsType(MailItem item, String id,
            ArrayOfRealItemsType itemTypes, Account account, Mailbox mailbox,
            ItemResponseShapeType itemRespShape, String ownerId, String tzId,
            boolean nativeMacClient, short effectiveRights, boolean includeMimeContent, int respDataType)
            throws Exception {
        // Only messages, contacts, appointments and tasks produce an entry. Any other item type is
        // left out of the response without a log message.
        if (item.getType() == MailItem.Type.MESSAGE) {
            Message zMsg = (Message) item;
            MessageType msgType = buildGetItemSuccessResponseForMsg(zMsg, respDataType, includeMimeContent, account,
                    mailbox, itemRespShape, ownerId, effectiveRights);
            itemTypes.getItemOrMessageOrCalendarItem().add(msgType);
        } else if (item.getType() == MailItem.Type.CONTACT) {
            ContactItemType contactType = buildGetItemResponseForContactData(item, respDataType, includeMimeContent,
                    mailbox, itemRespShape, ownerId, effectiveRights);
            itemTypes.getItemOrMessageOrCalendarItem().add(contactType);
        } else if (item.getType() == MailItem.Type.APPOINTMENT) {
            // A null id falls back to the item's own id. The find path always passes null here.
            if (id == null) {
                id = String.valueOf(item.getId());
            }
            CalendarItemType calType = buildGetItemResponseForCalendarData(item, respDataType, includeMimeContent,
                    mailbox, itemRespShape, String.valueOf(id), ownerId, effectiveRights, account.getName(),
                    tzId, nativeMacClient);
            itemTypes.getItemOrMessageOrCalendarItem().add(calType);
        } else if (item.getType() == MailItem.Type.TASK) {
            TaskType taskType = buildGetItemResponseForTaskData(item, respDataType, itemRespShape, ownerId, tzId);
            itemTypes.getItemOrMessageOrCalendarItem().add(taskType);
        }
    }

    /*
     * Builds FindItemResponse Success response for Calendar item instances.
     */
    public static FindItemResponseMessageType buildFindItemSuccessResponseForCalendarInstanceData(List<EwsCalendarInstance> calendarInstanceMap,
            Account account, Mailbox mailbox, ItemResponseShapeType itemRespShape, int offset,
            String ownerId, String tzId, boolean nativeMacClient, short effectiveRights,
            boolean includeMimeContent, long startTime, long endTime, int maxEntriesReturned) throws Exception {

        com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory =
                new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
        com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory objFactory =
                new com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory();
        FindItemResponseMessageType findItemResponseMessageType = objFactory.createFindItemResponseMessageType();
        ArrayOfRealItemsType itemTypes = typeFactory.createArrayOfRealItemsType();
        int respDataType = DefaultShapeNamesType.ID_ONLY.ordinal();
        if (itemRespShape.getBaseShape() != null) {
            respDataType = itemRespShape.getBaseShape().ordinal();
        }
        FindItemParentType findItemParentType = typeFactory.createFindItemParentType();
        // entryCount counts the instances added to the response. totalCount counts every instance
        // in the list, including ones that were skipped. With maxEntriesReturned 10 and 30
        // instances, 10 are returned, TotalItemsInView is 30 and IncludesLastItemInRange is false.
        int entryCount = 0;
        int totalCount = 0;
        // Instances are emitted in list order, so any sorting has to happen before this call.
        for (EwsCalendarInstance sortInstance : calendarInstanceMap) {
            CalendarItem zCal = sortInstance.getCalendarItem();
            InstanceData instance = sortInstance.getInstance();
            /*
             * Return at most MaxEntriesReturned instances (0 means no limit).
             */
            if (maxEntriesReturned == 0 || entryCount < maxEntriesReturned) {
                /*
                 * Limit the find request to response instances of Maximum 512 items.
                 */
                if (totalCount < 512) {
                    CalendarItemType calType = buildFindItemResponseForCalendarInstanceData(zCal, respDataType,
                            includeMimeContent, mailbox, itemRespShape, String.valueOf(zCal.getId()), ownerId,
                            effectiveRights, account.getName(), tzId, nativeMacClient,
                            instance, zCal.getInviteForRecurIdZ(instance.getRecurIdZ()));
                    itemTypes.getItemOrMessageOrCalendarItem().add(calType);
                    entryCount++;
                }
            }
            totalCount = totalCount + 1;
        }
        // Equal counts mean no instance was dropped by either limit, so the last one is in range.
        if (totalCount == entryCount) {
            findItemParentType.setIncludesLastItemInRange(true);
        } else {
            findItemParentType.setIncludesLastItemInRange(false);
        }
        findItemParentType.setTotalItemsInView(totalCount);
        findItemParentType.setItems(itemTypes);
        findItemResponseMessageType.setRootFolder(findItemParentType);
        findItemResponseMessageType.setResponseCode(ResponseCodeType.NO_ERROR);
        findItemResponseMessageType.setResponseClass(ResponseClassType.SUCCESS);
        return findItemResponseMessageType;
    }

}
