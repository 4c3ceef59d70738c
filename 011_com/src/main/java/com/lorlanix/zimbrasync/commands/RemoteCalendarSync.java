/*
 * Synchronizes a calendar folder mounted from another account with a mobile device, reading and
 * writing the owner's mailbox through a ZMailbox client and SOAP requests instead of the local
 * mailbox. The constructor resolves the mountpoint to the owner account and that account's folder.
 * findItemsToSync collects ids changed or deleted since the confirmed sync point into pending
 * add/change and delete maps kept in SyncState, and splits orphan items (exception invites with no
 * recurring invite among them) into per-invite ids. prepSyncCommand, constructCommand and
 * constructOrphanInviteCommand turn server items into SyncCalendarItem commands, while
 * executeClientChange and executeClientDelete send device edits back as create, modify, exception
 * or cancel requests.
 */
package com.lorlanix.zimbrasync.commands;

import com.google.common.collect.TreeMultimap;
import com.lorlanix.client.ZAppointment;
import com.lorlanix.client.ZInvite;
import com.lorlanix.client.ZMailbox;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.soap.Element;
import com.lorlanix.common.soap.SoapFaultException;
import com.lorlanix.common.soap.SyncConstants;
import com.lorlanix.common.util.Pair;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.mailbox.Flag;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.MailServiceException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Mountpoint;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.service.mail.ToXML;
import com.lorlanix.cs.service.util.ItemId;
import com.lorlanix.soap.JaxbUtil;
import com.lorlanix.soap.mail.message.CancelAppointmentRequest;
import com.lorlanix.soap.mail.message.CancelAppointmentResponse;
import com.lorlanix.soap.mail.message.CreateAppointmentExceptionRequest;
import com.lorlanix.soap.mail.message.CreateAppointmentExceptionResponse;
import com.lorlanix.soap.mail.message.CreateAppointmentRequest;
import com.lorlanix.soap.mail.message.CreateAppointmentResponse;
import com.lorlanix.soap.mail.message.ModifyAppointmentRequest;
import com.lorlanix.soap.mail.message.ModifyAppointmentResponse;
import com.lorlanix.soap.mail.type.CalendarAttendee;
import com.lorlanix.soap.mail.type.CalendarItemInfo;
import com.lorlanix.soap.mail.type.EmailAddrInfo;
import com.lorlanix.soap.mail.type.InstanceRecurIdInfo;
import com.lorlanix.soap.mail.type.Invitation;
import com.lorlanix.soap.mail.type.Msg;
import com.lorlanix.zimbrasync.OutOfSyncException;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.LorlanixSyncShareDisabledException;
import com.lorlanix.zimbrasync.data.CalendarAppData;
import com.lorlanix.zimbrasync.data.MailboxCalendarAppData;
import com.lorlanix.zimbrasync.data.ProtocolVersion;
import com.lorlanix.zimbrasync.util.SyncSoapUtil;
import com.lorlanix.zimbrasync.util.SyncUtil;
import com.lorlanix.zimbrasync.wbxml.BinaryCodecException;
import com.lorlanix.zimbrasync.wbxml.BinarySerializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Calendar sync whose items all live in the owner's mailbox; item ids exchanged with the device
 * are the numeric part, and ids sent to the server are rebuilt as "ownerId:itemId" or
 * "ownerId:itemId-inviteId".
 */
public class RemoteCalendarSync extends CalendarSync {

    /**
     * Client for the owner's mailbox, opened once in the constructor; every remote read in this
     * class goes through it.
     */
    private final ZMailbox zMailbox;
    /**
     * Account id of the mountpoint owner; it prefixes every remote id built here, followed by ':'.
     */
    private final String ownerId;
    /**
     * Owner-qualified id of the shared folder, used to query changes and as the target folder of
     * created and modified appointments.
     */
    private final String remoteFolderId;
    /**
     * Owner account, passed to SyncCalendarItem and used as the default organizer when the device
     * adds an appointment.
     */
    private final Account owner;

    /**
     * Fails fast with LorlanixSyncShareDisabledException when the user's account has mobile
     * shared-calendar sync turned off, before the mountpoint is looked up.
     */
    public RemoteCalendarSync(OperationContext octxt, Mailbox mailbox, String deviceId, String deviceType, ProtocolVersion protocolVersion,
            SyncKey syncKey, String collectionId) throws ServiceException, LorlanixSyncShareDisabledException {
        super(octxt, mailbox, deviceId, deviceType, protocolVersion, syncKey, collectionId);
        if (!mailbox.getAccount().isMobileShareCalendarEnabled()) {
            throw new LorlanixSyncShareDisabledException("shared calendar sync is disabled");
        }
        // collectionId must be a numeric folder id naming a mountpoint: a non-numeric id throws
        // NumberFormatException and a plain folder fails the cast.
        Mountpoint mountPoint = (Mountpoint) mbox.getFolderById(octxt, Integer.parseInt(collectionId));
        this.ownerId = mountPoint.getOwnerId();
        this.owner = Provisioning.getInstance().getAccountById(ownerId);
        // Joins owner id and the folder's id in the owner mailbox, for example remote id 257 gives
        // "ownerId:257".
        this.remoteFolderId = ownerId + ':' + mountPoint.getRemoteId();
        // The owner account is looked up a second time here rather than reusing the owner field
        // set two lines above.
        this.zMailbox = SyncSoapUtil.getOwnerZMailbox(mbox.getAccount(), Provisioning.getInstance().getAccountById(ownerId), true);
    }

    @Override
    protected boolean checkClientSyncKey(int clientSyncKey) throws OutOfSyncException, ServiceException {
        // Delegates the key check entirely to SyncState.
        return getSyncState().checkClientSyncKey(clientSyncKey, false, null);
    }

    /**
     * Callers pass seconds; the SOAP search expects milliseconds, so 60 becomes 60000. An end of
     * -1 is left as -1 so it keeps meaning no upper bound.
     */
    @Override
    protected List<Pair<Integer, Integer>> findItemsInRangeWithDate(long start, long end, boolean excludeDeleted, boolean isDescending) throws ServiceException {
        List<Pair<Integer, Integer>> changes = new ArrayList<Pair<Integer, Integer>>();
        start = start * 1000;
        if (end != -1) {
            end = end * 1000;
        }
        changes.addAll(SyncSoapUtil.findCalendarItemsInRangeWithDate(start, end, remoteFolderId,
                mbox));
        return changes;
    }

