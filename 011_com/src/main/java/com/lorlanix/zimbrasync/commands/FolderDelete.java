/*
 * Handles a device's request to delete a folder by its server id. parseRequest reads the sync key
 * and id, and process checks the key against the cached folder sync state. process then deletes
 * the folder under a mailbox write lock, records the deletion and forces a new sync state version.
 * encodeResponse returns the status and, on success, the new sync key, committing the sync state
 * only then. Status 9 marks a bad or stale key and 2 a failed delete.
 */
package com.lorlanix.zimbrasync.commands;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.zimbrasync.OutOfSyncException;
import com.lorlanix.zimbrasync.SyncRequest;
import com.lorlanix.zimbrasync.LorlanixSyncCommand;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.data.ProtocolVersion;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public class FolderDelete extends LorlanixSyncCommand {
    /**
     * Folder sync state for this device; committed in encodeResponse only when the delete
     * succeeded.
     */
    private SyncState syncState;
    private String clientKey;
    private String serverKey;
    private String serverId;

    public FolderDelete(OperationContext octxt, Mailbox mbox, String deviceId, String deviceType,
            ProtocolVersion protocolVersion) throws ServiceException {
        super(octxt, mbox, deviceId, deviceType, protocolVersion);
    }

    @Override
    public void process(HttpServletRequest req, SyncRequest syncReq) throws LorlanixSyncException, ServiceException {
        SyncKey syncKey = null;

        // Sync key parsing
        try {
            syncKey = new SyncKey(clientKey, mbox, 0, deviceId);
            // A key that can't be parsed or doesn't match the cached state gives status 9 before
            // any delete is tried.
            syncState = SyncStateCache.getInstance().getFolderSyncState(octxt, mbox, deviceId, syncKey.isFirstSync());
            syncState.checkClientSyncKey(syncKey.getClientSyncKey());
        } catch (InvalidSyncKeyException x) {
            status = 9;
            return;
        } catch (OutOfSyncException x) {
            status = 9;
            return;
        }

        // The server id must be a decimal folder id, or parseInt throws NumberFormatException.
        int folderId = Integer.parseInt(serverId);
        int updatedSyncStateModSeq = syncState.getModSeqConfirmed();
        boolean hasServerChanges = false;
        
        try {
            // The change check, the delete and the sync state record all run under one write lock.
            mbox.lock.lock(true);
            hasServerChanges = mbox.getModifiedFolders(updatedSyncStateModSeq).size() > 0;
            mbox.delete(octxt, folderId, MailItem.Type.FOLDER);
            syncState.addFolderDelete(folderId);
            // When other folder changes are pending, the confirmed modseq is kept so they are
            // still sent at the next folder sync. Otherwise it advances to the last change id,
            // which includes this delete.
            if (!hasServerChanges) {
               updatedSyncStateModSeq = mbox.getLastChangeID();
            }
        } catch (ServiceException x) {
            LorlanixLog.sync.warn("Can't delete folder=%d", folderId, x);
            // Any ServiceException from the lookup or delete gives status 2, and no new sync key
            // is produced.
            this.status = 2;
            return;
        } finally {
           mbox.lock.release();
        }
        
        // Forces a new sync state version at the chosen modseq and derives the returned sync key
        // from it.
        int newVersion = syncState.forceUpdateSyncState(updatedSyncStateModSeq, CollectionSync.FilterType.PAST_ALL);
        serverKey = syncKey.getServerKey(newVersion);
    }

    @Override
    public void parseRequest(BinaryParser parser) throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        parser.openTag("FolderHierarchy", "FolderDelete");
        clientKey = parser.nextTextElement("FolderHierarchy", "SyncKey");
        serverId = parser.nextTextElement("FolderHierarchy", "ServerId");
        parser.closeTag();
    }

    @Override
    public void encodeResponse(BinarySerializer serializer) throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        serializer.openTag("FolderHierarchy", "FolderDelete");
        serializer.integerElement("FolderHierarchy", "Status", status);
        // The new key is written and the sync state committed only when the delete succeeded.
        if (status == 1) {
            serializer.textElement("FolderHierarchy", "SyncKey", serverKey);
            if (syncState != null) {
                syncState.commit();
            }
        }
        serializer.closeTag();
    }
}
