/*
 * Answers a folder-hierarchy sync for one device. parseRequest reads the client's sync key,
 * process compares the mailbox folders with the device's folder sync state and fills zsFolders
 * with Add, Update and Delete entries, and encodeResponse writes the status, the new key and those
 * entries, then commits the state. The three calls must run in that order, since each reads fields
 * the previous one set. Sub-folders of shared folders are fetched over SOAP and added as interim
 * mountpoints whose ids lie above remoteSubFolderStartRange. An invalid or stale key, or a
 * must-resync error, ends process early with status 9 and no entries.
 */
package com.lorlanix.zimbrasync.commands;

import com.google.common.collect.ImmutableSet;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.ACL;
import com.lorlanix.cs.mailbox.Folder;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.MailItem.Type;
import com.lorlanix.cs.mailbox.MailServiceException;
import com.lorlanix.cs.mailbox.MailServiceException.NoSuchItemException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Mountpoint;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.mailbox.SearchFolder;
import com.lorlanix.cs.mailbox.acl.FolderACL;
import com.lorlanix.soap.JaxbUtil;
import com.lorlanix.soap.mail.message.GetFolderRequest;
import com.lorlanix.soap.mail.message.GetFolderResponse;
import com.lorlanix.soap.mail.type.GetFolderSpec;
import com.lorlanix.zimbrasync.Device;
import com.lorlanix.zimbrasync.OutOfSyncException;
import com.lorlanix.zimbrasync.SyncRequest;
import com.lorlanix.zimbrasync.LorlanixSyncCommand;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.LorlanixSyncFeatureDisabledException;
import com.lorlanix.zimbrasync.data.FolderType;
import com.lorlanix.zimbrasync.data.ProtocolVersion;
import com.lorlanix.zimbrasync.util.SyncSoapUtil;
import com.lorlanix.zimbrasync.util.SyncUtil;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

/**
 * Keeps state for one request: the key read from the client, the loaded sync state, and the
 * entries built for the response.
 */
public class FolderSync extends LorlanixSyncCommand {
    /**
     * Set by process before the key check, so it can be non-null even when process stopped with
     * status 9; it stays null if loading the state failed.
     */
    private SyncState syncState;

    /**
     * One entry of the response. Delete entries carry only serverId; Add and Update also carry
     * parentId, displayName and type.
     */
    static class ZsFolder {
        String verb;
        int type;
        int serverId;
        int parentId;
        String displayName;
        boolean isMountPoint = false;

        /**
         * Gives "id:name", for example "257:Projects".
         */
        @Override
        public String toString() {
            return serverId + ":" + displayName;
        }
    }

    /**
     * Set when process advanced the sync state, so encodeResponse knows the state must be
     * committed.
     */
    private boolean isToCommitMetadataChanges = false;
    /**
     * Stays "0" until parseRequest overwrites it with the key the client sent.
     */
    protected String clientKey = "0";
    /**
     * Key sent back to the client, derived in process from the new state version.
     */
    protected String serverKey;

    /**
     * Entries in the order they were added; encodeResponse writes them in that order and reports
     * their count.
     */
    List<ZsFolder> zsFolders = new ArrayList<ZsFolder>();

    // Folder ids to skip
    private static ImmutableSet<Integer> unsupportedFolderIds = ImmutableSet.of(1, 11, 14, 8, 9, 12,
            new Integer[]{13, 16, 17});

    /**
     * Tombstones are read for both plain folders and mountpoints, so removed shares are also
     * deleted from the device.
     */
    private static final Set<MailItem.Type> FOLDER_TYPES = EnumSet.of(MailItem.Type.FOLDER, MailItem.Type.MOUNTPOINT);
    /**
     * Interim mountpoint ids are this value plus a random offset below 10000000; remote sub-folder
     * checks use id > this value.
     */
    private static final int remoteSubFolderStartRange = 99999999;

    public FolderSync(OperationContext octxt, Mailbox mailbox, String deviceId, String deviceType, ProtocolVersion protocolVersion) throws ServiceException {
        super(octxt, mailbox, deviceId, deviceType, protocolVersion);
    }