    /**
     * Applies a device delete. Orphan invites are only dropped from sync state; other items are
     * deleted (protocol below 16.0) or cancelled through CancelAppointmentRequest (16.0 and
     * later).
     */
    @Override
    protected void executeClientDelete(AirSyncDelete asd) throws Exception {
        int serverId = asd.itemId;
        CalendarItemInfo cii = zMailbox.getRemoteCalItemByID(ownerId, String.valueOf(serverId), true, true,
                true);
        // An orphan item with a subpart id means the device deleted a single exception invite;
        // that is handled locally and no server request is made.
        if (cii != null && cii.getOrphan() != null && cii.getOrphan() && cii.getInvites().size()>0 && asd.iid!=null && asd.iid.hasSubpart()) {

            Invitation inv = cii.getInviteFromId(asd.iid.getSubpartId());
            // Only logs the cancellation of a still-active invite; nothing is sent to the owner's
            // mailbox.
            if (inv != null && !ZInvite.ZStatus.fromString(inv.getInviteComponent().getStatus()).isCancelled()) {
                LorlanixLog.sync.info("Cancelling Instance = %s", inv.getInviteComponent().getCalItemId());
            }
            
            if (isCalendar()) {
                getSyncState().removeOrphanCalItemInviteOnClient(asd.iid);
            }

            return;
        }

        try {
            if (getProtocolVersion().isLowerThan16dot0()) {
                zMailbox.deleteItem(asd.iid.toString(), null);
            } else {
                CancelAppointmentRequest req = new CancelAppointmentRequest();
                // With no item or no invites the cancel targets "ownerId:itemId" with component 0;
                // otherwise it targets the first invite, "ownerId:itemId-inviteId", with that
                // invite's component number.
                if (cii == null || cii.getInvites().isEmpty() ) {
                    req.setId(ownerId + ':' + asd.itemId);
                    req.setComponentNum(0);
                } else {
                    Invitation invite = cii.getInvites().get(0);
                    // A device instance id narrows the cancel to one occurrence, passed as the
                    // recurrence date-time.
                    if (asd.instanceId != null) {
                        InstanceRecurIdInfo instanceId = new InstanceRecurIdInfo();
                        instanceId.setDateTime(asd.instanceId);
                        req.setInstance(instanceId);
                    }
                    req.setId(ownerId + ':' + asd.itemId + '-' + invite.getId());
                    req.setComponentNum(invite.getComponentNum());
                }
                Element request = JaxbUtil.jaxbToElement(req);
                Element response = SyncSoapUtil.sendRequest(mbox.getAccount(), request, null, true);
                // Parsing the response makes a SOAP fault or malformed reply surface here as an
                // exception.
                JaxbUtil.elementToJaxb(response, CancelAppointmentResponse.class);
            }
        } catch (ServiceException se) {
            if (ServiceException.PERM_DENIED.equals(se.getCode())) {
                LorlanixLog.sync.debug("User do not have enough permission to cancel appointment - " + asd.itemId, se);
            } else {
                LorlanixLog.sync.debug("Failed to cancel appointment - " + asd.itemId, se);
            }
            super.forceServerAdd.add(asd.iid.getId());
        }
    }

    /**
     * For calendar collections, walks every orphan item the device holds and queues for expiry
     * each of its invites that is on the device and now ends before the filter window, as long as
     * the window is not filled.
     */
    @Override
    protected void findExpiredItems(boolean isFilterChanged) throws ServiceException {

        if (isCalendar()) {
            for (int itemId : getSyncState().getAllOrphanCalItemsOnClient()) {
                try {
                    // Each orphan item is re-fetched from the owner's mailbox; items gone from the
                    // server are logged and skipped.
                    ZAppointment appointment = zMailbox.getAppointment(ownerId + ':' + itemId);
                    if (isOrphan(appointment)) {
                        List<ZInvite> invs = appointment.getInvites();
                        for (ZInvite inv : invs) {
                            ItemId iid = new ItemId(ownerId + ':' + itemId + '-' + inv.getInvId(), ownerId);
                            boolean isOnDevice = getSyncState().isOrphanInviteOnClient(iid);
                            if (!isWindowFilled() && isOnDevice && !checkInviteRange(inv, getFilterType())) {
                                LorlanixLog.sync.debug("remote expired orphan %s", itemId);
                                serverToExpireOrphanInvites.add(iid);
                                // The invite is expired individually, so the whole item is taken
                                // out of serverExpired to keep it from also being expired as a
                                // unit.
                                super.serverExpired.remove(itemId);
                            } else {
                                continue;
                            }
                        }
                    }
                } catch (MailServiceException.NoSuchItemException | SoapFaultException e) {
                    LorlanixLog.sync.warn("Remote Item id = %s not present of Server", itemId);
                }
            }
        }
    }

