/*
 * Syncs an ActiveSync contacts collection whose local folder is a mountpoint onto another
 * account's contacts folder, doing contact reads and writes through a ZMailbox client opened for
 * the owning account. Ids exchanged with the device are the numeric item part, prefixed as
 * owner:item for modify and delete calls and split back when results arrive. findServerChanges
 * pulls changes since the confirmed modseq into the sync state's pending maps, and prepSyncCommand
 * with constructCommand turns each pending id into an Add or Change. The execute methods apply
 * client Adds, Changes and Deletes, turning permission denials into per-item status codes. Sync
 * Fetch is unsupported, but ItemOperations fetch works.
 */
package com.lorlanix.zimbrasync.commands;

import com.google.common.collect.TreeMultimap;
import com.lorlanix.client.ZContact;
import com.lorlanix.client.ZMailbox;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.SyncConstants;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.mailbox.MailServiceException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Mountpoint;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.service.util.ItemId;
import com.lorlanix.zimbrasync.OutOfSyncException;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.LorlanixSyncShareDisabledException;
import com.lorlanix.zimbrasync.data.BodyType;
import com.lorlanix.zimbrasync.data.MailboxAppData;
import com.lorlanix.zimbrasync.data.ProtocolVersion;
import com.lorlanix.zimbrasync.data.RemoteMailboxContactAppData;
import com.lorlanix.zimbrasync.data.SyncContactResult;
import com.lorlanix.zimbrasync.util.SyncSoapUtil;
import com.lorlanix.zimbrasync.util.SyncUtil;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinaryParser;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RemoteContactsSync extends CollectionSync {

    private final ZMailbox zMailbox;
    private final String ownerId;
    /**
     * Owner-qualified id of the shared folder, the owner id and remote folder id joined by a
     * colon; it is passed to contact create and modify and to the change query.
     */
    private final String remoteFolderId;

    /**
     * Command wrapper whose app data holds one contact. The no-arg form starts empty for parsing a
     * client request, and the other is filled from a contact fetched from the owner; both bind to
     * the outer class's local mailbox.
     */
    private class RemoteSyncContact extends AirSyncCommand {
        RemoteMailboxContactAppData mboxAppData;
        RemoteSyncContact() {
            mboxAppData = new RemoteMailboxContactAppData(mbox);
        }
        RemoteSyncContact(OperationContext octxt, ZContact contact, ProtocolVersion protocolVersion) throws ServiceException, IOException {
            mboxAppData = new RemoteMailboxContactAppData(octxt, contact, protocolVersion, mbox);
        }
        @Override
        MailboxAppData getMailboxAppData() {
            return mboxAppData;
        }
    }

    public RemoteContactsSync(OperationContext octxt,
                              Mailbox mailbox,
                              String deviceId,
                              String deviceType,
                              ProtocolVersion protocolVersion,
                              SyncKey syncKey,
                              String collectionId)
             throws ServiceException, LorlanixSyncException {
        super(octxt, mailbox, deviceId, deviceType, protocolVersion, syncKey, collectionId);

        // Checked before any folder lookup or remote connection, so a disabled setting fails fast.
        if (!isSharedContactSyncEnabled())
            throw new LorlanixSyncShareDisabledException("shared contact sync is disabled");

        // The collection id must be the numeric id of a mountpoint folder. Any other folder type
        // fails the cast with ClassCastException, and a non-numeric id fails parsing.
        Mountpoint mountPoint = (Mountpoint) mbox.getFolderById(octxt, Integer.parseInt(collectionId));
        this.ownerId = mountPoint.getOwnerId();
        this.remoteFolderId =  mountPoint.getOwnerId() + ':' + mountPoint.getRemoteId();
        this.zMailbox = SyncSoapUtil.getOwnerZMailbox(mbox.getAccount(), Provisioning.getInstance().getAccountById(ownerId), true);
    }

    @Override
    protected int executeClientChange(AirSyncCommand asc) throws Exception {
        RemoteSyncContact rsc = (RemoteSyncContact) asc;
        if (rsc.verb.equals("Change")) {
            assert rsc.clientId == null && rsc.itemId != 0;
            try {
                // Owner id abc and item 257 give abc:257.
                String id = ownerId + ':' + rsc.itemId;
                rsc.mboxAppData.modifyContact(zMailbox, remoteFolderId, id);
            } catch (MailServiceException.NoSuchItemException x) {
                LorlanixLog.sync.warn("Contact not found when updating: " + rsc.itemId, x);
                rsc.status = SyncConstants.STATUS_OBJECT_NOT_FOUND;
                return 0;
            } catch (ServiceException x) {
                if (x.getCode().equals(ServiceException.PERM_DENIED)) {
                    LorlanixLog.sync.warn("modifyContact: " + x.getMessage());
                    rsc.status = SyncConstants.STATUS_ERROR_IN_CONVERSATION;
                    return 0;
                } else {
                    throw x;
                }
            }
            return 1;
        } else {
            assert rsc.verb.equals("Add");
            assert rsc.clientId != null && rsc.itemId == 0;
            try {
                ZContact contact = rsc.mboxAppData.createContact(zMailbox, remoteFolderId);
                String id = contact.getId();
                // keep only the item part of "ownerId:itemId"
                id = id.substring(id.indexOf(":") + 1);
                // Replaces the 0 an Add starts with. A non-numeric item part throws
                // NumberFormatException, which this method does not catch.
                rsc.itemId =  Integer.parseInt(id);
            } catch (ServiceException x) {
                if (x.getCode().equals(ServiceException.PERM_DENIED)) {
                    LorlanixLog.sync.warn("createContact: " + x.getMessage());
                    rsc.status = SyncConstants.STATUS_ERROR_IN_CONVERSATION;
                    return 0;
                } else {
                    throw x;
                }
            }
            return 1;
        }
    }

    @Override
    protected void executeClientDelete(AirSyncDelete asd) throws Exception {
        // Unlike a client change there is no return value, so a PERM_DENIED delete is visible to
        // the caller only through asd.status.
        int serverId = asd.itemId;
        String itemId = ownerId + ':' + serverId;
        try {
            zMailbox.deleteContact(itemId);
        } catch (ServiceException x) {
            if (x.getCode().equals(ServiceException.PERM_DENIED)) {
                LorlanixLog.sync.warn("deleteContact: " + x.getMessage());
                asd.status = SyncConstants.STATUS_ERROR_IN_CONVERSATION;
            } else {
                throw x;
            }
        }
    }

    @Override
    protected void executeClientFetch(AirSyncFetch asf) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void executeItemOperationsFetch(ItemOperationsFetch iof) throws Exception {
        assert iof.item == null;
        // Fetched by the bare numeric id with no owner prefix. Body preferences and multipart mode
        // are copied onto this instance so encodeServerChange and the response stream use them.
        iof.item = zMailbox.getContact(String.valueOf(iof.itemId));
        this.bodyPreferences = iof.bodyPreferences;
        setMultipart(iof.multiPart);
    }

    @Override
    protected void findServerChanges(boolean findOnly) throws LorlanixSyncException, ServiceException {
        // Each multimap maps item id to a timestamp in seconds, sorted by id and then by
        // timestamp. The remaining maps start from earlier rounds' leftovers in the sync state and
        // gain this round's results.
        TreeMultimap<Integer, Integer> currentAddOrChanges = TreeMultimap.create();
        TreeMultimap<Integer, Integer> currentDeletes = TreeMultimap.create();
        TreeMultimap<Integer, Integer> remainingAddOrChanges = TreeMultimap.create(this.getSyncState().getRemainToAddOrChangeItems());
        TreeMultimap<Integer, Integer> remainingDeletes = TreeMultimap.create(this.getSyncState().getRemainToDeleteItems());

        // Asks the owner mailbox for changes after the confirmed modseq; its next token becomes
        // the last change id that updateSyncState later saves.
        SyncContactResult syncResult = SyncSoapUtil.syncContacts(mbox, zMailbox, ownerId, remoteFolderId, this.getSyncState().getModSeqConfirmed());
        setLastChangeId(syncResult.getNextToken());
        for (ZContact item : syncResult.getModified()) {
            try {
                ItemId iid = new ItemId(item.getId(), (String) null);
                // Contact dates in milliseconds are stored as seconds. An id whose item part is
                // not numeric is logged and skipped instead of failing the whole sync.
                remainingAddOrChanges.put(iid.getId(), (int) (item.getDate() / 1000));
            } catch (NumberFormatException e) {
                LorlanixLog.sync.warn("skipping item %s", item.getId(), e);
            }
        }
        for (int itemId: (List<Integer>) (List) syncResult.getMoved()) {
            // A moved-out id leaves the add/change queue and is queued as a delete stamped with
            // the current time in seconds.
            SyncUtil.removeItemFromMap(remainingAddOrChanges, itemId);
            remainingDeletes.put(itemId, (int) (System.currentTimeMillis() / 1000));
        }

        // prepareItems fills the current maps for this response; whatever stays in the remaining
        // maps is stored for the next sync and sets hasMore.
        prepareItems(remainingAddOrChanges, remainingDeletes, currentAddOrChanges, currentDeletes);

        this.getSyncState().setRemainToAddOrChangeItems(remainingAddOrChanges);
        this.getSyncState().setRemainToDeleteItems(remainingDeletes);
        this.getSyncState().setCurrentToAddOrChangeItems(currentAddOrChanges);
        this.getSyncState().setCurrentToDeleteItems(currentDeletes);

        serverChanged.addAll(new ArrayList<Integer>(currentAddOrChanges.keys()));
        serverDeleted.addAll(new ArrayList<Integer>(currentDeletes.keys()));

        setHasMore(remainingAddOrChanges.size() > 0 || remainingDeletes.size() > 0);

        // Keys come out in ascending order, so the last one is the highest id sent now; keys 7, 12
        // and 40 record 40.
        if (!currentAddOrChanges.isEmpty()) {
            List<Integer> current = new ArrayList<Integer>(currentAddOrChanges.keys());
            this.getSyncState().setHighestIdNew(current.get(current.size() - 1));
        }
    }

    @Override
    protected CollectionClass getCollectionClass() {
        return CollectionClass.Contacts;
    }

    @Override
    protected AirSyncCommand parseClientChange(BinaryParser parser)
                throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        RemoteSyncContact rsc = new RemoteSyncContact();
        rsc.mboxAppData.parse(parser);
        return rsc;
    }

    @Override
    protected boolean checkClientSyncKey(int clientSyncKey) throws OutOfSyncException, ServiceException {
        return this.getSyncState().checkClientSyncKey(clientSyncKey, false, null);
    }

    @Override
    protected AirSyncCommand prepSyncCommand(BinarySerializer serializer, int itemId)
                throws ServiceException, IOException, BinaryCodecException, Exception {
        ZContact item = zMailbox.getContact(""+itemId);
        boolean isToAdd = false;
        // An item goes out as Change only when the sync state says it is already on the client and
        // it was not forced as an Add; otherwise it is sent as Add. The contact is fetched by bare
        // id.
        if (!forceServerAdd.contains(itemId) && this.getSyncState().isOnClient(item))
            serializer.openTag("AirSync", "Change");
        else {
            isToAdd = true;
            serializer.openTag("AirSync", "Add");
        }
        return constructCommand(item, isToAdd);
    }

    @Override
    protected AirSyncCommand constructCommand(Object item, boolean isNewItem) throws Exception {
        ZContact contact = (ZContact) item;
        String remoteId = contact.getId();

        RemoteSyncContact cmd = new RemoteSyncContact(octxt, contact, getProtocolVersion());
        // ItemId keeps only the item part of the owner-qualified contact id, which is the id given
        // to the device.
        ItemId iid = new ItemId(remoteId, (String) null);
        cmd.itemId = iid.getId();
        return cmd;
    }

    @Override
    protected int updateSyncState(boolean isUpdatingModseq) throws LorlanixSyncException, ServiceException {
        int lastChangeId = getLastChangeId();
        // With confirmed modseq 100 and last change id 105, the new value is logged and true is
        // passed as the final argument; at 100 or lower it passes false.
        if (lastChangeId > this.getSyncState().getModSeqConfirmed()) {
            LorlanixLog.sync.debug("[shared contacts] update modseq to %d", lastChangeId);
        }
        return this.getSyncState().updateSyncState(lastChangeId,
                getFilterType(),
                hasServerSideChanges(),
                hasMore(),
                lastChangeId > this.getSyncState().getModSeqConfirmed());
    }

    @Override
    protected void encodeFetchResponse(BinarySerializer serializer, AirSyncFetch asf) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected InputStream encodeItemOperationsFetchResponse(BinarySerializer serializer, ItemOperationsFetch iof, int part)
                               throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {
        assert iof.item != null;
        assert  iof.item instanceof ZContact;
        ZContact contact = (ZContact) iof.item;
        RemoteSyncContact rcs = new RemoteSyncContact(octxt, contact, getProtocolVersion());
        encodeServerChange(serializer, rcs);
        // The contact is always encoded first. Only mimeSupport 2 returns its content stream; any
        // other value returns an empty stream.
        if (iof.mimeSupport == 2)
            return contact.getContentStream();
        else
            return new ByteArrayInputStream("".getBytes("UTF-8"));
    }

    @Override
    protected void encodeServerChange(BinarySerializer serializer, AirSyncCommand asc) throws LorlanixSyncException, BinaryCodecException, IOException {
        RemoteSyncContact rsc = (RemoteSyncContact) asc;
        // From 12.0 on, the defaults are plain text cut at 2048 with allOrNone off. A PlainText
        // preference wins over RTF when both exist, and allOrNone holds only when its flag equals
        // 1.
        if (getProtocolVersion().isAtLeast12dot0()) {
            boolean useRtf = false;
            boolean allOrNone = false;
            int truncationSize = 2048;
            if (bodyPreferences != null) {
                if (bodyPreferences.get(BodyType.PlainText) != null) {
                    truncationSize = bodyPreferences.get(BodyType.PlainText).getTruncationSize();
                    allOrNone = bodyPreferences.get(BodyType.PlainText).getAllOrNone() == 1;
                } else if (bodyPreferences.get(BodyType.RTF) != null) {
                    useRtf = true;
                    truncationSize = bodyPreferences.get(BodyType.RTF).getTruncationSize();
                    allOrNone = bodyPreferences.get(BodyType.RTF).getAllOrNone() == 1;
                }
            }
            // The first flag is false for Nokia and Palm Pre devices, and the second is false for
            // Nokia.
            rsc.mboxAppData.encode(serializer, !isNokia() && !isPalmPre(), !isNokia(), useRtf, truncationSize, allOrNone);
        } else {
            // Older protocol versions get no RTF, a truncation size of -1 and no allOrNone,
            // whatever the body preferences.
            rsc.mboxAppData.encode(serializer, !isNokia() && !isPalmPre(), !isNokia(), false, -1, false);
        }
    }

}