    /**
     * Result is left in status, zsFolders, serverKey and the sync state. Step order: validate the
     * key, collect changed folders and tombstones, prune folders the client holds but may not
     * keep, then turn each remaining folder into an entry and advance the state.
     */
    @Override
    public void process(HttpServletRequest req, SyncRequest syncReq) throws LorlanixSyncException, ServiceException {

        SyncKey syncKey = null;
        try {
            // The local id is always 0 here; whether this is a first sync comes from the key and
            // selects how the folder state is loaded.
            syncKey = new SyncKey(clientKey, mbox, 0 /* localId */ , deviceId);
            syncState = SyncStateCache.getInstance().getFolderSyncState(octxt, mbox, deviceId, syncKey.isFirstSync());
            syncState.checkClientSyncKey(syncKey.getClientSyncKey());
        } catch (InvalidSyncKeyException x) {
            status = 9;
            return;
        } catch (OutOfSyncException x) {
            status = 9;
            return;
        }

        // A value of 0 means no confirmed sync yet. In that case remote sub-folders are fetched as
        // on an initial sync, and tombstones are read from just after the sync cutoff.
        int lastSync = syncState.getModSeqConfirmed();

        // Falls back to lastSync when fetching changes fails after the folder list was read;
        // otherwise it is replaced by the mailbox's last change id and stored when the state
        // advances.
        int modseq = lastSync;

        List<Folder> folders = null;
        List<Integer> tombstones = null;
        // Becomes true only when every remote sub-folder the client holds is gone from the server;
        // that triggers the full reload further down. It is still false when initialSync is
        // computed, so initialSync equals lastSync == 0.
        Boolean isRestarted = false;

        if (Device.getDevice(mbox.getId(), deviceId).isStatusBlocked()) {
            // A blocked device only gets the inbox; if the inbox is already on the client, force a resync
            if(syncState.isFolderOnClient(Mailbox.ID_FOLDER_INBOX)){
                status = 9;
                return;
            }
            LorlanixLog.sync.debug("FolderSync - Blocked - deviceId:%s - mboxId:%s", deviceId, mbox.getId());
            Folder inbox = mbox.getFolderById(octxt, Mailbox.ID_FOLDER_INBOX);
            folders = new ArrayList<Folder>();
            folders.add(inbox);
            // Moves the stored sequence to the present, so changes made while the device was
            // blocked are not sent later.
            modseq = mbox.getLastChangeID();
        } else {
            try {
                // Returns folders changed after lastSync; interim mountpoints for shared
                // sub-folders are then appended to the same list.
                folders = mbox.getModifiedFolders(lastSync);
                boolean initialSync = (lastSync == 0) ? true : isRestarted;
                addRemoteSubFolders(folders, initialSync);

                LorlanixLog.sync.debug("LastSync: " + lastSync);
                LorlanixLog.sync.debug("SyncCutoff: " + mbox.getSyncCutoff());
                // if tombstone is enabled, get deleted folders
                if (mbox.getAccount().isMobileTombstoneEnabled()) {
                    // without a previous sync, start right after the sync cutoff
                    int sync = (lastSync > 0) ? lastSync : mbox.getSyncCutoff() + 1;
                    // get the list of folder ids which were deleted
                    tombstones = mbox.getTombstones(sync, FOLDER_TYPES);
                }
                modseq = mbox.getLastChangeID();
            } catch (ServiceException x) {
                LorlanixLog.sync.warn("Exception: " + x.toString());
                // A change id older than the server keeps gives mail.MUST_RESYNC, which is
                // answered with status 9. Any other ServiceException is rethrown when no folders
                // were fetched, and is otherwise only logged.
                if (x instanceof MailServiceException && "mail.MUST_RESYNC".equals(x.getCode())) {
                    LorlanixLog.sync.warn("Client last sync: " + lastSync + " is too old; client must resync");
                    status = 9;
                    return;
                }
                // A null list means the failure came from getModifiedFolders itself and nothing
                // can be sent. A later failure keeps the list, leaves tombstones possibly null and
                // modseq at lastSync.
                if (folders == null) {
                    throw x;
                }
            }

            // Checks every folder the client holds. Folders missing on the server are queued as
            // tombstones, but only when tombstones are enabled; otherwise they are just logged.
            for (int folderId : syncState.getAllFoldersOnClient()) {
                Folder folder = null;
                try {
                    folder = mbox.getFolderById(octxt, folderId);
                } catch (NoSuchItemException e) {
                    LorlanixLog.sync.debug("Folder id = %d is not present of server.", folderId);
                    if (null != tombstones) {
                        // The first missing remote sub-folder triggers one check of all of them.
                        // If all are gone, every one is queued for deletion and isRestarted makes
                        // the hierarchy load again.
                        if (folderId > remoteSubFolderStartRange) {
                            List<Integer> oldSubFolderIds = new ArrayList<Integer>();
                            if (!isRestarted) {
                                isRestarted = checkReloadRemoteSubFolders(oldSubFolderIds);
                                if (isRestarted) {
                                    LorlanixLog.sync.debug("All expired remote sub-folders are added to tombstones");
                                    tombstones.addAll(oldSubFolderIds);
                                }
                            }
                        }
                        // Prevents duplicate ids; the id may already be listed by the mailbox or
                        // by the batch added just above.
                        if (!tombstones.contains(folderId)) {
                            tombstones.add(folderId);
                        }
                        LorlanixLog.sync.debug("Deletion will be processed with tomstone for Folder id = %d", folderId);
                    }
                }

                // Deletes the folder on the device and drops it from folders, so the main loop
                // does not send it again as Add or Update.
                if (folder != null && !SyncUtil.isFeatureEnabled(folder)) {
                    // remove folders whose feature is disabled from the device
                    deleteFolderFromDevice(folderId);
                    if (null != folders) {
                        folders.remove(folder);
                    }
                }
                // Mountpoints are also deleted when mobile sharing is off for them, even if their
                // feature is enabled.
                if (folder != null && folder instanceof Mountpoint && !SyncUtil.isMobileShareFeatureEnabled(folder)) {
                    deleteFolderFromDevice(folderId);
                    if (null != folders) {
                        folders.remove(folder);
                    }
                }
            }
        }

        // Replaces folders with every folder (change id -1) and refetches each mountpoint's
        // hierarchy, because the stale interim ids were all queued for deletion.
        if (isRestarted) {
            // load remote sub folders again since they are not retrieved into folders earlier
            LorlanixLog.sync.debug("Server restarted. Reloading remote subfolders");
            folders = mbox.getModifiedFolders(-1);
            addRemoteSubFolders(folders, isRestarted);
        }

        // Maps each folder to a device folder type; a type of 0 produces no entry.
        for (Folder folder : folders) {
            // Excluded folders, and folders under an excluded top-level folder, are deleted from a
            // client that still has them and otherwise ignored.
            if (isFolderExcludedFromSync(folder)) {
                if (syncState.isFolderOnClient(folder.getId())) {
                    deleteFolderFromDevice(folder.getId());
                }
                continue;
            }
            int type = 0;
            Type folderView = folder.getDefaultView();

            if (!SyncUtil.isFeatureEnabled(folder)) {
                continue;
            }
            // Hidden and search folders are skipped. Mountpoints are typed by their default view,
            // and only if the account allows that kind of shared data: contacts, mail and
            // calendar. Tasks and other views are skipped.
            if (folder.isHidden() || folder instanceof SearchFolder || folder instanceof Mountpoint) {
                if (!(folder instanceof Mountpoint)) {
                    continue;
                }

                Mountpoint mountPoint = (Mountpoint) folder;
                if (Type.CONTACT == mountPoint.getDefaultView()) {
                    if (isSharedContactSyncEnabled()) {
                        type = FolderType.USER_CONTACT_FOLDER.getActiveSyncFolderCode();
                    } else {
                        LorlanixLog.sync.info("Shared contact sync is disabled");
                        continue;
                    }
                } else if (Type.MESSAGE == mountPoint.getDefaultView()) {
                    if (mbox.getAccount().isMobileShareMailEnabled()) {
                        type = FolderType.USER_MAIL_FOLDER.getActiveSyncFolderCode();
                    } else {
                        LorlanixLog.sync.info("Shared mail sync is disabled");
                        continue;
                    }
                } else if (Type.APPOINTMENT == mountPoint.getDefaultView()) {
                    if (mbox.getAccount().isMobileShareCalendarEnabled()) {
                        type = FolderType.USER_CALENDAR_FOLDER.getActiveSyncFolderCode();
                    } else {
                        LorlanixLog.sync.info("Shared calendar sync is disabled");
                        continue;
                    }
                } else if (Type.TASK == mountPoint.getDefaultView()) {
                    LorlanixLog.sync.info("Shared task sync is not supported yet");
                    continue;
                } else {
                    LorlanixLog.sync.debug("Shared folder can not be synced with %s type", mountPoint.getDefaultView().name());
                    continue;
                }
            } else {
                int folderId = folder.getId();
                // if unknown type, try to set the correct view and proceed
                if (folderView == Type.UNKNOWN && folderId >= Mailbox.ID_AUTO_INCREMENT) {
                    folderView = fixUnknownFolderView(octxt, mbox, folderId);
                }
                type = FolderType.getActiveSyncFolderType(folderId, folderView);
            }

            // An update is needed only when the folder changed after the sequence recorded for it
            // on the client.
            boolean isOnClient = syncState.isFolderOnClient(folder.getId());
            boolean needsUpdate = false;
            if (isOnClient)
                needsUpdate = syncState.getFolderModseq(folder.getId()) < folder.getModifiedSequence();

            //if type is not generic, it's a known type and should have a ZsFolder entry
	    if (type > 0) {
                // canAccess and isIncluded both start true; each branch below may clear one of
                // them.
                ZsFolder zsf = new ZsFolder();
                boolean canAccess = true;
                boolean isIncluded = true;

                // A mountpoint needs write rights on the remote folder, or it falls into the
                // Delete branch. A failing ACL check is only logged and leaves canAccess true.
                if (folder instanceof Mountpoint) {
                    Mountpoint mpoint = (Mountpoint) folder;
                    zsf.isMountPoint = true;
                    try {
                        FolderACL folderAcl = new FolderACL(octxt, mpoint.getOwnerId(), mpoint.getRemoteId());
                        canAccess = folderAcl.canAccess(ACL.RIGHT_WRITE);
                        if (!canAccess && !folder.isActiveSyncDisabled()) {
                            SyncStateCache.getInstance().get(octxt, mbox, deviceId,
                                    CollectionSync.getCollectionClassByCollectionId(mbox, octxt,
                                            "" + folder.getId()) + ":" + folder.getId());
                        }
                    } catch (ServiceException x) {
                        LorlanixLog.sync.warn(x);
                    }
                }

                // Add when the client lacks the folder, Update when it changed, otherwise no
                // entry. In all three cases the state records the folder's current sequence.
                if (!folder.isActiveSyncDisabled() && canAccess) {
                    if (!isOnClient) {
                        zsf.verb = "Add";
                    } else if (needsUpdate) {
                        zsf.verb = "Update";
                    } else {
                        isIncluded = false;
                    }
                    syncState.addFolder(folder.getId(), folder.getModifiedSequence());
                } else {
                    zsf.verb = "Delete";
                    // A Delete entry is sent, and the folder's collection state reset, only when
                    // addFolderDelete returns true; otherwise no entry is made.
                    if (syncState.addFolderDelete(folder.getId())) {
                        LorlanixLog.sync.warn("deleting folder %d:%s", folder.getId(), folder.getName());
                        SyncStateCache.getInstance().get(octxt, mbox, deviceId, CollectionSync.getCollectionClassByCollectionId(mbox, octxt, "" + folder.getId()) + ":" + folder.getId())
                                .resetCollection();
                    } else {
                        isIncluded = false;
                    }
                }
                if (isIncluded) {
                    zsf.type = type;
                    int parentId = folder.getParentId();
                    // A folder directly under the user root gets ParentId 0, meaning top level;
                    // one under folder 257 gets 257.
                    zsf.parentId = (parentId == Mailbox.ID_FOLDER_USER_ROOT ? 0/* root */ : parentId);
                    zsf.serverId = folder.getId();
                    zsf.displayName = folder.getName();
                    zsFolders.add(zsf);
                }
	    }
        }

        // Add the outbox folder on initial sync for RoadSync and Nokia clients
        if(syncKey.getClientSyncKey() == 0 && (isRoadSync() || isNokia())) {
            // The Outbox entry is never recorded in syncState, so it is sent only while the client
            // key is 0.
            ZsFolder zsf = new ZsFolder();
            zsf.verb = "Add";
            zsf.type = 6;
            zsf.parentId = 0;
            zsf.serverId = 0;
            zsf.displayName = "Outbox";
            zsFolders.add(zsf);
        }
        // if tombstone is enabled and there has been some previous sync and tombstones exist
        // delete all the folders that are returned
        if (mbox.getAccount().isMobileTombstoneEnabled() && lastSync > 0 && tombstones != null && !tombstones.isEmpty()) {
            // Tombstones are applied only after a previous sync and only for ids the client still
            // holds.
            for (int id : tombstones) {
                if (syncState.isFolderOnClient(id)) {
                    deleteFolderFromDevice(id);
                }
            }
        }

        // With no entries the key version stays as the client sent it. Otherwise
        // forceUpdateSyncState stores modseq and returns the version used for the new key.
        int newVersion = syncKey.getClientSyncKey();
        if (!zsFolders.isEmpty()) {
            isToCommitMetadataChanges = true;
            newVersion = syncState.forceUpdateSyncState(modseq, CollectionSync.FilterType.PAST_ALL);
        }
        serverKey = syncKey.getServerKey(newVersion);
    }

