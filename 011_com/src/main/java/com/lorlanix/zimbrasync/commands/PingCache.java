/*
 * Caches per-device Ping settings (a heartbeat interval and a map of subscribed folder ids to
 * collection class names) in one static LRU map shared across mailboxes and threads. Reads go
 * through get, which returns a cached entry or loads the mailbox config stored under the device's
 * Ping key and caches it. update writes the config and replaces the cached entry only when the new
 * values differ from the cached ones. The singleton registers with LorlanixPerf so cache size and
 * hit rate are reported, and flushCache empties the map.
 */
package com.lorlanix.zimbrasync.commands;

import com.lorlanix.common.localconfig.LC;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.stats.Counter;
import com.lorlanix.common.stats.HitRateCounter;
import com.lorlanix.common.stats.RealtimeStatsCallback;
import com.lorlanix.common.util.LruMap;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.account.CacheExtension;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Metadata;
import com.lorlanix.cs.mailbox.OperationContext;
import com.lorlanix.cs.stats.LorlanixPerf;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache Ping command's stuff
 */
public final class PingCache extends CacheExtension 
                             implements RealtimeStatsCallback {

    private static final String HEARTBEAT_INTERVAL = "TTL";
    private static final String FOLDER_LIST = "FLD";
    private static final String RTS_MOBILE_PING_CACHE_SIZE = "mobile_ping_cache_size";
    private static final String RTS_MOBILE_PING_CACHE_HIT_RATE = "mobile_ping_cache_hit_rate";

    /**
     * Cache entry with Ping non-indexed metadata
     */
    private static class PingCacheEntry {
        private int heartBeatInterval;
        private final Map</*folderId*/Integer, String> subscribingFolders = new HashMap<Integer, String>();

        /**
         * A null Metadata, as when nothing is stored yet, yields an entry with heartbeat 0 and no
         * folders; a missing heartbeat also reads as 0. Folder keys are read as strings and parsed
         * back to ints, so a non-numeric key throws NumberFormatException.
         */
        PingCacheEntry(Metadata md) throws ServiceException {
            if (md != null) {
                heartBeatInterval = (int) md.getLong(HEARTBEAT_INTERVAL, 0);
                Metadata fld = md.getMap(FOLDER_LIST);
                if (fld != null) {
                    for (String folderIdStr : fld.asMap().keySet()) {
                        subscribingFolders.put(Integer.parseInt(folderIdStr), (String) fld.asMap().get(folderIdStr));
                    }
                }
            }
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("HBI: ").append(heartBeatInterval);
            builder.append(", folders: ").append(subscribingFolders);
            return builder.toString();
        }
    }

    /**
     * In-memory cache with chosen replacement policy
     */
    private static Map<String, PingCacheEntry> cache = Collections.synchronizedMap(new LruMap<String, PingCacheEntry>
            (LC.lorlanix_activesync_general_cache_size.intValue()) {
        private static final long serialVersionUID = -8507933045804903651L;

        // Eviction only logs, and the entry is reloaded from mailbox config on the next get.
        // Capacity comes from the ActiveSync general cache size setting, and the synchronizedMap
        // wrapper makes each single map call atomic.
        @Override
        protected void willRemove(String key, PingCacheEntry value) {
            LorlanixLog.sync.debug("PingCache evicted entry " + key + "=" + value);
        }
    });

    private static PingCache instance = new PingCache();

    /**
     * Each lookup in get records 100 for a hit or 0 for a miss, so the average reads as a
     * percentage; three hits and one miss average to 75.
     */
    private static Counter hitRate = new HitRateCounter();

    /**
     * Private, so the static instance is the only one, and it registers its stats when the class
     * loads.
     */
    private PingCache() {
        LorlanixPerf.addStatsCallback(this);
        LorlanixPerf.addRealtimeStatName(RTS_MOBILE_PING_CACHE_SIZE, "Mobile Ping metadata cache size");
        LorlanixPerf.addRealtimeStatName(RTS_MOBILE_PING_CACHE_HIT_RATE, "Mobile Ping metadata cache hit rate");
    }

    public static PingCache getInstance() {
        return instance;
    }

    /**
     * Get cache entry. If not found, fetch from DB and put in cache.
     * @param mbox
     * @param octxt
     * @param deviceId
     * @return cache entry, might be empty but not null
     * @throws ServiceException
     */
    private static PingCacheEntry get(Mailbox mbox, OperationContext octxt, String deviceId) throws ServiceException {
        // The key carries the mailbox id as well as the device id because the cache is static and
        // shared, while the stored config lives per mailbox.
        String key = getCacheKey(mbox.getId(), deviceId);
        PingCacheEntry cacheEntry = cache.get(key);
        if (cacheEntry != null) {
            hitRate.increment(100);
            return cacheEntry;
        }

        Metadata md = mbox.getConfig(octxt, getMailboxPingKey(deviceId));
        // When getConfig returns null the empty entry is still cached, so later calls skip the
        // config read until eviction or flush.
        cacheEntry = new PingCacheEntry(md);
        cache.put(key, cacheEntry);
        LorlanixLog.sync.debug("PingCache retrieved metadata from DB, %s", cacheEntry);
        hitRate.increment(0);
        return cacheEntry;
    }

    public static int getHeartBeatInterval(Mailbox mbox, OperationContext octxt, String deviceId) throws ServiceException {
        return get(mbox, octxt, deviceId).heartBeatInterval;
    }

    public static Map<Integer, String> getSubscribingFolders(Mailbox mbox, OperationContext octxt, String deviceId) throws ServiceException {
        // Returns the cached entry's own map rather than a copy, so every caller for this key sees
        // the same instance.
        return get(mbox, octxt, deviceId).subscribingFolders;
    }

    public static void update(Mailbox mbox, OperationContext octxt, String deviceId, int newHbi,
            Map<Integer, CollectionSync.CollectionClass> newFolders) throws ServiceException {
        String key = getCacheKey(mbox.getId(), deviceId);
        // Reads the map directly instead of through get, so with no cached entry isMetadataChanged
        // reports a change and the config is written without first reading the stored value.
        PingCacheEntry cacheItem = cache.get(key);
        if (isMetadataChanged(cacheItem, newHbi, newFolders)) {
            Metadata md = new Metadata();
            md.put(HEARTBEAT_INTERVAL, (long) newHbi);
            Map<Integer, String> folders = new HashMap<Integer, String>();
            if (newFolders != null && !newFolders.isEmpty()) {
                for (int folderId : newFolders.keySet())
                    folders.put(folderId, newFolders.get(folderId).name());
            }
            md.put(FOLDER_LIST, new Metadata(folders));

            mbox.setConfig(octxt, getMailboxPingKey(deviceId), md);

            // Rebuilt from the just-written Metadata with the same parsing as a load, so the
            // cached form matches the stored one.
            PingCacheEntry newItem = new PingCacheEntry(md);
            cache.put(key, newItem);

            LorlanixLog.sync.debug("PingCache persisted metadata into DB, %s", newItem);
        }
    }

    private static boolean isMetadataChanged(PingCacheEntry cacheItem,
                                             int newHbi,
                                             Map<Integer, CollectionSync.CollectionClass> newFolders) {

        // Only folder ids are compared, not class names. Cached {5, 7} against new {5, 9} has
        // equal size but 9 is missing, so it counts as changed; against {7, 5} it does not.
        if (cacheItem == null || cacheItem.heartBeatInterval != newHbi) return true;
        boolean result = false;
        if (newFolders == null || newFolders.size() != cacheItem.subscribingFolders.size()) return true;
        for (int folderId: newFolders.keySet()) {
            if (!cacheItem.subscribingFolders.containsKey(folderId)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private static String getCacheKey(int mboxId, String deviceId) {
        StringBuilder builder = new StringBuilder();
        // Mailbox 42 with device abc gives 42:abc:Ping, while the config key inside that mailbox
        // is abc:Ping.
        builder.append(mboxId).append(":").append(deviceId).append(":Ping");
        return builder.toString();
    }

    private static String getMailboxPingKey(String deviceId) {
        return deviceId + ":Ping";
    }

    @Override
    public void flushCache() throws ServiceException {
        LorlanixLog.sync.info("PingCache size: %d, to be flushed", cache.size());
        cache.clear();
        LorlanixLog.sync.info("PingCache was flushed");
    }

    @Override
    public Map<String, Object> getStatData() {
        Map<String, Object> result = new HashMap<String, Object>(2);
        result.put(RTS_MOBILE_PING_CACHE_SIZE, cache.size());
        result.put(RTS_MOBILE_PING_CACHE_HIT_RATE, hitRate.getAverage());
        return result;
    }
}
