/*
 * Syncs a mobile device with a mail folder that is a mountpoint onto another account's folder,
 * working on the owner's messages through a ZMailbox obtained for that owner rather than through
 * the local mailbox. The constructor resolves the mountpoint to its owner and remote folder.
 * findServerChanges pulls modified and moved messages since the confirmed sequence and records
 * pending and current batches in the sync state. The change, delete and fetch handlers act on the
 * owner's messages by prefixing each device item id with "owner:". When a flag, read-state or
 * delete call fails, the id goes into forceServerAdd, and prepSyncCommand then sends that item as
 * an Add instead of a Change.
 */
package com.lorlanix.zimbrasync.commands;

import com.google.common.collect.TreeMultimap;
import com.lorlanix.client.ZMailbox;
import com.lorlanix.client.ZMessage;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Mountpoint;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.service.util.ItemId;
import com.lorlanix.zimbrasync.OutOfSyncException;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.LorlanixSyncShareDisabledException;
import com.lorlanix.zimbrasync.data.ProtocolVersion;
import com.lorlanix.zimbrasync.data.SyncMessagetResult;
import com.lorlanix.zimbrasync.util.SyncSoapUtil;
import com.lorlanix.zimbrasync.util.SyncUtil;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class RemoteMailSync extends EmailSync {

    private final ZMailbox zMailbox;
    private final String ownerId;
    private final String remoteFolderId;

    public RemoteMailSync(OperationContext octxt, Mailbox mailbox, String deviceId, String deviceType,
            ProtocolVersion protocolVersion, SyncKey syncKey, String collectionId) throws ServiceException,
            LorlanixSyncShareDisabledException {
        super(octxt, mailbox, deviceId, deviceType, protocolVersion, syncKey, collectionId);
        // The account setting is checked before any folder lookup, so no remote mailbox is created
        // when shared mail sync is turned off.
        if (!mailbox.getAccount().isMobileShareMailEnabled()) {
            throw new LorlanixSyncShareDisabledException("shared mail sync is disabled");
        }
        // collectionId must be the numeric id of a Mountpoint folder; a non-numeric id throws
        // NumberFormatException and any other folder kind fails the cast with ClassCastException.
        Mountpoint mountPoint = (Mountpoint) mbox.getFolderById(octxt, Integer.parseInt(collectionId));
        this.ownerId = mountPoint.getOwnerId();
        // Owner id "abc" and remote id 257 give "abc:257"; the filter in findServerChanges
        // compares this string with each message's folder id.
        this.remoteFolderId = mountPoint.getOwnerId() + ":" + mountPoint.getRemoteId();
        this.zMailbox = SyncSoapUtil.getOwnerZMailbox(mbox.getAccount(),
                Provisioning.getInstance().getAccountById(this.ownerId), true);
    }

    public String getOwnerId() {
        return this.ownerId;
    }

    protected boolean checkClientSyncKey(int clientSyncKey) throws OutOfSyncException, ServiceException {
            return getSyncState().checkClientSyncKey(clientSyncKey, false, null);
    }

    @Override
    protected void findServerChanges(boolean findOnly) throws LorlanixSyncException, ServiceException {

        // Both multimaps map item id to a timestamp in seconds, and TreeMultimap keeps the keys in
        // ascending order, which the highest-id step at the end relies on.
        TreeMultimap<Integer, Integer> currentAddOrChanges = TreeMultimap.create();
        TreeMultimap<Integer, Integer> currentDeletes = TreeMultimap.create();

        // Items still pending from previous syncs
        TreeMultimap<Integer, Integer> remainingAddOrChanges = TreeMultimap.create(getSyncState()
                .getRemainToAddOrChangeItems());
        TreeMultimap<Integer, Integer> remainingDeletes = TreeMultimap.create(getSyncState().getRemainToDeleteItems());

        // Changes are asked for from the confirmed mod sequence, and the returned token becomes
        // the last change id for the next round.
        SyncMessagetResult syncResult = SyncSoapUtil.syncMailMessages(mbox, zMailbox, ownerId, remoteFolderId,
                getSyncState().getModSeqConfirmed());
        // Apple devices only get messages located directly in the remote folder
        if (isIPhoneOrIPodOrIPad()) {
            // Messages in subfolders of the remote folder are dropped here, so these devices see
            // only exact folder matches.
            syncResult.setModified(syncResult.getModified().stream()
                    .filter(message -> message.getFolderId().equals(remoteFolderId)).collect(Collectors.toList()));
        }
        setLastChangeId(syncResult.getNextToken());
        for (ZMessage item : syncResult.getModified()) {
            try {
                // ItemId reduces an id such as "owner:123" to its local number; an unparsable id
                // is logged and skipped so it doesn't abort the whole sync.
                ItemId iid = new ItemId(item.getId(), (String) null);
                // The message date is held in milliseconds and stored in seconds, e.g. 5000
                // becomes 5.
                remainingAddOrChanges.put(iid.getId(), (int) (item.getDate() / 1000));

            } catch (NumberFormatException e) {
                LorlanixLog.sync.warn("skipping item %s", item.getId(), e);
            }
        }

        // A moved message is removed from the pending adds so the device is not told to add and
        // delete the same item, then queued as a delete stamped with the current time in seconds.
        for (int itemId : syncResult.getMoved()) {
            SyncUtil.removeItemFromMap(remainingAddOrChanges, itemId);
            remainingDeletes.put(itemId, (int)(System.currentTimeMillis() / 1000));
        }

        // prepareItems gets both the pending and the current maps; what is still left in the
        // pending maps afterwards is saved as outstanding and sets hasMore.
        prepareItems(remainingAddOrChanges, remainingDeletes, currentAddOrChanges, currentDeletes);

        getSyncState().setRemainToAddOrChangeItems(remainingAddOrChanges);
        getSyncState().setRemainToDeleteItems(remainingDeletes);

        getSyncState().setCurrentToAddOrChangeItems(currentAddOrChanges);
        getSyncState().setCurrentToDeleteItems(currentDeletes);

        // keys() is a multiset, so an id with several timestamps appears once per timestamp in
        // these lists.
        serverChanged.addAll(new ArrayList<Integer>(currentAddOrChanges.keys()));
        serverDeleted.addAll(new ArrayList<Integer>(currentDeletes.keys()));

        setHasMore(remainingAddOrChanges.size() > 0 || remainingDeletes.size() > 0);

        if (!currentAddOrChanges.isEmpty()) {
            // Keys are ascending, so the last one is the highest new id; the isEmpty guard keeps
            // get(size - 1) from failing on an empty batch.
            List<Integer> current = new ArrayList<>(currentAddOrChanges.keys());
            getSyncState().setHighestIdNew(current.get(current.size() - 1));
        }
    }

    @Override
    protected int executeClientChange(AirSyncCommand asc) throws Exception {
        EmailChange eChange;
        // Device ids are the owner's local numbers, so the owner prefix is needed to address the
        // message in the owner's mailbox.
        String id = ownerId + ":" + asc.itemId;
        switch (asc.verb) {
        case "Change":
            eChange = (EmailChange) asc;
            String ids = String.valueOf(id);
            FlagStatus fs = eChange.flagStatus;
            // A null flag status means the device sent no flag change, so the flag is left alone.
            if (fs != null) {
                try {
                    if (fs.equals(FlagStatus.SET)) {
                        zMailbox.flagMessage(ids, true);
                    } else if (fs.equals(FlagStatus.CLEAR)) {
                        zMailbox.flagMessage(ids, false);
                    } else {
                        LorlanixLog.sync.debug("Invalid flag status found and ignored.");
                    }
                } catch (ServiceException se) {
                    if ("service.PERM_DENIED".equals(se.getCode())) {
                        LorlanixLog.sync.debug(
                                "User do not have enough permission to mark message flag/unflag - " + id, se);
                    } else {
                        LorlanixLog.sync.debug("Failed to mark message flag/unflag - " + id, se);
                    }
                    // The error is not rethrown; queuing the id in forceServerAdd makes
                    // prepSyncCommand send the item back to the device as an Add.
                    super.forceServerAdd.add(Integer.valueOf(asc.itemId));
                }
            }
            // -1 means the device sent no read state; 1 means unread, so any other value, such as
            // 0, marks the message read.
            if (eChange.isUnread != -1) {
                try {
                    zMailbox.markMessageRead(ids, eChange.isUnread != 1);
                } catch (ServiceException se) {
                    if ("service.PERM_DENIED".equals(se.getCode())) {
                        LorlanixLog.sync.debug(
                                "User do not have enough permission to mark message read/unread - " + id, se);
                    } else {
                        LorlanixLog.sync.debug("Failed to mark message read/unread - " + id, se);
                    }
                    super.forceServerAdd.add(Integer.valueOf(asc.itemId));
                }
            }
            break;
        default:
            LorlanixLog.sync.debug("Invalid verb \"%s\" for id \"%s\"", asc.verb, id);
            // Only Change is handled; any other verb returns 0, while a Change returns 1 even if
            // the flag or read update failed.
            return 0;
        }
        return 1;
    }

    @Override
    protected void executeClientDelete(AirSyncDelete asd) throws Exception {
        String itemId = ownerId + ':' + asd.itemId;
        try {
            zMailbox.deleteMessage(itemId);
        } catch (ServiceException se) {
            if ("service.PERM_DENIED".equals(se.getCode())) {
                LorlanixLog.sync.debug("User do not have enough permission to delete message - " + itemId, se);
            } else {
                LorlanixLog.sync.debug("Failed to delete message - " + itemId, se);
            }
            // As with changes, a failed delete is logged by cause and the item is queued to be
            // sent to the device again as an Add.
            super.forceServerAdd.add(Integer.valueOf(asd.itemId));
        }
    }

    @Override
    protected void executeClientFetch(AirSyncFetch asf) throws Exception {
        ZMessage zMsg = zMailbox.getMessageById(ownerId + ":" + asf.itemId);
        // getMimeSupport() above 1 asks EmailFetch for the full MIME form; the truncation size is
        // applied as set on this sync.
        asf.data = new EmailFetch(zMsg, getMimeSupport() > 1, getTruncationSize());
    }

    @Override
    protected CollectionClass getCollectionClass() {
        return CollectionClass.Email;
    }

    @Override
    protected AirSyncCommand prepSyncCommand(BinarySerializer serializer, int itemId) throws ServiceException,
            IOException, BinaryCodecException, Exception {
        ZMessage zMsg = zMailbox.getMessageById(ownerId + ":" + itemId);
        ItemId iid = new ItemId(zMsg.getId(), (String) null);
        // An item the sync state doesn't list as on the client is added; forceServerAdd overrides
        // a Change into an Add after a failed client action.
        boolean isToAdd = !getSyncState().isOnClient(iid);
        if (forceServerAdd.contains(iid.getId())) {
            isToAdd = true;
        }
        AirSyncCommand syncCommand = constructCommand(zMsg, isToAdd);
        // The Add or Change tag is opened only when a command was built, so a null result writes
        // nothing.
        if (syncCommand != null) {
            if (isToAdd) {
                serializer.openTag("AirSync", "Add");
            } else {
                serializer.openTag("AirSync", "Change");
            }
        }
        return syncCommand;
    }

    @Override
    protected AirSyncCommand constructCommand(Object item, boolean isNewItem) throws Exception {
        ZMessage zMsg = (ZMessage) item;
        AirSyncCommand cmd = null;
        if (isNewItem) {
            cmd = new EmailAdd(zMsg, getMimeSupport() > 1, getTruncationSize());
        } else {
            cmd = new EmailChange(zMsg, getMimeSupport() > 1, getTruncationSize());
        }
        ItemId iid = new ItemId(zMsg.getId(), (String) null);
        // The command carries the local number, not the "owner:id" form, matching the ids the
        // device uses.
        cmd.itemId = iid.getId();
        return cmd;
    }

    @Override
    protected InputStream encodeItemOperationsFetchResponse(BinarySerializer serializer, ItemOperationsFetch iof,
            int part) throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        // These asserts run only with assertions enabled; otherwise wrong data fails at the cast.
        assert (iof.data != null);
        assert (iof.data instanceof EmailFetch);
        EmailFetch fetch = (EmailFetch) iof.data;
        fetch.encode(serializer);
        InputStream is;
        // mimeSupport 2 streams the raw message; otherwise the text content is sent as UTF-8,
        // giving an empty stream when that content is null or empty.
        if (iof.mimeSupport == 2) {
            is = fetch.zMsg.getContentStream();
        } else {
            String body = StringUtil.isNullOrEmpty(fetch.zMsg.getContent()) ? "" : fetch.zMsg.getContent();
            is = new ByteArrayInputStream(body.getBytes("UTF-8"));
        }
        return is;
    }

    @Override
    protected void executeItemOperationsFetch(ItemOperationsFetch iof) throws Exception {
        assert (iof.item == null);
        // The request's body preferences and multipart choice are stored on this sync before the
        // EmailFetch is built.
        super.bodyPreferences = iof.bodyPreferences;
        setMultipart(iof.multiPart);
        ZMessage zMsg = zMailbox.getMessageById(ownerId + ":" + iof.itemId);
        iof.data = new EmailFetch(zMsg, getMimeSupport() > 1, getTruncationSize());
    }
}