    /**
     * Rewrites pending item-level entries for orphan items into invite-level entries: orphan
     * adds/changes become per-invite adds or deletes, and orphan deletes become deletes of each
     * invite the device holds.
     */
    @Override
    protected void processOrphanInvites(TreeMultimap<Integer, Integer> remainingAddOrChanges,
            TreeMultimap<Integer, Integer> remainingDeletes, Set<ItemId> remainingToAddOrChangeOrphanInvites, Set<ItemId> remainingToDeleteOrphanInvites) {
        if (remainingAddOrChanges != null) {
            // Keys are copied first because the loop removes entries from the multimap it
            // iterates; each key is treated as an item id.
            List<Integer> itemIds = new ArrayList<Integer>(remainingAddOrChanges.keys());

            if (!itemIds.isEmpty()) {
                for (Integer itemId : itemIds) {
                    try {
                        ZAppointment appointment = zMailbox.getAppointment(ownerId + ':' + itemId);
                        if (isOrphan(appointment)) {
                            // The item-level entry is dropped so the orphan is sent only as
                            // separate invites.
                            remainingAddOrChanges.removeAll(itemId);
                            List<ZInvite> invs = appointment.getInvites();
                            List<Integer> onServerInstances = new ArrayList<>();
                            for (ZInvite inv : invs) {
                                LorlanixLog.sync.debug("Remote orphan invite id = %s and and seq=%s", inv.getInvId(),
                                        inv.getComponent().getSequenceNumber());

                                // Cancelled and deferred invites are not counted as present on the
                                // server, so the device copies of them are deleted below.
                                if (!inv.getComponent().getStatus().equals(ZInvite.ZStatus.CANC) && !inv.getComponent().getStatus().isDeferred()) {
                                    onServerInstances.add(inv.getInvId());
                                    // Live invites whose end falls before the filter window stay
                                    // out of the add set but still count as present, so they are
                                    // not deleted.
                                    if (checkInviteRange(inv, getFilterType())) {
                                        remainingToAddOrChangeOrphanInvites.add(new ItemId(
                                                ownerId + ':' + itemId + '-' + inv.getInvId(), ownerId));
                                    } 
                                }
                            }

                            // Invites the device holds that are no longer live on the server are
                            // queued for deletion and taken out of the expiry set, so each is
                            // removed once by one path.
                            for (Integer id : getSyncState().getAllInstancesOnClient(itemId)) {
                                if (!onServerInstances.contains(id)) {
                                    ItemId iid = new ItemId(ownerId + ':' + itemId + '-' + id, ownerId);
                                    remainingToDeleteOrphanInvites.add(iid);
                                    serverToExpireOrphanInvites.remove(iid);
                                }
                            }
                        }
                    } catch (ServiceException e) {
                        LorlanixLog.sync.error("Could not process calendar item id = %d", itemId);
                    }

                }
            }
        }
        // deletes of orphan items are turned into deletes of their invites
        if (remainingDeletes != null) {
            List<Integer> itemIds = new ArrayList<Integer>(remainingDeletes.keys());
            for (Integer itemId : itemIds) {
                if (getSyncState().isOrphanCalItemOnClient(itemId)) {
                    remainingDeletes.removeAll(itemId);
                    Set<Integer> inviteMailItemids = getSyncState().getAllInstancesOnClient(itemId);
                    for (Integer inviteMailItemid : inviteMailItemids) {
                        // These delete ids are built from the item and invite numbers with an
                        // empty account part.
                        remainingToDeleteOrphanInvites.add(new ItemId("", itemId, inviteMailItemid));
                    }
                }
            }

        }

    }

    /**
     * ItemId parses remoteFolderId into owner and folder number; the owner mailbox then reports
     * ids changed after lastSync (first list) and ids deleted (second list) in that folder.
     */
    private Pair<List<Integer>, List<Integer>> findModifiedItemIds(int lastSync) throws ServiceException {
        ItemId iid = new ItemId(remoteFolderId, ownerId);
        return zMailbox.getIdsOfModifiedAndDeletedItemsInFolder(lastSync, iid.getId());
    }