    /**
     * Always adds a Delete entry. The folder's collection state is reset only when addFolderDelete
     * returns true and the folder is still on the server with its sync on.
     */
    public void deleteFolderFromDevice(int id) throws ServiceException, OutOfSyncException, LorlanixSyncException {
        FolderSync.ZsFolder f = new FolderSync.ZsFolder();
        zsFolders.add(f);
        f.serverId = id;
        f.verb = "Delete";
        if (syncState.addFolderDelete(id)) {
            try {
                // Only NoSuchItemException and LorlanixSyncFeatureDisabledException are caught
                // here; any other exception from the lookup or reset leaves this method.
                SyncStateCache.getInstance().get(octxt, mbox, deviceId, CollectionSync.getCollectionClassByCollectionId(mbox, octxt, "" + id) + ":" + id)
                        .resetCollection();
            } catch (NoSuchItemException | LorlanixSyncFeatureDisabledException e) {
                LorlanixLog.sync.debug("Folder id = %d is not present of server or its sync is off.", id);
            }
        }
    }

    /**
     * Returns true when any remote sub-folder id on the client still resolves to a folder whose
     * direct parent is this mountpoint. Ids that fail to load are skipped.
     */
    private boolean checkSubFolderPresent(Folder folder) {
        List<Integer> subFolderIds = syncState.getAllFoldersOnClient().stream().filter(id ->
                id > remoteSubFolderStartRange).collect(Collectors.toList());
        for (int id : subFolderIds) {
            try {
                Folder f = mbox.getFolderById(octxt, id);
                if (f.getParentId() != folder.getId())
                    continue;
                LorlanixLog.sync.debug("Sub folder is already present for mountpoint %d", folder.getId());
                return true;
            } catch (ServiceException e) {
            }
        }
        return false;
    }

