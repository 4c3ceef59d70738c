/*
 * Keeps, for each device and collection, the sync bookkeeping that decides which mailbox items a
 * mobile client must be sent as adds, changes or deletes, and stores it in mailbox config under
 * the device id plus the collection's type and id. Each state has a confirmed side, which the
 * client has acknowledged, and a new side staged for the next sync key: callers stage server
 * changes with addServerChange and addServerDelete, call updateSyncState to get the next key, then
 * call commit to write it. On the client's next request, checkClientSyncKey either folds the
 * staged lists into the on-client map, when the client echoes the latest key, or discards them,
 * when it sends an older one. Repeated discards switch on an itemized mode that can end by
 * skipping a stuck item. Parallel priority, exception and revert lists track per-item extras, and
 * checkClientSyncKey and commit take the mailbox lock before the object's monitor.
 */
package com.lorlanix.ews.sync;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.L10nUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Account;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Metadata;
import com.lorlanix.cs.mailbox.MetadataList;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.Device;
import com.lorlanix.zimbrasync.OutOfSyncException;
import com.lorlanix.zimbrasync.commands.CollectionSync;
import com.lorlanix.zimbrasync.data.BodyPreference;
import com.lorlanix.zimbrasync.data.BodyType;
import com.lorlanix.zimbrasync.util.SyncUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Changes live only in memory until commit, and commit writes only when isDirty is set, so a
 * mutator that leaves isDirty false, such as setNewCutoff, relies on a later call to set it.
 */
public class SyncState {
    /** metadata of last sync */
    private static final String METADATA_VERSION = "MVER";         // Metadata version
    private static final String COLLECTION_KEYS = "CKEYS";         // A list of all collection Keys
    private static final String SYNC_VERSION_CONFIRMED = "VER0";   // Level of last sync client ack'ed
    private static final String SYNC_VERSION_NEW = "VER1";         // Level of last sync client will ack next
    private static final String MOD_SEQUENCE_CONFIRMED = "SEQ0";   // Server modseq of last client confirmed
    private static final String MOD_SEQUENCE_NEW = "SEQ1";         // Server modseq of last sync client will ack next
    private static final String FILTER_CONFIRMED = "FLT0";         // The filter value last confirmed by client
    private static final String FILTER_NEW = "FLT1";               // The filter value from client's last request
    private static final String CUTOFF_CONFIRMED = "CUT0";         // Cut-off date last used
    private static final String CUTOFF_NEW = "CUT1";               // Cut-off date used by last sync client will ack next

    /** how many times the client failed to ack a sync */
    private static final String SYNC_REDO_COUNT = "REDO";
    /** modseq at which itemized mode ends */
    private static final String PENALTY_END_SEQ  = "PSEQ";
    /** client not ack'ed yet, track how many times server retry deletion */
    private static final String SYNC_RETRY_COUNT = "RETRY";

    /**
     * Keys of the main item lists: the maps store item id to modseq and are saved as Metadata
     * maps, while the delete set is saved as a MetadataList of ids.
     */
    private static final String ON_CLIENT_LIST             = "ONCLIENT";
    private static final String ON_CLIENT_ITEMID_CUTOFF    = "ONCLIENTCUTOFF";
    private static final String INITIAL_SYNC_ITEMID_CUTOFF = "INICUTOFF";
    private static final String TO_ADD_LIST                = "TOADD";
    private static final String TO_CHANGE_LIST             = "TOMOD";
    private static final String TO_DELETE_LIST             = "TODEL";

    /**
     * Keys of the priority lists, whose map values are opaque strings compared by equality, not
     * modseqs.
     */
    private static final String PRIORITY_ON_CLIENT_LIST    = "PONCLIENT";
    private static final String PRIORITY_TO_ADD_LIST       = "PTOADD";
    private static final String PRIORITY_TO_CHANGE_LIST    = "PTOMOD";
    private static final String PRIORITY_TO_DELETE_LIST    = "PTODEL";

    /**
     * Key of the exception map, item id to modseq.
     */
    private static final String EXCEPTION_ITEMS_LIST       = "EXLIST";

    /**
     * Keys of the two revert id sets, saved as lists.
     */
    private static final String REVERT_MOD_LIST            = "REVERTMOD";
    private static final String REVERT_ADD_LIST            = "REVERTADD";

    /**
     * Key of the body preference map, from body type code to encoded BodyPreference string.
     */
    private static final String BODY_PREFERENCES           = "BPREFS";

    private final OperationContext octxt;
    private final Mailbox mbox;
    private final Account account;
    private final String deviceId;
    /**
     * Second half of the collection config key; compared to "Folder" to turn off itemized mode,
     * and its text before the first ':' selects the size cap in saveMetadata.
     */
    private final String mailItemTypeAndId;
    private int metadataVersion; // metadata version, for migration
    private List<String> collectionKeys; // a list of strings, device id + mailItemTypeAndId, for device reset
    private int syncKeyClientConfirmed;  // last sync key the client confirmed
    private int syncKeyServerLatest;   // highest recorded sync key so far
    private int modSequenceConfirmed;  // client's ack'ed modseq which was assigned to Add/Modif/Delete lists
    private int modSequenceNew;        // curr modseq the highest key so far
    private CollectionSync.FilterType filterConfirmed = CollectionSync.FilterType.UNSPECIFIED; // client's ack'ed filter
    private CollectionSync.FilterType filterNew       = CollectionSync.FilterType.UNSPECIFIED; // current filter
    private CollectionSync.FilterType lastClientFilter = CollectionSync.FilterType.UNSPECIFIED; // current filter
    /**
     * -1 is also the value loadMetadata uses when no cutoff is stored.
     */
    private long cutoffConfirmed = -1;   // client's ack'ed cut off time
    private long cutoffNew       = -1;   // current cut off time

    /**
     * Two consecutive reverts without a confirm reach this limit; see revertLastSyncKey.
     */
    private static final int SYNC_REDO_MAX = 2;     // Max retry count for syncKeyClientConfirmed
    private int     syncRedoCount = 0;             // Redo count for the time being
    private int     penaltyEndSeq = -1;            // SEQ to be cleaned up when reaching; -1 for inActive
    private int     syncRetryCount = 0;            // # of times server returns the same items as deleted
    private static final int SYNC_RETRY_MAX = 2;   // max number of receiving the same items for deletion

    /**
     * These maps and sets are built with reverse order in loadMetadata, so they iterate from the
     * highest id down, and headMap(x) or headSet(x) yield the ids greater than x.
     */
    private SortedMap<Integer,Integer> onClientItemId2modSeq;   // full item list confirmed on client
    private int                   onClientItemIdCutoff;         // items with lower ids are not tracked
    private int                   initialSyncItemIdCutoff = Integer.MAX_VALUE;         // item id cutoff of the initial sync
    private SortedMap<Integer,Integer> toAddItemId2modSeq;      // new items recently added by server
    private SortedMap<Integer,Integer> toChangeItemId2modSeq;   // new items recently changed by server
    private SortedSet<Integer>         toDeleteItemIds;         // new items recently deleted by server
    private SortedMap<Integer,String> priorityOnClientItemId2modSeq;    // list of items client has asked that can always be synced to the client
    private SortedMap<Integer,String> priorityToAddItemId2modSeq;       // list of items client has asked that can always be synced to the client
    private SortedMap<Integer,String> priorityToChangeItemId2modSeq;    // list of items client has asked that can always be synced to the client
    private SortedSet<Integer>        priorityToDeleteItemIds;          // list of items client has asked that can always be synced to the client
    /**
     * Items whose client copy is held as an exception, with the modseq at which it was recorded;
     * isOnExceptionList compares it to a server modseq.
     */
    private SortedMap<Integer,Integer> exceptionItemId2modSeq;
    private SortedSet<Integer>         revertModItemIds;        // items latest ack'ed state - "Changed"
    private SortedSet<Integer>         revertAddItemIds;        // items pending: "Add' to "Changed"
    private Map<Integer, String>        bodyPreferences;           // body preferences expected by client

