/*
 * Static helpers that translate between Exchange Web Services folder terms (distinguished folder
 * names, folder classes, change keys, effective rights) and the mailbox's numeric folder ids, item
 * types and ACLs. They also handle sync paging, tombstone listing, shared-item id parsing and
 * grantee lookup. The class keeps no state beyond its string constants, so every method can be
 * called on its own. One internal dependency ties them together: getLorlanixFolderId relies on
 * mapFolderId returning the string "-1" for any name it does not know.
 */
package com.lorlanix.ews.util;

import com.microsoft.schemas.exchange.services._2006.types.DistinguishedFolderIdType;
import com.microsoft.schemas.exchange.services._2006.types.EffectiveRightsType;
import com.microsoft.schemas.exchange.services._2006.types.ItemIdType;
import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.Pair;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AccountServiceException;
import com.lorlanix.cs.account.NamedEntry;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.mailbox.ACL;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.MailServiceException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Mountpoint;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.zimbrasync.OutOfSyncException;
import com.lorlanix.operation.ItemIdComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class FolderUtil {
    
    /**
     * These names are the cases for mapFolderId and mapFolderToMailItemType. Both "root" and
     * "msgfolderroot" resolve to the user root folder. OUTBOX_FOLDER has no case in either switch,
     * so it takes the default branch.
     */
    public final static String ROOT_FOLDER = "root";
    public final static String INBOX_FOLDER = "inbox";
    public final static String DRAFTS_FOLDER = "drafts";
    public final static String SENT_FOLDER = "sentitems";
    public final static String TRASH_FOLDER = "deleteditems";
    public final static String SPAM_FOLDER = "junkemail";
    public final static String CALENDAR_FOLDER = "calendar";
    public final static String CONTACTS_FOLDER = "contacts";
    public final static String MSGROOT_FOLDER = "msgfolderroot";
    public final static String OUTBOX_FOLDER = "outbox";
    public final static String TASKS_FOLDER = "tasks";
    

    /**
     * Returns the numeric folder id as a string, for example "inbox" gives
     * String.valueOf(Mailbox.ID_FOLDER_INBOX). Any name without a case gives "-1". Because this is
     * a switch on a String, a null id throws NullPointerException before anything is logged.
     */
    public static String mapFolderId(String id){
        int mappedId = -1;
        switch(id){
            case ROOT_FOLDER: mappedId = com.lorlanix.cs.mailbox.Mailbox.ID_FOLDER_USER_ROOT;
            break;
            case INBOX_FOLDER: mappedId = com.lorlanix.cs.mailbox.Mailbox.ID_FOLDER_INBOX;
            break;
            case TRASH_FOLDER: mappedId = com.lorlanix.cs.mailbox.Mailbox.ID_FOLDER_TRASH;
            break;
            case SPAM_FOLDER: mappedId = com.lorlanix.cs.mailbox.Mailbox.ID_FOLDER_SPAM;
            break;
            case SENT_FOLDER: mappedId = com.lorlanix.cs.mailbox.Mailbox.ID_FOLDER_SENT;
            break;
            case DRAFTS_FOLDER: mappedId = com.lorlanix.cs.mailbox.Mailbox.ID_FOLDER_DRAFTS;
            break;
            case CONTACTS_FOLDER: mappedId = com.lorlanix.cs.mailbox.Mailbox.ID_FOLDER_CONTACTS;
            break;
            case CALENDAR_FOLDER: mappedId = com.lorlanix.cs.mailbox.Mailbox.ID_FOLDER_CALENDAR;
            break;
            case MSGROOT_FOLDER: mappedId = com.lorlanix.cs.mailbox.Mailbox.ID_FOLDER_USER_ROOT;
            break;
            case TASKS_FOLDER: mappedId = com.lorlanix.cs.mailbox.Mailbox.ID_FOLDER_TASKS;
            break;
            default: 
                mappedId = -1; 
            break;
        }
        if(LorlanixLog.ews.isDebugEnabled()){
            LorlanixLog.ews.debug("FolderId: " + id + " was mapped to lorlanix id: " + mappedId);
        }
        return String.valueOf(mappedId);
        
    }
    
    /**
     * Calendar maps to an empty string and contacts to the CONTACT type's string form. Every other
     * folder id, system or custom, gets "view".
     */
    public static String mapToLorlanixFolderView(int type){
        String folderView = "view";
        switch(type){
            case Mailbox.ID_FOLDER_CALENDAR: folderView = "";
            break;
            case Mailbox.ID_FOLDER_CONTACTS: folderView = MailItem.Type.CONTACT.toString();
            break;
            default: folderView = "view";
            break;
        }
        return folderView;
    }
    
    /**
     * Matching is a case-sensitive prefix test, so "nokia..." does not match, and a null
     * deviceType throws NullPointerException. isRoadSync below behaves the same way.
     */
    public static boolean isNokia(String deviceType){
        return deviceType.startsWith("Nokia") || deviceType.startsWith("IMEI");
    }
    
    public static boolean isRoadSync(String deviceType){
        return deviceType.startsWith("RoadSyncClient");
    }
    
    /**
     * Only the three listed values get a specific class. Any other int, including negatives, falls
     * through to "Email".
     */
    public static String getCollectionClassByType(int type) {
        String response = "";
        switch (type){
            case 6: response = "Contacts";
                break;
            case 11: response = "Calendar";
                break;
            case 15: response = "Tasks";
                break;
            default: response = "Email";
                break;
        }
        return response;
    }
    
    /**
     * Resolves the item type in two stages: first by known distinguished name, then by treating id
     * as a numeric folder id in mbox. Only the second stage reads mbox.
     */
    public static MailItem.Type mapFolderToMailItemType(String id, Mailbox mbox){
        MailItem.Type type = MailItem.Type.UNKNOWN;
        switch(id){
            case ROOT_FOLDER: type = MailItem.Type.FOLDER;
                break;
            case INBOX_FOLDER: type = MailItem.Type.MESSAGE;
                break;
            case SPAM_FOLDER: type = MailItem.Type.MESSAGE;
                break;
            case SENT_FOLDER: type = MailItem.Type.MESSAGE;
                break;
            case DRAFTS_FOLDER: type = MailItem.Type.MESSAGE;
                break;
            case CONTACTS_FOLDER: type = MailItem.Type.CONTACT;
                break;
            case CALENDAR_FOLDER: type = MailItem.Type.APPOINTMENT;
                break;
            case MSGROOT_FOLDER: type = MailItem.Type.FOLDER;
                break;
            case TASKS_FOLDER: type = MailItem.Type.TASK;
                break;
            default: 
                type = MailItem.Type.UNKNOWN;
                break;
        }
        // Names absent from the switch land here. For example, "deleteditems" fails
        // Integer.valueOf, the NumberFormatException is logged at debug level, and UNKNOWN is
        // returned.
        if(type == MailItem.Type.UNKNOWN){
            //try to find out the itemtype by the folderId here
            try {
                int folderId = Integer.valueOf(id);
                Folder folder = mbox.getFolderById(mbox.getOperationContext(), folderId);
                // Folders whose view is conversation or unknown are reported as message folders,
                // so a mail folder never comes back as CONVERSATION.
                type = folder.getDefaultView(); 
                if (type == MailItem.Type.CONVERSATION || type == MailItem.Type.UNKNOWN)
                    type = MailItem.Type.MESSAGE;
            }
            catch (NumberFormatException nfe){
                LorlanixLog.ews.debug("could not find item type for folderId %s", id);
            }
            catch (ServiceException e) {
                LorlanixLog.ews.warn("ServiceException finding folderId %s", id, e);
            }
        }
        return type;
    }

    /**
     * Entries that are not decimal integers are logged and skipped rather than failing the whole
     * call. The Set collapses duplicates, so the ids "12", "12" and "abc" yield {12}.
     */
    public static Set<Integer> convertToZIdList(List<ItemIdType> ignoreIdList) {
        Set<Integer> ignoredList = new HashSet<Integer>();
        for (ItemIdType id : ignoreIdList) {
            try { 
                int ignore = Integer.parseInt(id.getId());
                ignoredList.add(ignore);
            } catch (NumberFormatException e) {
                LorlanixLog.ews.info("Error parsing item Id" + id.getId());
            }
        }
        return ignoredList;
    }

    /**
     * System folders are classed by their fixed id first. Every other folder, including trash, is
     * classed by its default view, and any view other than contact, appointment or task becomes
     * "IPF.Note".
     */
    public static String getFolderClass(Folder lorlanixFolder) {
        String folderClass = null;
        int type = lorlanixFolder.getId();
        switch (type) {
        case Mailbox.ID_FOLDER_DRAFTS:
        case Mailbox.ID_FOLDER_INBOX:
        case Mailbox.ID_FOLDER_SENT:
        case Mailbox.ID_FOLDER_SPAM:
            folderClass = "IPF.Note";
            break;
        case Mailbox.ID_FOLDER_CALENDAR:
            folderClass = "IPF.Appointment";
            break;
        case Mailbox.ID_FOLDER_CONTACTS:
            folderClass =  "IPF.Contact";
            break;
        case Mailbox.ID_FOLDER_TASKS:
            folderClass = "IPF.Task";
            break;
        default:
            MailItem.Type view = lorlanixFolder.getDefaultView();
            switch (view) {
            case CONTACT:
                folderClass =  "IPF.Contact";
                break;
            case APPOINTMENT:
                folderClass = "IPF.Appointment";
                break;
            case TASK:
                folderClass = "IPF.Task";
                break;
            default:
                folderClass = "IPF.Note";
                break;
            }
            break;
        }
        return folderClass;
    }

    /**
     * The key joins the folder id and its modified sequence, so folder 257 at sequence 1043 gives
     * "257_1043". The key changes whenever the folder's modified sequence changes.
     */
    public static String createChangeKey(Folder lorlanixFolder) {
        String key = lorlanixFolder.getId() + "_" + lorlanixFolder.getModifiedSequence();
        return key;
    }

    /**
     * Item keys have three parts instead of two: id, saved sequence and modified sequence, as in
     * "300_12_40". A change to either sequence produces a new key.
     */
    public static String createChangeKey(MailItem mailItem) {
        String key = mailItem.getId() + "_" + mailItem.getSavedSequence() + "_" + mailItem.getModifiedSequence();        
        return key;
    }
    
    /**
     * Returns the ids of items deleted since the lastSync sequence. When the mailbox can no longer
     * answer for that point, signalled by MUST_RESYNC, the error is converted to
     * OutOfSyncException so the caller can start a full resync. All other ServiceExceptions
     * propagate unchanged.
     */
    public static List<Integer> listTombstones(Mailbox mbox, int lastSync)throws OutOfSyncException,ServiceException {
        List<Integer> tombstones = null;
        try{
            tombstones = mbox.getTombstones(lastSync).getAllIds();

        }catch(ServiceException x){
            if (x instanceof MailServiceException && MailServiceException.MUST_RESYNC.equals(x.getCode())) {
                LorlanixLog.sync.warn("Client last sync: " + lastSync
                        + " is too old; client must resync");
                throw new OutOfSyncException();
            }else{
                throw x;
            }
        }
        return tombstones;
    }
    
    /**
     * Any non-zero rights mask granted on the mountpoint's ACL counts as access, whatever the
     * individual bits are.
     */
    public static boolean checkUserHasAccess(String emailAddress,Mountpoint mountpoint) throws ServiceException {
        Provisioning prov = Provisioning.getInstance();
        Account delegateAccount = prov.get( Key.AccountBy.name, emailAddress);
        // check if user has shared the folder with delegate/user 
        short rights = mountpoint.getACL().getGrantedRights(delegateAccount);
        if (rights == 0) {
            return false;
        }
        return true;
    }
    
    /**
     * An id counts as shared only if the text before its first underscore parses as a UUID. For
     * example, "<uuid>_257" is true, while "257_300", an id with no underscore, and null or empty
     * ids are all false.
     */
    public static boolean isSharedItem(String id) {
        boolean isValid = false;
        if(StringUtil.isNullOrEmpty(id)) {
            return isValid;  
        }
        if (id.indexOf("_") != -1) {
            //A shared item Id starts with the owner's account UUID
            int index = id.indexOf("_");
            String temp = id.substring(0, index);
            try {
                UUID.fromString(temp);
                isValid = true;
            } catch (IllegalArgumentException e) {
                isValid = false;  
            }
        }
        return isValid;
    }
    
    /**
     * Splits only at the first underscore, so later underscores stay in the second part: "a_b_c"
     * gives ("a", "b_c"). An id with no underscore returns null, and a null id throws
     * NullPointerException.
     */
    public static Pair<String, String> parseItemId(String id){
        Pair<String, String> fldrIds = null;
        String[] temp = new String[2];
        if (id.indexOf("_") != -1) {
            //Pick the folderId and itemId from the recvd. shared item Id
            int index = id.indexOf("_");
            temp[0] = id.substring(0, index);
            temp[1] = id.substring(index + 1);
            fldrIds = new Pair(temp[0],temp[1]);
         }  
        return fldrIds;
    }
    
    /**
     * True only when ItemUtil.getAccountId returns a non-empty id that differs, ignoring case,
     * from the given account's id. An empty address or an unresolved owner yields false.
     */
    public static boolean isReqForMountpt(Account account,String emailAddress) throws ServiceException{
        String ownerAcctId;
        if(!StringUtil.isNullOrEmpty(emailAddress)){
                ownerAcctId = ItemUtil.getAccountId(emailAddress);
                if(!StringUtil.isNullOrEmpty(ownerAcctId))
                if(!ownerAcctId.equalsIgnoreCase(account.getId()))
                        return true;
        }
        return false;
    }
    
    /**
     * Pages through itemIdList in chunks of maxLimit, resuming after lastReturnedId, where -1
     * means start from the beginning. Apart from that first-page case, the caller's list is sorted
     * in place by ItemIdComparator, and the returned sublist is a view backed by it.
     */
    public static Pair<List<Integer>, Boolean> getListofItemIdsToBeReturned(List<Integer> itemIdList,
            int maxLimit,int lastReturnedId ){
        
        List<Integer> subList;
        if(itemIdList.size() > maxLimit) {
            boolean hasMoreItems = false;
            Collections.sort(itemIdList, new ItemIdComparator());
            int startIndex = 0;
            int endIndex = maxLimit;
            // With 10 ids and maxLimit 4: the first call returns indexes 0 to 3 with true. If
            // lastReturnedId sits at index 3, the call returns 4 to 7 with true. If it sits at
            // index 7, 8 + 4 is not below 10, so the call returns 8 to 9 with false.
            if (lastReturnedId != -1){
                // indexOf compares with equals, not the comparator. An id that is not in the list
                // gives -1, so paging restarts from index 0.
                startIndex = itemIdList.indexOf(lastReturnedId) + 1;
                if (startIndex + maxLimit < itemIdList.size()){
                    endIndex = startIndex + maxLimit;
                    hasMoreItems = true;
                }
                else endIndex = itemIdList.size();
            }
            else if (startIndex + maxLimit < itemIdList.size())
                hasMoreItems = true;
            
            subList = itemIdList.subList(startIndex, endIndex);
            return new Pair(subList, hasMoreItems);
        } else {
            // when the sync was performed from the client i.e. the SyncState is empty/null
            // start returning items from the first item.
            // else start returning from the next item from the client's Sync state.
            if (lastReturnedId == -1)
                return new Pair(itemIdList, false);
            // When everything fits in one page, the items after lastReturnedId are returned and
            // hasMore is always false. If lastReturnedId is the last element, the result is the
            // empty range from size to size.
            Collections.sort(itemIdList, new ItemIdComparator());
            int index = itemIdList.indexOf(lastReturnedId);
            subList = null;
            if(index + 1  <=  itemIdList.size())
                subList = itemIdList.subList(index + 1,itemIdList.size());    
            else {
                subList = new ArrayList<Integer>();
                LorlanixLog.ews.debug("getListofItemIdsToBeReturned: return emtpy list ");
            }
            return new Pair(subList, false);
        }
    }

    /**
     * Get local or remote owner's folderId based on passed folderId
     * @param ownerId Owner ID.
     * @param folderId passed parent folderId.
     * @param folderList Owner's folders list.
     * @param isLocal Local or remote folderId passed
     * @param ownerMailbox Owner's mailbox.
     * @param octxt OperationContext.
     * @param view type of view like contacts/tasks/others
     * @return Local/remote folderId for custom items.
     * @exception ServiceException
     */
    public static int getTargetFolderForStoringCustomMetaData(String ownerId, String folderId, List<Folder> folderList,
            boolean isLocal, Mailbox ownerMailbox, OperationContext octxt, MailItem.Type view) throws ServiceException {

        int mtptId = -1;
        // A non-numeric folderId throws NumberFormatException here, before any folder is searched.
        int intFldrId = Integer.parseInt(folderId);
        Folder folder;

        /*
         * Target location can be remote account or local account.
         * In remote parent folder should be mtpt of parent customised folder of  owner's mailbox.
         * In local parent folder should be same folder id under account folder in same mailbox.
         */

        /*
         * Find mtpt of ownerAccount's same folder under target account's mailbox
         * e.g. delegate creating contacts in someOther ownerAccount, then get mailbox of someOther owner
         * and find mtpt id of the someOther owner account's conatcts folder.
         */
        if (!folderList.isEmpty()) {
            // Takes the first mountpoint whose remote folder id and owner id both match. A custom
            // folder id alone is not enough, because different owners can reuse the same number.
            Iterator<Folder> itr = folderList.iterator();
            while (itr.hasNext()) {
                folder = itr.next();
                if (folder instanceof Mountpoint) {
                    Mountpoint mtpt = (Mountpoint)folder;
                    // check id and ownerId. Even though we find custom folder id, we should check for owner id as well.
                    if ((mtpt.getRemoteId() == intFldrId)
                            && (mtpt.getOwnerId().equals(ownerId))) {
                        mtptId = mtpt.getId(); // this would be mtpt id
                        break;
                    }
                }
            }
        }
        /*
         * If folders list does  not contains mtpt for ownerAccountId.contacts folder
         * the record item in same contacts folder id present in owner account.
         * i.e if owner account has contact folder myFolder 12345, then delegate create any other have same 12345 folderId.
         */
        if ((mtptId == -1) && isLocal){
            // Local fallback: reads the owner's folder with the same id and maps its default view
            // to the matching system folder. Any other view, such as message, resolves to the
            // inbox.
            mtptId = Mailbox.ID_FOLDER_INBOX;
            folder = ownerMailbox.getFolderById(octxt,Integer.parseInt(folderId));
            MailItem.Type defaultView = folder.getDefaultView();
            if (defaultView == MailItem.Type.APPOINTMENT)
                 mtptId = Mailbox.ID_FOLDER_CALENDAR;
            else if (defaultView == MailItem.Type.CONTACT)
                mtptId = Mailbox.ID_FOLDER_CONTACTS;
            else if (defaultView == MailItem.Type.TASK)
                mtptId = Mailbox.ID_FOLDER_TASKS;
        } else if((mtptId == -1) && !isLocal){

        /*
         * Else find type of custom item and initialise with same 
         * corresponding folder of owner account.
         * i.e if its contact object, then store in default contact folder of owner account.
         */
            mtptId = Mailbox.ID_FOLDER_INBOX; 
            // Remote fallback: uses the caller-supplied view instead of reading a folder. For
            // example, CONTACT gives ID_FOLDER_CONTACTS and null gives the inbox.
            if(view == MailItem.Type.APPOINTMENT)
                mtptId = Mailbox.ID_FOLDER_CALENDAR;
            else if(view == MailItem.Type.CONTACT)
                mtptId = Mailbox.ID_FOLDER_CONTACTS;
            else if(view == MailItem.Type.TASK)
                mtptId = Mailbox.ID_FOLDER_TASKS;
        }
        return mtptId;
    }

    /**
     * Tries an account first and a group second, using the lookup key named by type. Any type
     * other than "id" or "name" skips lookup entirely and ends in NO_SUCH_ACCOUNT, while a null
     * type throws NullPointerException.
     */
    public static NamedEntry lookupGrantee(String grantee, String type) throws ServiceException {
        Provisioning prov = Provisioning.getInstance();
        Object o = null;
        if (type.equals("id")) {
            o = prov.get(Key.AccountBy.id, grantee);
            if (o == null)
                o = prov.getGroup(Key.DistributionListBy.id, grantee);
        }   else if (type.equals("name")) {  //check name type
            o = prov.get(Key.AccountBy.name, grantee);
            if (o == null)
                o = prov.getGroup(Key.DistributionListBy.name, grantee);

        } // for other types, lets go with default value of null
        if (o != null) 
            return (NamedEntry)o;
        throw AccountServiceException.NO_SUCH_ACCOUNT(grantee);
    }
    
    /**
     * Returns null for a null argument, a null name, or any name mapFolderId does not know, so
     * callers never see the "-1" marker.
     */
    public static String getLorlanixFolderId(DistinguishedFolderIdType dFolderType){
        String folderId = null;
        if(dFolderType != null && dFolderType.getId() != null){
            String distFolderId = dFolderType.getId().value();
            folderId = FolderUtil.mapFolderId(distFolderId);
            if(folderId.equals("-1"))
                folderId = null;
            LorlanixLog.ews.debug("Distinguished folder %s was mappedd to %s",distFolderId,folderId);
        }
        return folderId;
    }
    
    /**
     * When the sharee is the owner, all six rights flags are set. Otherwise the flags are filled
     * by EwsResponseUtil.setEffectiveRights from the folder's effective ACL and the sharee id,
     * which is called even when that ACL is null.
     */
    public static EffectiveRightsType setEffectiveRightsForFolder(String ownerId, String shareeId, Folder zFolder) {
        
        EffectiveRightsType effRightsType = new EffectiveRightsType();
        LorlanixLog.soap.debug("Effective rights for %s, owner is %s and sharee is: %s ", zFolder.getId(), ownerId,
                shareeId);
        if (ownerId.equals(shareeId)) {
            effRightsType.setCreateAssociated(true);
            effRightsType.setCreateContents(true);
            effRightsType.setCreateHierarchy(true);
            effRightsType.setDelete(true);
            effRightsType.setModify(true);
            effRightsType.setRead(true);
        } else {
            ACL acl = zFolder.getEffectiveACL();
            LorlanixLog.soap.info("ACL" + acl + " acl size:" + zFolder.getACLGrants().size());
            if (acl != null) {
                Account authAcct;
                try {
                    // The account lookup and granted-rights mask in this block feed only the debug
                    // log. A ServiceException here is logged, and execution still reaches the
                    // setEffectiveRights call.
                    authAcct = Provisioning.getInstance().get(Key.AccountBy.id, shareeId);
                    short rights = acl.getGrantedRights(authAcct);
                    LorlanixLog.soap.debug("Rights: " + ACL.rightsToString(rights));

                } catch (ServiceException e) {
                    LorlanixLog.soap.debug("Error fetching ACLS for folder: %s", zFolder.getId());
                }
            }
            EwsResponseUtil.setEffectiveRights(acl, effRightsType, shareeId);
        }
        return effRightsType;
    }
}