    /**
     * Checks the folder's own id, then walks up to its top-level ancestor and checks that.
     * Example: folder 300 with parent 301, where 301 sits under the user root, checks 300, then
     * 301. A self-parented folder stops the walk. Returns false for null.
     */
    private boolean isFolderExcludedFromSync(Folder folder) throws ServiceException {
        if (folder != null) {

            if (unsupportedFolderIds.contains(folder.getId())) {
                return true;
            }
            //has a parent folder, either the top level or higher level folder has been found in the unsupported folders list
            while (folder.getParentId() != Mailbox.ID_FOLDER_USER_ROOT && folder.getId() != folder.getParentId()) {
                folder = (Folder) folder.getParent();
            }
            return unsupportedFolderIds.contains(folder.getId());
        }
        return false;
    }

    /**
     * Collects the remote sub-folder ids on the client that the server no longer has; other lookup
     * errors count as present. Returns true only if there were such ids and all are missing.
     * Example: three ids, all missing, gives true; two of three missing gives false, though the
     * list still holds two.
     */
    private Boolean checkReloadRemoteSubFolders(List<Integer> oldSubFolderIds) {
        List<Integer> subFolderIds = syncState.getAllFoldersOnClient().stream().filter(id ->
                id > remoteSubFolderStartRange).collect(Collectors.toList());
        for (int folderId : subFolderIds) {
            try {
                mbox.getFolderById(octxt, folderId);
            } catch (NoSuchItemException e) {
                oldSubFolderIds.add(folderId);
            } catch (ServiceException e) {
            }
        }
        return ((!subFolderIds.isEmpty() && !oldSubFolderIds.isEmpty()) && subFolderIds.size() == oldSubFolderIds.size()) ? true : false;
    }