    private boolean hasNoMore;                  // no more changes pending for the client
    private volatile boolean isDirty;             // if there are changes to be committed
    /**
     * Kept apart from isDirty because only this flag makes updateSyncState issue a new sync key; a
     * confirm or a forced modseq-only update sets isDirty alone.
     */
    private boolean hasRealChanges;                   // if there are real mail changes or client ack'ed

    /**
     * Used for the debug messages in checkClientSyncKey, which run inside the object's monitor.
     */
    private DateFormat fmt = new SimpleDateFormat("EEE yyyy/MM/dd HH:mm:ss z");
    /**
     * True for a folder-hierarchy collection; folder states ignore the size cap and start over
     * when the client sends sync key 0.
     */
    private final boolean isForFolder;

    /**
     * Loads the stored state at construction; any failure, including a malformed stored value,
     * wipes the config of every collection of this device and surfaces as OutOfSyncException, so
     * the client must start over.
     */
    public SyncState(OperationContext octxt, Mailbox mbox, String deviceId, String mailItemTypeAndId,
                    boolean isForFolder)
            throws OutOfSyncException, ServiceException {

        this.octxt = octxt;
        this.mbox = mbox;
        this.account = mbox.getAccount();
        this.deviceId = deviceId;
        this.mailItemTypeAndId = mailItemTypeAndId;
        this.isForFolder = isForFolder;

        try {
            loadMetadata();
        } catch (Exception x) {
            LorlanixLog.ews.warn("Failed loading sync state; will reset", x);
            resetDevice();
            throw new OutOfSyncException();
        }
    }

    /**
     * Non-folder variant; the fourth argument becomes mailItemTypeAndId.
     */
    public SyncState(OperationContext octxt, Mailbox mbox, String deviceId, String collectionClass)
    throws OutOfSyncException, ServiceException {
        this(octxt, mbox, deviceId, collectionClass, false);
    }

    /**
     * Config key of this collection; for example, device id "d1" and mailItemTypeAndId "X:7" give
     * "d1:X:7". saveMetadata records it in the device's key list so resetDevice can find it.
     */
    private String getCollectionKey() {
        return deviceId + ":" + mailItemTypeAndId;
    }
    
    /**
     * Metadata maps have string keys and Long values, so keys are parsed back to ints and values
     * narrowed to int; a non-numeric key or a non-Long value throws and reaches the constructor's
     * reset path.
     */
    private void addMetadataToIntIntMap(Metadata meta, Map<Integer, Integer> map) {
        for (Map.Entry<String, ?> entry : meta.asMap().entrySet()) {
            map.put(Integer.valueOf(entry.getKey()), (int) (long) ((Long) entry.getValue()));
        }
    }

    /**
     * Same as above for string-valued maps; a non-String value throws ClassCastException.
     */
    private void addMetadataToIntStringMap(Metadata meta, Map<Integer, String> map) {
        for (Map.Entry<String, ?> entry : meta.asMap().entrySet()) {
            map.put(Integer.valueOf(entry.getKey()), ((String) entry.getValue()).toString());
        }
    }

    /** Read metadata. should be called with Mailbox lock acquired */
    private void loadMetadata() throws ServiceException {
        // Reads the device-level key list first, then this collection's map; a missing map is
        // replaced by an empty Metadata, so every field falls back to its default (0, -1 for
        // cutoffs and penaltyEndSeq, empty lists).
        Metadata cData = mbox.getConfig(octxt, deviceId);
        if (cData != null) {
            MetadataList list = cData.getList(COLLECTION_KEYS, true);
            if (list != null) collectionKeys = list.asList();
        }
        if (collectionKeys == null) {
            collectionKeys = new ArrayList<String>();
        }

        cData = mbox.getConfig(octxt, getCollectionKey());
        if (cData == null)
            cData = new Metadata();

        // Stored values are longs; the int fields receive them narrowed.
        metadataVersion = (int)cData.getLong(METADATA_VERSION, 0);
        syncKeyClientConfirmed = (int)cData.getLong(SYNC_VERSION_CONFIRMED, 0);
        syncKeyServerLatest = (int)cData.getLong(SYNC_VERSION_NEW, 0);
        modSequenceConfirmed = (int)cData.getLong(MOD_SEQUENCE_CONFIRMED, 0);
        modSequenceNew = (int)cData.getLong(MOD_SEQUENCE_NEW, 0);
        cutoffConfirmed = cData.getLong(CUTOFF_CONFIRMED, -1);
        cutoffNew = cData.getLong(CUTOFF_NEW, -1);
        syncRedoCount = (int)cData.getLong(SYNC_REDO_COUNT, 0);
        penaltyEndSeq = (int)cData.getLong(PENALTY_END_SEQ, -1);
        syncRetryCount = (int)cData.getLong(SYNC_RETRY_COUNT, 0);

        // mailItemTypeAndId could be null
        if (mailItemTypeAndId != null && mailItemTypeAndId.equals("Folder")) {
            // Folder collections never carry redo or itemized-mode state across loads, matching
            // revertLastSyncKey, which skips that logic for them.
            syncRedoCount = 0;
            penaltyEndSeq = -1;
        }

        Metadata meta = cData.getMap(ON_CLIENT_LIST, true);
        // Every load builds fresh maps and discards any in-memory entries, which lets
        // checkClientSyncKey reload defaults after resetCollection.
        onClientItemId2modSeq = new TreeMap<Integer,Integer>(Collections.reverseOrder());
        if (meta != null) { addMetadataToIntIntMap(meta, onClientItemId2modSeq); }

        onClientItemIdCutoff = (int)cData.getInt(ON_CLIENT_ITEMID_CUTOFF, 0);

        // A stored value replaces the field initializer; when none is stored this becomes 0, not
        // Integer.MAX_VALUE.
        initialSyncItemIdCutoff = (int)cData.getInt(INITIAL_SYNC_ITEMID_CUTOFF, 0);

        meta = cData.getMap(TO_ADD_LIST, true);
        toAddItemId2modSeq = new TreeMap<Integer,Integer>(Collections.reverseOrder());
        if (meta != null) { addMetadataToIntIntMap(meta, toAddItemId2modSeq); }

        meta = cData.getMap(TO_CHANGE_LIST, true);
        toChangeItemId2modSeq = new TreeMap<Integer,Integer>(Collections.reverseOrder());
        if (meta != null) { addMetadataToIntIntMap(meta, toChangeItemId2modSeq); }

        // The delete and revert sets are stored as lists of Longs; the raw cast reads them as such
        // and narrows each one to int.
        MetadataList list = cData.getList(TO_DELETE_LIST, true);
        toDeleteItemIds = new TreeSet<Integer>(Collections.reverseOrder());
        if (list != null) {
            for (long l : (List<Long>) (List) list.asList()) {
                toDeleteItemIds.add((int) l);
            }
        }

        meta = cData.getMap(PRIORITY_ON_CLIENT_LIST, true);
        priorityOnClientItemId2modSeq = new TreeMap<Integer,String>(Collections.reverseOrder());
        if (meta != null) { addMetadataToIntStringMap(meta, priorityOnClientItemId2modSeq); }

        meta = cData.getMap(PRIORITY_TO_ADD_LIST, true);
        priorityToAddItemId2modSeq = new TreeMap<Integer,String>(Collections.reverseOrder());
        if (meta != null) { addMetadataToIntStringMap(meta, priorityToAddItemId2modSeq); }

        meta = cData.getMap(PRIORITY_TO_CHANGE_LIST, true);
        priorityToChangeItemId2modSeq = new TreeMap<Integer,String>(Collections.reverseOrder());
        if (meta != null) { addMetadataToIntStringMap(meta, priorityToChangeItemId2modSeq); }

        list = cData.getList(PRIORITY_TO_DELETE_LIST, true);
        priorityToDeleteItemIds = new TreeSet<Integer>(Collections.reverseOrder());
        if (list != null) {
            for (long l : (List<Long>) (List) list.asList()) {
                priorityToDeleteItemIds.add((int) l);
            }
        }

        meta = cData.getMap(EXCEPTION_ITEMS_LIST, true);
        exceptionItemId2modSeq = new TreeMap<Integer,Integer>(Collections.reverseOrder());
        if (meta != null) { addMetadataToIntIntMap(meta, exceptionItemId2modSeq); }

        list = cData.getList(REVERT_MOD_LIST, true);
        revertModItemIds = new TreeSet<Integer>(Collections.reverseOrder());
        if (list != null) {
            for (long l : (List<Long>) (List) list.asList()) {
                revertModItemIds.add((int) l);
            }
        }

        list = cData.getList(REVERT_ADD_LIST, true);
        revertAddItemIds = new TreeSet<Integer>(Collections.reverseOrder());
        if (list != null) {
            for (long l : (List<Long>) (List) list.asList()) {
                revertAddItemIds.add((int) l);
            }
        }

        // Body preferences keep hash order; only the id lists need sorting.
        meta = cData.getMap(BODY_PREFERENCES, true);
        bodyPreferences = new HashMap<Integer, String>();
        if (meta != null) { addMetadataToIntStringMap(meta, bodyPreferences); }
    }

