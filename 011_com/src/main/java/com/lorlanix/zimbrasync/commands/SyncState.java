/*
 * Keeps one device's sync progress for a single collection (one folder's items) or for the folder
 * hierarchy, and stores it in two places: the mailbox config under the collection key, and a
 * separate cache that holds the in-flight lists. Most counters exist twice: a new value sent in
 * the latest response, and a confirmed value the client has acknowledged by echoing that
 * response's sync key. A request normally runs construct (load), checkClientSyncKey (confirm,
 * revert or reject), the collectors' setters and add methods, updateSyncState (bump the key), and
 * commit (save if dirty). If the client keeps re-sending an old key, the state enters an itemized
 * penalty mode and pushes stuck items onto an exception list. Config, cache and fields are changed
 * under the mailbox lock and then this object's monitor, in that order.
 */
package com.lorlanix.zimbrasync.commands;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import com.lorlanix.client.ZContact;
import com.lorlanix.common.calendar.ParsedDateTime;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.L10nUtil;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.db.DbMailItem;
import com.lorlanix.cs.mailbox.CalendarItem;
import com.lorlanix.cs.mailbox.MailItem;
import com.lorlanix.cs.mailbox.MailServiceException;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Metadata;
import com.lorlanix.cs.mailbox.MetadataList;
import com.lorlanix.cs.mailbox.Mountpoint;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.service.util.ItemId;
import com.lorlanix.soap.mail.type.CalendarItemInfo;
import com.lorlanix.zimbrasync.Device;
import com.lorlanix.zimbrasync.OutOfSyncException;
import com.lorlanix.zimbrasync.LorlanixSyncException;
import com.lorlanix.zimbrasync.data.BodyPreference;
import com.lorlanix.zimbrasync.data.BodyType;
import com.lorlanix.zimbrasync.util.SyncUtil;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;

/**
 * Item bookkeeping runs in one of two modes chosen by needsMaintainHighestId: item-id keyed maps
 * with a confirmed highest id, or date-keyed maps (seconds) bounded by a cutoff and a sync-till
 * date.
 */
public class SyncState {

    /**
     * Reflects the hasMore flag passed to the last updateSyncState call, which means the last
     * response did not carry every pending item.
     */
    public boolean hasMoreItems() {
		return hasMore;
	}

	/**
	 * Short keys under which the fields are stored in Metadata maps; changing a string makes
	 * previously saved state unreadable under its old key.
	 */
	private static final String METADATA_VERSION = "MVER";
    private static final String SYNC_VERSION_CONFIRMED = "VER0";
    private static final String SYNC_VERSION_NEW = "VER1";
    /**
     * SEQS is only written to the cache, and only while a stuck modseq is recorded.
     */
    private static final String MOD_SEQUENCE_CONFIRMED = "SEQ0";
    private static final String MOD_SEQUENCE_NEW = "SEQ1";
    private static final String MOD_SEQUENCE_PREV_CONFIRMED = "PSEQ";
    private static final String MOD_SEQUENCE_STUCK = "SEQS";
    private static final String FILTER_CONFIRMED = "FLT0";
    private static final String FILTER_NEW = "FLT1";
    private static final String CUTOFF_CONFIRMED = "CUT0";
    private static final String CUTOFF_NEW = "CUT1";
    /**
     * Sync-till values are dates in seconds, compared with item dates in isOnClient and used as
     * the upper query bound in getAssumedOnClientItemIds.
     */
    private static final String SYNCTILL_CONFIRMED = "TILL0";
    private static final String SYNCTILL_NEW = "TILL1";
    /**
     * CUTA and CTOFID go to the cache and break ties among items whose date equals the confirmed
     * sync-till date.
     */
    private static final String CUTOFF_FOR_ADD = "CUTA";
    private static final String CUTOFF_ITEM_ID = "CTOFID";
    private static final String HIGHEST_ITEM_ID_NEW = "HID0";
    private static final String HIGHEST_ITEM_ID_CONFIRMED = "HID1";
    private static final String SYNC_REDO_COUNT = "REDO";
    private static final String IN_PENALTY = "PEN";
    private static final String SYNC_RETRY_COUNT = "RETRY";

    //ON_CLIENT_LIST is only read during migration:
    private static final String ON_CLIENT_LIST = "ONCLIENT";
    /**
     * TOMOD and TODEL are written to the mailbox config; the TOADD key is read only during
     * migration.
     */
    private static final String TO_CHANGE_LIST = "TOMOD";
    private static final String TO_DELETE_LIST = "TODEL";

    /**
     * These keys, including TOEXP, are written only to the cache, so they hold per-batch state
     * rather than long-lived state.
     */
    private static final String CURRENT_TO_CHANGE_LIST = "CTOMOD";
    private static final String CURRENT_STUCK_ITEMS = "CSTK";
    private static final String TO_EXPIRE_LIST = "TOEXP";
    private static final String CLIENT_CHANGE_LIST = "CCHG";
    private static final String CLIENT_DELETE_LIST = "CDEL";
    
    /**
     * Folder-hierarchy keys, used only when this state tracks folders rather than items.
     */
    private static final String FOLDER_LIST = "FLIST";
    private static final String FOLDERS_TO_ADD = "FLDA";
    private static final String FOLDERS_TO_DELETE = "FLDD";
    
    /**
     * Capped lists for item estimates; both are written to the mailbox config.
     */
    private static final String CLIENT_IDS = "CIDS";
    private static final String EMAIL_PROCESSED_UIDS = "EIDS";
    
    private static final String FIND_LAST_SEARCH_ID = "FLSI";
    
    /**
     * EXLIST and ORPHANINV go to the mailbox config, while the four OCTO* lists go to the cache.
     */
    private static final String EXCEPTION_ITEMS_LIST = "EXLIST";
    private static final String ORPHAN_INVITE_ITEMS = "ORPHANINV";
    private static final String ORPHAN_CURRENT_TO_ADD_LIST = "OCTOADD";
    private static final String ORPHAN_CURRENT_TO_CHANGE_LIST = "OCTOMOD";
    private static final String ORPHAN_CURRENT_TO_DELETE_LIST = "OCTODEL";
    private static final String ORPHAN_CURRENT_TO_EXPIRE_LIST = "OCTOEXP";
    
    private static final String BODY_PREFERENCES = "BPREFS";

    /**
     * Context and mailbox are fixed at construction and used for every config, cache and item
     * lookup.
     */
    private final OperationContext octxt;
    private final Mailbox mbox;
    private final String deviceId;
    /**
     * Raw collection id; its text after the last colon is parsed into folderId, and
     * getAssumedOnClientItemIds checks whether it starts with the Calendar class name.
     */
    private final String collectionClassAndFolderId;
    /**
     * Set only for item collections; it stays null for folder-hierarchy state, so isEmail is false
     * there.
     */
    CollectionSync.CollectionClass syncClass;
    /**
     * Stays 0 for folder-hierarchy state, which also makes checkClientSyncKey skip the mountpoint
     * and highest-id check.
     */
    private int folderId = 0;
    private int metadataVersion;
    /**
     * checkClientSyncKey treats confirmed <= latest as the valid range; a client key outside it is
     * handled as out of sync.
     */
    private int syncKeyClientConfirmed;
    private int syncKeyServerLatest;
    /**
     * Change sequences: new is what the last response covered, confirmed is what the client
     * acknowledged.
     */
    private int modSeqConfirmed;
    private int modSeqNew;
    /**
     * Non-zero while a multi-batch sync is running; it then holds the confirmed modseq from before
     * the first batch, and isOnClient uses it as the baseline for move detection.
     */
    private int modSeqPrevConfirmed;

    /**
     * A cutoffNew of 0 is what isInitialSync reports as an initial sync.
     */
    private int cutoffNew = 0;//In seconds
    private int cutoffConfirmed = 0;
    private int syncTillNew = 0;
    private int syncTillConfirmed = 0;
    /**
     * Only meaningful in highest-id mode: items with ids up to highestIdConfirmed are treated as
     * on the client.
     */
    private int highestIdNew = 0;
    private int highestIdConfirmed = 0;
    /**
     * Plain flag; it is neither loaded nor saved.
     */
    private boolean blockEmailSynced = false;

    private CollectionSync.FilterType filterConfirmed = CollectionSync.FilterType.UNSPECIFIED;
    private CollectionSync.FilterType filterNew = CollectionSync.FilterType.UNSPECIFIED;

    /**
     * Consecutive reverts; when it reaches syncRedoMaxAttempts, revertClientSyncKey enters penalty
     * mode.
     */
    private int syncRedoCount =0;
    /**
     * Volatile so isInPenalty reads see the latest write; saved as PEN for item collections.
     */
    private volatile boolean isInPenalty = false;
    /**
     * With a maximum of 2, the first out-of-range key makes checkClientSyncKey return false and
     * the second throws OutOfSyncException.
     */
    private int syncRetryCount =0;
    private static final int SYNC_RETRY_MAX_ATTEMPTS = 2;
    // new sync state model, which uses highestItemId to determine what has been reported to clients
    private static final int NEW_SYNC_MODEL = 2;

    // Exception item list
    private TreeMultimap<Integer,Integer> expDate2Id;
    // orphan invites
    private Multimap<Integer,Integer> calItem2OrphanInvites;

    /**
     * Folders confirmed on the client, mapped to a modseq; pending adds and deletes are merged in
     * only by confirmClientSyncKey.
     */
    private Map<Integer,Integer> folder2Modseq = new HashMap<Integer,Integer>();
    private Map<Integer,Integer> toAddFolder2Modseq = new HashMap<Integer,Integer>();
    private List<Integer> toDeleteFolders = new ArrayList<Integer>();

    // body type preferences for email sync
    private Map<Integer, String> bodyPreferences;

    // if there were too many items to report for a sync, hasMore is set to true
    private boolean hasMore;
    /**
     * commit writes only when this is true; saveMetadata resets it to false.
     */
    private volatile boolean isDirty;
    // any real changes of email, contacts, tasks and calendars beyond obvious sync key increment
    private boolean hasRealChanges;

    /**
     * Used only to render second-based fields in log text, after multiplying them by 1000 to get
     * milliseconds.
     */
    private final DateFormat fmt = new SimpleDateFormat("EEE yyyy/MM/dd HH:mm:ss z");
    private final boolean isForFolder;

    /**
     * Per-batch lists and counters; parts live in the config and parts in the cache.
     */
    private SyncStateItems syncItems = new SyncStateItems();

    /**
     * Set to true again by confirmClientSyncKey once nothing remains to be sent; it is not
     * persisted, so every new instance starts with true.
     */
    private boolean canFilterExpand = true;

    /**
     * With the default of 1, the very first revert puts the collection into penalty mode.
     */
    private int syncRedoMaxAttempts = 1;

    // for GetItemEstimate command:
    private static final int CLIENT_IDS_MAX_SIZE = 50;
    /**
     * Holds at most CLIENT_IDS_MAX_SIZE entries; addClientIdToList drops the oldest entry when
     * full.
     */
    private List<String> clientIds = new ArrayList<String>();
    // for GetItemEstimate command for email sync:
    private List<String> emailProcessedforUIDs = new ArrayList<String>();
    // for FindLast command:
    private String findLastSearchId;

    /**
     * For item collections the tail after the last colon becomes folderId, so "Calendar:10" gives
     * 10; a non-numeric tail throws NumberFormatException from parseInt.
     */
    SyncState(OperationContext octxt, Mailbox mbox, String deviceId, String collectionClass, boolean isForFolder, boolean isFirstSync)
    throws ServiceException, LorlanixSyncException {
        this.octxt = octxt;
        this.mbox = mbox;
        this.deviceId = deviceId;
        collectionClassAndFolderId = collectionClass;
        this.isForFolder = isForFolder;

        if (!this.isForFolder) {
            folderId = Integer.parseInt(collectionClass.substring(collectionClass.lastIndexOf(":") + 1));
            syncClass = CollectionSync.getCollectionClassByCollectionId(mbox, octxt, folderId);
        }

        // On a first sync the stored state is wiped before loading, so the load sees no config and
        // starts fresh; a failure there propagates unchanged.
        if (isFirstSync) {
            // client wants to re-start, reset all state
            resetCollection();
            loadMetadata();
        } else
            try {
                // Outside a first sync, any load failure is turned into OutOfSyncException so the
                // client restarts from scratch.
                loadMetadata();
            } catch (Exception x) {
                // any failure while loading is reported to the caller as out of sync
                LorlanixLog.sync.warn("Failed loading sync state", x);
                throw new OutOfSyncException();
            }
    }

