package com.lorlanix.ews.service;
import com.microsoft.schemas.exchange.services._2006.messages.FolderInfoResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.ItemInfoResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.messages.ObjectFactory;
import com.microsoft.schemas.exchange.services._2006.messages.ResponseCodeType;
import com.microsoft.schemas.exchange.services._2006.messages.UpdateItemResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfRealItemsType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarItemType;
import com.microsoft.schemas.exchange.services._2006.types.ContactItemType;
import com.microsoft.schemas.exchange.services._2006.types.ItemIdType;
import com.microsoft.schemas.exchange.services._2006.types.ItemResponseShapeType;
import com.microsoft.schemas.exchange.services._2006.types.ItemType;
import com.microsoft.schemas.exchange.services._2006.types.MessageType;
import com.microsoft.schemas.exchange.services._2006.types.PermissionActionType;
import com.microsoft.schemas.exchange.services._2006.types.PermissionLevelType;
import com.microsoft.schemas.exchange.services._2006.types.PermissionReadAccessType;
import com.microsoft.schemas.exchange.services._2006.types.PermissionType;
import com.microsoft.schemas.exchange.services._2006.types.ResponseClassType;
import com.microsoft.schemas.exchange.services._2006.types.TaskType;
import com.microsoft.schemas.exchange.services._2006.types.UserIdType;
import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.Pair;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.NamedEntry;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.mailbox.ACL;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.Contact;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.ews.util.FolderUtil;
import com.lorlanix.ews.util.ItemUtil;
import java.util.List;

/**
 * @class ServiceResponseBuilder
 * This class has the functionality to build the response objects for a EWS request. 
 *
 */