    /** save metadata. should be called with Mailbox lock acquired */
    private void saveMetadata() throws ServiceException {
        // Builds a fresh Metadata on every save, so an empty list is simply absent from the stored
        // map and loads back as empty; the whole collection entry is replaced.
        Metadata cData = new Metadata();
        cData.put(METADATA_VERSION, (long)metadataVersion);
        cData.put(SYNC_VERSION_CONFIRMED, (long)syncKeyClientConfirmed);
        cData.put(SYNC_VERSION_NEW, (long)syncKeyServerLatest);
        cData.put(MOD_SEQUENCE_CONFIRMED, (long)modSequenceConfirmed);
        cData.put(MOD_SEQUENCE_NEW, (long)modSequenceNew);
        cData.put(CUTOFF_CONFIRMED, cutoffConfirmed);
        cData.put(CUTOFF_NEW, cutoffNew);

        cData.put(SYNC_REDO_COUNT, (long)syncRedoCount);
        cData.put(PENALTY_END_SEQ, (long)penaltyEndSeq);
        cData.put(SYNC_RETRY_COUNT, (long)syncRetryCount);

        cData.put(INITIAL_SYNC_ITEMID_CUTOFF, initialSyncItemIdCutoff);

        // The size cap runs only when the on-client map is non-empty, and it can move
        // onClientItemIdCutoff, which each later list below is then trimmed against.
        if (onClientItemId2modSeq.size() > 0) {
            if (!isForFolder && account.isMobileMetadataMaxSizeEnabled()) {
                // Each configured entry has the form prefix:size and applies when it starts,
                // ignoring case, with this collection's text before its first ':'; when several
                // entries match, the last one parsed wins.
                String maxSizes[] = account.getMobileItemsToTrackPerFolderMaxSize();
                int maxSize = Integer.MAX_VALUE;
                if (maxSizes != null) {
                    for (String maxStr: maxSizes) {
                        if (maxStr != null &&
                                maxStr.toLowerCase().startsWith(mailItemTypeAndId.toLowerCase().split(":")[0])) {
                            // A size that fails to parse leaves the value from an earlier match,
                            // or Integer.MAX_VALUE, which turns trimming off.
                            try {
                                maxSize = Integer.parseInt(maxStr.split(":")[1]);
                            } catch (Exception e) {
                                LorlanixLog.ews.warn("Wrong format %s, expected %s", maxStr, mailItemTypeAndId+":size");
                            }
                        }
                    }
                }

                // Starts at the current cutoff, so the stored cutoff stays the same when no
                // trimming is needed.
                int itemCutoff = onClientItemIdCutoff;

                if (onClientItemId2modSeq.size() > maxSize) {
                    int count = 0;
                    if (onClientItemId2modSeq.size() < (maxSize >> 1)) {
                        for (int key : onClientItemId2modSeq.keySet()) {
                            if (count > maxSize) {
                                itemCutoff = key;
                                break;
                            } else {
                                count += 1;
                            }
                        }
                    } else {
                        // Walks ids from the lowest up and takes the toCutCount-th lowest as the
                        // new cutoff; headMap then keeps only the ids above it. Example: ids 10,
                        // 20, 30, 40, 50 with maxSize 3 give toCutCount 2 and cutoff 20, so 30, 40
                        // and 50 are kept.
                        SortedSet<Integer> itemIdsAscending = ((TreeMap)onClientItemId2modSeq).descendingKeySet();
                        int toCutCount = onClientItemId2modSeq.size() - maxSize;
                        for (int key : itemIdsAscending) {
                            if (count == toCutCount) {
                                break;
                            } else {
                                itemCutoff = key;
                                count += 1;
                            }
                        }
                    }

                    // Copying into a TreeMap keeps the reverse comparator of the sorted map it
                    // copies, instead of holding on to the headMap view.
                    onClientItemId2modSeq = new TreeMap<Integer,Integer>(onClientItemId2modSeq.headMap(itemCutoff));
                    onClientItemIdCutoff = itemCutoff;
                    LorlanixLog.ews.debug("Tracking the most recent %d items, actual onClient items size: %d, itemIdCutoff: %d",
                            maxSize, onClientItemId2modSeq.size(), onClientItemIdCutoff);
                }

                cData.put(ON_CLIENT_ITEMID_CUTOFF, itemCutoff);
            } else {
                // With the cap off, or for folders, the stored cutoff is written as 0 while the
                // in-memory value is left as it is.
                cData.put(ON_CLIENT_ITEMID_CUTOFF, 0L);
            }

            cData.put(ON_CLIENT_LIST, new Metadata(onClientItemId2modSeq));
        }
        // With the cap on, each list below drops ids at or below the cutoff, so nothing untracked
        // is staged for the client; a cutoff of 0 drops only non-positive ids.
        if (toAddItemId2modSeq.size() > 0) {
            if (!isForFolder && account.isMobileMetadataMaxSizeEnabled())
                toAddItemId2modSeq = new TreeMap<Integer,Integer>(toAddItemId2modSeq.headMap(onClientItemIdCutoff));
            cData.put(TO_ADD_LIST, new Metadata(toAddItemId2modSeq));
        }
        if (toChangeItemId2modSeq.size() > 0) {
            if (!isForFolder && account.isMobileMetadataMaxSizeEnabled())
                toChangeItemId2modSeq = new TreeMap<Integer,Integer>(toChangeItemId2modSeq.headMap(onClientItemIdCutoff));
            cData.put(TO_CHANGE_LIST, new Metadata(toChangeItemId2modSeq));
        }
        if (toDeleteItemIds.size() > 0) {
            if (!isForFolder && account.isMobileMetadataMaxSizeEnabled())
                toDeleteItemIds = toDeleteItemIds.headSet(onClientItemIdCutoff);
            cData.put(TO_DELETE_LIST, new MetadataList(new ArrayList<Integer>(toDeleteItemIds)));
        }

        if (priorityOnClientItemId2modSeq.size() > 0) {
            if (!isForFolder && account.isMobileMetadataMaxSizeEnabled())
                priorityOnClientItemId2modSeq = new TreeMap<Integer,String>(priorityOnClientItemId2modSeq.headMap(onClientItemIdCutoff));
            cData.put(PRIORITY_ON_CLIENT_LIST, new Metadata(priorityOnClientItemId2modSeq));
        }
        if (priorityToAddItemId2modSeq.size() > 0) {
            if (!isForFolder && account.isMobileMetadataMaxSizeEnabled())
                priorityToAddItemId2modSeq = new TreeMap<Integer,String>(priorityToAddItemId2modSeq.headMap(onClientItemIdCutoff));
            cData.put(PRIORITY_TO_ADD_LIST, new Metadata(priorityToAddItemId2modSeq));
        }
        if (priorityToChangeItemId2modSeq.size() > 0) {
            if (!isForFolder && account.isMobileMetadataMaxSizeEnabled())
                priorityToChangeItemId2modSeq = new TreeMap<Integer,String>(priorityToChangeItemId2modSeq.headMap(onClientItemIdCutoff));
            cData.put(PRIORITY_TO_CHANGE_LIST, new Metadata(priorityToChangeItemId2modSeq));
        }
        if (priorityToDeleteItemIds.size() > 0) {
            if (!isForFolder && account.isMobileMetadataMaxSizeEnabled())
                priorityToDeleteItemIds = priorityToDeleteItemIds.headSet(onClientItemIdCutoff);
            cData.put(PRIORITY_TO_DELETE_LIST, new MetadataList(new ArrayList<Integer>(priorityToDeleteItemIds)));
        }

        if (exceptionItemId2modSeq.size() > 0) {
            if (!isForFolder && account.isMobileMetadataMaxSizeEnabled())
                exceptionItemId2modSeq = new TreeMap<Integer,Integer>(exceptionItemId2modSeq.headMap(onClientItemIdCutoff));
            cData.put(EXCEPTION_ITEMS_LIST, new Metadata(exceptionItemId2modSeq));
        }

        if (revertModItemIds.size() > 0) {
            if (!isForFolder && account.isMobileMetadataMaxSizeEnabled())
                revertModItemIds = revertModItemIds.headSet(onClientItemIdCutoff);
            cData.put(REVERT_MOD_LIST, new MetadataList(new ArrayList<Integer>(revertModItemIds)));
        }

        if (revertAddItemIds.size() > 0) {
            if (!isForFolder && account.isMobileMetadataMaxSizeEnabled())
                revertAddItemIds = revertAddItemIds.headSet(onClientItemIdCutoff);
            cData.put(REVERT_ADD_LIST, new MetadataList(new ArrayList<Integer>(revertAddItemIds)));
        }

        // Body preferences are never trimmed by the cap.
        if (bodyPreferences.size() > 0) {
            cData.put(BODY_PREFERENCES, new Metadata(bodyPreferences));
        }

        // Writes the collection entry in one call; the device key list is written only the first
        // time this collection saves.
        mbox.setConfig(octxt, getCollectionKey(), cData);

        if (!collectionKeys.contains(getCollectionKey())) {
            collectionKeys.add(getCollectionKey());
            // The device entry is replaced by a new map that holds only the key list.
            cData = new Metadata();
            cData.put(COLLECTION_KEYS, new MetadataList(collectionKeys));
            mbox.setConfig(octxt, deviceId, cData);
        }
    }

