/*
 * Caches one SyncState per mailbox, device and collection class in a Guava cache bounded by entry
 * count and idle time. On a miss it builds a new SyncState and stores it with putIfAbsent, so
 * concurrent misses for one key end up sharing a single instance. Each lookup adds a hit or miss
 * sample to a shared counter. The cache size and hit rate are published as realtime stats through
 * the callback that the private constructor registers.
 */
package com.lorlanix.zimbrasync.commands;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.stats.Counter;
import com.lorlanix.common.stats.HitRateCounter;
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
    private static final String RTS_MOBILE_SYNCSTATE_CACHE_SIZE = "mobile_syncstate_cache_size";
    private static final String RTS_MOBILE_SYNCSTATE_CACHE_HIT_RATE = "mobile_syncstate_cache_hit_rate";
    /**
     * The constructor is private, so this is the only instance and the only stats callback that
     * gets registered.
     */
    private static SyncStateCache instance = new SyncStateCache();
    /**
     * Static and shared by all lookups; getStatData reports its average as the hit rate.
     */
    private static Counter hitRate = new HitRateCounter();

    private SyncStateCache() {
        LorlanixPerf.addStatsCallback(this);
        LorlanixPerf.addRealtimeStatName(RTS_MOBILE_SYNCSTATE_CACHE_SIZE, "Mobile Sync State cache size");
        LorlanixPerf.addRealtimeStatName(RTS_MOBILE_SYNCSTATE_CACHE_HIT_RATE, "Mobile Sync State cache hit rate");
    }

    public static SyncStateCache getInstance() {
        return instance;
    }

    /**
     * Entries are dropped after the configured number of seconds without access, or when the
     * configured maximum size is exceeded. The removal listener only logs, so an evicted state is
     * simply rebuilt by the next get.
     */
    private Cache<String, SyncState> syncStateCache = CacheBuilder.newBuilder()
            .concurrencyLevel(4)
            .maximumSize(LC.lorlanix_activesync_metadata_cache_max_size.intValue())
            .expireAfterAccess(LC.lorlanix_activesync_metadata_cache_expiration.intValue(), TimeUnit.SECONDS)
            .removalListener(new RemovalListener<String, SyncState>() {
                @Override public void onRemoval(RemovalNotification<String, SyncState> notification) {
                    LorlanixLog.sync.trace("syncStateCache: removed " + notification.getKey());
                }
            }).build();

    /**
     * The key joins mailbox id, device id and collection class with colons; for example mailbox
     * 12, device "abc" and class "Email" give "12:abc:Email". The assert runs only when assertions
     * are enabled.
     */
    public SyncState get(OperationContext octxt, Mailbox mbox, String deviceId, String collectionClass, boolean isFirstSync) throws OutOfSyncException, ServiceException {
        assert(mbox != null && deviceId != null);
        String key = mbox.getId() + ":" + deviceId + ":" + collectionClass;
        return get(octxt, mbox, deviceId, collectionClass, isFirstSync, key, false);
    }

    /**
     * Shorthand for a non-first sync, which reuses any cached state for the key.
     */
    public SyncState get(OperationContext octxt, Mailbox mbox, String deviceId, String collectionClass) throws OutOfSyncException, ServiceException {
        return get(octxt, mbox, deviceId, collectionClass, false);
    }

    /**
     * Always uses the collection class "Folder" and passes isForFolder as true to the SyncState
     * constructor.
     */
    public SyncState getFolderSyncState(OperationContext octxt, Mailbox mbox, String deviceId, boolean isFirstSync) throws OutOfSyncException, ServiceException {
        String key = mbox.getId() + ":" + deviceId + ":Folder";
        return get(octxt, mbox, deviceId, "Folder", isFirstSync, key, true);
    }

    private SyncState get(OperationContext octxt, Mailbox mbox, String deviceId, String collectionClass,
            boolean isFirstSync, String key, boolean isForFolder) throws OutOfSyncException, ServiceException {
        SyncState syncState = null;
        // A first sync invalidates the key before the lookup, so it does not pick up a state
        // cached by earlier syncs.
        try {
            // For first sync: always reset the cache
            if (isFirstSync)
                syncStateCache.invalidate(key);
            // see if state is already in the cache
            syncState = syncStateCache.getIfPresent(key);
            if (syncState == null) {
                hitRate.increment(0);
                // not in cache, need to populate with old gobs
                syncState = new SyncState(octxt, mbox, deviceId, collectionClass, isForFolder, isFirstSync);
                // and put it in the cache for the next device sync. This may have raced with another sync
                SyncState prev = syncStateCache.asMap().putIfAbsent(key, syncState);
                // If another thread stored a state for this key between getIfPresent and
                // putIfAbsent, that stored instance wins. The one built here is discarded, so all
                // callers work on the same object.
                if (prev != null) {
                    syncState = prev;
                } else {
                    LorlanixLog.sync.trace("syncStateCache: created " + key);
                }
            } else {
                // Cache hits are recorded here as 100; misses are recorded above as 0.
                hitRate.increment(100);
            }
            return syncState;
        } catch (Exception e) {
            // OutOfSyncException passes through unchanged. Any other failure, including a runtime
            // exception from the SyncState constructor, is wrapped as a ServiceException failure
            // that names the key.
            if (e instanceof OutOfSyncException)
                throw (OutOfSyncException)e;
            throw ServiceException.FAILURE("syncStateCache: cannot fetch object from cache " + key, e);
        }
    }

    /**
     * The key must be built in the same colon-joined form that get uses, or nothing is removed.
     * The size and stats are logged after removal.
     */
    public void invalidate(String key) {
        syncStateCache.invalidate(key);
        LorlanixLog.sync.debug("sync state cache size: " + syncStateCache.size() + ", stat: " + syncStateCache.stats());
    }

    /**
     * Returns the current entry count and the average hit rate, under the names registered in the
     * constructor.
     */
    @Override
    public Map<String, Object> getStatData() {
        Map<String, Object> result = new HashMap<String, Object>(2);
        result.put(RTS_MOBILE_SYNCSTATE_CACHE_SIZE, syncStateCache.size());
        result.put(RTS_MOBILE_SYNCSTATE_CACHE_HIT_RATE, hitRate.getAverage());
        return result;
    }
}