public class ServiceResponseBuilder {
  /**
   * Adds one PermissionType to pTypeList for each ACL grant that can be resolved. A null ACL
   * returns without adding anything. Grants whose grantee lookup throws, or whose id ends up null,
   * are skipped.
   */
  public static void setFolderPermission(Folder lorlanixFolder, ACL acl , List<PermissionType> pTypeList) {
       
        PermissionType pType = new PermissionType();
        UserIdType uid = null;
        
        if(acl == null)
            return;
        List<ACL.Grant> grantList = acl.getGrants();
        for(ACL.Grant grant : grantList) {
            pType = new PermissionType();
            String id = (String)grant.getGranteeId();
            Object o = null;
            Provisioning prov = Provisioning.getInstance();
            String displayName = null;
            String uuid = null;
            try {
                // Only user and group grantees are looked up. Any other grantee type keeps the raw
                // grantee id as both its address and its SID.
                if(grant.getGranteeType() == ACL.GRANTEE_USER)
                    o = (NamedEntry)prov.get(Key.AccountBy.id, id);
                else if(grant.getGranteeType() == ACL.GRANTEE_GROUP) 
                    o = (NamedEntry)prov.getDLBasic(Key.DistributionListBy.id, id);
                if (o != null) {
                    // When the grantee is found, the raw id is replaced by the entry's name, and
                    // the SID comes from the entry's "uid" attribute.
                    id = ((NamedEntry)o).getName();
                    displayName = ((NamedEntry)o).getAttr("displayName");
                    uuid = ((NamedEntry)o).getAttr("uid");
                } else {
                    // When the grantee is not found, the raw grantee id is also used as the SID.
                    uuid = id;
                }
                // The display name falls back to the id, so a found entry with no displayName
                // attribute shows its name.
                if (StringUtil.isNullOrEmpty(displayName)) {
                    displayName = id;
                }
                if(id == null) {
                    continue;
                }
            }
            catch(ServiceException e) {
                // A lookup failure drops only this grant. The remaining grants are still
                // processed.
                LorlanixLog.ews.info("Error fetching grantee details", e);
                continue;
            }
            uid = new UserIdType();
            uid.setPrimarySmtpAddress(id);
            uid.setDisplayName(displayName);
            uid.setSID(uuid);
            pType.setUserId(uid);
            short rights = grant.getGrantedRights();
            String rightsStr = ACL.rightsToString(rights);
            // These are exact whole-string matches against ACL.rightsToString. Any rights string
            // that is not exactly "", "r", "rwidx" or "rwidxa" goes to the CUSTOM branch. The ""
            // case sets only the permission level and leaves every other field unset.
            if(rightsStr.equalsIgnoreCase(""))
                pType.setPermissionLevel(PermissionLevelType.NONE);
            else if(rightsStr.equalsIgnoreCase("r")) {
                pType.setCanCreateItems(false);
                pType.setCanCreateSubFolders(false);
                pType.setIsFolderOwner(false);
                pType.setIsFolderVisible(true);
                if(lorlanixFolder.getDefaultView() == MailItem.Type.CONTACT) {
                    pType.setIsFolderContact(true);
                } else {
                    pType.setIsFolderContact(false);
                }
                
                pType.setEditItems(PermissionActionType.NONE);
                pType.setDeleteItems(PermissionActionType.NONE);
                pType.setReadItems(PermissionReadAccessType.FULL_DETAILS);
                pType.setPermissionLevel(PermissionLevelType.REVIEWER);
            }
            else if(rightsStr.equalsIgnoreCase("rwidx")) {
                pType.setCanCreateItems(true);
                pType.setCanCreateSubFolders(true);
                pType.setIsFolderOwner(false);
                pType.setIsFolderVisible(true);
                if(lorlanixFolder.getDefaultView() == MailItem.Type.CONTACT) {
                    pType.setIsFolderContact(true);
                } else {
                    pType.setIsFolderContact(false);
                }
                pType.setEditItems(PermissionActionType.ALL);
                pType.setDeleteItems(PermissionActionType.ALL);
                pType.setReadItems(PermissionReadAccessType.FULL_DETAILS);
                pType.setPermissionLevel(PermissionLevelType.PUBLISHING_EDITOR);
            }
            else if(rightsStr.equalsIgnoreCase("rwidxa")) {
                pType.setCanCreateItems(true);
                pType.setCanCreateSubFolders(true);
                pType.setIsFolderOwner(true);
                pType.setIsFolderVisible(true);
                if(lorlanixFolder.getDefaultView() == MailItem.Type.CONTACT) {
                    pType.setIsFolderContact(true);
                } else {
                    pType.setIsFolderContact(false);
                }
                pType.setEditItems(PermissionActionType.ALL);
                pType.setDeleteItems(PermissionActionType.ALL);
                pType.setReadItems(PermissionReadAccessType.FULL_DETAILS);
                pType.setPermissionLevel(PermissionLevelType.OWNER);
            }
            else {
                // The CUSTOM branch maps each rights bit to a field on its own. For example,
                // rights 0x106 (0x100 | 4 | 2) gives ReadItems NONE, CanCreateItems true,
                // CanCreateSubFolders false, EditItems OWNED, DeleteItems NONE and IsFolderOwner
                // true.
                pType.setPermissionLevel(PermissionLevelType.CUSTOM);
                if((rights & 1) !=0)
                    pType.setReadItems(PermissionReadAccessType.FULL_DETAILS);
                else
                    pType.setReadItems(PermissionReadAccessType.NONE);
                // This sets CanCreateSubFolders from bit 2, but the 0x200 check further down
                // always overwrites it. Keep that later check after this one.
                if((rights & 2) !=0) {
                    pType.setCanCreateItems(true);
                    pType.setCanCreateSubFolders(true);
                }
                else {
                    pType.setCanCreateItems(false);
                    pType.setCanCreateSubFolders(false);
                }
                
                // With 0x100 set, edit access is reported as OWNED rather than ALL. Bit 4 must
                // still be set for any edit access.
                if(((rights & 0x100) !=0) && ((rights & 4) !=0)) {
                    pType.setEditItems(PermissionActionType.OWNED);
                }
                else if((rights & 4) !=0)
                    pType.setEditItems(PermissionActionType.ALL);
                else
                    pType.setEditItems(PermissionActionType.NONE);
                // Delete access follows the same rule as edit, using bit 8 in place of bit 4.
                if(((rights & 0x100) !=0) && ((rights & 8) !=0))
                    pType.setDeleteItems(PermissionActionType.OWNED);
                else if((rights & 8) !=0)
                    pType.setDeleteItems(PermissionActionType.ALL);
                else
                    pType.setDeleteItems(PermissionActionType.NONE);
                // Only 0x200 decides the final CanCreateSubFolders value in the CUSTOM branch,
                // whatever bit 2 set above.
                if((rights & 0x200) !=0)
                    pType.setCanCreateSubFolders(true);
                else
                    pType.setCanCreateSubFolders(false);
                if((rights & 0x100) !=0)
                    pType.setIsFolderOwner(true);
                else
                    pType.setIsFolderOwner(false);
                if(lorlanixFolder.getDefaultView() == MailItem.Type.CONTACT)
                    pType.setIsFolderContact(true);
                else
                    pType.setIsFolderContact(false);
            }
                
            
            pTypeList.add(pType);
        }
    }
  /**
   * Builds an ERROR-class folder response carrying the given code and message text. It contains no
   * folders.
   */
  public static FolderInfoResponseMessageType buildFolderOprFailureResponse(ResponseCodeType code, String message) {

      ObjectFactory objFactory = new ObjectFactory();

      FolderInfoResponseMessageType getFolderResponseMessage = objFactory.createFolderInfoResponseMessageType();
      
      getFolderResponseMessage.setResponseCode(code);
      getFolderResponseMessage.setResponseClass(ResponseClassType.ERROR);
      getFolderResponseMessage.setMessageText(message);

      return getFolderResponseMessage;

  }
  /**
   * For a shared folder id, the returned item id is prefixed with the owner part, e.g. owner "abc"
   * and item 257 give "abc_257". Other folder ids give the bare numeric id.
   */
  public static ItemInfoResponseMessageType buildCreateEmailResponseItem(MailItem item, String folderId) {
      String ownerId = null;
      
      if (FolderUtil.isSharedItem(folderId)) {
          Pair<String, String> ids = FolderUtil.parseItemId(folderId);
          ownerId = ids.getFirst();
      }
      ItemIdType itemIdType = null; 
      ItemType itemType = new com.microsoft.schemas.exchange.services._2006.types.ItemType();
      if(item!=null) {
          itemIdType = new ItemIdType();
          if (ownerId != null) {
              itemIdType.setId(ownerId + "_" + item.getId());
          } else {
              itemIdType.setId(String.valueOf(item.getId()));
          }
          // The change key here comes from ItemUtil.createItemChangeKey. The calendar and contact
          // builders below use the modified sequence instead.
          itemIdType.setChangeKey(ItemUtil.createItemChangeKey(item));
          
          // Calendar items are returned as CalendarItemType. Every other item kind is returned as
          // MessageType.
          if(item instanceof CalendarItem) {
              itemType = new com.microsoft.schemas.exchange.services._2006.types.CalendarItemType();
              itemType.setItemId(itemIdType);
          }
          else {
              itemType = new com.microsoft.schemas.exchange.services._2006.types.MessageType();
              itemType.setItemId(itemIdType);
          }
      }               
      
      return buildCreateItemSuccessResponse(itemType);
  }
  /**
   * Wraps a single item in the items array and marks the response as NO_ERROR / SUCCESS.
   */
  private static ItemInfoResponseMessageType buildCreateItemSuccessResponse(
          ItemType itemType) {
      com.microsoft.schemas.exchange.services._2006.types.ObjectFactory tObjFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
      ArrayOfRealItemsType items = tObjFactory.createArrayOfRealItemsType();
      items.getItemOrMessageOrCalendarItem().add(itemType);
      ObjectFactory objFactory = new ObjectFactory();
      ItemInfoResponseMessageType createItemResponseMessage = objFactory.createItemInfoResponseMessageType();
      createItemResponseMessage.setItems(items);
      createItemResponseMessage.setResponseCode(ResponseCodeType.NO_ERROR);
      createItemResponseMessage.setResponseClass(ResponseClassType.SUCCESS);
      return createItemResponseMessage;
}

/**
 * The message text always starts with "Unknown Error ", followed by the given message, whatever
 * code is passed.
 */
public static ItemInfoResponseMessageType buildCreateItemFailureResponse(ResponseCodeType code, String message) {
      ObjectFactory objFactory = new ObjectFactory();
      ItemInfoResponseMessageType createItemResponseMessage = objFactory.createItemInfoResponseMessageType();
      createItemResponseMessage.setResponseCode(code);
      createItemResponseMessage.setResponseClass(ResponseClassType.ERROR);
      createItemResponseMessage.setMessageText("Unknown Error "+message);
      return createItemResponseMessage;
}

/**
 * The item is always reported as a MessageType, whatever kind of item the id refers to.
 */
public static UpdateItemResponseMessageType buildUpdateItem(String id, String changeKey) {
      MessageType msgType = new MessageType();
      ItemIdType itemId = new ItemIdType();
      itemId.setId(id);
      itemId.setChangeKey(changeKey);
      msgType.setItemId(itemId);
      return buildUpdateItemSuccessResponse(msgType);
}
private static UpdateItemResponseMessageType buildUpdateItemSuccessResponse(
		ItemType itemType) {
	com.microsoft.schemas.exchange.services._2006.types.ObjectFactory tObjFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
	ArrayOfRealItemsType items = tObjFactory.createArrayOfRealItemsType();
	items.getItemOrMessageOrCalendarItem().add(itemType);
	ObjectFactory objFactory = new ObjectFactory();
	UpdateItemResponseMessageType updateItemResponseMessage = objFactory.createUpdateItemResponseMessageType();
	updateItemResponseMessage.setItems(items);
	updateItemResponseMessage.setResponseCode(ResponseCodeType.NO_ERROR);
	updateItemResponseMessage.setResponseClass(ResponseClassType.SUCCESS);
	return updateItemResponseMessage;
}
/**
 * @param code
 * @param message
 * @return UpdateItemResponseMessageType
 */

public static UpdateItemResponseMessageType buildUpdateItemFailureResponse(
		ResponseCodeType code, String message) {
	// This failure response still carries an empty items array. The other failure builders here
	// leave the items unset.
	com.microsoft.schemas.exchange.services._2006.types.ObjectFactory tObjFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
    ArrayOfRealItemsType items = tObjFactory.createArrayOfRealItemsType();
	ObjectFactory objFactory = new ObjectFactory();
	UpdateItemResponseMessageType updateItemResponseMessage = objFactory.createUpdateItemResponseMessageType();
	updateItemResponseMessage.setItems(items);
	updateItemResponseMessage.setResponseCode(code);
	updateItemResponseMessage.setResponseClass(ResponseClassType.ERROR);
	updateItemResponseMessage.setMessageText(message);
	return updateItemResponseMessage;
}
/**
 * @param mailItem
 * @return ItemInfoResponseMessageType
 */

public static ItemInfoResponseMessageType buildCopyItemSuccessResponse(MailItem mailItem) {
	com.microsoft.schemas.exchange.services._2006.types.ObjectFactory tObjFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
	ItemIdType itemId = new ItemIdType();
	itemId.setId(String.valueOf(mailItem.getId()));
	itemId.setChangeKey(ItemUtil.createItemChangeKey(mailItem));
    ArrayOfRealItemsType items = tObjFactory.createArrayOfRealItemsType();
    ItemType item = new ItemType();
    item.setItemId(itemId);
	items.getItemOrMessageOrCalendarItem().add(item);
	ObjectFactory objFactory = new ObjectFactory();
	ItemInfoResponseMessageType copyItemResponseMessage = objFactory.createItemInfoResponseMessageType();
	copyItemResponseMessage.setItems(items);
	copyItemResponseMessage.setResponseCode(ResponseCodeType.NO_ERROR);
	copyItemResponseMessage.setResponseClass(ResponseClassType.SUCCESS);
	return copyItemResponseMessage;
}
/**
 * 
 * @return ItemInfoResponseMessageType
 */
public static ItemInfoResponseMessageType buildDeleteItemSuccessResponse(){
    ObjectFactory objFactory = new ObjectFactory();
    ItemInfoResponseMessageType deleteItemResponseMessage = objFactory.createItemInfoResponseMessageType();
    deleteItemResponseMessage.setResponseCode(ResponseCodeType.NO_ERROR);
    deleteItemResponseMessage.setResponseClass(ResponseClassType.SUCCESS);
    return deleteItemResponseMessage;
}
/**
 * @param code
 * @param message
 * @return ItemInfoResponseMessageType
 */

public static ItemInfoResponseMessageType buildCopyItemFailureResponse(
		ResponseCodeType code, String message) {
	ObjectFactory objFactory = new ObjectFactory();
	ItemInfoResponseMessageType copyItemResponseMessage = objFactory.createItemInfoResponseMessageType();
	copyItemResponseMessage.setResponseCode(code);
	copyItemResponseMessage.setResponseClass(ResponseClassType.ERROR);
	copyItemResponseMessage.setMessageText(message);
	return copyItemResponseMessage;
}
/**
 * Returns a failure response when the item is null. Otherwise it returns the id with the
 * shared-folder owner prefix, plus a change key taken from the modified sequence.
 */
public static ItemInfoResponseMessageType buildCreateCalItemResponse(MailItem item, String folderId) {
    String ownerId = null;
    if (FolderUtil.isSharedItem(folderId)) {
        Pair<String, String> ids = FolderUtil.parseItemId(folderId);
        ownerId = ids.getFirst();
    }
    CalendarItemType itemType = new com.microsoft.schemas.exchange.services._2006.types.CalendarItemType();
    ItemIdType itemId = new ItemIdType();
    // The owner id has already been parsed before this check. A null item therefore never reaches
    // item.getId().
    if(item == null) {
       return buildCreateItemFailureResponse(ResponseCodeType.ERROR_INVALID_ITEM_FOR_OPERATION_CREATE_ITEM, "itemId not found");
    }
    if (ownerId != null) {
        itemId.setId(ownerId + "_" + item.getId());
    } else {
        itemId.setId(String.valueOf(item.getId()));
    }
    itemId.setChangeKey(String.valueOf(item.getModifiedSequence()));
    itemType.setItemId(itemId);
    return buildCreateItemSuccessResponse((ItemType)itemType);
}
/**
 * The item must not be null, because it is dereferenced without a check. The id is prefixed with
 * the owner for shared folders, as in the calendar builder.
 */
public static ItemInfoResponseMessageType buildCreateContactResponse(MailItem item, String folderId) {
    String ownerId = null;
    if (FolderUtil.isSharedItem(folderId)) {
        Pair<String, String> ids = FolderUtil.parseItemId(folderId);
        ownerId = ids.getFirst();
    }
    com.microsoft.schemas.exchange.services._2006.types.ContactItemType contactType = new com.microsoft.schemas.exchange.services._2006.types.ContactItemType();
    ItemIdType itemId = new ItemIdType();
    if (ownerId != null) {
        itemId.setId(ownerId + "_" + item.getId());
    } else {
        itemId.setId(String.valueOf(item.getId()));
    }
    itemId.setChangeKey(String.valueOf(item.getModifiedSequence()));
    contactType.setItemId(itemId);
    return buildCreateItemSuccessResponse(contactType);
}
/**
 * Tasks get the bare numeric id with no owner prefix and no change key.
 */
public static ItemInfoResponseMessageType buildCreateTaskResponse(MailItem item) {
	TaskType taskType = new com.microsoft.schemas.exchange.services._2006.types.TaskType();
    ItemIdType itemId = new ItemIdType();
    itemId.setId(String.valueOf(item.getId()));
    taskType.setItemId(itemId);
    return buildCreateItemSuccessResponse((ItemType)taskType);
}