    /**
     * Blow out all the metadata for the collection.
     */
    public synchronized void resetCollection() throws ServiceException {
        // Drops the cached instance and deletes the stored entry, but leaves this object's fields
        // and the device key list untouched; a caller that keeps using the object must reload, as
        // checkClientSyncKey does.
        SyncStateCache.invalidate(getCollectionKey());
        mbox.setConfig(octxt, getCollectionKey(), null);

        LorlanixLog.ews.debug("reset SyncState for collectionKey %s", getCollectionKey());
    }

    /** Blow out all the metadata for the device.*/
    private void resetDevice() throws ServiceException {
        // Removes the entry of each collection recorded in the in-memory device key list, then the
        // key list itself.
        for (String key : collectionKeys) {
            SyncStateCache.invalidate(key);
            mbox.setConfig(octxt, key, null);
        }
        mbox.setConfig(octxt, deviceId, null);
    }

    /** The client has confirmed the last sync. Record that state. */
    private void confirmLastSyncKey() {
        if (modSequenceConfirmed == 0 && modSequenceNew > 0) {
            // toAdd is the full sync list from first sync for this device
        }
        // Promotes the staged sync key, modseq and cutoff to confirmed; reached only when the
        // client echoed syncKeyServerLatest.
        syncKeyClientConfirmed = syncKeyServerLatest;
        modSequenceConfirmed = modSequenceNew;
        cutoffConfirmed = cutoffNew;
        // server sent a new chunk to client and client ack'ed, reset count
        syncRedoCount = 0;

        /* if sending is completed without choking the client,  end itemized mode */
        if (penaltyEndSeq >= 0 && penaltyEndSeq < modSequenceConfirmed) {
            // Itemized mode ends once the confirmed modseq passes the modseq at which it started.
            // Example: entered with penaltyEndSeq 500, a confirm at modseq 500 keeps it and a
            // confirm at 501 ends it.
            penaltyEndSeq = -1;
            LorlanixLog.ews.warn("SyncState: end itemized mode");
        }
        syncRetryCount = 0;

        // Add-ons to onClient:
        onClientItemId2modSeq.putAll(toAddItemId2modSeq);

        // Change/Mod from the server:
        onClientItemId2modSeq.putAll(toChangeItemId2modSeq);

        // Removal of items from the client:
        for (int id : toDeleteItemIds) {
            // Adds and changes are merged before deletes are applied, so an id staged both ways
            // ends up off the client; a deleted id also leaves the exception and revert-add sets.
            onClientItemId2modSeq.remove(id);
            exceptionItemId2modSeq.remove(id);
            revertAddItemIds.remove(id);
        }

        // items just sent as adds or changes no longer need a reverted mod
        for (int id : toAddItemId2modSeq.keySet()) {
            revertModItemIds.remove(id);
        }
        for (int id : toChangeItemId2modSeq.keySet()) {
            revertModItemIds.remove(id);
        }

        // Clearing the staged lists after the merge, together with checkClientSyncKey requiring
        // latest > confirmed, which is now false, makes a repeated echo of the same key change
        // nothing.
        toAddItemId2modSeq.clear();
        toChangeItemId2modSeq.clear();
        toDeleteItemIds.clear();

        // Add-ons to priority onClient:
        priorityOnClientItemId2modSeq.putAll(priorityToAddItemId2modSeq);

        // Change/Mod from the server:
        priorityOnClientItemId2modSeq.putAll(priorityToChangeItemId2modSeq);

        // Removal of items from the client:
        for (int id : priorityToDeleteItemIds) {
            // Priority deletes are applied after priority adds and changes, as with the main
            // lists.
            priorityOnClientItemId2modSeq.remove(id);
        }

        priorityToAddItemId2modSeq.clear();
        priorityToChangeItemId2modSeq.clear();
        priorityToDeleteItemIds.clear();

        // Only isDirty is set: commit saves a confirm, but a confirm alone does not make
        // updateSyncState issue a new key.
        isDirty = true;
    }

