package com.lorlanix.ews.sync;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.stats.RealtimeStatsCallback;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.stats.LorlanixPerf;
import com.lorlanix.zimbrasync.OutOfSyncException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SyncStateCache implements RealtimeStatsCallback {
    private static final String RTS_EWS_SYNCSTATE_CACHE_SIZE = "ews_syncstate_cache_size";
    private static final String RTS_EWS_SYNCSTATE_CACHE_HIT_RATE = "ews_syncstate_cache_hit_rate";
    private static SyncStateCache instance = new SyncStateCache();
    private SyncStateCache() {
        LorlanixPerf.addStatsCallback(this);
        LorlanixPerf.addRealtimeStatName(RTS_EWS_SYNCSTATE_CACHE_SIZE, "EWS Sync State cache size");
        LorlanixPerf.addRealtimeStatName(RTS_EWS_SYNCSTATE_CACHE_HIT_RATE, "EWS Sync State cache hit rate");
    }
    public static SyncStateCache getInstance() {
        return instance;
    }
    /**
     * Puts the provided {@link com.lorlanix.ews.sync.SyncState} into the cache.
     * The cache key is formed from the device ID (which uniquely identifies one
     * of a user's devices) and the appended "Folder".
     * @param deviceId
     * @param syncState
     */
    public static void putFolderSyncState(String deviceId, SyncState syncState) {
        // Builds the same "deviceId:Folder" key that getFolderSyncState reads, e.g. "dev1:Folder",
        // so an entry stored here is returned there. Changing the suffix on one side only breaks
        // that lookup.
        String key = deviceId + ":" + "Folder";
        syncStateCache.asMap().put(key, syncState);
    }

    /**
     * Holds at most the configured number of entries, with up to 4 concurrent writers. An entry is
     * dropped after the configured number of seconds without access, and every removal is logged
     * at debug level.
     */
    private static Cache<String,SyncState> syncStateCache =
        CacheBuilder.newBuilder()
        .recordStats()
        .concurrencyLevel(4)
        .maximumSize(LC.lorlanix_activesync_metadata_cache_max_size.intValue())
        .expireAfterAccess(LC.lorlanix_activesync_metadata_cache_expiration.intValue(), TimeUnit.SECONDS)
        .removalListener(new RemovalListener<String,SyncState>() {
            @Override
            public void onRemoval(RemovalNotification<String,SyncState> notification) {
                LorlanixLog.ews.debug("syncStateCache: removed " + notification.getKey());
            }
        })
        .build(new CacheLoader<String,SyncState>() {
            @Override
            public SyncState load(String key) throws Exception {
                return null;
            }
        });

    /**
     * Gets the cached sync state for the given collection, keyed by the device ID
     * (which uniquely identifies one of a user's devices) and the collection id,
     * creating and caching a new one if none is present.
     * @param octxt - operation context
     * @param mbox - mailbox of interest
     * @param deviceId - device id
     * @param mailItemTypeAndId - collection id ("Folder" for folder sync)
     * @return cache item of type of {@link com.lorlanix.ews.sync.SyncState}
     * @throws OutOfSyncException
     * @throws ServiceException
     */
    public static SyncState get(OperationContext octxt, Mailbox mbox, String deviceId, String mailItemTypeAndId) throws OutOfSyncException, ServiceException {
        // These checks run only when assertions are enabled. Without them, a null deviceId still
        // yields a key such as "null:Folder".
        assert(mbox != null);
        assert(deviceId != null);
        SyncState syncState = null;
        // Two callers that miss on the same key can each build a SyncState; only the first one
        // stored is kept and returned to both.
        String key = deviceId + ":" + mailItemTypeAndId;
        try {
            syncState = syncStateCache.getIfPresent(key);
            if (syncState == null) {
                LorlanixLog.ews.debug("syncStateCache: created " + key);
                syncState = new SyncState(octxt, mbox, deviceId, mailItemTypeAndId);
                SyncState existing = syncStateCache.asMap().putIfAbsent(key, syncState);
                if (existing != null) {
                    syncState = existing;
                }
            }
        } catch (Exception x) {
            // On NullPointerException a fresh SyncState is built and cached. Any other exception
            // is wrapped in ServiceException.FAILURE together with the key.
            if (x instanceof NullPointerException) {  //key or value==null
                LorlanixLog.ews.debug("syncStateCache: created " + key);
                syncState = new SyncState(octxt, mbox, deviceId, mailItemTypeAndId);
                syncStateCache.asMap().put(key, syncState);
            } else {
                throw ServiceException.FAILURE("syncStateCache: cannot fetch object from cache " + key, x);
            }
        }

        return syncState;
    }
    /**
     * Gets the cached sync state for the folder hierarchy, keyed by the device ID
     * (which uniquely identifies one of a user's devices), creating and caching
     * a new one if none is present.
     * @param octxt - operation context
     * @param mbox - mailbox of interest
     * @param deviceId - device id
     * @return cache item of type of {@link com.lorlanix.ews.sync.SyncState}
     * @throws OutOfSyncException
     * @throws ServiceException
     */
    public static SyncState getFolderSyncState(OperationContext octxt, Mailbox mbox, String deviceId) throws OutOfSyncException, ServiceException {
        SyncState syncState = null;
        // Must match the suffix used by putFolderSyncState.
        final String collectionId = "Folder";
        String key = deviceId + ":" + collectionId;
        try {
            syncState = syncStateCache.getIfPresent(key);
            if (syncState == null) {
                LorlanixLog.ews.debug("syncStateCache: created " + key);
                syncState = new SyncState(octxt, mbox, deviceId, collectionId, true);
                SyncState existing = syncStateCache.asMap().putIfAbsent(key, syncState);
                if (existing != null) {
                    syncState = existing;
                }
            }
        } catch (Exception x) {
            if (x instanceof NullPointerException) {  //key or value==null
                LorlanixLog.ews.debug("syncStateCache: created " + key);
                syncState = new SyncState(octxt, mbox, deviceId, collectionId, true);
                syncStateCache.asMap().put(key, syncState);
            } else {
                throw ServiceException.FAILURE("syncStateCache: cannot fetch object from cache " + key, x);
            }
        }
        return syncState;
    }

    /**
     * Same lookup-or-create as get, keyed by "deviceId:mailItemTypeAndId", but it uses the
     * five-argument SyncState constructor.
     */
    public static SyncState getFolderItemsSyncState(OperationContext octxt, Mailbox mbox, String deviceId, String mailItemTypeAndId) throws OutOfSyncException, ServiceException {
        SyncState syncState = null;
        String key = deviceId + ":" + mailItemTypeAndId;
        try {
            syncState = syncStateCache.getIfPresent(key);
            if (syncState == null) {
                LorlanixLog.ews.debug("syncStateCache: created " + key);
                syncState = new SyncState(octxt, mbox, deviceId, mailItemTypeAndId, true);
                SyncState existing = syncStateCache.asMap().putIfAbsent(key, syncState);
                if (existing != null) {
                    syncState = existing;
                }
            }
        } catch (Exception x) {
            if (x instanceof NullPointerException) {  //key or value==null
                LorlanixLog.ews.debug("syncStateCache: created " + key);
                syncState = new SyncState(octxt, mbox, deviceId, mailItemTypeAndId, false);
                syncStateCache.asMap().put(key, syncState);
            } else {
                throw ServiceException.FAILURE("syncStateCache: cannot fetch object from cache " + key, x);
            }
        }
        return syncState;
    }

    /**
     * Expects the full "deviceId:collection" key. Explicit invalidation also triggers the removal
     * listener above.
     */
    public static void invalidate(String key) {
        syncStateCache.invalidate(key);
        LorlanixLog.ews.debug("sync state cache size: " + syncStateCache.size() + ", stat: " + syncStateCache.stats());
    }

    /**
     * Reports the current entry count and the Guava hit rate, a fraction between 0.0 and 1.0.
     */
    @Override
    public Map<String, Object> getStatData() {
        Map<String, Object> result = new HashMap<String, Object>(2);
        result.put(RTS_EWS_SYNCSTATE_CACHE_SIZE, syncStateCache.size());
        result.put(RTS_EWS_SYNCSTATE_CACHE_HIT_RATE, syncStateCache.stats().hitRate());
        return result;
    }
}