    /**
     * Works out which server items to add, change or delete on the device. Pending maps from
     * SyncState are copied, merged with changes reported since the confirmed sync point, orphan
     * items are split into invites, and, unless findOnly, a batch is prepared and all state saved.
     */
    @Override
    protected Pair<List<Integer>, List<Integer>> findItemsToSync(boolean findOnly) throws ServiceException {

        SyncState syncState = getSyncState();

        // Map layout depends on needsMaintainHighestId: true keys by item id with the change date
        // as value, false keys by change date with the item id as value; every put below follows
        // that split.
        TreeMultimap<Integer, Integer> remainingAddOrChanges = TreeMultimap.create(syncState.getRemainToAddOrChangeItems());
        TreeMultimap<Integer, Integer> remainingDeletes = TreeMultimap.create(syncState.getRemainToDeleteItems());

        Set<ItemId> remainingToAddOrChangeOrphanInvites = new HashSet<ItemId>();
        Set<ItemId> remainingToDeleteOrphanInvites = new HashSet<ItemId>();

        // Orphan invite ids are persisted as strings; a parse failure is logged and sync continues
        // with whatever ids were already added.
        try {
            remainingToAddOrChangeOrphanInvites.addAll(SyncUtil.collectionStringToListItemId(getSyncState()
                    .getRemainToAddOrChangeOrphanItems()));

            remainingToDeleteOrphanInvites.addAll(SyncUtil.collectionStringToListItemId(getSyncState()
                    .getRemainToDeleteOrphanItems()));
        } catch (ServiceException e) {
            LorlanixLog.sync.warn("Failed to parse Orphan Calendar Items", e);
        }

        int mostRecent = syncState.getSyncTillConfirmed();
        Pair<List<Integer>, List<Integer>> changes = null;

        Set<MailItem.Type> types = new HashSet<MailItem.Type>();
        types.add(getItemType());
        // A zero confirmed point (no earlier sync) falls back to the filter's start in seconds;
        // the same value is both the query start and the running newest change date.
        mostRecent = (mostRecent == 0) ? getFilterType().getStartInSecond() : mostRecent;
        changes = findModifiedItemIds(mostRecent);

        // The owner mailbox's change id is recorded right after the change query.
        setLastChangeId(zMailbox.getLastChangeID());

        if (changes != null) {

            if (changes.getFirst() != null && !changes.getFirst().isEmpty()) {
                for (int itemId : changes.getFirst()) {
                    String encoded = ownerId + ':' + itemId;
                    ItemId iid = new ItemId(encoded, ownerId);

                    CalendarItemInfo cii = zMailbox.getRemoteCalItemByID(ownerId, encoded, true, true,
                            true);
                    // An item already on the device is queued for delete when its flags contain
                    // the DELETED flag character, else for change; when the client side wins
                    // conflicts, changes made by this client are skipped so they are not echoed
                    // back.
                    if (syncState.isOnClient(iid)) {
                        int date = cii.getChangeDate();
                        // mostRecent tracks the newest change date seen, for example 100 then
                        // dates 120 and 110 leave 120; it is later saved as the new sync point.
                        mostRecent = Math.max(mostRecent, date);
                        if (!StringUtil.isNullOrEmpty(cii.getFlags())  && cii.getFlags().contains(String.valueOf(Flag.FlagInfo.DELETED.getChar()))) {
                            if (syncState.needsMaintainHighestId()) {
                                remainingDeletes.put(itemId, date);
                            } else {
                                remainingDeletes.put(date, itemId);
                            }
                        } else if (getConflict().equals(ConflictResolution.SERVER_OVERRIDES_CLIENT)) {

                            if (syncState.needsMaintainHighestId()) {
                                remainingAddOrChanges.put(itemId, date);
                            } else {
                                remainingAddOrChanges.put(date, itemId);
                            }
                        } else {
                            if (!syncState.isItemUpdatedByClient(cii)) {
                                if (syncState.needsMaintainHighestId()) {
                                    remainingAddOrChanges.put(itemId, date);
                                } else {
                                    remainingAddOrChanges.put(date, itemId);
                                }
                            }
                        }
                    } else {
                        // An item not yet on the device: if this client created it, only the
                        // highest id is advanced; otherwise, unless flagged deleted, it is queued
                        // as an add.
                        if (syncState.isItemUpdatedByClient(cii)) {
                            if (syncState.needsMaintainHighestId()) {
                                syncState.setHighestIdNew(itemId);
                            }
                        } else {
                            if (StringUtil.isNullOrEmpty(cii.getFlags()) || (!StringUtil.isNullOrEmpty(cii.getFlags()) && 
                                 !cii.getFlags().contains(String.valueOf(Flag.FlagInfo.DELETED.getChar())))) {
                                int date = cii.getChangeDate();
                                if (syncState.needsMaintainHighestId()) {
                                    mostRecent = Math.max(mostRecent, date);
                                    // Any earlier entry for the same item is removed first so it
                                    // appears once, under its newest change date.
                                    if (remainingAddOrChanges.containsKey(iid.getId())) {
                                        remainingAddOrChanges.removeAll(iid.getId());
                                    }
                                    remainingAddOrChanges.put(itemId, date);
                                } else {
                                    if (remainingAddOrChanges.containsValue(iid.getId())) {
                                        // In date-keyed mode the item id is a value, so every key
                                        // is scanned and matching pairs removed; keys are copied
                                        // because entries are removed during the scan.
                                        for (int key : new ArrayList<Integer>(remainingAddOrChanges.keySet())) {

                                            remainingAddOrChanges.get(key);
                                            if (remainingAddOrChanges.get(key).contains(itemId)) {
                                                remainingAddOrChanges.remove(key, itemId);
                                            }
                                        }
                                    }
                                    remainingAddOrChanges.put(date, itemId);
                                }
                            }
                        }
                    }
                    // orphan check
                    if (isOrphan(cii)) {
                        if (syncState.needsMaintainHighestId()) {
                            remainingAddOrChanges.removeAll(itemId);
                        } else {
                            // In date-keyed mode the item id is a value, so removal goes through
                            // SyncUtil.removeItemFromMap instead of removeAll.
                            SyncUtil.removeItemFromMap(remainingAddOrChanges, itemId);
                        }
                        List<Invitation> invs = cii.getInvites();
                        List<Integer> onServerInstances = new ArrayList<>();
                        for (Invitation inv : invs) {
                            LorlanixLog.sync.debug("Remote orphan invite id = %d and and seq=%d", inv.getId(),
                                    inv.getInviteComponent().getSequence());

                            ZInvite.ZStatus invStatus = ZInvite.ZStatus.fromString(inv.getInviteComponent().getStatus());
                            if (!invStatus.equals(ZInvite.ZStatus.CANC) && !invStatus.isDeferred()) {
                                onServerInstances.add(inv.getId());
                                if (checkInviteRange(inv, getFilterType())) {
                                    remainingToAddOrChangeOrphanInvites.add(new ItemId(
                                            ownerId + ':' + itemId + '-' + inv.getId(), ownerId));
                                } 
                            }
                        }

                        for (Integer id : getSyncState().getAllInstancesOnClient(itemId)) {
                            if (!onServerInstances.contains(id)) {
                                ItemId itemIid = new ItemId(ownerId + ':' + itemId + '-' + id, ownerId);
                                remainingToDeleteOrphanInvites.add(itemIid);
                                serverToExpireOrphanInvites.remove(itemIid);
                            }
                        }
                        // Deletes of any orphan item the device holds are turned into deletes of
                        // its invites; this scan covers the whole delete map, not only the current
                        // item.
                        if (remainingDeletes != null) {
                            List<Integer> itemIds = new ArrayList<Integer>(remainingDeletes.keys());
                            for (Integer id : itemIds) {
                                if (getSyncState().isOrphanCalItemOnClient(id)) {
                                    remainingDeletes.removeAll(id);
                                    Set<Integer> inviteMailItemids = getSyncState().getAllInstancesOnClient(id);
                                    for (Integer inviteMailItemid : inviteMailItemids) {
                                        remainingToDeleteOrphanInvites
                                                .add(new ItemId("", id, inviteMailItemid));
                                    }
                                }
                            }

                        }
                    }
                }
            }

            // The collected invite sets are passed to fillOrphanInviteItems, then saved back as
            // strings so unsent invites carry over to the next sync.
            fillOrphanInviteItems(remainingToAddOrChangeOrphanInvites, serverToAddOrChangeOrphanInvites);
            fillOrphanInviteItems(remainingToDeleteOrphanInvites, serverToDeleteOrphanInvites);

            getSyncState().setRemainToAddOrChangeOrphanItems(
                    SyncUtil.collectionItemIdToListString(remainingToAddOrChangeOrphanInvites));
            getSyncState().setRemainToDeleteOrphanItems(
                    SyncUtil.collectionItemIdToListString(remainingToDeleteOrphanInvites));

            // leave out server deletes that the client itself made
            if (syncState.getClientDeletes() != null && !syncState.getClientDeletes().isEmpty()
                    && changes.getSecond() != null && !changes.getSecond().isEmpty()) {
                // A fresh list replaces the pair's second element; removeAll drops every
                // occurrence of each id the client deleted.
                List<Integer> second = new ArrayList<>();
                second.addAll(changes.getSecond());
                second.removeAll(syncState.getClientDeletes());
                changes.setSecond(second);
            }

            if (changes.getSecond() != null && !changes.getSecond().isEmpty()) {
                // Each server-deleted id that is on the device is queued as a delete and any
                // pending add/change for it is dropped.
                for (int itemId : changes.getSecond()) {
                    boolean isExceptionItem = false;
                    if (!syncState.needsMaintainHighestId()) {
                        // In date-keyed mode, an id found among exception items is removed from
                        // that map and not sent as a delete.
                        isExceptionItem = SyncUtil.removeItemFromMap(syncState.getExceptionItems(), itemId);
                    }
                    if (isExceptionItem) {
                        continue;
                    }

                    String encoded = ownerId + ':' + itemId;
                    ItemId iid = new ItemId(encoded, ownerId);
                    if (syncState.isOnClient(iid)) {
                        LorlanixLog.sync.trace("item %d could be expunged ", itemId);
                        SyncUtil.removeItemFromMap(remainingAddOrChanges, itemId);
                        if (syncState.needsMaintainHighestId()) {
                            // Deleted items carry no change date of their own, so the newest date
                            // seen (mostRecent) is used.
                            remainingDeletes.put(itemId, mostRecent);
                        } else {
                            remainingDeletes.put(mostRecent, itemId);
                        }
                    }
                }
            }
        }

        // A wider filter than the confirmed one brings in older items that earlier syncs left out.
        if (getFilterType().isRangeLarger(syncState.getFilterConfirmed())) {
            findOlderItems(remainingAddOrChanges);
        }

        TreeMultimap<Integer, Integer> currentAddOrChanges = TreeMultimap.create();
        TreeMultimap<Integer, Integer> currentDeletes = TreeMultimap.create();

        if (!findOnly) {
            // prepareItems fills the current maps from the remaining ones; both sets of maps are
            // then saved so the next request continues from here.
            prepareItems(remainingAddOrChanges, remainingDeletes, currentAddOrChanges, currentDeletes);
            syncState.setRemainToAddOrChangeItems(remainingAddOrChanges);
            syncState.setRemainToDeleteItems(remainingDeletes);
            syncState.setCurrentToAddOrChangeItems(currentAddOrChanges);
            syncState.setCurrentToDeleteItems(currentDeletes);
            if (syncState.needsMaintainHighestId()) {
                // Keys are item ids in this mode; the largest across current adds and deletes is
                // saved, for example adds 12 and 5 with delete 9 sort to 5, 9, 12 and give 12.
                List<Integer> current = new ArrayList<Integer>(currentAddOrChanges.keys());
                current.addAll(currentDeletes.keys());
                if (!current.isEmpty()) {
                    Collections.sort(current);
                    int id = current.get(current.size() - 1);
                    LorlanixLog.sync.debug("setting high id: %d", id);
                    syncState.setHighestIdNew(id);
                }
            }
        } else {
            // In find-only mode nothing is prepared: pending values are exposed through the
            // temporary lists, the current maps stay empty, and the sync point is not advanced.
            if (!remainingAddOrChanges.isEmpty()) {
                serverChangedTmp = new ArrayList<Integer>(remainingAddOrChanges.values());
                syncState.setRemainToAddOrChangeItems(remainingAddOrChanges);
            }
            if (!remainingDeletes.isEmpty()) {
                serverDeletedTmp = new ArrayList<Integer>(remainingDeletes.values());
                syncState.setRemainToDeleteItems(remainingDeletes);
            }
        }

        if (!findOnly) {
            syncState.setSyncTillNew(mostRecent);
        }

        // Item ids sit in keys in highest-id mode and in values otherwise, so both branches return
        // item ids.
        if (syncState.needsMaintainHighestId()) {
            return new Pair<List<Integer>, List<Integer>>(new ArrayList<Integer>(currentAddOrChanges.keys()),
                    new ArrayList<Integer>(currentDeletes.keys()));
        } else {
            return new Pair<List<Integer>, List<Integer>>(new ArrayList<Integer>(
                    currentAddOrChanges.values()), new ArrayList<Integer>(currentDeletes.values()));
        }
    }