    /**
     * Wraps a remote folder and, recursively, its sub-folders as interim mountpoints, each
     * parented to the one above, and appends them to remoteFolderList. A new Random picks each id,
     * so ids differ between calls. The remote id "owner:item" is split into owner and item number,
     * and the colour is copied from the parent.
     */
    private void accumulateHierarchy(com.lorlanix.soap.mail.type.Folder folder, List<Folder> remoteFolderList, Folder parent)
            throws NumberFormatException, ServiceException {
        Random random = new Random();
        if (folder != null) {
            Mountpoint mountPoint = Mountpoint.createInterimMountPointForActiveSync(
                    random.nextInt(10000000) + remoteSubFolderStartRange, folder.getFolderUuid(), parent,
                    folder.getName(), folder.getId().split(":")[0],
                    Integer.parseInt(folder.getId().split(":")[1]), folder.getFolderUuid(),
                    MailItem.Type.MESSAGE, Integer.MIN_VALUE, parent.getRgbColor(), true, null);

            mountPoint.setParent(parent);
            remoteFolderList.add(mountPoint);
            if (folder.getSubfolders() != null) {
                for (com.lorlanix.soap.mail.type.Folder subfolder : folder.getSubfolders()) {
                    accumulateHierarchy(subfolder, remoteFolderList, mountPoint);
                }
            }
        }
    }