    /** The client did not acknowledge the last sync.  Roll back to the last confirmed state. */
    private void revertLastSyncKey() {
        // Folder collections skip the redo counting and itemized mode and only roll back.
        boolean skipItemizedModeCheck = false;
        if (mailItemTypeAndId != null && mailItemTypeAndId.equals("Folder")) {
            skipItemizedModeCheck = true;
        }
        // Counts consecutive reverts, and confirmLastSyncKey resets the count. The second revert
        // in a row (count 1 to 2) triggers the penalty logic and resets the count, so the next
        // trigger needs two more reverts.
        if (!skipItemizedModeCheck && ++syncRedoCount >= SYNC_REDO_MAX) {
            syncRedoCount = 0;
            // Already in itemized mode: the staged changes, expected to be exactly one, are
            // written into the on-client map as if acknowledged, so the next sync does not offer
            // them again, and itemized mode ends.
            if (penaltyEndSeq >= 0) {
                /* only one change is allowed in penalty box at a time */
                assert(toAddItemId2modSeq.size() + toChangeItemId2modSeq.size() + toDeleteItemIds.size() == 1);
                // end pending and skip the item
                for (int id : toDeleteItemIds) {
                    onClientItemId2modSeq.remove(id);
                }
                onClientItemId2modSeq.putAll(toAddItemId2modSeq);
                onClientItemId2modSeq.putAll(toChangeItemId2modSeq);
                penaltyEndSeq = -1;
                // The skipped id is the first staged add, else the first change, else the first
                // delete; because the lists iterate from the highest id, that is the highest
                // pending id of that kind.
                int skipItemId = 0;
                if (toAddItemId2modSeq.size() > 0) {
                    skipItemId = toAddItemId2modSeq.keySet().iterator().next();
                } else if (toChangeItemId2modSeq.size() > 0) {
                    skipItemId = toChangeItemId2modSeq.keySet().iterator().next();
                } else if (toDeleteItemIds.size() > 0) {
                    skipItemId = toDeleteItemIds.iterator().next();
                }
                // Priority adds and changes are carried over the same way; priority deletes are
                // not applied here and are cleared below.
                priorityOnClientItemId2modSeq.putAll(priorityToAddItemId2modSeq);
                priorityOnClientItemId2modSeq.putAll(priorityToChangeItemId2modSeq);
                LorlanixLog.ews.warn("SyncState: client stuck on item="+skipItemId+"; skip and end itemized mode");
                // A skip notification is sent only when the skipped item is a message; any failure
                // here is only logged, so the revert still completes.
                try {
                    MailItem skipItem = mbox.getItemById(octxt, skipItemId, MailItem.Type.UNKNOWN);
                    if (MailItem.Type.MESSAGE == skipItem.getType()) {
                        Device device = Device.getDevice(mbox.getId(), deviceId);
                        SyncUtil.sendSkipNotification(octxt, mbox.getAccount(), skipItem, device.getDeviceType(), deviceId,
                                L10nUtil.getMessage(L10nUtil.MsgKey.mobile_notification_skip_item_reason_choke_device), true);
                    }
                } catch (Exception e) {
                    LorlanixLog.ews.warn("failed to send notification mail");
                }
            } else {
                // First trigger: remembers the modseq that the unacknowledged sync reached, before
                // it is rolled back below; itemized mode lasts until a confirm passes it.
                penaltyEndSeq = modSequenceNew;
                LorlanixLog.ews.warn("SyncState: client stuck on SyncKey "+syncKeyClientConfirmed+"; start itemized mode");
            }
        }

        // Rolls the new side back to the confirmed one, so the next sync collects changes again
        // from modSequenceConfirmed. Example: with confirmed 5 and latest 6, a client key of 5
        // puts latest back at 5, and the next real update issues key 6 again.
        syncKeyServerLatest = syncKeyClientConfirmed;
        modSequenceNew      = modSequenceConfirmed;
        cutoffNew           = cutoffConfirmed;

        // drop the unacknowledged changes
        toAddItemId2modSeq.clear();
        toChangeItemId2modSeq.clear();
        toDeleteItemIds.clear();

        priorityToAddItemId2modSeq.clear();
        priorityToChangeItemId2modSeq.clear();
        priorityToDeleteItemIds.clear();

        // As with a confirm, only isDirty is set.
        isDirty = true;
    }

    /**
     * Client updating with the contents of its SyncKey element.  This will
     * check to see if client acknowledged the last update we gave it.
     *
     * @param clientSyncKey Client's current SyncKey
     */
    public boolean checkClientSyncKey(int clientSyncKey)
    throws OutOfSyncException, ServiceException {
        return checkClientSyncKey(clientSyncKey, true);
    }

    /**
     * Takes the mailbox lock and then this object's monitor, the same order as commit, and
     * classifies the client's key against the staged and confirmed keys. Example with confirmed 5
     * and latest 6: key 6 confirms, key 5 or lower reverts, and key 7 only logs; with confirmed
     * and latest both at 6, no key changes anything. Returns true on every path.
     */
    public boolean checkClientSyncKey(int currentClientSyncKey, boolean checkModseq)
    throws OutOfSyncException, ServiceException {
        mbox.lock.lock();
        try {
            synchronized (this) {
                /* a folder sync with SyncKey 0 starts over */
                if (currentClientSyncKey == 0 && isForFolder) {
                    // Reloading after the reset gives this object the default, empty state,
                    // because resetCollection alone leaves the fields as they were.
                    resetCollection();
                    loadMetadata();
                } else if (currentClientSyncKey == syncKeyServerLatest && syncKeyServerLatest > syncKeyClientConfirmed) {
                    confirmLastSyncKey();
                    LorlanixLog.ews.debug("SyncState (class=%s): confirmed, client confirmed SyncKey=%d; latest server SyncKey=%d; modseq=%d; filter=%s; cutoff=%d (%s);onClient/toAdd/toChange/toDelete=%d/%d/%d/%d",
                            mailItemTypeAndId,
                            syncKeyClientConfirmed, syncKeyServerLatest, modSequenceConfirmed, null, cutoffConfirmed, fmt.format(cutoffConfirmed),
                            onClientItemId2modSeq.size(), toAddItemId2modSeq.size(),
                            toChangeItemId2modSeq.size(), toDeleteItemIds.size());
                } else if (currentClientSyncKey < syncKeyServerLatest && syncKeyServerLatest > syncKeyClientConfirmed) {
                    revertLastSyncKey();
                    LorlanixLog.ews.debug("SyncState (class=%s): reverted, client confirmed SyncKey=%d; latest server SyncKey=%d; modseq=%d; filter=%s; cutoff=%d (%s);onClient/toAdd/toChange/toDelete=%d/%d/%d/%d",
                            mailItemTypeAndId,
                            syncKeyClientConfirmed, syncKeyServerLatest, modSequenceConfirmed, null, cutoffConfirmed, fmt.format(cutoffConfirmed),
                            onClientItemId2modSeq.size(), toAddItemId2modSeq.size(),
                            toChangeItemId2modSeq.size(), toDeleteItemIds.size());
                } else if (syncKeyServerLatest != syncKeyClientConfirmed) {
                    // Reached when latest exceeds confirmed and the client sent a larger key, or
                    // when latest is below confirmed; the state is left alone and only logged.
                    LorlanixLog.ews.info("current client SyncKey: %d, confirmed client SyncKey: %d, server latest SyncKey: %d",
                            currentClientSyncKey, syncKeyClientConfirmed, syncKeyServerLatest);
                }
            }
        } finally {
            mbox.lock.release();
        }

        return true;
    }

