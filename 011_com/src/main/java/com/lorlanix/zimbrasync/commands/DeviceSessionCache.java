/*
 * Keeps per-key state shared by all requests in static caches built once when the class loads. Two
 * lock caches hand out one lock per key, created on first use, so ping or sync requests using the
 * same key can run one at a time. Two plain caches keep a request's collection set and a
 * serialized response for later lookup. Entries expire after a period without access or when a
 * cache exceeds the configured general cache size. The sync state item cache is chosen at the same
 * load time.
 */
package com.lorlanix.zimbrasync.commands;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.Provisioning;
import com.lorlanix.cs.memcached.MemcachedConnector;

import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Device session cache. Caches ping and sync locks, requests and responses per key
 * so that ping and client sync requests can be processed one at a time.
 */
public class DeviceSessionCache {
    /**
     * Chosen once: memcached if it is connected at class load, otherwise Ehcache. A later
     * memcached connection does not change the choice.
     */
    private static SyncState.Cache itemCache;
    private static LoadingCache<String, Lock> pingLockCache;
    private static LoadingCache<String, ReentrantLock> syncLockCache;
    private static Cache<String, Set<CollectionInfo>> requestsCache;
    private static Cache<String, byte[]> respCache;

    static {
        if (MemcachedConnector.isConnected()) {
            itemCache = new MemcachedSyncStateItemCache();
            LorlanixLog.sync.info("*** using Memcached ***");
        } else {
            itemCache = new EhcacheSyncStateItemCache();
            try {
                LorlanixLog.sync.info("*** using Ehcache *** local heap: %s",
                        Provisioning.getInstance().getLocalServer().
                        getActiveSyncEhcacheHeapSize());
            } catch (ServiceException se) {
                // The warning's attribute name and heap size are fixed text; the Ehcache item
                // cache is in place either way.
                LorlanixLog.sync.warn("Exception while fetching attribute %s using local heap: %s",
                        "lorlanixActiveSyncEhcacheHeapSize", "10Mb", se);
            }
        }

        // A key keeps the same lock only while its entry lives. After an hour without access, or
        // after eviction for size, the next get creates a new lock.
        pingLockCache = CacheBuilder.newBuilder()
                .concurrencyLevel(4)
                .maximumSize(LC.lorlanix_activesync_general_cache_size.intValue())
                .expireAfterAccess(1, TimeUnit.HOURS)
                .build(
                        new CacheLoader<String, Lock>() {
                            @Override
                            public Lock load(String key) throws Exception {
                                return new ReentrantLock();
                            }
                        });

        // Sync locks are kept for a shorter time, ten minutes after last access, and are typed as
        // ReentrantLock.
        syncLockCache = CacheBuilder.newBuilder()
                .concurrencyLevel(4)
                .maximumSize(LC.lorlanix_activesync_general_cache_size.intValue())
                .expireAfterAccess(10, TimeUnit.MINUTES)
                .build(
                        new CacheLoader<String, ReentrantLock>() {
                            @Override
                            public ReentrantLock load(String key) throws Exception {
                                return new ReentrantLock();
                            }
                        });

        requestsCache = CacheBuilder.newBuilder()
                .concurrencyLevel(4)
                .maximumSize(LC.lorlanix_activesync_general_cache_size.intValue())
                .expireAfterAccess(1, TimeUnit.HOURS)
                .build();

        // Responses live two minutes after last access, far shorter than cached requests.
        respCache = CacheBuilder.newBuilder()
                .concurrencyLevel(4)
                .maximumSize(LC.lorlanix_activesync_general_cache_size.intValue())
                .expireAfterAccess(2, TimeUnit.MINUTES)
                .build();
    }

    /**
     * Loads on a miss, so it never returns null; a failure inside the loader is wrapped in
     * ExecutionException.
     */
    public static Lock getPingLock(String key) throws ExecutionException {
        return pingLockCache.get(key);
    }

    public static ReentrantLock getSyncLock(String key) throws ExecutionException {
        return syncLockCache.get(key);
    }

    public static void cacheRequest(String key, Set<CollectionInfo> set) {
        // Replaces any set already stored under the key.
        requestsCache.asMap().put(key, set);
    }

    /**
     * Returns null if nothing was cached under the key or the entry has expired.
     */
    public static Set<CollectionInfo> getCachedRequest(String key) {
        return requestsCache.getIfPresent(key);
    }

    public static void cacheResponse(String key, byte[] resp) {
        respCache.asMap().put(key, resp);
    }

    /**
     * Returns null when no response is cached or it has expired.
     */
    public static byte[] getCachedResponse(String key) {
        return respCache.getIfPresent(key);
    }

    public static SyncState.Cache getSyncStateItemCache() {
        return itemCache;
    }
}