    @Override
    public void parseRequest(BinaryParser parser) throws LorlanixSyncException, BinaryCodecException, IOException {
        parser.openTag("FolderHierarchy", "FolderSync");
        clientKey = parser.nextTextElement("FolderHierarchy", "SyncKey");

        try {
            parser.closeTag();
        } catch (BinaryCodecException e) {
            if (!isOutlook()) {
                throw e;
            }
            LorlanixLog.sync.warn("let it go for outlook", e);
        }
    }

    @Override
    public void encodeResponse(BinarySerializer serializer) throws LorlanixSyncException, ServiceException, BinaryCodecException, IOException {
        serializer.openTag("FolderHierarchy", "FolderSync");
        serializer.integerElement("FolderHierarchy", "Status", status);
        if (status == 1) {
            serializer.textElement("FolderHierarchy", "SyncKey", serverKey);
            serializer.openTag("FolderHierarchy", "Changes");
            serializer.integerElement("FolderHierarchy", "Count", zsFolders.size());
            if (zsFolders.size() > 0) {
                for (ZsFolder zsf : zsFolders) {
                    serializer.openTag("FolderHierarchy", zsf.verb);
                    serializer.textElement("FolderHierarchy", "ServerId", Integer.toString(zsf.serverId));
                    if (!zsf.verb.equals("Delete")) {
                        serializer.textElement("FolderHierarchy", "ParentId", Integer.toString(zsf.parentId));
                        serializer.textElement("FolderHierarchy", "DisplayName", zsf.displayName);
                        serializer.integerElement("FolderHierarchy", "Type", zsf.type);
                    }
                    serializer.closeTag(); // verb
                }
            }
            serializer.closeTag();
        }
        serializer.closeTag();
        if ((syncState != null) && (zsFolders.size() > 0 || isToCommitMetadataChanges)) {
            syncState.commit();
        }
    }