    /**
     * The response code argument is used only on failure. A success is always NO_ERROR, and
     * neither branch sets message text.
     */
    public static ItemInfoResponseMessageType buildSendItemResponse(boolean success, ResponseCodeType message) {
        ItemInfoResponseMessageType sendResp = new ItemInfoResponseMessageType();
        if (success) {
            sendResp.setResponseClass(ResponseClassType.SUCCESS);
            sendResp.setResponseCode(ResponseCodeType.NO_ERROR);
        } else {
            sendResp.setResponseClass(ResponseClassType.ERROR);
            sendResp.setResponseCode(message);
        }
        
        return sendResp;
    }

public static ItemType buildGetItemType(boolean success, MailItem mailItem) {
    ItemType itemType = null;
    if(mailItem instanceof CalendarItem) {
        
    } else if(mailItem instanceof Contact) {
        
    }
    return itemType;
}
/**
 * Any exception from populating the item is passed straight to the caller. No failure response is
 * built here.
 */
public static ItemInfoResponseMessageType buildGetItemSuccessResponse(
        MailItem zItem, 
        int respDataType,
        int bodyRespType,
        boolean includeMimeContent,
        Account account,
        Mailbox mailbox,
        boolean nativeMacClient,
        ItemResponseShapeType respPropType,
        String id,
        String ownerId,
        short effectiveRights, String tzId) throws Exception{
    ItemIdType itemIdType = new ItemIdType();
    // This is the same owner prefix rule as the create builders. The id is joined as given, e.g.
    // "abc" and "257" give "abc_257".
    if (ownerId != null) {
        itemIdType.setId(ownerId + "_" + id);
    } else {
        itemIdType.setId(id);
    }
    itemIdType.setChangeKey(String.valueOf(zItem.getModifiedSequence()));
    com.microsoft.schemas.exchange.services._2006.types.ObjectFactory typeFactory = new com.microsoft.schemas.exchange.services._2006.types.ObjectFactory();
    ObjectFactory objFactory = new ObjectFactory();
    ItemInfoResponseMessageType getItemResponseMessage = objFactory.createItemInfoResponseMessageType();
    ArrayOfRealItemsType itemTypes = typeFactory.createArrayOfRealItemsType();
  // Populate ArrayOfRealItemsType with specific ItemType object.
    populateArrayOfRealItemsType(zItem, id, itemTypes, account, mailbox,
            respPropType, ownerId, tzId, nativeMacClient, effectiveRights,
            includeMimeContent, respDataType);
    getItemResponseMessage.setItems(itemTypes);
    getItemResponseMessage.setResponseCode(ResponseCodeType.NO_ERROR);
    getItemResponseMessage.setResponseClass(ResponseClassType.SUCCESS);
    return getItemResponseMessage;
}
}
