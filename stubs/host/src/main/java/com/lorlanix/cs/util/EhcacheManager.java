// Stand-in for the host server's Ehcache manager: the local heap cache of ActiveSync sync states,
// as many entries as lorlanix_activesync_general_cache_size.
package com.lorlanix.cs.util;

import com.lorlanix.common.localconfig.LC;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;

public final class EhcacheManager {

    private static final String SYNC_STATE_CACHE = "sync-state";
    private static EhcacheManager instance;

    private final CacheManager cacheManager;

    private EhcacheManager() {
        cacheManager = CacheManagerBuilder.newCacheManagerBuilder()
                .withCache(SYNC_STATE_CACHE, CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class,
                        String.class, ResourcePoolsBuilder.heap(LC.lorlanix_activesync_general_cache_size.intValue())))
                .build(true);
    }

    public static synchronized EhcacheManager getInstance() {
        if (instance == null) {
            instance = new EhcacheManager();
        }
        return instance;
    }

    public Cache<String, String> getSyncStateEhcache() {
        return cacheManager.getCache(SYNC_STATE_CACHE, String.class, String.class);
    }
}
