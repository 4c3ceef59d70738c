/*
 * Admin handler that reports, as text, the server's sync state for one device of one account. It
 * resolves the account from the request, takes its mailbox, then reads from SyncStateCache either
 * the folder sync state or the state of one collection. The state's text goes into a syncState
 * element. It can be followed by the items the server assumes are on the device, or by whether one
 * given item is. If no state could be read, the element is empty.
 */
package com.lorlanix.zimbrasync.service.admin;

import com.lorlanix.common.account.Key;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SyncAdminConstants;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.AccountServiceException;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.account.accesscontrol.AdminRight;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.MailboxManager;
import com.lorlanix.cs.service.NetworkDocumentHandler;
import com.lorlanix.soap.LorlanixSoapContext;
import com.lorlanix.zimbrasync.commands.CollectionSync;
import com.lorlanix.zimbrasync.commands.SyncState;
import com.lorlanix.zimbrasync.commands.SyncStateCache;

import java.util.Map;

/**
 * @zm-service-admin-desc Gets SyncState for the device
 */
public class GetSyncState extends NetworkDocumentHandler {
    
    /**
     * Returned from getProxiedAccountElementPath so the base handler finds the account under the
     * "account" element.
     */
    private static final String[] TARGET_ACCOUNT_PATH = new String[] {"account"};
    @Override
    protected String[] getProxiedAccountElementPath() {
        return TARGET_ACCOUNT_PATH;
    }

    public Element handleNetworkRequest(Element request, Map<String, Object> context) throws ServiceException {
                
        LorlanixSoapContext zsc = getLorlanixSoapContext(context);
        checkRight(zsc, context, null, AdminRight.PR_SYSTEM_ADMIN_ONLY);
        Element response = zsc.createElement(SyncAdminConstants.GET_SYNC_STATE_RESPONSE);
        Element accountElement = request.getElement("account");
        String key = accountElement.getAttribute("by");
        String value = accountElement.getText();
        // The by attribute picks how the text is matched; an account that is not found ends the
        // request with NO_SUCH_ACCOUNT.
        Account deviceAccount = Provisioning.getInstance().get(Key.AccountBy.fromString(key), value, zsc.getAuthToken());
        if (deviceAccount == null)
            throw AccountServiceException.NO_SUCH_ACCOUNT(value);
        Mailbox mbox = MailboxManager.getInstance().getMailboxByAccount(deviceAccount);
        Element deviceElement = request.getElement("device");
        String deviceId =  deviceElement.getAttribute("id");

        Element folderElement = request.getOptionalElement("folder");
        Element ids = request.getOptionalElement("item");
        SyncState syncState = null;
        boolean isToPrintOnDeviceItems = false;
        String folderId = "";
        CollectionSync.CollectionClass folderClass = CollectionSync.CollectionClass.Email;
        int itemId = 0;
        // Without a folder element the device's folder sync state is read and showItems stays
        // false, though an item id can still be checked.
        if (folderElement == null) {// default
            try {
                syncState = SyncStateCache.getInstance().getFolderSyncState(null, mbox, deviceId, false);
            } catch (Exception ex) {
                // no sync state available; an empty one is returned
            }
        } else {
            folderId = folderElement.getAttribute("id");
            // The class defaults to Email; a value that is no CollectionClass name makes valueOf
            // throw IllegalArgumentException. The cache key is the class, a colon and the folder
            // id.
            folderClass = CollectionSync.CollectionClass.valueOf(folderElement.getAttribute("class", CollectionSync.CollectionClass.Email.name()));
            isToPrintOnDeviceItems = folderElement.getAttributeBool("showItems", false);
            try {
                syncState = SyncStateCache.getInstance().get(null, mbox, deviceId, folderClass.toString()+ ":" + folderId);
            } catch (Exception ex) {
                // no sync state available; an empty one is returned
            }
        }
        
        if (ids != null) {
            // An id of 0, also the result when item or its id is missing, means no single item is
            // checked.
            itemId = ids.getAttributeInt("id", 0);
        }
        
        Element syncStateResp = response.addElement("syncState");        
        if (syncState != null) {
            StringBuilder buf = new StringBuilder();
            buf.append(syncState.toString());
            // showItems wins over an item id: when both are given, the full list of assumed
            // on-device item ids is printed and the single item is not checked.
            if (isToPrintOnDeviceItems) {
                buf.append("\n\tOnDevice Items: (server assumes ").append(syncState.getAssumedOnClientItemIds().size()).append(" items)")
                        .append(syncState.getAssumedOnClientItemIds().toString()).append("\n");
            } else if (itemId != 0) {
                buf.append("\n\tOnDevice: ").append(syncState.isItemAssumedOnDevice(itemId)).append("\n");
            }
            syncStateResp.addAttribute("syncState", buf.toString(), Element.Disposition.CONTENT);
        } else {
            // The element is always added, empty when no state was found or reading it threw.
            syncStateResp.addAttribute("syncState", "", Element.Disposition.CONTENT);
        }
        return response;
    }
     
}