    /**
     * Key for the mailbox config entry; it combines the device and the collection, so each device
     * keeps separate state per collection.
     */
    private String getCollectionKey() {
        return deviceId + ":" + collectionClassAndFolderId;
    }

    /**
     * The cache is shared across mailboxes, so its key is prefixed with the account id.
     */
    private String getCacheKey() {
        return mbox.getAccountId() + ":" + getCollectionKey();
    }

    public boolean isEmail() {
        return (CollectionSync.CollectionClass.Email == syncClass);
    }

    /**
     * True for every non-email class and for email folder 6; those collections track the client's
     * contents by item id, and the rest by date window.
     */
    public boolean needsMaintainHighestId() {
        return (syncClass != CollectionSync.CollectionClass.Email || folderId == 6);
    }

    @SuppressWarnings("deprecation")
    void loadMetadata() throws ServiceException {
        //No such DB config, then it's the first sync
        Metadata dbMeta = mbox.getConfig(octxt, getCollectionKey());
        boolean isMigrated = false;
        // No config entry means this collection was never synced, so state starts empty at the
        // current model version.
        if (dbMeta == null) {
            dbMeta = new Metadata();
            metadataVersion = NEW_SYNC_MODEL;
        } else {
            metadataVersion = (int) dbMeta.getLong(METADATA_VERSION, 0);
        	if (metadataVersion < NEW_SYNC_MODEL) {
                mbox.deleteConfig(octxt, deviceId);
       			migrate(dbMeta);
                // The migrated values are already in the fields, so the loading below is skipped
                // to avoid overwriting them with reads from the old format.
                isMigrated = true; // re-save whatever is in memory after all variables are loaded
                metadataVersion = NEW_SYNC_MODEL;
            }
        }
        
        // only load sync state if not doing migration
        if (!isMigrated) {
        syncKeyClientConfirmed = dbMeta.getInt(SYNC_VERSION_CONFIRMED, 0);
        syncKeyServerLatest = dbMeta.getInt(SYNC_VERSION_NEW, 0);

        modSeqNew = dbMeta.getInt(MOD_SEQUENCE_NEW, 0);
        modSeqConfirmed = dbMeta.getInt(MOD_SEQUENCE_CONFIRMED, 0);
        modSeqPrevConfirmed = dbMeta.getInt(MOD_SEQUENCE_PREV_CONFIRMED, 0);
        // Folder-hierarchy state never keeps redo or retry counts, and it has no filter, cutoff,
        // sync-till or highest-id fields.
        if (isForFolder) {
            syncRedoCount = 0;
            syncRetryCount = 0;
        } else {
            syncRedoCount = dbMeta.getInt(SYNC_REDO_COUNT, 0);
            isInPenalty = dbMeta.getBool(IN_PENALTY, false);
            syncRetryCount = dbMeta.getInt(SYNC_RETRY_COUNT, 0);

            filterNew = CollectionSync.FilterType.lookup((int) dbMeta.getInt(FILTER_NEW, CollectionSync.FilterType.UNSPECIFIED.getValue()));
            filterConfirmed = CollectionSync.FilterType.lookup((int) dbMeta.getInt(FILTER_CONFIRMED, CollectionSync.FilterType.UNSPECIFIED.getValue()));
            cutoffNew = (int) dbMeta.getInt(CUTOFF_NEW, 0);
            cutoffConfirmed = (int) dbMeta.getInt(CUTOFF_CONFIRMED, 0);
            syncTillNew = (int) dbMeta.getInt(SYNCTILL_NEW, 0);
            syncTillConfirmed = (int) dbMeta.getInt(SYNCTILL_CONFIRMED, 0);
            this.highestIdNew = dbMeta.getInt(HIGHEST_ITEM_ID_NEW, 0);
            this.highestIdConfirmed = dbMeta.getInt(HIGHEST_ITEM_ID_CONFIRMED, 0);
        }
        }

        // Body preferences are stored as the integer form of the body type mapped to an encoded
        // preference string, and are decoded on demand by getBodyPreferences.
        Metadata meta = dbMeta.getMap(BODY_PREFERENCES, true);
        bodyPreferences = new HashMap<Integer, String>();
        if (meta != null) {
            for (Map.Entry<String, ?> entry: meta.asMap().entrySet()) {
                bodyPreferences.put (Integer.valueOf(entry.getKey()), ((String)entry.getValue()).toString());
            }
        }
        
        // retrieve cached state
        Cache cache = DeviceSessionCache.getSyncStateItemCache();
        Metadata cachedMeta = cache.get(getCacheKey());
        
        // The stuck modseq comes from the cache and defaults to 0, meaning none is recorded.
        syncItems.modSeqStuck = cachedMeta.getInt(MOD_SEQUENCE_STUCK, 0);

        if (syncItems.clientChanges == null)
            syncItems.clientChanges = new HashMap<Integer,Integer>();
        meta = cachedMeta.getMap(CLIENT_CHANGE_LIST, true);
        if (meta != null) {
            for (Map.Entry<String, ?> entry: meta.asMap().entrySet()) {
                // Metadata holds numbers as Long, so each value is unboxed to long and then
                // narrowed to int.
                syncItems.clientChanges.put(Integer.valueOf(entry.getKey()), (int)(long) (Long)entry.getValue());
            }
        }
        MetadataList mdList = cachedMeta.getList(CLIENT_DELETE_LIST, true);
        if (syncItems.clientDeletes == null)
            syncItems.clientDeletes = new ArrayList<Integer>();
        if (mdList != null && !mdList.isEmpty()) {
            for (int i = 0; i < mdList.size(); i++) {
                syncItems.clientDeletes.add((int) mdList.getInt(i));
            }
        }

        // Folder state keeps its confirmed folders, pending adds and pending deletes in the
        // config; none of it is cached.
        if (isForFolder) {
            if (folder2Modseq == null)
                folder2Modseq = new HashMap<Integer,Integer>();
            meta = dbMeta.getMap(FOLDER_LIST, true);
            if (meta != null) {
                for (Map.Entry<String, ?> entry: meta.asMap().entrySet()) {
                    folder2Modseq.put(Integer.parseInt(entry.getKey()), (int)(long) (Long)entry.getValue());
                }
            }
            if (toAddFolder2Modseq == null)
                toAddFolder2Modseq = new HashMap<Integer,Integer>();
            meta = dbMeta.getMap(FOLDERS_TO_ADD, true);
            if (meta != null) {
                for (Map.Entry<String, ?> entry: meta.asMap().entrySet()) {
                    toAddFolder2Modseq.put(Integer.valueOf(entry.getKey()), (int)(long) (Long)entry.getValue());
                }
            }
            if (toDeleteFolders == null)
                toDeleteFolders = new ArrayList<Integer>();
            mdList = dbMeta.getList(FOLDERS_TO_DELETE, true);
            if (mdList != null && !mdList.isEmpty()) {
                for (int i = 0; i < mdList.size(); i++) {
                    toDeleteFolders.add((int) mdList.getInt(i));
                }
            }
        } else {
            // Key and value comparators are both reversed, so iteration goes from the highest key
            // to the lowest; the current expire map starts empty because it is never saved.
            syncItems.remainToExpireItems = TreeMultimap.create(Collections.reverseOrder(), Collections.reverseOrder());
            loadMetadataMap(cachedMeta.getMap(TO_EXPIRE_LIST, true), syncItems.remainToExpireItems);
            syncItems.currentToExpireDate2Id = TreeMultimap.create(Collections.reverseOrder(), Collections.reverseOrder());
            syncItems.currentStuckDate2Id = TreeMultimap.create(Collections.reverseOrder(), Collections.reverseOrder());
            loadMetadataMap(cachedMeta.getMap(CURRENT_STUCK_ITEMS, true), syncItems.currentStuckDate2Id);
            if (expDate2Id == null)
                expDate2Id = TreeMultimap.create(Collections.reverseOrder(), Collections.reverseOrder());
            loadMetadataMap(dbMeta.getMap(EXCEPTION_ITEMS_LIST, true), expDate2Id);
            // Contacts and Tasks load nothing here; their remain and current maps are loaded in
            // the block after the switch.
            switch (syncClass) {
            case Contacts:
            case Tasks:
                break;
            case Email:
            	// Absent values default to cutoff-for-add true and a cutoff item id of 0, which
            	// means there is no tie-breaker.
            	syncItems.isCutoffForAdd = cachedMeta.getBool(CUTOFF_FOR_ADD, true);
                syncItems.cutoffItemId = cachedMeta.getInt(CUTOFF_ITEM_ID, 0);

                if (syncItems.remainToAddOrChangeDate2Id == null) {
                    syncItems.remainToAddOrChangeDate2Id = TreeMultimap.create(Collections.reverseOrder(), Collections.reverseOrder());
                    loadMetadataMap(dbMeta.getMap(TO_CHANGE_LIST, true), syncItems.remainToAddOrChangeDate2Id);
                }

                if (syncItems.remainToDeleteDate2Id == null) {
                    // Unlike the other maps, the delete map uses natural ascending order.
                    syncItems.remainToDeleteDate2Id = TreeMultimap.create();
                    loadMetadataMap(dbMeta.getMap(TO_DELETE_LIST, true), syncItems.remainToDeleteDate2Id);
                }
                // The current add/change batch comes from the cache, while the current delete
                // batch always starts empty.
                syncItems.currentToAddOrChangeDate2Id = TreeMultimap.create(Collections.reverseOrder(), Collections.reverseOrder());
                loadMetadataMap(cachedMeta.getMap(CURRENT_TO_CHANGE_LIST, true), syncItems.currentToAddOrChangeDate2Id);
                syncItems.currentToDeleteDate2Id = TreeMultimap.create(Collections.reverseOrder(), Collections.reverseOrder());
                break;
            case Calendar:
                // Orphan invites (calendar item id to invite subpart) come from the config; the
                // four current orphan lists come from the cache and are appended to lists that
                // start empty on a new instance.
                if (calItem2OrphanInvites == null)
                    calItem2OrphanInvites = ArrayListMultimap.create();
                loadMetadataMap(dbMeta.getMap(ORPHAN_INVITE_ITEMS, true), calItem2OrphanInvites);
                loadMetadataList(cachedMeta.getList(ORPHAN_CURRENT_TO_ADD_LIST, true), syncItems.currentToAddOrphanInvites);
                loadMetadataList(cachedMeta.getList(ORPHAN_CURRENT_TO_CHANGE_LIST, true), syncItems.currentToChangeOrphanInvites);
                loadMetadataList(cachedMeta.getList(ORPHAN_CURRENT_TO_DELETE_LIST, true), syncItems.currentToDeleteOrphanInvites);                
                loadMetadataList(cachedMeta.getList(ORPHAN_CURRENT_TO_EXPIRE_LIST, true), syncItems.currentToExpireOrphanInvites);              
                break;
            default:
                break;
            }
            // calendar, contacts and tasks keep their pending items keyed the other way round
            if (syncClass == CollectionSync.CollectionClass.Calendar || syncClass == CollectionSync.CollectionClass.Tasks
                    || syncClass == CollectionSync.CollectionClass.Contacts) {
            if (syncItems.remainToAddOrChangeDate2Id == null) {
                syncItems.remainToAddOrChangeDate2Id = TreeMultimap.create(Collections.reverseOrder(), Collections.reverseOrder());
                loadMetadataMap(dbMeta.getMap(TO_CHANGE_LIST, true), syncItems.remainToAddOrChangeDate2Id);
            }

            if (syncItems.remainToDeleteDate2Id == null) {
                syncItems.remainToDeleteDate2Id = TreeMultimap.create();
                loadMetadataMap(dbMeta.getMap(TO_DELETE_LIST, true), syncItems.remainToDeleteDate2Id);
            }
            syncItems.currentToAddOrChangeDate2Id = TreeMultimap.create(Collections.reverseOrder(), Collections.reverseOrder());
            loadMetadataMap(cachedMeta.getMap(CURRENT_TO_CHANGE_LIST, true), syncItems.currentToAddOrChangeDate2Id);
            syncItems.currentToDeleteDate2Id = TreeMultimap.create(Collections.reverseOrder(), Collections.reverseOrder());
            }
        }

        // for GetItemEstimate command:
        mdList = dbMeta.getList(CLIENT_IDS, true);
        // A missing list becomes an empty, modifiable list, so later adds work.
        this.clientIds = (mdList == null) ? new ArrayList<String>() : mdList.asList();
        
        mdList = dbMeta.getList(EMAIL_PROCESSED_UIDS, true);
        this.emailProcessedforUIDs = (mdList != null) ? mdList.asList() : new ArrayList<String>();

        // for FindLast command:
        String lastSearchId = dbMeta.get(FIND_LAST_SEARCH_ID, null);
        // An empty stored id is ignored and leaves the current value in place.
        if (!StringUtil.isNullOrEmpty(lastSearchId)) {
        	findLastSearchId = lastSearchId;
        }
        // Writing the migrated state right away means the next load reads the new format and does
        // not migrate again.
        if (isMigrated) {
            saveMetadata();
        }
    }