    public synchronized int getMetadataVersion() {
        return metadataVersion;
    }

    public synchronized int getClientConfirmedSyncKey() {
        return syncKeyClientConfirmed;
    }

    /** for migration purpose, only send full sync to client when metata changes */
    public synchronized void setMetadataVersion(int metadataVersion) {
        // Counts as a real change, so the next updateSyncState issues a new sync key even without
        // item changes.
        if (this.metadataVersion != metadataVersion) {
            this.metadataVersion = metadataVersion;
            isDirty = true;
            hasRealChanges = true;
        }
    }

    /** Return true if server SyncKey still in penalty box */
    public synchronized boolean isInPenalty() {
        return (penaltyEndSeq >= 0);
    }

    public synchronized int getLastServerSyncKey() {
        return syncKeyServerLatest;
    }

    public synchronized int getModSequence() {
        // Returns the confirmed modseq, not the staged one.
        return modSequenceConfirmed;
    }

    public synchronized CollectionSync.FilterType getPreviousFilter() {
        return filterConfirmed;
    }

    public synchronized CollectionSync.FilterType getLastClientFilter() {
        return lastClientFilter;
    }

    public synchronized long getPreviousCutoff() {
        return cutoffConfirmed;
    }

    /**
     * Counts every id in the on-client map, including those staged for deletion.
     */
    public synchronized int getClientSize() {
        return onClientItemId2modSeq.size();
    }

    public int getItemIdCutoff() {
        return onClientItemIdCutoff;
    }

    public int getInitialSyncItemIdCutoff() {
        return initialSyncItemIdCutoff;
    }

    /**
     * Does not mark the state dirty, so the value is stored only with the next save that another
     * change triggers.
     */
    public void setInitialSyncItemIdCutoff(int cutoff) {
        initialSyncItemIdCutoff = cutoff;
    }

    public synchronized boolean isOnClient(int itemId) {
        return onClientItemId2modSeq.containsKey(itemId);
    }

    /**
     * Returns a copy, so callers may modify it without touching the state.
     */
    public synchronized Set<Integer> getOnClientSet() {
        return new HashSet<Integer>(onClientItemId2modSeq.keySet());
    }