    /**
     * Builds the command for one orphan invite: Add when the device does not yet hold that invite,
     * otherwise Change, recording it in the matching current orphan set.
     */
    @Override
    protected AirSyncCommand constructOrphanInviteCommand(BinarySerializer serializer, ItemId itemId) throws Exception {

        CalendarItemInfo cii = zMailbox.getRemoteCalItemByID(ownerId, itemId.toString(), true, true,
                true);
        boolean isToAdd = !getSyncState().isOrphanInviteOnClient(itemId);

        // A subpart id selects that invite; otherwise the item's default invite is used.
        Invitation main = itemId.hasSubpart() ? cii.getInviteFromId(itemId.getSubpartId()) : zMailbox
                .getDefaultInvite(cii);

        SyncCalendarItem cmd = new SyncCalendarItem(octxt, cii, main, getProtocolVersion(), mbox,
                zMailbox, owner);

        if (isToAdd) {
            serializer.openTag("AirSync", "Add");
            getSyncState().setCurrentToAddOrphanItems(SyncUtil.itemIdToString(itemId));

        } else {
            serializer.openTag("AirSync", "Change");
            getSyncState().setCurrentToChangeOrphanItems(SyncUtil.itemIdToString(itemId));
        }
        return cmd;

    }

    /**
     * Returns false only when the filter is not PAST_ALL and the invite ends before the filter
     * start; for example a start of 1000 seconds gives a cutoff of 1000000 ms, so an invite ending
     * at 999999 ms is out of range. A null invite throws.
     */
    private boolean checkInviteRange(ZInvite inv, FilterType filterType) throws ServiceException {
        if (inv != null) {
            if (filterType != FilterType.PAST_ALL) {
                // The 1000L factor makes the millisecond product long arithmetic.
                long cutoff = filterType.getStartInSecond() * 1000L;
                if (inv.getComponent().getEnd().getDate().getTime() < cutoff) {
                    return false;
                }
            }
            return true;
        } else {
            throw ServiceException.FAILURE("checkInviteRange: invite cannot be null", null);
        }
    }

    /**
     * Same range rule as the ZInvite version, read from the SOAP invitation's end time in UTC
     * milliseconds.
     */
    private boolean checkInviteRange(Invitation inv, FilterType filterType) throws ServiceException {
        if (inv != null) {
            if (filterType != FilterType.PAST_ALL) {
                long cutoff = filterType.getStartInSecond() * 1000L;
                if (inv.getInviteComponent().getDtEnd().getUtcTime() < cutoff) {
                    return false;
                }
            }
            return true;
        } else {
            throw ServiceException.FAILURE("checkInviteRange: invite cannot be null", null);
        }
    }