    @SuppressWarnings("deprecation")
    private static void loadMetadataMap(Metadata meta, TreeMultimap<Integer,Integer> map) throws NumberFormatException, ServiceException {
        if (meta == null) return;

        for (String key: meta.asMap().keySet()) {
            MetadataList list = meta.getList(key);
            for (int i = 0; i < list.size(); i++) {
                map.put(Integer.parseInt(key), (int) list.getInt(i));
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static void loadMetadataMapReverse(Metadata meta, TreeMultimap<Integer,Integer> map) throws NumberFormatException, ServiceException {
        if (meta == null) return;

        for (String key: meta.asMap().keySet()) {
            MetadataList list = meta.getList(key);
            for (int i = 0; i < list.size(); i++) {
                map.put((int) list.getInt(i), Integer.parseInt(key));
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static void loadMetadataMap(Metadata meta, Multimap<Integer,Integer> map) throws NumberFormatException, ServiceException {
        if (meta == null) return;

        for (String key: meta.asMap().keySet()) {
            MetadataList list = meta.getList(key);
            for (int i = 0; i < list.size(); i++) {
                map.put(Integer.parseInt(key), (int) list.getInt(i));
            }
        }
    }

    /**
     * Appends each element cast to String; a non-string element throws ClassCastException.
     */
    private static void loadMetadataList(MetadataList meta, List<String> list) throws ServiceException {
        if (meta == null) return;

        for (int i=0; i< meta.size(); i++) {
            list.add((String)meta.get(i));
        }
    }

    @SuppressWarnings("deprecation")
    private void migrate(Metadata oldData) throws ServiceException {
        LorlanixLog.sync.info("Metadata migration starts for %s", isForFolder ? "folders" : "folder " + folderId);

        syncKeyClientConfirmed = (int) oldData.getLong(SYNC_VERSION_CONFIRMED, 0);
        syncKeyServerLatest = (int) oldData.getLong(SYNC_VERSION_NEW, 0);
        modSeqConfirmed = (int) oldData.getLong(MOD_SEQUENCE_CONFIRMED, 0);
        modSeqNew = (int) oldData.getLong(MOD_SEQUENCE_NEW, 0);
        modSeqPrevConfirmed = (int) oldData.getLong(MOD_SEQUENCE_PREV_CONFIRMED, 0);
        filterConfirmed = CollectionSync.FilterType.lookup((int) oldData.getLong(FILTER_CONFIRMED, CollectionSync.FilterType.UNSPECIFIED.getValue()));
        filterNew = CollectionSync.FilterType.lookup((int) oldData.getLong(FILTER_NEW, CollectionSync.FilterType.UNSPECIFIED.getValue()));
        cutoffConfirmed = (int) (oldData.getLong(CUTOFF_CONFIRMED, 0) / 1000);
        cutoffNew = (int) (oldData.getLong(CUTOFF_NEW, 0) / 1000);

        // For folders, the old on-client and to-add maps become the confirmed and pending folder
        // maps.
        if (isForFolder) {
            Metadata meta = oldData.getMap(ON_CLIENT_LIST, true);
            if (meta != null) {
                for (Map.Entry<String, ?> entry: meta.asMap().entrySet()) {
                    folder2Modseq.put(Integer.valueOf(entry.getKey()), (int)(long) (Long)entry.getValue());
                }
            }
            meta = oldData.getMap("TOADD", true);
            if (meta != null) {
                for (Map.Entry<String, ?> entry: meta.asMap().entrySet()) {
                    toAddFolder2Modseq.put(Integer.valueOf(entry.getKey()), (int)(long) (Long)entry.getValue());
                }
            }
        } else {

            syncRedoCount = (int) oldData.getLong(SYNC_REDO_COUNT, 0);
            syncRetryCount = (int) oldData.getLong(SYNC_RETRY_COUNT, 0);
            Metadata meta = oldData.getMap(ON_CLIENT_LIST, true);
            // Both sync-till fields are set to the largest value in the old on-client map, so
            // values {300, 450} give 450.
            int maxModSeq = 0;
            if (meta != null) {
                for (Map.Entry<String, ?> entry: meta.asMap().entrySet()) {
                    int modSeq = (int) (long) (Long)entry.getValue();
                    if (modSeq > maxModSeq)
                        maxModSeq = modSeq;
                }
            }
            syncTillConfirmed = maxModSeq;
            syncTillNew = maxModSeq;
            // Old to-add and to-change entries are merged into one map, after being re-keyed by
            // looking up each item.
            syncItems.remainToAddOrChangeDate2Id = TreeMultimap.create(Collections.reverseOrder(), Collections.reverseOrder());
            migrateMetaDataMap(oldData.getMap("TOADD", true), syncItems.remainToAddOrChangeDate2Id);
            migrateMetaDataMap(oldData.getMap(TO_CHANGE_LIST, true), syncItems.remainToAddOrChangeDate2Id);

            syncItems.remainToDeleteDate2Id = TreeMultimap.create(Collections.reverseOrder(), Collections.reverseOrder());
            migrateMetadataList(oldData.getList(TO_DELETE_LIST, true), syncItems.remainToDeleteDate2Id);

            if (calItem2OrphanInvites == null)
                calItem2OrphanInvites = ArrayListMultimap.create();
           	// Old keys are item id strings with a subpart, split by ItemId into calendar item id
           	// and subpart.
           	migrateOrphanItems(oldData.getMap("APPEXLIST", true), calItem2OrphanInvites);
        }

        LorlanixLog.sync.info("Metadata migration ends");
    }

    /**
     * Looks up each item to get its date in seconds, stores the pair as id to date in highest-id
     * mode and as date to id otherwise, and logs and drops items that no longer exist; any other
     * ServiceException propagates.
     */
    private void migrateMetaDataMap(Metadata meta, TreeMultimap<Integer,Integer> map) throws ServiceException {
        if (meta == null || meta.isEmpty())
            return;

        for (Map.Entry<String, ?> entry: meta.asMap().entrySet()) {
            int itemId = Integer.valueOf(entry.getKey());
            MailItem item;
            try {
                item = mbox.getItemById(octxt, itemId, MailItem.Type.UNKNOWN);
                if (needsMaintainHighestId())
                    map.put(itemId, (int)(item.getDate() / 1000)); 
                else 
                    map.put((int)(item.getDate() / 1000), itemId);
            } catch (MailServiceException.NoSuchItemException e) {
                LorlanixLog.sync.info("Item id = " + itemId + " is deleted on server");
            }
        }
    }

    /**
     * Same re-keying for an old list of item ids, stored as longs.
     */
    private void migrateMetadataList(MetadataList list, TreeMultimap<Integer,Integer> map) throws ServiceException {
        if (list == null || list.isEmpty())
            return;

        @SuppressWarnings("deprecation")
        List<Long> intList = list.asList();
        for (long itemId : intList) {
            MailItem item;
            try {
                item = mbox.getItemById(octxt, (int) itemId, MailItem.Type.UNKNOWN);
                if (needsMaintainHighestId())
                    map.put((int) itemId, (int) (item.getDate() / 1000));
                else 
                    map.put((int) (item.getDate() / 1000), (int) itemId);                
            } catch (MailServiceException.NoSuchItemException e) {
                LorlanixLog.sync.info("Item id = " + itemId + " is deleted on server");
            }
        }
    }

    /**
     * Only the keys of the old map are used; each becomes one calendar-item-to-subpart pair.
     */
    private void migrateOrphanItems(Metadata meta, Multimap<Integer,Integer> map) throws ServiceException {
        if (meta == null || meta.isEmpty())
            return;

        for (String itemId : meta.asMap().keySet()) {
            ItemId iid = new ItemId(itemId, "");
            map.put(iid.getId(), iid.getSubpartId());
        }
    }

    /**
     * Builds one Metadata for the config and one for the cache, then writes both; empty
     * collections are left out, so a later load sees them as absent and falls back to defaults.
     */
    private void saveMetadata() throws ServiceException {
        // save metadata in db
        Metadata dbMeta = new Metadata();
        
        // cache metadata
        Metadata cachedMeta = new Metadata();

        dbMeta //
        .put(SYNC_VERSION_NEW, this.syncKeyServerLatest) //
        .put(SYNC_VERSION_CONFIRMED, this.syncKeyClientConfirmed) //
        .put(MOD_SEQUENCE_NEW, this.modSeqNew) //
        .put(MOD_SEQUENCE_CONFIRMED, this.modSeqConfirmed)
        .put(MOD_SEQUENCE_PREV_CONFIRMED, this.modSeqPrevConfirmed)
        .put(METADATA_VERSION, this.metadataVersion);

        // Folder-hierarchy state saves only the three folder collections besides the shared
        // counters.
        if (isForFolder) {
            if (!folder2Modseq.isEmpty())
                dbMeta.put(FOLDER_LIST, folder2Modseq);
            if (!toAddFolder2Modseq.isEmpty())
                dbMeta.put(FOLDERS_TO_ADD, toAddFolder2Modseq);
            if (!toDeleteFolders.isEmpty())
                dbMeta.put(FOLDERS_TO_DELETE, new MetadataList(toDeleteFolders));
        } else {
            dbMeta
            .put(SYNC_REDO_COUNT, syncRedoCount)
            .put(IN_PENALTY, isInPenalty)
            .put(SYNC_RETRY_COUNT, syncRetryCount)
            .put(FILTER_NEW, filterNew.getValue())
            .put(FILTER_CONFIRMED, filterConfirmed.getValue())
            .put(CUTOFF_NEW, cutoffNew)
            .put(CUTOFF_CONFIRMED, cutoffConfirmed)
            .put(SYNCTILL_NEW, syncTillNew) 
            .put(SYNCTILL_CONFIRMED, syncTillConfirmed)
            .put(HIGHEST_ITEM_ID_NEW, highestIdNew)
            .put(HIGHEST_ITEM_ID_CONFIRMED, highestIdConfirmed);
            
            // A stuck modseq of 0 is left out, and loading reads an absent value back as 0.
            if (syncItems.modSeqStuck > 0)
                cachedMeta.put(MOD_SEQUENCE_STUCK, syncItems.modSeqStuck);
            
            cachedMeta.put(CUTOFF_FOR_ADD, syncItems.isCutoffForAdd);
            if (syncItems.cutoffItemId != 0)
                cachedMeta.put(CUTOFF_ITEM_ID, syncItems.cutoffItemId);
            // Pending expirations are kept in the cache rather than in the config.
            if (syncItems.remainToExpireItems.size() > 0) {
                syncItems.remainToExpireItems = syncItems.remainToExpireItems;
                Map<String, List<Integer>> map = prepareMetadata(syncItems.remainToExpireItems);
                cachedMeta.put(TO_EXPIRE_LIST, map);
            }
            // Remain maps pass through prepareMetadata, so entries below the confirmed threshold
            // are dropped when saved.
            if (syncItems.remainToAddOrChangeDate2Id.size() > 0) {
                Map<String, List<Integer>> map = prepareMetadata(syncItems.remainToAddOrChangeDate2Id);
                dbMeta.put(TO_CHANGE_LIST, new Metadata(map));
            }
            if (syncItems.remainToDeleteDate2Id.size() > 0) {
                Map<String, List<Integer>> map = prepareMetadata(syncItems.remainToDeleteDate2Id);
                dbMeta.put(TO_DELETE_LIST, new Metadata(map));
            }
            if (syncItems.currentToAddOrChangeDate2Id.size() > 0) {
                Map<String, List<Integer>> map = prepareMetadata(syncItems.currentToAddOrChangeDate2Id);
                cachedMeta.put(CURRENT_TO_CHANGE_LIST, new Metadata(map));
            }
            if (syncItems.currentStuckDate2Id.size() > 0) {
                Map<String, List<Integer>> map = prepareMetadata(syncItems.currentStuckDate2Id);
                cachedMeta.put(CURRENT_STUCK_ITEMS, new Metadata(map));
            }
            // The exception list goes to the config, so skipped items stay skipped after the cache
            // entry is gone.
            if (expDate2Id.size() > 0) {
                Map<String, List<Integer>> map = prepareMetadata(expDate2Id);
                dbMeta.put(EXCEPTION_ITEMS_LIST, new Metadata(map));
        	}
            // Orphan invite state is written only for calendar collections; the confirmed orphan
            // map goes to the config and the current lists to the cache.
            if (CollectionSync.CollectionClass.Calendar == syncClass) {
                if (calItem2OrphanInvites.size() > 0) {
                    dbMeta.put(ORPHAN_INVITE_ITEMS, new Metadata(calItem2OrphanInvites.asMap()));
                }
                if (syncItems.currentToAddOrphanInvites.size() > 0) 
                    cachedMeta.put(ORPHAN_CURRENT_TO_ADD_LIST, new MetadataList(syncItems.currentToAddOrphanInvites));
                if (syncItems.currentToAddOrphanInvites.size() > 0) 
                    cachedMeta.put(ORPHAN_CURRENT_TO_ADD_LIST, new MetadataList(syncItems.currentToAddOrphanInvites));
                if (syncItems.currentToChangeOrphanInvites.size() > 0) 
                    cachedMeta.put(ORPHAN_CURRENT_TO_CHANGE_LIST, new MetadataList(syncItems.currentToChangeOrphanInvites));
                if (syncItems.currentToDeleteOrphanInvites.size() > 0) 
                    cachedMeta.put(ORPHAN_CURRENT_TO_DELETE_LIST, new MetadataList(syncItems.currentToDeleteOrphanInvites));
                if (syncItems.currentToExpireOrphanInvites.size() > 0) 
                    cachedMeta.put(ORPHAN_CURRENT_TO_EXPIRE_LIST, new MetadataList(syncItems.currentToExpireOrphanInvites));
            }
            
            // Body preferences are saved only for item collections, not for folder-hierarchy
            // state.
            if (bodyPreferences.size() > 0) {
                dbMeta.put(BODY_PREFERENCES, new Metadata(bodyPreferences));
            }
        }

        // Client-made changes and deletes are cached for folder and item state alike;
        // confirmClientSyncKey clears them.
        if (syncItems.clientChanges.size() > 0)
            cachedMeta.put(CLIENT_CHANGE_LIST, new Metadata(syncItems.clientChanges));
        if (syncItems.clientDeletes.size() > 0)
            cachedMeta.put(CLIENT_DELETE_LIST, new MetadataList(syncItems.clientDeletes));
        
        // for GetItemEstimate command:
        dbMeta.put(CLIENT_IDS, new MetadataList(this.clientIds));
        // Both capped lists are always written, even when empty.
        dbMeta.put(EMAIL_PROCESSED_UIDS, new MetadataList(this.emailProcessedforUIDs));
        
        // FindLast command:
        if (!StringUtil.isNullOrEmpty(findLastSearchId)) {
        	dbMeta.put(FIND_LAST_SEARCH_ID, findLastSearchId);
        }
        
        // persist sync state
        mbox.setConfig(octxt, getCollectionKey(), dbMeta);

        // cache sync state
        Cache cache = DeviceSessionCache.getSyncStateItemCache();
        // The cache stores the string form of the Metadata; Cache.get is expected to hand back a
        // Metadata for loadMetadata.
        cache.put(getCacheKey(), cachedMeta.toString());
        
        // Clearing both flags means a later commit skips writing until a setter or add method
        // marks the state dirty again.
        hasRealChanges = false;
        isDirty = false;
    }

    /*
     * prepare item list as Map<String, List<Integer>> for persistent storage
     */
    Map<String, List<Integer>> prepareMetadata(TreeMultimap<Integer,Integer> map ) {
        //We want this map to be ordered from max to min
        Map<String, List<Integer>> result = new TreeMap<String, List<Integer>>(Collections.reverseOrder());
        // In date mode only keys at or above cutoffConfirmed are kept: with cutoff 1000, keys 1200
        // and 900 keep only "1200". The result orders keys as strings, in reverse, not
        // numerically.
        if (needsMaintainHighestId()) {
            prepareMetadataWhenMaintainingHighestId(result, map);
        } else {
            Iterator<Integer> i = map.keySet().iterator();
            while (i.hasNext()) {
                int key = i.next();
                if (key >= cutoffConfirmed) {
                    SortedSet<Integer> items = map.get(key);
                    List<Integer> list = new ArrayList<Integer>();
                    for (int itemId : items)
                        list.add(itemId);
                    result.put(key+"",list);
                }
            }
        }
        return result;
    }

    /**
     * Keeps keys at or above highestIdConfirmed: with 50 confirmed, keys 40, 50 and 70 keep 50 and
     * 70.
     */
    private void prepareMetadataWhenMaintainingHighestId(Map<String, List<Integer>> result, TreeMultimap<Integer,Integer> map ) {
        // keep only entries keyed at or above the confirmed highest id
        Iterator<Integer> i = map.keySet().iterator();
        while (i.hasNext()) {
            int key = i.next();
            if (key >= highestIdConfirmed) {
                List<Integer> list = new ArrayList<Integer>(map.get(key));
                result.put(key+"",list);
            }
        }
    }

    /**
     * These getters return the live maps, so callers that change them alter this state without
     * marking it dirty.
     */
    public TreeMultimap<Integer, Integer> getExceptionItems() {
        return expDate2Id;
    }

    public TreeMultimap<Integer, Integer> getRemainToDeleteItems() {
        return syncItems.remainToDeleteDate2Id;
    }

    public TreeMultimap<Integer, Integer> getRemainToAddOrChangeItems() {
        return syncItems.remainToAddOrChangeDate2Id;
    }

    public TreeMultimap<Integer, Integer> getRemainToExpireItems() {
        return syncItems.remainToExpireItems;
    }

    public TreeMultimap<Integer, Integer> getCurrentStuckItems() {
        return syncItems.currentStuckDate2Id;
    }

    public TreeMultimap<Integer, Integer> getCurrentToDeleteItems() {
        return syncItems.currentToDeleteDate2Id;
    }

    /**
     * Get whatever Sync Key is the latest.
     */
    public int getLatestClientSyncKey() {
        // Both branches give the server's latest key, because the first branch is taken only when
        // the two keys are equal.
        return syncKeyServerLatest == syncKeyClientConfirmed ? syncKeyClientConfirmed : syncKeyServerLatest;
    }
    
    void setSyncRedoMaxAttemps(int max) {
        syncRedoMaxAttempts = max;
    }

    /**
     * Replaces the map's contents, keeping this map's own ordering. The flags are set whenever the
     * old map was non-empty (even if nothing changes) or the new one is non-empty; empty onto
     * empty leaves them untouched.
     */
    public void setRemainToAddOrChangeItems(TreeMultimap<Integer, Integer> items) {
        if (!syncItems.remainToAddOrChangeDate2Id.isEmpty()) {
            syncItems.remainToAddOrChangeDate2Id.clear();
            syncItems.remainToAddOrChangeDate2Id.putAll(items);
            hasRealChanges = true;
            isDirty = true;
        } else if (!items.isEmpty()) {
            syncItems.remainToAddOrChangeDate2Id.putAll(items);
            hasRealChanges = true;
            isDirty = true;
        }
    }
    
    /**
     * Same replace-and-flag rule as above, applied to the pending delete map, whose order is
     * ascending.
     */
    public void setRemainToDeleteItems(TreeMultimap<Integer, Integer> items) {
        if (!syncItems.remainToDeleteDate2Id.isEmpty()) {
            syncItems.remainToDeleteDate2Id.clear();
            syncItems.remainToDeleteDate2Id.putAll(items);
            hasRealChanges = true;
            isDirty = true;
        } else if (!items.isEmpty()) {
            syncItems.remainToDeleteDate2Id.putAll(items);
            hasRealChanges = true;
            isDirty = true;
        }
    }

    /**
     * Same replace-and-flag rule for items still waiting to expire from the client.
     */
    public void setRemainToExpireItems(TreeMultimap<Integer, Integer> items) {
        if (!syncItems.remainToExpireItems.isEmpty()) {
            syncItems.remainToExpireItems.clear();
            syncItems.remainToExpireItems.putAll(items);
            hasRealChanges = true;
            isDirty = true;
        } else if (!items.isEmpty()) {
            syncItems.remainToExpireItems.putAll(items);
            hasRealChanges = true;
            isDirty = true;
        }
    }

    /**
     * Same replace-and-flag rule for the batch sent in the current response; confirmClientSyncKey
     * clears it and revertClientSyncKey may snapshot it as stuck.
     */
    public void setCurrentToAddOrChangeItems(TreeMultimap<Integer, Integer> items) {
        if (!syncItems.currentToAddOrChangeDate2Id.isEmpty()) {
            syncItems.currentToAddOrChangeDate2Id.clear();
            syncItems.currentToAddOrChangeDate2Id.putAll(items);
            hasRealChanges = true;
            isDirty = true;
        } else if (!items.isEmpty()) {
            syncItems.currentToAddOrChangeDate2Id.putAll(items);
            hasRealChanges = true;
            isDirty = true;
        }
    }

    /**
     * Same replace-and-flag rule for the deletes sent in the current response.
     */
    public void setCurrentToDeleteItems(TreeMultimap<Integer, Integer> items) {
        if (!syncItems.currentToDeleteDate2Id.isEmpty()) {
            syncItems.currentToDeleteDate2Id.clear();
            syncItems.currentToDeleteDate2Id.putAll(items);
            hasRealChanges = true;
            isDirty = true;
        } else if (!items.isEmpty()) {
            syncItems.currentToDeleteDate2Id.putAll(items);
            hasRealChanges = true;
            isDirty = true;
        }
    }

    /**
     * Same replace-and-flag rule for the stuck snapshot; penalty mode ends only once this map is
     * empty.
     */
    public void setCurrentStuckItems(TreeMultimap<Integer, Integer> items) {
        if (!syncItems.currentStuckDate2Id.isEmpty()) {
            syncItems.currentStuckDate2Id.clear();
            syncItems.currentStuckDate2Id.putAll(items);
            hasRealChanges = true;
            isDirty = true;
        } else if (!items.isEmpty()) {
            syncItems.currentStuckDate2Id.putAll(items);
            hasRealChanges = true;
            isDirty = true;
        }
    }

    /**
     * Same replace-and-flag rule for orphan invite strings still to be sent.
     */
    public void setRemainToAddOrChangeOrphanItems(List<String> items) {
        if (!syncItems.remainingToAddOrChangeOrphanInvites.isEmpty()) {
            syncItems.remainingToAddOrChangeOrphanInvites.clear();
            syncItems.remainingToAddOrChangeOrphanInvites.addAll(items);
            hasRealChanges = true;
            isDirty = true;
        } else if (!items.isEmpty()) {
            syncItems.remainingToAddOrChangeOrphanInvites.addAll(items);
            hasRealChanges = true;
            isDirty = true;
        }
    }

    public List<String> getRemainToAddOrChangeOrphanItems() {
        return syncItems.remainingToAddOrChangeOrphanInvites;
    }
    
    /**
     * Same replace-and-flag rule for orphan invite strings still to be deleted.
     */
    public void setRemainToDeleteOrphanItems(List<String> items) {
        if (!syncItems.remainingToDeleteOrphanInvites.isEmpty()) {
            syncItems.remainingToDeleteOrphanInvites.clear();
            syncItems.remainingToDeleteOrphanInvites.addAll(items);
            hasRealChanges = true;
            isDirty = true;
        } else if (!items.isEmpty()) {
            syncItems.remainingToDeleteOrphanInvites.addAll(items);
            hasRealChanges = true;
            isDirty = true;
        }
    }

    public List<String> getRemainToDeleteOrphanItems() {
        return syncItems.remainingToDeleteOrphanInvites;
    }
    
    /**
     * Same replace-and-flag rule for orphan invites added in the current response.
     */
    public void setCurrentToAddOrphanItems(List<String> items) {
        if (!syncItems.currentToAddOrphanInvites.isEmpty()) {
            syncItems.currentToAddOrphanInvites.clear();
            syncItems.currentToAddOrphanInvites.addAll(items);
            hasRealChanges = true;
            isDirty = true;
        } else if (!items.isEmpty()) {
            syncItems.currentToAddOrphanInvites.addAll(items);
            hasRealChanges = true;
            isDirty = true;
        }
    }
    
    /**
     * Appends one entry without marking the state dirty, so it is saved only if something else
     * sets the flag.
     */
    public void setCurrentToAddOrphanItems(String item) {
        syncItems.currentToAddOrphanInvites.add(item);
    }
    
    /**
     * Same replace-and-flag rule for changed orphan invites in the current response.
     */
    public void setCurrentToChangeOrphanItems(List<String> items) {
        if (!syncItems.currentToChangeOrphanInvites.isEmpty()) {
            syncItems.currentToChangeOrphanInvites.clear();
            syncItems.currentToChangeOrphanInvites.addAll(items);
            hasRealChanges = true;
            isDirty = true;
        } else if (!items.isEmpty()) {
            syncItems.currentToChangeOrphanInvites.addAll(items);
            hasRealChanges = true;
            isDirty = true;
        }
    }
    
    /**
     * Appends one entry without setting either flag.
     */
    public void setCurrentToChangeOrphanItems(String item) {
        syncItems.currentToChangeOrphanInvites.add(item);
    }
    
    /**
     * Same replace-and-flag rule for deleted orphan invites in the current response.
     */
    public void setCurrentToDeleteOrphanItems(List<String> items) {
        if (!syncItems.currentToDeleteOrphanInvites.isEmpty()) {
            syncItems.currentToDeleteOrphanInvites.clear();
            syncItems.currentToDeleteOrphanInvites.addAll(items);
            hasRealChanges = true;
            isDirty = true;
        } else if (!items.isEmpty()) {
            syncItems.currentToDeleteOrphanInvites.addAll(items);
            hasRealChanges = true;
            isDirty = true;
        }
    }
    
    /**
     * Same replace-and-flag rule for expired orphan invites in the current response.
     */
    public void setCurrentToExpireOrphanItems(List<String> items) {
        if (!syncItems.currentToExpireOrphanInvites.isEmpty()) {
            syncItems.currentToExpireOrphanInvites.clear();
            syncItems.currentToExpireOrphanInvites.addAll(items);
            hasRealChanges = true;
            isDirty = true;
        } else if (!items.isEmpty()) {
            syncItems.currentToExpireOrphanInvites.addAll(items);
            hasRealChanges = true;
            isDirty = true;
        }
    }
    
    /**
     * Same replace-and-flag rule for stuck orphan invites.
     */
    public void setCurrentStuckOrphanItems(List<String> items) {
        if (!syncItems.currentToStuckOrphanInvites.isEmpty()) {
            syncItems.currentToStuckOrphanInvites.clear();
            syncItems.currentToStuckOrphanInvites.addAll(items);
            hasRealChanges = true;
            isDirty = true;
        } else if (!items.isEmpty()) {
            syncItems.currentToStuckOrphanInvites.addAll(items);
            hasRealChanges = true;
            isDirty = true;
        }
    }
    
    /**
     * Takes the mailbox lock and then this object's monitor, the same order checkClientSyncKey and
     * commit use. It drops the state cache entry and the config entry, and for collections it also
     * overwrites the cached lists with empty metadata.
     */
    public void resetCollection() throws ServiceException {
        mbox.lock.lock();
        try {
            synchronized (this) {
                // delete both db metadata & cached sync state
                if (isForFolder) {
                    //dummy folder id
                    SyncStateCache.getInstance().invalidate(mbox.getId() + ":Folder");
                    mbox.deleteConfig(octxt, deviceId + ":Folder");
                    LorlanixLog.sync.debug("reset SyncState for folders");
                } else {
                    SyncStateCache.getInstance().invalidate(mbox.getId() + ":" + getCollectionKey());
                    mbox.deleteConfig(octxt, getCollectionKey());

                    Cache cache = DeviceSessionCache.getSyncStateItemCache();
                    cache.put(getCacheKey(), new Metadata().toString());
                    
                    LorlanixLog.sync.debug("reset SyncState for collectionKey %s", getCollectionKey());
                }
            }
        } finally {
            mbox.lock.release();
        }
    }
    
    /**
     * Promotes each new value to confirmed after the client echoed the latest key; the
     * client-change record is cleared because those changes are now part of the confirmed state.
     */
    private void confirmClientSyncKey() {
        syncKeyClientConfirmed = syncKeyServerLatest;

        modSeqConfirmed = modSeqNew;
        clearClientChanges();

        filterConfirmed = filterNew;

        // The cutoff moves only when nothing remains to send, so the window stays put during a
        // multi-batch sync; this is also where PSEQ returns to 0.
        if (!isForFolder && syncItems.remainToAddOrChangeDate2Id.isEmpty() && syncItems.remainToExpireItems.isEmpty() && syncItems.remainToDeleteDate2Id.isEmpty()) {
            cutoffConfirmed = cutoffNew;
            canFilterExpand = true;
            // clear PSEQ once nothing remains to be sent
            modSeqPrevConfirmed = 0;
            LorlanixLog.sync.debug("cleared modSeqPrevConfirmed");
        }
        syncTillConfirmed = syncTillNew;
        highestIdConfirmed = highestIdNew;

        if (isForFolder) {
            // Adds are applied before deletes, so a folder that is both pending add and pending
            // delete ends up removed.
            folder2Modseq.putAll(toAddFolder2Modseq);
            toAddFolder2Modseq.clear();
            for (int folderId: toDeleteFolders) {
                folder2Modseq.remove(folderId);
            }
            toDeleteFolders.clear();
        } else {
            syncRedoCount = 0;
            // Penalty mode ends only when the stuck snapshot is empty; otherwise the stuck items
            // stay in itemized handling.
            if (isInPenalty && syncItems.currentStuckDate2Id.isEmpty()) {
                stopPenalty();
            }
            syncRetryCount = 0;

            // In date mode, items delivered in this batch are taken off the exception list by item
            // id.
            if (!needsMaintainHighestId()) {
                for (int itemId : syncItems.currentToAddOrChangeDate2Id.values()) 
                    SyncUtil.removeItemFromMap(expDate2Id, itemId);
                for (int itemId : syncItems.currentToDeleteDate2Id.values()) 
                    SyncUtil.removeItemFromMap(expDate2Id, itemId);
                for (int itemId : syncItems.currentToExpireDate2Id.values()) 
                    SyncUtil.removeItemFromMap(expDate2Id, itemId);
            }
            for (int itemId : syncItems.currentToExpireDate2Id.values()) {
                SyncUtil.removeItemFromMap(syncItems.remainToExpireItems, itemId);
            }
            // The current batch lists are cleared because the client now holds them; the stuck
            // snapshot is kept.
            syncItems.currentToAddOrChangeDate2Id.clear();
            syncItems.currentToDeleteDate2Id.clear();
            syncItems.currentToExpireDate2Id.clear();
            syncItems.currentToAddOrphanInvites.clear();
            syncItems.currentToChangeOrphanInvites.clear();
            syncItems.currentToDeleteOrphanInvites.clear();
        }
        isDirty = true;
    }

    /**
     * Runs when the client re-sends an older key, meaning it never processed the last response. It
     * escalates toward penalty mode or skips a stuck item, then rolls every new value back to its
     * confirmed value.
     */
    private void revertClientSyncKey() {
        if (!isForFolder) {
            if (isInPenalty()) {
                // Already in penalty: the first item of the current batch is skipped; in
                // highest-id mode the maps run in reverse order, so the first key is the largest
                // id, and it becomes the confirmed highest id.
                if (!syncItems.currentToAddOrChangeDate2Id.values().isEmpty()) {
                    int id;
                    if (needsMaintainHighestId()) {
                        id = syncItems.currentToAddOrChangeDate2Id.keys().iterator().next();
                        highestIdConfirmed = id;
                    } else {
                        id = syncItems.currentToAddOrChangeDate2Id.values().iterator().next();
                    }
                    MailItem item;
                    try {
                        item = mbox.getItemById(octxt, id, MailItem.Type.UNKNOWN);
                        skipItem(item);
                    } catch (ServiceException e) {
                        LorlanixLog.sync.warn("failed to get mail item id=%d", id);
                    }
                    syncItems.currentToAddOrChangeDate2Id.clear();
                }
            } else {
                // With syncRedoMaxAttempts 1, the first revert makes the count 1, which is >= 1,
                // so penalty starts right away.
                syncRedoCount++;
                if (syncRedoCount >= syncRedoMaxAttempts) {
                    isInPenalty = true;
                    // The modseq the client got stuck on is saved, so stopPenalty can later resume
                    // both modseqs from it.
                    syncItems.modSeqStuck = modSeqNew;
                    syncRedoCount = 0;
                    
                    syncItems.currentStuckDate2Id.clear();
                    syncItems.currentStuckDate2Id.putAll(syncItems.currentToAddOrChangeDate2Id);

                    LorlanixLog.sync.warn("client stuck on modseq=%d, mod confirmed: %d, start itemized mode, %s",
                            modSeqNew, modSeqConfirmed, needsMaintainHighestId() ? syncItems.currentStuckDate2Id.keys() : syncItems.currentStuckDate2Id.values());

                    // When the stuck batch holds exactly one item, it is skipped at once, since it
                    // is the only candidate for the stall.
                    if (syncItems.currentStuckDate2Id.size() == 1) {
                        int id ;
                        if (needsMaintainHighestId()) {
                            id = syncItems.currentStuckDate2Id.keys().iterator().next();
                            highestIdConfirmed = id;
                        } else {
                            id = syncItems.currentStuckDate2Id.values().iterator().next();
                        }
                        MailItem item;
                        try {
                            item = mbox.getItemById(octxt, id, MailItem.Type.UNKNOWN);
                            skipItem(item);
                        } catch (ServiceException e) {
                            LorlanixLog.sync.warn("failed to get mail item id=%d", syncItems.currentStuckDate2Id.values().iterator().next());
                        }
                    }
                    syncItems.currentToAddOrChangeDate2Id.clear();
                }
            }
        }
        
        // This runs even outside penalty, and it also resets modseqs to a recorded stuck value
        // before the rollback below copies confirmed into new.
        if (syncItems.currentStuckDate2Id.isEmpty()) {
            stopPenalty();
        }
        // Rolls back to confirmed values, so the next response recomputes from what the client
        // acknowledged.
        syncKeyServerLatest = syncKeyClientConfirmed;
        modSeqNew = modSeqConfirmed;
        filterNew = filterConfirmed;
        highestIdNew = highestIdConfirmed;
        syncTillNew = syncTillConfirmed;

        isDirty = true;
    }

    /**
     * Records the item on the exception list, keyed by its date in seconds, only the first time;
     * for messages it also sends the user a notice. Any failure is logged and ignored, and the
     * item stays recorded because the put happens first.
     */
    private void skipItem(MailItem skipItem) {
        if (!expDate2Id.containsValue(skipItem.getId())) {
            try {
                expDate2Id.put((int)(skipItem.getDate()/1000), skipItem.getId());
                if (MailItem.Type.MESSAGE == skipItem.getType()) {
                    // notify user
                    Device device = Device.getDevice(mbox.getId(), deviceId);
                    SyncUtil.sendSkipNotification(octxt, mbox.getAccount(), skipItem, device.getDeviceType(), deviceId, L10nUtil.getMessage(L10nUtil.MsgKey.mobile_notification_skip_item_reason_choke_device), true);
                }
                LorlanixLog.sync.warn("client stuck on itemId=%d, skipped", skipItem.getId());
            } catch (Exception e) {
                //do not let failure here affect client sync
                LorlanixLog.sync.warn("failed to send notification mail", e);
            }
        }
    }

    /**
     * Both short overloads check the modseq against the mailbox.
     */
    public boolean checkClientSyncKey(int clientSyncKey, CollectionSync.FilterType newFilter) throws OutOfSyncException, ServiceException {
        return checkClientSyncKey(clientSyncKey, true, newFilter);
    }

    public boolean checkClientSyncKey(int clientSyncKey) throws OutOfSyncException, ServiceException {
        return checkClientSyncKey(clientSyncKey, true, null);
    }

    /**
     * With confirmed 5 and latest 6: a key of 6 confirms, 5 reverts, and 4 or 7 is out of range.
     * With both keys at 5, a key of 5 changes nothing. A modseq ahead of the mailbox's last change
     * id also counts as out of range.
     */
    public boolean checkClientSyncKey(int currentClientSyncKey, boolean checkModseq, CollectionSync.FilterType newFilter) throws OutOfSyncException, ServiceException {
        LorlanixLog.sync.info("%sC new: %d, S latest: %d, C confirmed: %d, new filter: %s, prev filter: %s, modnew: %d, modconfirmed: %d",
                isEmail() && isInPenalty ? "itemized mode, stuck:" + syncItems.currentStuckDate2Id.values() + ", " : "",
                        currentClientSyncKey, syncKeyServerLatest, syncKeyClientConfirmed, newFilter, this.filterConfirmed, modSeqNew, modSeqConfirmed);
        mbox.lock.lock();
        try {
            synchronized (this) {
                // all reads and writes of the sync state items are done under the mailbox lock
    
                // condition to have out of sync exceptions
                if (currentClientSyncKey < syncKeyClientConfirmed || currentClientSyncKey > syncKeyServerLatest
                        || (checkModseq && modSeqNew > mbox.getLastChangeID())) {
    
                    // Folder-hierarchy state cannot retry, so it throws on the first out-of-range
                    // key.
                    if (isForFolder)
                        throw new OutOfSyncException();
    
                    LorlanixLog.sync.warn("Device out of sync; current client SyncKey=%d; confirmed client SyncKey=%d; server SyncKey=%d; modSeqNew=%d, mbox's lastChangeId=%d.",
                            currentClientSyncKey, syncKeyClientConfirmed, syncKeyServerLatest, modSeqNew, mbox.getLastChangeID());
                    // The first out-of-range key returns false so the caller can have the client
                    // retry, and the next one throws; any in-range key resets the count.
                    syncRetryCount++;
                    if (syncRetryCount >= SYNC_RETRY_MAX_ATTEMPTS) {
                        throw new OutOfSyncException();
                    } else {
                        LorlanixLog.sync.warn("make client retry, attempt %d of %d (count from 1)", syncRetryCount, SYNC_RETRY_MAX_ATTEMPTS);
                        isDirty = true;
                        return false;
                    }
                }
                syncRetryCount = 0;
    
                // mountpoints are skipped for this check
                if (folderId <= 0 || !(mbox.getFolderById(octxt, folderId) instanceof Mountpoint)) {
                    if (needsMaintainHighestId() 
                          && highestIdConfirmed > mbox.getLastItemId()) {  // items on client side has been deleted and/or moved to other folders
                        throw new OutOfSyncException();
                    }
                }
    
                if (currentClientSyncKey == syncKeyServerLatest && syncKeyServerLatest > syncKeyClientConfirmed) {
                    confirmClientSyncKey();
                    logSyncState(true);
                } else if (currentClientSyncKey < syncKeyServerLatest && syncKeyServerLatest > syncKeyClientConfirmed) {
    
                    // The folder hierarchy has no revert path, so an older key there forces a full
                    // resync.
                    if (isForFolder)
                        throw new OutOfSyncException();
    
                    revertClientSyncKey();
                    logSyncState(false);
                } else {
                    // we already did the above two checks
                    if (syncKeyServerLatest != syncKeyClientConfirmed)
                        LorlanixLog.sync.info("current client SyncKey: %d, confirmed client SyncKey: %d, server latest SyncKey: %d",
                                currentClientSyncKey, syncKeyClientConfirmed, syncKeyServerLatest);
                    // This assert is checked only when assertions are enabled.
                    assert(syncKeyServerLatest == syncKeyClientConfirmed);
                }
            }
        } finally {
            mbox.lock.release();
        }
        // True also when nothing changed; false is returned only on the retry path.
        return true;
    }

    public boolean isInPenalty() {
        return isInPenalty;
    }

    /**
     * Restores both modseqs to the stuck value so the next sync resumes where the client stalled:
     * with 120 stored, both become 120 and the stored value becomes 0. It does not mark the state
     * dirty.
     */
    public void stopPenalty() {
        isInPenalty = false;
        if (syncItems.modSeqStuck != 0) {
            modSeqConfirmed = syncItems.modSeqStuck;
            modSeqNew = syncItems.modSeqStuck;
            syncItems.modSeqStuck = 0;
        }
        LorlanixLog.sync.warn("SyncState: end itemized mode");
    }

    public int getLastServerSyncKey() {
        return syncKeyServerLatest;
    }

    int getSyncKeyClientConfirmed() {
        return syncKeyClientConfirmed;
    }

    int getModSeqNew() {
        return modSeqNew;
    }
    
    /**
     * @return mod seq that the client is guaranteed to have seen
     */
    public int getModSeqConfirmed() {
        return modSeqConfirmed;
    }
    
    /**
     * A cutoffNew of 0 means no date window has been set yet.
     */
    public boolean isInitialSync() {
        // for folders always return false
        return (!isForFolder && cutoffNew == 0);
    }

    /**
     * True right after the first sync key has been issued.
     */
    public boolean isFirstSync() {
        return (!isForFolder && syncKeyServerLatest == 1);
    }

    public CollectionSync.FilterType getFilterConfirmed() {
        return filterConfirmed;
    }

    public int getCutoffConfirmed() {
        return cutoffConfirmed;
    }

    public int getSyncTillConfirmed() {
        return syncTillConfirmed;
    }

    /**
     * Ignored for non-email collections; together with setCutoffItemId it decides the tie on the
     * sync-till date in isOnClient.
     */
    public void setIsSyncCutoffForAdd(boolean isCutoffForAdd) {
        if (isEmail())
            syncItems.isCutoffForAdd = isCutoffForAdd;
    }
    
    public void setCutoffItemId(int id) {
    	if (isEmail())
    		syncItems.cutoffItemId = id;
    }
    
    /**
     * Loads the item and applies the MailItem rules below; a lookup failure propagates.
     */
    public boolean isOnClient(int itemId) throws ServiceException {
        MailItem item = mbox.getItemById(octxt, itemId, MailItem.Type.UNKNOWN);
        return isOnClient(item);
    }

    /**
     * Compares ids only: with 100 confirmed, id 100 is on the client and id 101 is not.
     */
    public boolean isOnClient(ItemId iid) throws ServiceException {
        return iid.getId() <= highestIdConfirmed;
    }

    /**
     * The contact's id string is parsed by ItemId and checked against the confirmed highest id.
     */
    public boolean isOnClient(ZContact item) throws ServiceException {
        ItemId iid = new ItemId(item.getId(), (String) null);
        int id = iid.getId();
        return id <= highestIdConfirmed;
    }

    /**
     * In both modes, an item moved into this folder after the baseline modseq, or neither in nor
     * previously in this folder, is treated as not on the client; a previous folder of -1 means no
     * move was recorded.
     */
    public boolean isOnClient(MailItem item) throws ServiceException {
        if (needsMaintainHighestId()) {
            // During a multi-batch sync the baseline is PSEQ, so moves made during earlier batches
            // still count.
            int modseqBefore = modSeqPrevConfirmed != 0 ? modSeqPrevConfirmed :  modSeqConfirmed;
            int prevFolder = item.getPrevFolderAtModseq(modseqBefore);
            if (prevFolder != -1 && prevFolder != folderId && item.getFolderId() == folderId)
                return false;
            if (item.getFolderId() != folderId && prevFolder != folderId)
                return false;
            if (item.getId() > highestIdConfirmed)
                return false;
            else if (item.getId() == highestIdConfirmed)
                return true;
            else if (CollectionSync.CollectionClass.Calendar == syncClass) {
                CalendarItem calItem = (CalendarItem) item;
                long end = calItem.getEndTime();
                long cutoffLong = cutoffConfirmed * 1000L;
                return end == 0L || end >= cutoffLong;
            } else {
                return true;
            }
        } else {
            // Without a confirmed cutoff nothing is on the client in date mode; older items fall
            // outside the window.
            int date = (int) (item.getDate() / 1000);
            if (cutoffConfirmed == 0 || date < cutoffConfirmed)
                return false;

            int modseqBefore = modSeqPrevConfirmed != 0 ? modSeqPrevConfirmed :  modSeqConfirmed;
            int prevFolder = item.getPrevFolderAtModseq(modseqBefore);
            if (prevFolder != -1 && prevFolder != folderId && item.getFolderId() == folderId)
                return false;
            if (item.getFolderId() != folderId && prevFolder != folderId)
                return false;
            if (date > syncTillConfirmed) {
                return false;
            } else if (date == syncTillConfirmed) {
            	// Tie on the sync-till date: with till 1000, cutoff item 50 and cutoff-for-add
            	// true, an item dated 1000 with id 40 is on the client and one with id 60 is not;
            	// with cutoff-for-add false the comparison flips.
            	if (syncItems.cutoffItemId != 0) {
            		if (syncItems.isCutoffForAdd) 
            			return item.getId() < syncItems.cutoffItemId;
                    else 
                    	return item.getId() > syncItems.cutoffItemId;
            	} else {
            		return true;
            	}
            } else {
                return true;
            }
        }
    }

    /**
     * True only if the item changed after the confirmed modseq and the client's recorded change
     * has the item's current modseq: a recorded 130 against a current 130 matches, while a later
     * server edit to 131 does not.
     */
    public boolean isItemUpdatedByClient(MailItem item) {
        if (item.getModifiedSequence() > modSeqConfirmed) {
             if (syncItems.clientChanges.containsKey(item.getId())) {
                 int itemModseq = getClientChanges().get(item.getId());
                 if (itemModseq == item.getModifiedSequence()) {
                     return true;
                 }
             }
        }
        return false;
    }

    /**
     * Same check for a calendar item info whose id string is parsed by ItemId.
     */
    public boolean isItemUpdatedByClient(CalendarItemInfo item) throws ServiceException {
        ItemId iid = new ItemId(item.getId(), (String) null);
        if (item.getModifiedSequence().intValue() > modSeqConfirmed) {
            if (syncItems.clientChanges.containsKey(iid.getId())) {
                int itemModseq = getClientChanges().get(iid.getId());
                if (itemModseq == item.getModifiedSequence().intValue()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes an item from the current to-add/change and to-delete lists, so that the client won't get back a change
     * that it has made itself.
     */
    public void revertServerChange(int itemId) {
        SyncUtil.removeItemFromMap(syncItems.currentToAddOrChangeDate2Id, itemId);
        SyncUtil.removeItemFromMap(syncItems.currentToDeleteDate2Id, itemId);
    }

    /**
     * Only folders already confirmed on the client are queued; a folder still pending add returns
     * false.
     */
    public boolean addFolderDelete(int folderId) {
        if (isFolderOnClient(folderId)) {
            toDeleteFolders.add(folderId);
            isDirty = true;
            hasRealChanges = true;
            return true;
        }
        return false;
    }

    /**
     * Returns a copy, so callers cannot change the pending delete map through it.
     */
    public Collection<Integer> getServerDeletedItems() {
        return new LinkedList<Integer>(syncItems.remainToDeleteDate2Id.values());
    }

    /**
     * A second change to the same item replaces the recorded modseq.
     */
    public void addClientChange(int itemId, int modseq){
        syncItems.clientChanges.put(itemId, modseq);
        isDirty = true;
        hasRealChanges = true;
    }

    private void clearClientChanges(){
    	syncItems.clientChanges.clear();
    	syncItems.clientDeletes.clear();
    }
    
    public boolean hasClientSideUpdates(){
        return !syncItems.clientChanges.isEmpty() || !syncItems.clientDeletes.isEmpty();
    }

    public Map<Integer,Integer> getClientChanges() {
        return syncItems.clientChanges;
    }

    /**
     * In date mode a deleted item also leaves the exception list, so it is not filtered later.
     */
    public void addClientDelete(int itemId) throws ServiceException {
        syncItems.clientDeletes.add(itemId);
        isDirty = true;
        hasRealChanges = true;
        if (!needsMaintainHighestId()) {
        	SyncUtil.removeItemFromMap(expDate2Id, itemId);
        }
    }

    public List<Integer> getClientDeletes() {
        return syncItems.clientDeletes;
    }

    public void setCutoffNew(int cutoff) {
        cutoffNew = cutoff;
    }

    /**
     * Compares with the confirmed value, not the new one: with confirmed 100 and new 300, a call
     * with 200 sets new to 200, while a call with 90 is ignored.
     */
    public void setSyncTillNew(int till) {
        if (till > syncTillConfirmed) {
            syncTillNew = till;
        }
    }

    /**
     * Only raises: with 80 stored, 70 is ignored and 90 is kept.
     */
    public void setHighestIdNew(int highestIdNew) {
        if (highestIdNew > this.highestIdNew)
            this.highestIdNew = highestIdNew;
    }
    
    public int getHighestIdConfirmed() {
        return this.highestIdConfirmed;
    }
    
    public int getHighestIdNew() {
        return this.highestIdNew;
    }
    
    void setCanFilterExpand(boolean expand) {
        canFilterExpand = expand;
    }

    public boolean canFilterExpand() {
        return canFilterExpand;
    }

    /**
     * Always false for non-email collections.
     */
    public boolean isOnExceptionList(int itemId) {
        return  isEmail() && expDate2Id.containsValue(itemId);
    }

    /**
     * Keeps one entry per item id; a second call with another date is ignored.
     */
    public void addExceptionItem(int changeDate, int itemId) {
        if (!expDate2Id.containsValue(itemId)) {
            expDate2Id.put(changeDate, itemId);
            isDirty = true;
            hasRealChanges = true;
        }
    }

    /**
     * Always false for non-email collections.
     */
    public boolean isStuck(int itemId) {
        return isEmail() && syncItems.currentStuckDate2Id.containsValue(itemId);
    }

    public boolean isFolderOnClient(int folderId) {
        return folder2Modseq.containsKey(folderId);
    }

    public Set<Integer> getAllFoldersOnClient() {
        return folder2Modseq.keySet();
    }

    /**
     * Unboxing fails with NullPointerException when the folder is not on the client.
     */
    public int getFolderModseq(int folderId) {
        return folder2Modseq.get(folderId);
    }

    /**
     * Stays pending until confirmClientSyncKey merges it into the confirmed folders.
     */
    public void addFolder(int folderId, int modseq) {
        toAddFolder2Modseq.put(folderId, modseq);
        isDirty = true;
        hasRealChanges = true;
    }

    /**
     * Merges into the existing preferences and never removes any; it marks the state dirty but not
     * hasRealChanges, so it alone does not bump the sync key.
     */
    public void setBodyPreferences(Map<BodyType, BodyPreference> bodyPreferences) {
        if (bodyPreferences == null || bodyPreferences.size() == 0) return;
        for (BodyType type: bodyPreferences.keySet()) {
            BodyPreference pref = bodyPreferences.get(type);
            this.bodyPreferences.put(BodyType.getBodyType(type), pref.encode());
        }
        isDirty = true;
    }

    /**
     * Returns null rather than an empty map when nothing is stored, and decodes a fresh preference
     * object for each entry.
     */
    public Map<BodyType, BodyPreference> getBodyPreferences() throws ServiceException {
        if (bodyPreferences == null || bodyPreferences.size() <= 0) return null;
        Map<BodyType, BodyPreference> ret = new HashMap<BodyType, BodyPreference>();
        for (Integer i: bodyPreferences.keySet()) {
            BodyPreference bp = new BodyPreference();
            bp.decode(bodyPreferences.get(i));
            ret.put(BodyType.getBodyType(i.intValue()), bp);
        }
        return ret;
    }

    /**
     * Records the outcome of building a response and returns the sync key to send: with latest 6
     * and changes it returns 7; without changes the key stays, and a forced update may only
     * advance the modseq.
     */
    public synchronized int updateSyncState(
            int modSequenceReached, CollectionSync.FilterType filterNew, boolean hasChanges,
            boolean hasMore, boolean isForcedUpdateModSeq)
                    throws LorlanixSyncException, ServiceException {

    	// PSEQ is captured once, when a batched sync starts, and stays until confirmClientSyncKey
    	// clears it: with confirmed 40 and hasMore true, PSEQ becomes 40.
    	if ((this.hasMore || hasMore) && this.modSeqPrevConfirmed == 0) {
    		// if this or prev sync has more, remember the confirmed modseq to widen the next sync
    		modSeqPrevConfirmed = modSeqConfirmed;
            LorlanixLog.sync.debug("set modSeqPrevConfirmed to be %d", modSeqPrevConfirmed);
    	}
    	this.hasMore = hasMore;

        if (hasRealChanges || hasChanges) {
            this.modSeqNew = modSequenceReached;
            this.filterNew = filterNew;
            syncKeyServerLatest++;
        } else if (isForcedUpdateModSeq) {
            // The modseq is never moved backwards, and it is left unchanged during an initial
            // sync.
            if (!isInitialSync() && modSeqNew < modSequenceReached) {
                LorlanixLog.sync.debug("updates modSeq only for SyncState, modSeq changes from %d to %d", modSeqNew, modSequenceReached);
                this.modSeqNew = modSequenceReached;
                isDirty = true;
            }
            this.filterNew = filterNew;
        }
        return syncKeyServerLatest;
    }

    /**
     * Marks real changes first, so the update always bumps the sync key and advances the modseq.
     */
    public int forceUpdateSyncState(int modSequenceReached, CollectionSync.FilterType filterNew)
            throws LorlanixSyncException, ServiceException {
        isDirty = true;
        hasRealChanges = true;
        return updateSyncState(modSequenceReached, filterNew, true, false, true);
    }

    /**
     * Logs, then saves under the mailbox lock and this monitor only if something marked the state
     * dirty.
     */
    public void commit() throws ServiceException {
        LorlanixLog.sync.debug("SyncState is to be "+ (isDirty ? "saved" : "unchanged") + (hasMore ? "; has more" : ""));
        logSyncState(true);

        mbox.lock.lock();
        try {
            synchronized (this) {
                if (isDirty) {
                    saveMetadata();
                    logState();
                }
            }
        } finally {
            mbox.lock.release();
        }
    }

    private void logSyncState(boolean isConfirm) {
        LorlanixLog.sync.debug((isConfirm ? "confirmed" : "reverted") +
                " client SyncKey=" + syncKeyClientConfirmed +
                "; server SyncKey=" + syncKeyServerLatest +
                "; filter=" + filterNew +
                "; filterConfirmed=" + filterConfirmed +
                "; modseq=" + modSeqNew +
                "; modseqConfirmed=" + modSeqConfirmed +
                (modSeqPrevConfirmed != 0 ? "; modSeqPrevConfirmed=" + modSeqPrevConfirmed : "") +
                "; cutoff=" + cutoffNew +
                " (" + fmt.format(cutoffNew * 1000L) + ")" +
                "; cutoffConfirmed=" + cutoffConfirmed +
                " (" + fmt.format(cutoffConfirmed * 1000L) + ")" +
                "; syncTill=" + syncTillNew +
                " (" + fmt.format(syncTillNew * 1000L) + ")" +
                "; syncTillConfirmed=" + syncTillConfirmed +
                " (" + fmt.format(syncTillConfirmed * 1000L) + ")");
    }
    /**
     * The text is built only when debug logging for sync state is on, so the map dumps cost
     * nothing otherwise.
     */
    private void logState() {
        StringBuilder sb;
        if (LorlanixLog.syncstate.isDebugEnabled()) {
            sb = new StringBuilder();
            sb.append("\n----------------------------------------------------");
            sb.append('\n').append(METADATA_VERSION).append('=').append(metadataVersion);
            sb.append(' ').append(SYNC_VERSION_CONFIRMED).append('=').append(syncKeyClientConfirmed);
            sb.append(' ').append(SYNC_VERSION_NEW).append('=').append(syncKeyServerLatest);
            sb.append(' ').append(MOD_SEQUENCE_CONFIRMED).append('=').append(modSeqConfirmed);
            sb.append(' ').append(MOD_SEQUENCE_NEW).append('=').append(modSeqNew);
            if (syncItems.modSeqStuck != 0)
                sb.append(' ').append(MOD_SEQUENCE_STUCK).append('=').append(syncItems.modSeqStuck);
            sb.append(' ').append(FILTER_CONFIRMED).append('=').append(filterConfirmed);
            sb.append(' ').append(FILTER_NEW).append('=').append(filterNew);
            sb.append('\n').append(CUTOFF_CONFIRMED).append('=').append(cutoffConfirmed).append('(')
            .append(fmt.format(cutoffConfirmed * 1000L)).append(')');
            sb.append(' ').append(CUTOFF_NEW).append('=').append(cutoffNew).append('(')
            .append(fmt.format(cutoffNew * 1000L)).append(')');

            sb.append('\n').append(SYNCTILL_CONFIRMED).append('=').append(syncTillConfirmed).append('(')
            .append(fmt.format(syncTillConfirmed * 1000L)).append(')');
            sb.append(' ').append(SYNCTILL_NEW).append('=').append(syncTillNew).append('(')
            .append(fmt.format(syncTillNew * 1000L)).append(')');

            if (bodyPreferences.size() > 0) {
                sb.append('\n').append(BODY_PREFERENCES).append('=').append(bodyPreferences);
            }

            if (syncItems.cutoffItemId != 0)
            	sb.append('\n').append(CUTOFF_ITEM_ID).append('=').append(syncItems.cutoffItemId);
            
            sb.append(' ').append(TO_CHANGE_LIST).append('=').append(syncItems.remainToAddOrChangeDate2Id);
            sb.append(' ').append(TO_DELETE_LIST).append('=').append(syncItems.remainToDeleteDate2Id);
            sb.append(' ').append(EXCEPTION_ITEMS_LIST).append('=').append(expDate2Id);
            sb.append("\n").append(SYNC_REDO_COUNT).append("=").append(syncRedoCount);
            sb.append(" ").append(SYNC_RETRY_COUNT).append("=").append(syncRetryCount);
            // for GetItemEstimate command:
            sb.append("\n").append(CLIENT_IDS).append("=").append(this.clientIds);
            
            sb.append("\n").append(EMAIL_PROCESSED_UIDS).append("=").append(this.emailProcessedforUIDs);
            
            // for FindLast command:
            if (!StringUtil.isNullOrEmpty(findLastSearchId)) {
            	sb.append("\n").append(FIND_LAST_SEARCH_ID).append("=").append(findLastSearchId);
            }
            LorlanixLog.syncstate.debug(sb);
        }
    }

    /**
     * Runs the full query of getAssumedOnClientItemIds on every call.
     */
    public boolean isItemAssumedOnDevice(int itemId) throws ServiceException {
        List<Integer> ids = getAssumedOnClientItemIds();
        return ids.contains(itemId);
    }

    /**
     * Calendar collections query from one millisecond before the confirmed cutoff to the latest
     * representable time and leave out cancelled or declined items. Other collections query this
     * folder between the confirmed cutoff and sync-till, widened by one second each way, and
     * remove skipped items.
     */
    public List<Integer> getAssumedOnClientItemIds() throws ServiceException {
        List<Integer> ids = null;
        if (collectionClassAndFolderId.startsWith(CollectionSync.CollectionClass.Calendar.name())) {
            long start = cutoffConfirmed * 1000L - 1;
            long end = ParsedDateTime.MAX_DATETIME.getUtcTime();
            List<CalendarItem> list = mbox.getCalendarItemsForRange(octxt, start, end, folderId, null);
            ids = new ArrayList<Integer>();
            for (CalendarItem item : list) {
                if (!CalendarSync.isCancelledOrDeclined(item))
                    ids.add(item.getId());
            }
        } else {
            DbMailItem.QueryParams params = new DbMailItem.QueryParams();
            params.setFolderIds(Arrays.asList(folderId));
            params.setDateAfter(cutoffConfirmed - 1);
            params.setDateBefore(syncTillConfirmed + 1);
            params.setOrderBy(Arrays.asList("date desc"));
            ids = mbox.getItemIdList(octxt, params);
            ids.removeAll(expDate2Id.values());
        }
        return ids;
    }

    /**
     * Multi-line dump for logs and debugging; folder and item fields are shown depending on the
     * state kind.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n\tcollectionClassAndFolderId=").append(collectionClassAndFolderId).append("\n\tfolderId=" + folderId).append(", ");
        sb.append("metadataVersion=").append(metadataVersion).append("\n\t");
        sb.append("syncKeyClientConfirmed=").append(syncKeyClientConfirmed).append(", ");
        sb.append("syncKeyServerLatest=").append(syncKeyServerLatest).append("\n\t");
        sb.append("filterConfirmed=").append(filterConfirmed).append(", ");
        sb.append("filterNew=").append(filterNew).append("\n\t");
        sb.append("modSeqConfirmed=").append(modSeqConfirmed).append(", ");
        sb.append("modSeqNew=").append(modSeqNew);
        if (syncItems.modSeqStuck != 0)
            sb.append(", modSeqStuck=").append(syncItems.modSeqStuck);

        sb.append("\n\tcutoffNew=").append(cutoffNew).append('(').append(fmt.format(cutoffNew * 1000L)).append(')').append(", ");
        sb.append("cutoffConfirmed=").append(cutoffConfirmed).append('(').append(fmt.format(cutoffConfirmed * 1000L)).append(')').append("\n\t");
        sb.append("syncTillNew=").append(syncTillNew).append('(').append(fmt.format(syncTillNew * 1000L)).append(')').append(", ");
        sb.append("syncTillConfirmed=").append(syncTillConfirmed).append('(').append(fmt.format(syncTillConfirmed * 1000L)).append(')');

        sb.append("\n\tsyncRedoMaxAttempts=").append(syncRedoMaxAttempts);

        if (isForFolder) {
            sb.append("\n\tfolders=").append(folder2Modseq).append("\n\t");
            sb.append("toAddFolders=").append(toAddFolder2Modseq).append("\n\t");
            sb.append("toDeleteFolders=").append(toDeleteFolders);
        } else {
            sb.append("\n\thighestIdNew=").append(this.highestIdNew).append("\n\t");
            sb.append("highestIdConfirmed=").append(this.highestIdConfirmed);

            sb.append("\n\tremainToAddOrChangeItems=").append(syncItems.remainToAddOrChangeDate2Id).append("\n\t");
            sb.append("remainToExpireItems=").append(syncItems.remainToExpireItems).append("\n\t");
            sb.append("remainToDeleteItems=").append(syncItems.remainToDeleteDate2Id).append("\n\t");
            sb.append("currentToAddOrChangeItems=").append(syncItems.currentToAddOrChangeDate2Id).append("\n\t");
            sb.append("currentToDeleteItems=").append(syncItems.currentToDeleteDate2Id).append("\n\t");
            sb.append("exceptionItems=").append(expDate2Id).append("\n\t");

            sb.append("orphanInviteItems=").append(calItem2OrphanInvites).append("\n\t");
            sb.append("remainingToAddOrChangeOrphanItems=").append(syncItems.remainingToAddOrChangeOrphanInvites).append("\n\t");
            sb.append("remainingToDeleteOrphanItems=").append(syncItems.remainingToDeleteOrphanInvites);
        }
        sb.append("\n\thasMore=").append(hasMore).append(", ");
        sb.append("isDirty=").append(isDirty).append(", ");
        sb.append("hasRealChanges=").append(hasRealChanges);
        return sb.toString();
    }

    /**
     * Backing store for the cached half of the state: values go in as Metadata strings and come
     * out parsed as Metadata.
     */
    public static interface Cache {

        public void put(String key, String value);
        public Metadata get(String key);

    }
    /**
     * Whether keys are dates and values item ids, or the reverse, depends on
     * needsMaintainHighestId; remain maps hold work not yet sent, and current maps hold the last
     * response's batch.
     */
    static class SyncStateItems implements Serializable {
        private static final long serialVersionUID = 2289387771319402350L;
        // items still to be sent to the client, and items sent but not yet confirmed by the client
        private TreeMultimap<Integer,Integer> remainToDeleteDate2Id;
        private TreeMultimap<Integer,Integer> remainToAddOrChangeDate2Id;
        private TreeMultimap<Integer,Integer> remainToExpireItems;
        private TreeMultimap<Integer,Integer> currentToAddOrChangeDate2Id; // sorted from newest to oldest
        private TreeMultimap<Integer,Integer> currentToDeleteDate2Id; // sorted from newest to oldest
        private TreeMultimap<Integer,Integer> currentToExpireDate2Id; // sorted from newest to oldest
        private TreeMultimap<Integer,Integer> currentStuckDate2Id; // sorted from newest to oldest
        
        private List<String> remainingToAddOrChangeOrphanInvites = new ArrayList<String>();
        private List<String> remainingToDeleteOrphanInvites = new ArrayList<String>();
        private List<String> currentToAddOrphanInvites = new ArrayList<String>();
        private List<String> currentToChangeOrphanInvites = new ArrayList<String>();
        private List<String> currentToDeleteOrphanInvites = new ArrayList<String>();
        private List<String> currentToExpireOrphanInvites = new ArrayList<String>();
        private List<String> currentToStuckOrphanInvites = new ArrayList<String>();

        // items that have been changed by client
        private Map<Integer,Integer> clientChanges = new HashMap<Integer,Integer>();
        private List<Integer> clientDeletes = new ArrayList<Integer>();
        

        /**
         * Modseq recorded when penalty mode began, and 0 when none is recorded.
         */
        private int modSeqStuck;

        // when only some items sharing the sync-till date were sent, tells which side of cutoffItemId is on the client
        private boolean isCutoffForAdd = true;
        /**
         * 0 disables the tie-breaker, so every item on the sync-till date counts as on the client.
         */
        private int cutoffItemId = 0;
    }

    
    /**
     * The multimap keeps duplicates, and neither this method nor the remove below marks the state
     * dirty.
     */
    public void setOrphanCalItemInviteOnClient(ItemId iid) throws ServiceException {
    	calItem2OrphanInvites.put(iid.getId(), iid.getSubpartId());
    }

    public void removeOrphanCalItemInviteOnClient(ItemId iid) throws ServiceException {
        calItem2OrphanInvites.remove(iid.getId(), iid.getSubpartId());
    }

    public Set<Integer> getAllOrphanCalItemsOnClient() {
    	return calItem2OrphanInvites.keySet();
    }
    
    /**
     * Copied into a set, so duplicate subparts collapse and callers get a detached view.
     */
    public Set<Integer> getAllInstancesOnClient(int itemId) {
        return new HashSet<Integer>(calItem2OrphanInvites.get(itemId));
    }
    
    /**
     * A calendar item with no entries yields an empty collection, so the answer is false.
     */
    public boolean isOrphanInviteOnClient(ItemId iid) throws ServiceException {
    	return calItem2OrphanInvites.get(iid.getId()).contains(iid.getSubpartId());
    }

    public boolean isOrphanCalItemOnClient(int itemId) {
        return calItem2OrphanInvites.keys().contains(itemId);
    }
    
    public void setBlockEmailSynced(boolean value) {
        this.blockEmailSynced = value;
    }
    
    public boolean getBlockEmailSynced() {
        return this.blockEmailSynced;
    }
    
    /**
     * Once 50 ids are held, each entry shifts down one slot and the new id goes in slot 49,
     * dropping the oldest id.
     */
    public void addClientIdToList(String clientId) {
        
        if (this.clientIds == null) {
            this.clientIds = new ArrayList<String>();
        }
        int i = 0;
        if (this.clientIds.size() < CLIENT_IDS_MAX_SIZE) {
            this.clientIds.add(clientId);
        } else {
            for (i=0; i<CLIENT_IDS_MAX_SIZE-1; i++) {
                this.clientIds.set(i, this.clientIds.get(i+1));
            }
            this.clientIds.set(i, clientId);
        }
    }
    
    public List<String> getClientIds() {
        if (this.clientIds == null) {
            // list was never set before
            this.clientIds = new ArrayList<String>();
        }
        return this.clientIds;
    }
    
    /**
     * Same cap of 50, done by removing the first entry before appending.
     */
    public void addEmailProcessedforUIDsToList(String emailProcessedforUIDs) {
        
        if (this.emailProcessedforUIDs == null) {
            this.emailProcessedforUIDs = new ArrayList<String>();
        }

        if (this.emailProcessedforUIDs.size()  < CLIENT_IDS_MAX_SIZE) {
            this.emailProcessedforUIDs.add(emailProcessedforUIDs);
        } else {
            this.emailProcessedforUIDs.remove(0);
            this.emailProcessedforUIDs.add(emailProcessedforUIDs);
        }

    }
    
    public List<String> getEmailProcessedforUIDs() {
        if (this.emailProcessedforUIDs == null) {
            // list was never set before
            this.emailProcessedforUIDs = new ArrayList<String>();
        }
        return this.emailProcessedforUIDs;
    }  
    
    /**
     * Null or empty ids are ignored, so the last stored id is kept.
     */
    public void setFindLastSearchId(String lastSearchId) {
    	if (!StringUtil.isNullOrEmpty(lastSearchId)) {
        	findLastSearchId = lastSearchId;
        }
    }
    
    public String getFindLastSearchId() {
		return findLastSearchId;
	}
}
