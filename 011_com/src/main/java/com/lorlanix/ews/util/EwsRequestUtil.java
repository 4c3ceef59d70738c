/*
 * Turns request-level folder and item id objects into plain strings and numbers. The folder
 * helpers return the folder id together with a mailbox email. The email is set only for a
 * distinguished folder that names a mailbox, and is null otherwise. The item helper splits an id
 * string into an item id, an optional prefix before an underscore and an occurrence index, where
 * -1 means no index.
 */
package com.lorlanix.ews.util;

import com.microsoft.schemas.exchange.services._2006.types.BaseFolderIdType;
import com.microsoft.schemas.exchange.services._2006.types.BaseItemIdType;
import com.microsoft.schemas.exchange.services._2006.types.DistinguishedFolderIdType;
import com.microsoft.schemas.exchange.services._2006.types.FolderIdType;
import com.microsoft.schemas.exchange.services._2006.types.ItemIdType;
import com.microsoft.schemas.exchange.services._2006.types.OccurrenceItemIdType;
import com.microsoft.schemas.exchange.services._2006.types.RecurringMasterItemIdType;
import com.microsoft.schemas.exchange.services._2006.types.TargetFolderIdType;
import com.lorlanix.common.util.Pair;

/**
 * Utility methods to extract ids of Folders, Items from the request parameters
 * 
 */
public final class EwsRequestUtil{

    public static Pair<String, String> extractFldrAndEmail(BaseFolderIdType folderType){
        Pair<String, String> data = null;
        String reqFolderId = "";
        String emailAddress = null;
        if(folderType instanceof DistinguishedFolderIdType){
            DistinguishedFolderIdType dFolderType = (DistinguishedFolderIdType) folderType;
            reqFolderId = dFolderType.getId().value();
            // The distinguished name is passed through FolderUtil.mapFolderId before it is
            // returned; getFolderId below skips this step and returns the name as sent.
            reqFolderId = FolderUtil.mapFolderId(reqFolderId);
            if(dFolderType.getMailbox() != null)
                emailAddress = dFolderType.getMailbox().getEmailAddress();
        }else{
            // Any id that is not distinguished is cast to FolderIdType, so another subtype throws
            // ClassCastException.
            FolderIdType folderIdType = (FolderIdType) folderType;
            reqFolderId = folderIdType.getId();
        }
        data = new Pair<String, String>(reqFolderId, emailAddress);
        return data;
    }

    public static String getFolderId(BaseFolderIdType folderType){
        String reqFolderId = "";
        if(folderType instanceof DistinguishedFolderIdType){
            DistinguishedFolderIdType dFolderType = (DistinguishedFolderIdType) folderType;
            reqFolderId = dFolderType.getId().value();
        }else{
            FolderIdType folderIdType = (FolderIdType) folderType;
            reqFolderId = folderIdType.getId();
        }
        return reqFolderId;
    }

    public static Pair<String, String> extractTargtFldrAndEmail(TargetFolderIdType folderType){
        Pair<String, String> data = null;
        String reqFolderId = "";
        String emailAddress = null;
        // When both are set, the distinguished id wins, mapped through FolderUtil.mapFolderId. An
        // email is only read from the distinguished form.
        if(folderType.getDistinguishedFolderId() != null){
            DistinguishedFolderIdType dIdType = folderType.getDistinguishedFolderId();
            if(dIdType.getMailbox() != null){
                emailAddress = dIdType.getMailbox().getEmailAddress();
            }
            reqFolderId = FolderUtil.mapFolderId(dIdType.getId().value());
        }else
            reqFolderId = folderType.getFolderId().getId();
        data = new Pair<String, String>(reqFolderId, emailAddress);
        return data;
    }

    public static Pair<String[], Integer> extractIdAndInstIndex(BaseItemIdType bItemId){
        String[] id = new String[2];
        int instanceIndex = -1;
        Pair<String[], Integer> data = null;
        if(bItemId instanceof OccurrenceItemIdType){
            OccurrenceItemIdType itemId = (OccurrenceItemIdType) bItemId;
            // The master id is normalised through ItemUtil.checkAndFormatId and written back into
            // the request object, so the caller's id object is changed too.
            id[0] = ItemUtil.checkAndFormatId(itemId.getRecurringMasterId());
            itemId.setRecurringMasterId(id[0]);
            instanceIndex = itemId.getInstanceIndex();
        }else if(bItemId instanceof RecurringMasterItemIdType){
            RecurringMasterItemIdType itemId = (RecurringMasterItemIdType) bItemId;
            // For a recurring-master id the occurrence id string is used as it is, and no index is
            // set.
            id[0] = itemId.getOccurrenceId();
        }else{
            ItemIdType itemId = (ItemIdType) bItemId;
            id[0] = itemId.getId();
            // Splits on dashes. With two pieces, "257-3" gives id "257" and index 3. With six
            // pieces, "a-b-c-d-e-4" gives index 4 and id "a-b-c-d-e". Any other count leaves the
            // id whole with index -1, and a non-numeric tail throws NumberFormatException.
            if(id[0].indexOf("-") != -1){
                if(id[0].split("-").length == 2){
                    String[] temp = id[0].split("-");
                    id[0] = temp[0];
                    instanceIndex = Integer.parseInt(temp[1]);
                }else if(id[0].split("-").length == 6){
                    int index = id[0].lastIndexOf('-');
                    instanceIndex = Integer.parseInt(id[0].substring(index + 1));
                    id[0] = id[0].substring(0, index);
                }
            }
        }
        // Applies to all three id forms: "acct_257" yields id[0] "257" and id[1] "acct", and
        // pieces after a second underscore are dropped. Without an underscore, id[1] stays null.
        if(id[0].indexOf("_") != -1){
            String[] temp = id[0].split("_");
            id[0] = temp[1];
            id[1] = temp[0];
        }
        data = new Pair<String[], Integer>(id, new Integer(instanceIndex));
        return data;
    }
}
