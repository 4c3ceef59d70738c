package com.lorlanix.zimbrasync.commands;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.MailServiceException;
import com.lorlanix.cs.mailbox.MailServiceException.NoSuchItemException;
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

/**
 * Handles a FolderHierarchy FolderUpdate request: renames a folder and puts it under the given
 * parent. Status 9 means the sync key was rejected, 10 that an id is not a number, 4 that the
 * folder does not exist, 3 that it is one the mailbox keeps for itself, 5 that the parent does not
 * exist, 2 that the parent already holds a folder of that name, and 6 that the update failed.
 */
public class FolderUpdate extends LorlanixSyncCommand {
    private SyncState syncState;
    private String clientKey;
    private String serverKey;
    private String serverId;
    private String parentId;
    private String displayName;

    public FolderUpdate(OperationContext octxt, Mailbox mbox, String deviceId, String deviceType,
            ProtocolVersion protocolVersion) throws ServiceException {
        super(octxt, mbox, deviceId, deviceType, protocolVersion);
    }

    @Override
    public void process(HttpServletRequest req, SyncRequest syncReq) throws LorlanixSyncException, ServiceException {
        SyncKey syncKey = null;

        // Sync key parsing
        try {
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

        int folderId;
        int parentFolderId;
        try {
            folderId = Integer.parseInt(serverId);
            parentFolderId = Integer.parseInt(parentId);
        } catch (NumberFormatException x) {
            status = 10;
            return;
        }
        // A parent id of 0 stands for the user root.
        if (parentFolderId == 0)
            parentFolderId = Mailbox.ID_FOLDER_USER_ROOT;

        try {
            mbox.getFolderById(octxt, folderId);
        } catch (NoSuchItemException x) {
            status = 4;
            return;
        }
        if (folderId < Mailbox.FIRST_USER_ID) {
            status = 3;
            return;
        }
        try {
            mbox.getFolderById(octxt, parentFolderId);
        } catch (NoSuchItemException x) {
            status = 5;
            return;
        }

        int updatedStateModSeq = syncState.getModSeqConfirmed();
        boolean hasServerChanges = false;
        try {
            // As in FolderCreate, the baseline moves to the last change id only when no other
            // folder changed since the confirmed modseq, and the folder's own modseq is recorded
            // so the next FolderSync does not send the device its own update.
            mbox.lock.lock(true);
            hasServerChanges = mbox.getModifiedFolders(updatedStateModSeq).size() > 0;
            mbox.rename(octxt, folderId, MailItem.Type.FOLDER, displayName, parentFolderId);
            if (!hasServerChanges) {
                updatedStateModSeq = mbox.getLastChangeID();
            }
            Folder folder = mbox.getFolderById(octxt, folderId);
            syncState.addFolder(folderId, folder.getModifiedSequence());
        } catch (ServiceException x) {
            LorlanixLog.sync.warn("Can't update folder=%d; parent=%s; name=%s", folderId, parentId, displayName, x);
            status = MailServiceException.ALREADY_EXISTS.equals(x.getCode()) ? 2 : 6;
            return;
        } finally {
            mbox.lock.release();
        }

        // The returned version becomes part of the new server sync key.
        int newVersion = syncState.forceUpdateSyncState(updatedStateModSeq, CollectionSync.FilterType.PAST_ALL);
        serverKey = syncKey.getServerKey(newVersion);
    }

    @Override
    public void parseRequest(BinaryParser parser) throws LorlanixSyncException, BinaryCodecException, IOException {
        parser.openTag("FolderHierarchy", "FolderUpdate");
        clientKey = parser.nextTextElement("FolderHierarchy", "SyncKey");
        serverId = parser.nextTextElement("FolderHierarchy", "ServerId");
        parentId = parser.nextTextElement("FolderHierarchy", "ParentId");
        displayName = parser.nextTextElement("FolderHierarchy", "DisplayName");
        parser.closeTag();
    }

    @Override
    public void encodeResponse(BinarySerializer serializer) throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        serializer.openTag("FolderHierarchy", "FolderUpdate");
        serializer.integerElement("FolderHierarchy", "Status", status);
        // Sync state is committed only on success, when the response carries the new sync key.
        if (status == 1) {
            serializer.textElement("FolderHierarchy", "SyncKey", serverKey);
            syncState.commit();
        }
        serializer.closeTag();
    }
}