    /**
     * True when at least one invite is an exception and no invite carries a recurrence; a null or
     * empty invite list is not an orphan.
     */
    private boolean isOrphan(ZAppointment appo) {
        List<ZInvite> invites = appo.getInvites();
        if (invites != null) {
            if (invites.size() == 0) {
                return false;
            }
        } else {
            return false;
        }
        boolean isExc = false, hasRecur = false;
        for (ZInvite zInvite : invites) {
            if (zInvite.getComponent().getRecurrence() != null) {
                hasRecur = true;
            }
            if (zInvite.getComponent().isException()) {
                isExc = true;
            }
        }

        if (isExc && !hasRecur) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same orphan rule over the SOAP item; a missing exception flag counts as not an exception.
     */
    private boolean isOrphan(CalendarItemInfo cii) {
        List<Invitation> invites = cii.getInvites();
        if (invites != null) {
            if (invites.size() == 0) {
                return false;
            }
        } else {
            return false;
        }
        boolean isExc = false, hasRecur = false;
        for (Invitation invite : invites) {
            if (invite.getInviteComponent().getRecurrence() != null) {
                hasRecur = true;
            }
            if (invite.getInviteComponent().getIsException() != null && invite.getInviteComponent().getIsException()) {
                isExc = true;
            }
        }

        if (isExc && !hasRecur) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the command for one server item, choosing Add when the device does not hold it or
     * when an earlier failed delete forced it back on the device.
     */
    @Override
    protected AirSyncCommand prepSyncCommand(BinarySerializer serializer, int itemId) throws ServiceException,
            IOException, BinaryCodecException, Exception {
        CalendarItemInfo cii = zMailbox.getRemoteCalItemByID(ownerId, String.valueOf(itemId), true, true,
                true);
        ItemId iid = new ItemId(cii.getId(), ownerId);
        boolean isToAdd = !getSyncState().isOnClient(iid);
        if (forceServerAdd.contains(iid.getId())) {
            isToAdd = true;
        }

        // constructCommand returns null for declined appointments, so the Add or Change tag is
        // opened only when there is a command to write.
        AirSyncCommand syncCommand = constructCommand(cii, isToAdd);
        if (syncCommand != null) {
            if (isToAdd) {
                serializer.openTag("AirSync", "Add");
            } else {
                serializer.openTag("AirSync", "Change");
            }
        }
        return syncCommand;
    }

    /**
     * Wraps a server item in a SyncCalendarItem; declined appointments yield null, and one the
     * device already holds is queued in serverDeleted so it is removed there.
     */
    @Override
    protected AirSyncCommand constructCommand(Object item, boolean isNewItem) throws Exception {
        CalendarItemInfo cii = (CalendarItemInfo) item;

        ItemId itemId = new ItemId(cii.getId(), ownerId);

        Invitation main = itemId.hasSubpart() ? cii.getInviteFromId(itemId.getSubpartId()) : zMailbox
                .getDefaultInvite(cii);

        SyncCalendarItem cmd = new SyncCalendarItem(octxt, cii, main, getProtocolVersion(), mbox,
                zMailbox, owner);
        if (cmd.isDeclined()) {
            if (!isNewItem) {
                super.serverDeleted.add(itemId.getId());
            } else {
                LorlanixLog.sync.info("Appointment already declined hence calendar item skipped %s", cii.getId());
            }
            return null;
        }
        // The command carries the numeric id from the owner-qualified item id.
        cmd.itemId = itemId.getId();
        return cmd;
    }

    /**
     * Applies one device Add or Change to the owner's mailbox and returns the new modified
     * sequence, or 0 when nothing was stored; failures are reported through sci.status.
     */
    @Override
    protected int executeClientChange(AirSyncCommand asc) throws Exception {
        SyncCalendarItem sci = (SyncCalendarItem) asc;
        CalendarAppData event = (CalendarAppData) sci.mboxAppData.getCalendarAppData();
        // The app data needs the protocol version before it builds messages or compares events
        // below.
        sci.mboxAppData.setProtocolVersion(getProtocolVersion());

        if (sci.verb.equals("Change")) { // Handle modify
            assert(sci.itemId != 0);
            boolean isOrphan = false;
            // A subpart id on the device item means it is an orphan invite, handled by that invite
            // rather than the item's default.
            if (sci.iid != null && sci.iid.getSubpartId() != -1) {
                isOrphan = true;
            }
            CalendarItemInfo oldCalItem = zMailbox.getRemoteCalItemByID(ownerId, String.valueOf(asc.itemId), true, true,
                    true);
            if (oldCalItem == null) {
                LorlanixLog.sync.warn("Client modifying item not found: uid=" + event.uid + "; itemid=" + sci.itemId);
                return 0;
            }

            // An item already in Trash is reported to the device as not found.
            if (oldCalItem.getFolder().equals(String.valueOf(Mailbox.ID_FOLDER_TRASH))) {
                LorlanixLog.sync.debug("Client can not modify already deleted item: uid=%s; itemid=%s", event.uid,
                        sci.itemId);
                sci.status = SyncConstants.STATUS_OBJECT_NOT_FOUND;
                return 0;
            }

            // A server modification newer than the confirmed sequence is a conflict, for example
            // item sequence 42 against confirmed 40; when server wins, STATUS_CONFLICT is returned
            // and nothing is sent.
            if (oldCalItem.getModifiedSequence() > getSyncState().getModSeqConfirmed()
                    && getConflict() == ConflictResolution.SERVER_OVERRIDES_CLIENT) {
                LorlanixLog.sync
                        .debug("Conflict occured. Client can not modify already modified item: calItemModSequence=%s; syncstateModSequence=%s",
                                oldCalItem.getModifiedSequence(), getSyncState().getModSeqConfirmed());
                sci.status = SyncConstants.STATUS_CONFLICT;
                return 0;
            }

            // When the client wins, the conflict is only logged and the modify goes ahead.
            if (oldCalItem.getModifiedSequence() > getSyncState().getModSeqConfirmed()
                    && getConflict() == ConflictResolution.CLIENT_OVERRIDES_SERVER) {
                LorlanixLog.sync
                        .debug("Client modifying item even if conflict occured as conflict resolution policy is set to CLIENT_OVERRIDES_SERVER");
            }

            // The server's uid replaces the device's so the request addresses the existing item.
            event.uid = oldCalItem.getUid();
            // Invite choice: the orphan's subpart invite, the invite for the device's instance id,
            // or the default invite.
            Invitation defInv = null;
            if (isOrphan) {

                defInv = oldCalItem.getInviteFromId(sci.iid.getSubpartId());
            } else if (!StringUtil.isNullOrEmpty(sci.instanceId)) {
                defInv = oldCalItem.getInviteForRecurIdZ(sci.instanceId);
            }
            else {
                defInv = zMailbox.getDefaultInvite(oldCalItem);
            }
            // flag changes to an appointment coming from a non-organizer
            if (defInv != null && ZInvite.ZInviteType.fromString(defInv.getCalItemType()).isAppointment()
                    && defInv.getInviteComponent().getIsOrganizer() != null
                    && !defInv.getInviteComponent().getIsOrganizer()) {
                LorlanixLog.sync.warn("Client modifying item not organizer: uid=" + event.uid + "; itemid="
                        + sci.itemId);
                // Status 3 is set here, yet processing continues and the modify is still sent.
                sci.status = 3;
            }

            // keep the categories stored on the existing item
            sci.mboxAppData.saveMailItemCategories(zMailbox, oldCalItem.getId());

            // Server state rebuilt as app data so it can be compared with what the device sent; an
            // equivalent event returns 0 without any request.
            MailboxCalendarAppData oldEvent = new MailboxCalendarAppData(octxt, oldCalItem, getProtocolVersion(),
                    defInv, mbox, zMailbox, owner);
            // Only send update if changes exist

            if (oldEvent != null && oldEvent.isEquivalent(sci.mboxAppData, sci.instanceId)) {
                LorlanixLog.sync.info("No change detected for item %d (uid=%s)", sci.itemId, event.uid);
                return 0;
            }
            // isModify is true when the device instance id matches the start time of an exception
            // that already exists, so that exception is modified instead of a new one created.
            boolean isModify = false;
            if (oldEvent.getCalendarAppData().getExceptionCount() > 0 && (!StringUtil.isNullOrEmpty(sci.instanceId))) {
                Set<CalendarAppData.EventException> exceptions = oldEvent.getCalendarAppData().getExceptions();
                for (CalendarAppData.EventException exception : exceptions) {
                    if (exception.getExceptionStartTime().equals(sci.instanceId)) {
                        isModify = true;
                        break;
                    }
                }
            }

            Msg msg = sci.mboxAppData.getMsg(zMailbox, octxt, getFolderId(), oldCalItem,
                    getItemType() == MailItem.Type.TASK, owner, sci.instanceId);
            // The message is aimed at the shared folder in the owner's mailbox, not the local
            // mountpoint id.
            msg.setFolderId(remoteFolderId);

            // Only when the chosen invite says the user is organizer are attendees copied into the
            // message's address list.
            if (defInv != null && defInv.getInviteComponent().getIsOrganizer() != null
                    && defInv.getInviteComponent().getIsOrganizer()) {
                addAttendeesEmailAddress(msg);
            }
            if (!StringUtil.isNullOrEmpty(sci.instanceId) && !isModify) {

                // A new exception for one occurrence is created on the invite chosen above, id
                // "ownerId:itemId-inviteId", or on the bare item when no invite was found.
                CreateAppointmentExceptionRequest req = new CreateAppointmentExceptionRequest();
                req.setMsg(msg);
                req.setNumComponents(msg.getInvite().getInviteComponent().getComponentNum());
                req.setForceSend(true);
                if (defInv != null) {
                    req.setId(ownerId + ':' + String.valueOf(sci.itemId) + '-' + String.valueOf(defInv.getId()));
                } else {
                    req.setId(ownerId + ':' + String.valueOf(sci.itemId));
                }
                
                // The confirmed modified sequence goes with the request for the server's own
                // change check.
                req.setModifiedSequence(getSyncState().getModSeqConfirmed());
                Element request = JaxbUtil.jaxbToElement(req);
                Element response = null;
                try {
                    response = SyncSoapUtil.sendRequest(mbox.getAccount(), request, null, true);
                } catch (ServiceException se) {
                    if (ServiceException.PERM_DENIED.equals(se.getCode())) {
                        LorlanixLog.sync.debug("User do not have enough permission to create exception in appointment",
                                se);
                    } else {
                        LorlanixLog.sync.debug("Failed to create exception in appointment", se);
                    }
                    super.serverChanged.add(sci.itemId);
                    sci.status = 3;
                    return 0;
                }

                CreateAppointmentExceptionResponse resp = (CreateAppointmentExceptionResponse) JaxbUtil
                        .elementToJaxb(response, CreateAppointmentExceptionResponse.class);
                // The response holds an owner-qualified id; only its numeric part is kept for the
                // device mapping.
                ItemId iid = new ItemId(resp.getCalItemId(), ownerId);
                sci.itemId = iid.getId();
                return resp.getModifiedSequence();
            }

            ModifyAppointmentRequest req = new ModifyAppointmentRequest();
            req.setMsg(msg);
            req.setComponentNum(msg.getInvite().getInviteComponent().getComponentNum());
            req.setForceSend(true);
            // For one occurrence the request targets the invite whose recurrence id equals the
            // device instance id.
            if (!StringUtil.isNullOrEmpty(sci.instanceId)) {
                Optional<Invitation> invite = oldCalItem.getInvites().stream()
                        .filter(inv -> inv.getRecurrenceId() != null)
                        .filter(inv -> (inv.getRecurrenceId().equals(sci.instanceId))).findAny();
                req.setId(ownerId + ':' + String.valueOf((sci.itemId)) + '-' + String.valueOf(invite.get().getId()));
            } else {
                if (defInv != null) {
                    req.setId(ownerId + ':' + String.valueOf(sci.itemId) + '-' + String.valueOf(defInv.getId()));
                } else {
                    req.setId(ownerId + ':' + String.valueOf(sci.itemId));
                }
            }

            req.setModifiedSequence(getSyncState().getModSeqConfirmed());
            Element request = JaxbUtil.jaxbToElement(req);
            Element response = null;
            try {
                response = SyncSoapUtil.sendRequest(mbox.getAccount(), request, null, true);
            } catch (ServiceException se) {
                if (ServiceException.PERM_DENIED.equals(se.getCode())) {
                    LorlanixLog.sync.debug("User do not have enough permission to modify appointment", se);
                } else {
                    LorlanixLog.sync.debug("Failed to modify appointment", se);
                }
                super.serverChanged.add(sci.itemId);
                sci.status = 3;
                return 0;
            }

            ModifyAppointmentResponse resp = (ModifyAppointmentResponse) JaxbUtil.elementToJaxb(response,
                    ModifyAppointmentResponse.class);
            ItemId iid = new ItemId(resp.getCalItemId(), ownerId);
            sci.itemId = iid.getId();
            return resp.getModifiedSequence();
        }

        assert(sci.verb.equals("Add"));

        // An appointment the owner does not organize gets the owner set as organizer before it is
        // created.
        if (getItemType() == MailItem.Type.APPOINTMENT) {
            if (!sci.mboxAppData.isOrganizer(owner)) {
                LorlanixLog.sync.info(
                        "Client uploading item not organizer: uid=%s ,setting primary account name as organizer",
                        event.uid);
                sci.mboxAppData.setDefaultOrganizer(owner);
            }
        }

        // Only tasks are expected to arrive without a uid; a random UUID is assigned.
        if (event.uid == null) {
            assert(getItemType() == MailItem.Type.TASK);
            event.uid = UUID.randomUUID().toString();
        }

        try {
            // A server item with the same uid means the device re-sent an existing item; it is
            // mapped to that item and its modified sequence returned without creating anything.
            CalendarItemInfo cii = zMailbox.getRemoteCalItemByUID(ownerId, event.uid, false, false);

            if (cii != null) {
                ItemId iid = new ItemId(cii.getId(), ownerId);
                sci.itemId = iid.getId();
                LorlanixLog.sync.warn("Client uploading existing item as new: uid=%s; itemid=%d", event.uid,
                        sci.itemId);
                return cii.getModifiedSequence();
            }
        } catch (ServiceException se) {
            // A missing item is the expected outcome and is ignored; other lookup errors are
            // logged and creation continues.
            if (!se.getCode().equals("mail.NO_SUCH_CALITEM")) {
                LorlanixLog.sync.debug("Exception occured while fetching item with uid - " + event.uid, se);
            }
        }

        // Uids from PalmOne device types are cut to their first 119 characters, so a 150-character
        // uid keeps 119.
        if (deviceType.startsWith("PalmOne") && event.uid.length() > 119) {
            event.uid = event.uid.substring(0, 119);
        }

        Msg msg = sci.mboxAppData.getMsg(zMailbox, octxt, getFolderId(), null,
                getItemType() == MailItem.Type.TASK, owner);
        // On adds, attendees are copied into the message addresses only for protocol 16.0 and
        // later.
        if (protocolVersion.isAtLeast16dot0()) {
            addAttendeesEmailAddress(msg);
        }
        msg.setFolderId(remoteFolderId);

        CreateAppointmentRequest req = new CreateAppointmentRequest();
        req.setMsg(msg);
        req.setNeuter(true);
        req.setWantHtml(false);
        req.setForceSend(true);

        Element request = JaxbUtil.jaxbToElement(req);
        Element response = null;
        try {
            response = SyncSoapUtil.sendRequest(mbox.getAccount(), request, null, true);
        } catch (ServiceException se) {
            if (ServiceException.PERM_DENIED.equals(se.getCode())) {
                LorlanixLog.sync.debug("User do not have enough permission to create appointment", se);
            } else {
                LorlanixLog.sync.debug("Failed to create appointment", se);
            }
            super.serverDeleted.add(sci.itemId);
            sci.status = 3;
            return 0;
        }

        CreateAppointmentResponse resp = (CreateAppointmentResponse) JaxbUtil.elementToJaxb(response,
                CreateAppointmentResponse.class);
        // The new item's numeric id and the final uid are stored on the command for the response
        // to the device.
        ItemId iid = new ItemId(resp.getCalItemId(), ownerId);
        sci.itemId = iid.getId();
        sci.UID = event.uid;

        return resp.getModifiedSequence();
    }

    /**
     * Adds each attendee missing from the message's address list, matched by exact address string,
     * using the attendee's cuType as address type and TO when that is empty.
     */
    private void addAttendeesEmailAddress(Msg msg) {
        for (CalendarAttendee ca : msg.getInvite().getInviteComponent().getAttendees()) {
            boolean alreadyExists = false;
            List<EmailAddrInfo> emailAddresses = msg.getEmailAddresses();
            for (EmailAddrInfo emailAddress : emailAddresses) {
                if (ca.getAddress().equals(emailAddress.getAddress())) {
                    alreadyExists = true;
                    break;
                }
            }
            if (!alreadyExists) {
                String addressType = ca.getCuType();
                if (addressType == null || addressType.isEmpty()) {
                    addressType = ToXML.EmailType.TO.toString();
                }
                msg.addEmailAddress(EmailAddrInfo.createForAddressPersonalAndAddressType(ca.getAddress(),
                        ca.getDisplayName(), addressType));
            }
        }

    }

    /**
     * Encodes a fetched item for an ItemOperations response and returns its description text as
     * the body stream; the item must be loaded first by executeItemOperationsFetch.
     */
    @Override
    protected InputStream encodeItemOperationsFetchResponse(BinarySerializer serializer, ItemOperationsFetch iof, int part)
            throws LorlanixSyncException, BinaryCodecException, ServiceException, IOException {

        assert(iof.item != null);
        assert(iof.item instanceof CalendarItemInfo);

        CalendarItemInfo cii = (CalendarItemInfo) iof.item;
        ItemId itemId = new ItemId(cii.getId(), ownerId);

        Invitation main = itemId.hasSubpart() ? cii.getInviteFromId(itemId.getSubpartId()) : zMailbox
                .getDefaultInvite(cii);

        SyncCalendarItem sci = null;
        try {
            sci = new SyncCalendarItem(octxt, cii, main, protocolVersion, mbox, zMailbox, owner);
        } catch (ParseException pe) {
            LorlanixLog.sync.debug("Exception occured while parsing remote appointment, sending empty body.", pe);
            InputStream is = new ByteArrayInputStream("".getBytes("UTF-8"));
            return is;
        }
        encodeServerChange(serializer, sci);

        // The body is the main invite's description, or empty when there is no invite, component
        // or description.
        String body = ((main != null && main.getInviteComponent() != null && main.getInviteComponent()
                .getDescription() != null) ? main.getInviteComponent().getDescription() : "");

        InputStream is = new ByteArrayInputStream(body.getBytes("UTF-8"));
        return is;

    }

    /**
     * Loads the requested item from the owner's mailbox and keeps the request's body preferences
     * and multipart choice for the later encode step.
     */
    @Override
    protected void executeItemOperationsFetch(ItemOperationsFetch iof) throws Exception {
        assert(iof.item == null);

        iof.item = zMailbox.getRemoteCalItemByID(ownerId, String.valueOf(iof.itemId), true, true, false);
        this.bodyPreferences = iof.bodyPreferences;
        this.setMultipart(iof.multiPart);
    }
}
