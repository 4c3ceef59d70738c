/*
 * Handles a device's request to create a mail folder. parseRequest fills the key, parent, name and
 * type fields, and process validates the sync key against the device's cached folder sync state.
 * process then creates the folder under a mailbox write lock and forces a new sync state version.
 * encodeResponse writes the status and, on success, the new sync key and folder id, and commits
 * the sync state only then. Status 9 marks a bad or stale key, 3 a parent inside Drafts, and 2 a
 * failed create.
 */
package com.lorlanix.zimbrasync.commands;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.zimbrasync.OutOfSyncException;
import com.lorlanix.zimbrasync.SyncRequest;
import com.lorlanix.zimbrasync.LorlanixSyncCommand;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.data.FolderType;
import com.lorlanix.zimbrasync.data.ProtocolVersion;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public class FolderCreate extends LorlanixSyncCommand {
    /**
     * Folder sync state for this device: loaded in process and committed in encodeResponse only on
     * success.
     */
    private SyncState syncState;
    private String clientKey;
    /**
     * serverKey and serverId are outputs of process read by encodeResponse; both stay null when
     * process returns early.
     */
    private String serverKey;
    private String serverId; 
    private String parentId;
    private String displayName;
    /**
     * Folder type number from the request, mapped through FolderType to a mail item view.
     */
    private int type;
    
    public FolderCreate(OperationContext octxt, Mailbox mailbox, String deviceId, String deviceType,
            ProtocolVersion protocolVersion) throws ServiceException {
        super(octxt, mailbox, deviceId, deviceType, protocolVersion);
    }

    @Override
    public void process(HttpServletRequest req, SyncRequest syncReq) throws LorlanixSyncException, ServiceException {
    	SyncKey syncKey = null;
    	
    	// Sync key parsing
    	
    	try {
            // A key that can't be parsed or doesn't match the cached state gives status 9 before
            // anything in the mailbox changes.
            syncKey = new SyncKey(clientKey, mbox, 0, deviceId);
            syncState = SyncStateCache.getInstance().getFolderSyncState(octxt, mbox, deviceId, syncKey.isFirstSync());
            syncState.checkClientSyncKey(syncKey.getClientSyncKey());
        } catch (InvalidSyncKeyException x) {
        	status = 9;
            return;
        } catch (OutOfSyncException x) {
        	status = 9;
            return;
        }
        
        int updatedStateModSeq = syncState.getModSeqConfirmed();
        boolean hasServerChanges = false;
        boolean locked = false;
        
        try {
    		// A parent id of 0 is mapped to the user root folder.
    		int parentFolderId = Integer.parseInt(parentId);
    		if(parentFolderId == 0)
    			parentFolderId = Mailbox.ID_FOLDER_USER_ROOT;
    		
    		Folder parentFolder = mbox.getFolderById(octxt, parentFolderId);
    		
    		// Folders directly under the root need no further checks
    		if(parentFolderId != Mailbox.ID_FOLDER_USER_ROOT) {
    			Folder draftFolder = mbox.getFolderById(octxt, Mailbox.ID_FOLDER_DRAFTS);
    			
    			/* Can't create folders under the Drafts folder or any of its subfolders (in case if the user tries to create a folder
    			 * as a child of the Drafts folder through the phone).
    			 */
    			
    			if(parentFolderId == Mailbox.ID_FOLDER_DRAFTS || draftFolder.isDescendant(parentFolder)) {
    				this.status = 3;
    				return;
    			}
    		}
    		
    		// Determining folder type
    		MailItem.Type defaultView = FolderType.getFolderType(type).getZMailItemType();
    		
    		// When the requested type maps to no specific view, the new folder inherits the parent
    		// folder's default view.
    		if(defaultView == MailItem.Type.UNKNOWN)
    			defaultView = parentFolder.getDefaultView();
    		
    		Folder.FolderOptions fopt = new Folder.FolderOptions().setDefaultView(defaultView);
    		// The check for other folder changes and the create run under one write lock, so no
    		// other change can land between them.
    		mbox.lock.lock(true);
    		locked = true;
           hasServerChanges = mbox.getModifiedFolders(updatedStateModSeq).size() > 0;
    		Folder folder = mbox.createFolder(octxt, displayName, parentFolderId, fopt);
           // If folders had already changed since the confirmed modseq, the old modseq is kept so
           // those changes are still reported at the next folder sync. Otherwise it moves to the
           // last change id, which covers this create.
           if (!hasServerChanges) {
              updatedStateModSeq = mbox.getLastChangeID();
           }
        	serverId = Integer.toString(folder.getId());
        	
        	// Registers the new folder id and its modified sequence in the device's sync state.
        	syncState.addFolder(folder.getId(), folder.getModifiedSequence());
        } 
        
        
        catch (ServiceException x) {
            // Any ServiceException in the block, including from the folder lookups or
            // createFolder, gives status 2 and no new sync key.
            LorlanixLog.sync.warn("Can't create folder: parent=" + parentId + "; name=" + displayName, x);
            this.status = 2;
            return;
        } finally {
           // Releases the lock only if it was taken, since failures before lock() also pass
           // through this finally.
           if (locked) {
              mbox.lock.release();
           }
        }
        // Forces a new sync state version at the chosen modseq; the sync key sent back is derived
        // from that version.
        int newVersion = syncState.forceUpdateSyncState(updatedStateModSeq, CollectionSync.FilterType.PAST_ALL);
        serverKey = syncKey.getServerKey(newVersion);
    }

    @Override
    public void parseRequest(BinaryParser parser) throws LorlanixSyncException, BinaryCodecException, IOException {
        // Reads the four child elements one after another in this order.
        parser.openTag("FolderHierarchy", "FolderCreate");
        clientKey = parser.nextTextElement("FolderHierarchy", "SyncKey");
        parentId = parser.nextTextElement("FolderHierarchy", "ParentId");
        displayName = parser.nextTextElement("FolderHierarchy", "DisplayName");
        type = parser.nextIntegerElement("FolderHierarchy", "Type");
        parser.closeTag();
    }

    @Override
    public void encodeResponse(BinarySerializer serializer) throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
    	serializer.openTag("FolderHierarchy", "FolderCreate");
    	serializer.integerElement("FolderHierarchy", "Status", status);
    	// The sync state is committed here, while the response is written, and only when the
    	// create succeeded and a key was produced.
    	if (status == 1 && serverKey != null) {
    		serializer.textElement("FolderHierarchy", "SyncKey", serverKey);
        	serializer.textElement("FolderHierarchy", "ServerId", serverId);
        	if (syncState != null) {
        	    syncState.commit();
        	}
    	}
    	
    	serializer.closeTag();
    }
}