    /**
     * Walks up the parents until one has a known view and saves that view on the folder, so later
     * syncs skip the walk. If the walk reaches the user root or the root first, UNKNOWN is
     * returned and nothing is saved; the root's own view is never used. Example: an UNKNOWN folder
     * whose parent has APPOINTMENT gets APPOINTMENT.
     */
    private static Type fixUnknownFolderView(OperationContext octxt, Mailbox mbox, int folderId)
            throws ServiceException {
        Folder folder = mbox.getFolderById(octxt, folderId);
        Type folderView = folder.getDefaultView();
        Folder parentFolder = mbox.getFolderById(octxt, folder.getFolderId());

        while (folderView == Type.UNKNOWN) {
            if (parentFolder.getId() == Mailbox.ID_FOLDER_USER_ROOT || parentFolder.getId() == Mailbox.ID_FOLDER_ROOT) {
                return folderView;
            }
            folderView = parentFolder.getDefaultView();
            parentFolder = mbox.getFolderById(octxt, parentFolder.getFolderId());
        }
        // if above block of code has come to completion, folder type
        // has been determined. Therefore setting the folder type
        // ensures that this is not done on every subsequent sync.
        mbox.setFolderDefaultView(octxt, folder.getId(), folderView);
        LorlanixLog.sync.debug("Modified folder view of Folder id = %s , from unknown to %s", folderId, folderView);
        return folderView;
    }

    /**
     * For each mountpoint with sync on, requests the remote folder over SOAP and appends interim
     * mountpoints for its sub-folders to folders; the mountpoint itself stays in the list. On an
     * incremental sync, mountpoints whose sub-folders are already on the client are not fetched
     * again.
     */
    private void addRemoteSubFolders(List<Folder> folders, boolean intialsync) throws ServiceException {
        List<Folder> remoteFolderList = new ArrayList<>();
        List<Folder> outlookRemoteCalendarList = new ArrayList<>();

        for (Folder folder : folders) {
            if (!(folder instanceof Mountpoint) || folder.isActiveSyncDisabled()) {
                continue;
            }
            // For Outlook on Android or iOS, shared calendar mountpoints are taken out of folders
            // altogether, not only left unexpanded.
            if (Type.APPOINTMENT == folder.getDefaultView() && isOutlookForAndroidOrIOS()) {
                outlookRemoteCalendarList.add(folder);
                continue;
            }

            if (!intialsync) {
                boolean isSubFolderPresent = checkSubFolderPresent(folder);
                if (isSubFolderPresent)
                    continue;
            }

            Mountpoint parentMountPoint = (Mountpoint) folder;
            GetFolderRequest folderRequest = new GetFolderRequest(GetFolderSpec.forID(parentMountPoint.getOwnerId() + ":" + parentMountPoint.getRemoteId()));
            folderRequest.setVisible(true);
            Element request = JaxbUtil.jaxbToElement(folderRequest);
            Element response = SyncSoapUtil.sendRequest(mbox.getAccount(), request, null, true);
            GetFolderResponse resp = (GetFolderResponse) JaxbUtil.elementToJaxb(response, GetFolderResponse.class);
            List<com.lorlanix.soap.mail.type.Folder> folderInfo = (resp.getFolder() == null) ? null : resp.getFolder().getSubfolders();
            if (folderInfo != null) {
                for (com.lorlanix.soap.mail.type.Folder remoteFolder : folderInfo) {
                    accumulateHierarchy(remoteFolder, remoteFolderList, parentMountPoint);
                }
            }
        }
        folders.removeAll(outlookRemoteCalendarList);
        folders.addAll(remoteFolderList);
    }
}