    /**
     * Leaves out ids staged for deletion; the array is in descending id order.
     */
    public synchronized int[] getItemIdsOnClient() {
        List<Integer> ids = new ArrayList<Integer>();
        for (Integer i : onClientItemId2modSeq.keySet()) {
            if (!toDeleteItemIds.contains(i)) {
                ids.add(i);
            }
        }

        int[] result = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            result[i] = ids.get(i).intValue();
        }
        return result;
    }

    /**
     * True only when the client's recorded modseq is at least the server's. Example: with client
     * 100, server 120 gives false, server 100 gives true, and an unknown id gives false.
     */
    public synchronized boolean isOnClient(int itemId, int serverModSeq) {
        Integer clientModSeq = onClientItemId2modSeq.get(itemId);
        return (clientModSeq != null && clientModSeq >= serverModSeq);
    }

    /** Added and changed items from the server. */
    public synchronized boolean addServerChange(int itemId, int modSequence) {
        // Stages the item when the client copy is missing or older: an id not on the client
        // becomes an add and a known one a change, and restaging overwrites the modseq. The
        // tracking cutoff is not checked here; saveMetadata's trim later drops staged ids at or
        // below it. Example: with on-client 7 at 100, (7, 120) stages a change and (7, 90) returns
        // false.
        if (!isOnClient(itemId, modSequence)) {
            if (!isOnClient(itemId)) {
                toAddItemId2modSeq.put(itemId, modSequence);
            } else {
                toChangeItemId2modSeq.put(itemId, modSequence);
            }

            isDirty = true;
            hasRealChanges = true;
            return true;
        }
        return false;
    }

    /**
     * Stages the item without comparing modseqs, as long as its id is tracked; an unknown id
     * becomes an add and a known one a change.
     */
    public synchronized void forceAddServerChnage(int itemId, int modSequence) {
        if (isTrackingItem(itemId)) {
            if (!isOnClient(itemId)) {
                toAddItemId2modSeq.put(itemId, modSequence);
            } else {
                toChangeItemId2modSeq.put(itemId, modSequence);
            }

            isDirty = true;
            hasRealChanges = true;
        }
    }

    /**
     * Unstages a server add or change, including the priority one; a staged delete is kept and the
     * dirty flags are not touched.
     */
    public synchronized void revertServerChange(int itemId) {
        revertPriorityItemServerChange(itemId);
        toAddItemId2modSeq.remove(itemId);
        toChangeItemId2modSeq.remove(itemId);
    }

    /** Getting server change sequence */
    public synchronized int getServerChangeSeq(int itemId) {
        Integer modSeq = null;
        modSeq = toAddItemId2modSeq.get(itemId);
        if (modSeq == null) {
            modSeq = toChangeItemId2modSeq.get(itemId);
        }
        // Prefers the staged add, then the staged change, and returns 0 when the id is staged as
        // neither.
        return modSeq == null? 0 : modSeq.intValue();
    }

    /** Getting client itemized mod seq */
    public synchronized int getItemModSequence(int itemId) {
        Integer modSeq = onClientItemId2modSeq.get(itemId);
        // 0 means the id is not on the client.
        return modSeq == null? 0 : modSeq.intValue();
    }

    /** The server has deleted items. Move them to the deleted array. */
    public synchronized boolean addServerDelete(int itemId) {
        // Also stages a priority delete when the id is on the priority list.
        return addServerDelete(itemId, false);
    }

    /**
     * Unless keepInPriorityList is set, a matching priority entry is staged for deletion too. The
     * main delete is staged only for an id the client holds and that is not staged yet, and only
     * that case returns true and marks the state changed.
     */
    public synchronized boolean addServerDelete(int itemId, boolean keepInPriorityList) {

        if (!keepInPriorityList) {
            addPriorityItemServerDelete(itemId);
        }

        /* safe: only deleted once */
        if (isOnClient(itemId) && !toDeleteItemIds.contains(itemId)) {
            toDeleteItemIds.add(itemId);
            isDirty = true;
            hasRealChanges = true;
            return true;
        }
        return false;
    }

    /**
     * Ids strictly below onClientItemIdCutoff are untracked when the cap applies to this
     * collection. Example: cutoff 20 makes 19 untracked and 20 tracked, although saveMetadata's
     * trim removed 20 from the on-client map.
     */
    public boolean isTrackingItem(int itemId) {
        if (!isForFolder && account.isMobileMetadataMaxSizeEnabled() && itemId < onClientItemIdCutoff) {
            return false;
        }
        return true;
    }

    /** The client has changed items.  Make sure we don't send it back to them. */
    public synchronized void addClientChange(int itemId, int modSequence) {
        // Recording the client's modseq makes isOnClient(id, modseq) true at that level, so
        // addServerChange does not echo the client's own change back. Untracked ids are ignored.
        if (isTrackingItem(itemId)) {
            onClientItemId2modSeq.put(itemId, modSequence);
            isDirty = true;
            hasRealChanges = true;
        }
    }

    /** The client has deleted items.  Make sure they get recorded. */
    public synchronized void addClientDelete(int itemId) {
        // Also clears the item from the priority and exception lists, so none of them offer it
        // again.
        if (isTrackingItem(itemId)) {
            addPriorityItemClientDelete(itemId);
            removeException(itemId);
            if (isOnClient(itemId)) {
                onClientItemId2modSeq.remove(itemId);
                isDirty = true;
                hasRealChanges = true;
            }
        }
    }

    /**
     * Only staged: updateSyncState treats a cutoff that differs from the confirmed one as a real
     * change, and a confirm promotes it.
     */
    public synchronized void setNewCutoff(long cutoff) {
        cutoffNew = cutoff;
    }

    /**
     * Priority ids minus those staged for deletion, in descending id order.
     */
    public synchronized int[] getPriorityList() {
        List<Integer> temp = new ArrayList<Integer>(priorityOnClientItemId2modSeq.keySet());
        temp.removeAll(priorityToDeleteItemIds);
        int[] ids = new int[temp.size()];
        int index = 0;
        for (Iterator<Integer> i = temp.iterator(); i.hasNext(); ) ids[index++] = i.next();
        return ids;
    }

    public synchronized String getPriorityItemMetaData(int itemId) {
        return priorityOnClientItemId2modSeq.get(itemId);
    }

    public synchronized boolean isOnPriorityList(int itemId) {
        return priorityOnClientItemId2modSeq.containsKey(itemId);
    }

    /**
     * Matches only when the stored string equals data exactly; a missing entry never matches.
     */
    public synchronized boolean isOnPriorityList(int itemId, String data) {
        String dataOnList = priorityOnClientItemId2modSeq.get(itemId);
        if (dataOnList != null && dataOnList.equals(data)) {
            return true;
        }
        return false;
    }

    /** Added and changed items from the server. */
    public synchronized boolean addPriorityItemServerChange(int itemId, String data) {
        // Returns false when the client already has this exact data or the id is untracked;
        // otherwise stages an add for a new id or a change for a known one.
        if (!isOnPriorityList(itemId, data)) {
            if (!isTrackingItem(itemId))
                return false;

            if (!isOnPriorityList(itemId)) {
                priorityToAddItemId2modSeq.put(itemId, data);
            } else {
                priorityToChangeItemId2modSeq.put(itemId, data);
            }

            isDirty = true;
            hasRealChanges = true;
            return true;
        }
        return false;
    }

    /**
     * Removes the staged priority add and change; its caller revertServerChange handles the main
     * lists.
     */
    private synchronized void revertPriorityItemServerChange(int itemId) {
        priorityToAddItemId2modSeq.remove(itemId);
        priorityToChangeItemId2modSeq.remove(itemId);
    }

    /** The server has deleted items. Move them to the deleted array. */
    public synchronized boolean addPriorityItemServerDelete(int itemId) {
        // Set semantics make a repeated delete harmless, but each call on a listed id still marks
        // the state changed and returns true.
        if (isOnPriorityList(itemId)) {
            priorityToDeleteItemIds.add(itemId);
            isDirty = true;
            hasRealChanges = true;
            return true;
        }
        return false;
    }

    /** The client has deleted a priority item.  Drop it from the priority list. */
    private void addPriorityItemClientDelete(int itemId) {
        // Not synchronized itself; its only caller, addClientDelete, holds the monitor.
        if (isOnPriorityList(itemId)) {
            priorityOnClientItemId2modSeq.remove(itemId);
            isDirty = true;
            hasRealChanges = true;
        }
    }

    public synchronized boolean isOnExceptionList(int itemId) {
        return exceptionItemId2modSeq.containsKey(itemId);
    }

    /**
     * True when the recorded modseq is at least the server's, as in isOnClient.
     */
    public synchronized boolean isOnExceptionList(int itemId, int serverModSeq) {
        Integer modSeq = exceptionItemId2modSeq.get(itemId);
        if (modSeq != null && modSeq >= serverModSeq) {
            return true;
        }
        return false;
    }

    public synchronized int[] getExceptionList() {
        // Fills the array in descending id order.
        int[] ids = new int[exceptionItemId2modSeq.size()];
        int index = 0;
        for (Iterator<Integer> i = exceptionItemId2modSeq.keySet().iterator(); i.hasNext() ; ) {
            ids[index++] = i.next();
        }
        return ids;
    }

    /**
     * Records or raises the stored modseq and returns true; returns false when the stored value is
     * already at or above modSeq or the id is untracked. Example: with 50 stored, addException(id,
     * 40) returns false and addException(id, 60) stores 60.
     */
    public synchronized boolean addException(int itemId, int modSeq) {
        if (!isOnExceptionList(itemId, modSeq) && isTrackingItem(itemId)) {
            exceptionItemId2modSeq.put(itemId, modSeq);
            isDirty = true;
            hasRealChanges = true;
            return true;
        }
        return false;
    }

    public synchronized boolean removeException(int itemId) {
        if (exceptionItemId2modSeq.containsKey(itemId)) {
            exceptionItemId2modSeq.remove(itemId);
            isDirty = true;
            hasRealChanges = true;
            return true;
        }
        return false;
    }

    /**
     * Ids absent from the map are skipped; the flags are set as soon as any id is removed.
     */
    public synchronized void removeExceptions(List<Integer> ids) {
        for (int id : ids) {
            if (isOnExceptionList(id)) {
                exceptionItemId2modSeq.remove(id);
                isDirty = true;
                hasRealChanges = true;
            }
        }
    }

    /**
     * Adds the id when it is new and tracked; returns false on every path, so callers cannot tell
     * whether it was added.
     */
    public synchronized boolean revertClientAdd(int itemId) {
        if (!revertAddItemIds.contains(itemId) && isTrackingItem(itemId)) {
            revertAddItemIds.add(itemId);
            isDirty = true;
            hasRealChanges = true;
        }
        return false;
    }

    /**
     * Same as revertClientAdd, for the revert-mod set.
     */
    public synchronized boolean revertClientMod(int itemId) {
        if (!revertModItemIds.contains(itemId) && isTrackingItem(itemId)) {
            revertModItemIds.add(itemId);
            isDirty = true;
            hasRealChanges = true;
        }
        return false;
    }

    /**
     * Returns the live set rather than a copy, without taking the monitor; a change made through
     * it is not marked dirty.
     */
    public Set<Integer> getRevertClientAddList() {
        return revertAddItemIds;
    }

    public Set<Integer> getRevertClientModList() {
        return revertModItemIds;
    }

    public synchronized boolean removeRevertClientAdd(int itemId) {
        if (revertAddItemIds.contains(itemId)) {
            revertAddItemIds.remove(itemId);
            isDirty = true;
            hasRealChanges = true;
            return true;
        } else {
            return false;
        }
    }

    public synchronized boolean removeRevertClientMod(int itemId) {
        if (revertModItemIds.contains(itemId)) {
            revertModItemIds.remove(itemId);
            isDirty = true;
            hasRealChanges = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Finds the highest int not used as an id in the on-client or staged-add maps, counting down
     * from Integer.MAX_VALUE. The loop stops at the first free value; the iterator only bounds it
     * by the set size, which a run of used values from the top can never exceed. Example: with
     * MAX_VALUE and MAX_VALUE-1 used, it returns MAX_VALUE-2.
     */
    public synchronized int getFakeServerId() {
        int itemId = Integer.MAX_VALUE;
        Set<Integer> set = new HashSet<Integer>();
        set.addAll(onClientItemId2modSeq.keySet());
        set.addAll(toAddItemId2modSeq.keySet());
        for (Iterator<Integer> iter = set.iterator(); iter.hasNext() && set.contains(itemId); itemId--, iter.next());
        return itemId;
    }

    /**
     * Merges into the stored map keyed by each body type's int code; types not passed keep their
     * old entries, and a null or empty map changes nothing.
     */
    public synchronized void setBodyPreferences(Map<BodyType, BodyPreference> bodyPreferences) {
        if (bodyPreferences == null || bodyPreferences.size() == 0)
            return;
        for (BodyType type : bodyPreferences.keySet()) {
            BodyPreference pref = bodyPreferences.get(type);
            this.bodyPreferences.put(BodyType.getBodyType(type), pref.encode());
        }
        isDirty = true;
        hasRealChanges = true;
    }

    /**
     * Decodes each stored string into a new BodyPreference; returns null rather than an empty map
     * when none are stored.
     */
    public synchronized Map<BodyType, BodyPreference> getBodyPreferences() throws ServiceException {
        if (bodyPreferences == null || bodyPreferences.size() <= 0)
            return null;
        Map<BodyType, BodyPreference> ret = new HashMap<BodyType, BodyPreference>();
        for (Integer i : bodyPreferences.keySet()) {
            BodyPreference bp = new BodyPreference();
            bp.decode(bodyPreferences.get(i));
            ret.put(BodyType.getBodyType(i), bp);
        }
        return ret;
    }

    /**
     * Call at the end of a sync to record the new state.
     */
    public synchronized int updateSyncState(int modSequenceReached, CollectionSync.FilterType filterNew, boolean hasNoMore, boolean isForcedUpdateModSeq) throws LorlanixSyncException, ServiceException {
        // Real changes move the staged modseq and bump the sync key, and the returned key is the
        // one the client must echo to confirm. Example: latest key 6 with real changes returns 7;
        // without them the key stays 6, and if forced with a higher modSequenceReached only the
        // staged modseq advances. hasRealChanges stays set until commit, so a second call before
        // commit bumps the key again.
        this.hasNoMore = hasNoMore;
        // A changed cutoff alone is enough to need a new key.
        if (cutoffNew != cutoffConfirmed) {
            isDirty = true;
            hasRealChanges = true;
        }
        if (hasRealChanges) {
            modSequenceNew = modSequenceReached;
            syncKeyServerLatest++; // the server has a new state.  give it a new sync key.
        } else if (isForcedUpdateModSeq && (modSequenceNew < modSequenceReached)) {
            LorlanixLog.ews.debug("updates modSeq only for SyncState, modSeq changes from %d to %d", modSequenceNew, modSequenceReached);
            modSequenceNew = modSequenceReached;
            isDirty = true;
        }

        return syncKeyServerLatest;
    }

    /**
     * Force client to issue a sync again afterwards due to some
     * inconsistency e.g. modSeq, otherwise just updates status.
     */
    public synchronized int forceUpdateSyncState(int modSequenceReached, CollectionSync.FilterType filterNew) throws LorlanixSyncException, ServiceException {
        // Setting hasRealChanges makes the key bump even with no item changes, and hasNoMore is
        // passed as true.
        isDirty = true;
        hasRealChanges = true;

        return updateSyncState(modSequenceReached, filterNew, true, false);
    }

    /** Write changes to mbox config. */
    public void commit() throws ServiceException {
        // The summary is logged before either lock is taken.
        LorlanixLog.ews.debug("SyncState is to be %s%s; confirmed client SyncKey=%d; server SyncKey=%d; modseq=%d; filter=%s; cutoff=%d (%s)" +
                "; onClient/toAdd/toChange/toDelete=%d/%d/%d/%d",
                isDirty? "saved" : "unchanged",
                hasNoMore? "" : "; has more",
                syncKeyClientConfirmed, syncKeyServerLatest, modSequenceNew, filterNew, cutoffNew, new SimpleDateFormat("EEE yyyy/MM/dd HH:mm:ss z").format(cutoffNew),
                onClientItemId2modSeq.size(), toAddItemId2modSeq.size(),
                toChangeItemId2modSeq.size(), toDeleteItemIds.size());

        // Same lock order as checkClientSyncKey: mailbox lock first, then the monitor.
        mbox.lock.lock();
        try {
            synchronized (this) {
                // Nothing is written while clean; after a save all three flags reset, so the next
                // sync starts with no real changes.
                if (isDirty == true) {
                    saveMetadata();
                    logState();
                    hasNoMore = false;
                    hasRealChanges = false;
                    isDirty = false;
                }
            }
        } finally {
            mbox.lock.release();
        }
    }

    private void logState() {
        // The full dump, which prints every list, is built only when debug logging is on.
        if (LorlanixLog.ews.isDebugEnabled()) {
            DateFormat fmt = new SimpleDateFormat("EEE yyyy/MM/dd HH:mm:ss z");
            StringBuilder sb = new StringBuilder();
            sb.append("\n----------------------------------------------------");
            sb.append('\n').append(METADATA_VERSION).append('=').append(metadataVersion);
            sb.append(' ').append(SYNC_VERSION_CONFIRMED).append('=').append(syncKeyClientConfirmed);
            sb.append(' ').append(SYNC_VERSION_NEW).append('=').append(syncKeyServerLatest);
            sb.append(' ').append(MOD_SEQUENCE_CONFIRMED).append('=').append(modSequenceConfirmed);
            sb.append(' ').append(MOD_SEQUENCE_NEW).append('=').append(modSequenceNew);
            sb.append('\n').append(CUTOFF_CONFIRMED).append('=').append(cutoffConfirmed).append('(').append(fmt.format(cutoffConfirmed)).append(')');
            sb.append(' ').append(CUTOFF_NEW).append('=').append(cutoffNew).append('(').append(fmt.format(cutoffNew)).append(')');
            if (bodyPreferences.size() > 0)
                sb.append('\n').append(BODY_PREFERENCES).append('=').append(bodyPreferences);

            sb.append('\n').append(TO_ADD_LIST).append('=').append(toAddItemId2modSeq);
            sb.append(' ').append(TO_CHANGE_LIST).append('=').append(toChangeItemId2modSeq);
            sb.append(' ').append(TO_DELETE_LIST).append('=').append(toDeleteItemIds);
            sb.append(' ').append(ON_CLIENT_ITEMID_CUTOFF).append('=').append(onClientItemIdCutoff);

            sb.append(' ').append(ON_CLIENT_LIST).append('=').append(onClientItemId2modSeq);

            sb.append('\n').append(PRIORITY_TO_ADD_LIST).append('=').append(priorityToAddItemId2modSeq);
            sb.append(' ').append(PRIORITY_TO_CHANGE_LIST).append('=').append(priorityToChangeItemId2modSeq);
            sb.append(' ').append(PRIORITY_TO_DELETE_LIST).append('=').append(priorityToDeleteItemIds);
            sb.append(' ').append(PRIORITY_ON_CLIENT_LIST).append('=').append(priorityOnClientItemId2modSeq);

            sb.append(' ').append(EXCEPTION_ITEMS_LIST).append('=').append(exceptionItemId2modSeq);

            sb.append(' ').append(REVERT_MOD_LIST).append('=').append(revertModItemIds);
            sb.append(' ').append(REVERT_ADD_LIST).append('=').append(revertAddItemIds);

            sb.append("\n").append(SYNC_REDO_COUNT).append("=").append(syncRedoCount);
            sb.append(" ").append(SYNC_RETRY_COUNT).append("=").append(syncRetryCount);

            LorlanixLog.ews.debug(sb);
        }
    }
}
