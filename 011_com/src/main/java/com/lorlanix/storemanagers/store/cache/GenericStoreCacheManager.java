package com.lorlanix.storemanagers.store.cache;

import com.lorlanix.cs.store.external.ExternalBlobCache;

/**
 * Holds the one local cache of external blobs that every GenericStoreManager reads through.
 */
public class GenericStoreCacheManager {

    /** How many blobs the cache keeps before it drops the least recently used. */
    private static final int MAX_CACHED_BLOBS = 1000;

    private static final GenericStoreCacheManager INSTANCE = new GenericStoreCacheManager();

    private final ExternalBlobCache localCache = new ExternalBlobCache(MAX_CACHED_BLOBS);

    private GenericStoreCacheManager() {
    }

    public static GenericStoreCacheManager getInstance() {
        return INSTANCE;
    }

    public ExternalBlobCache getLocalCache() {
        return localCache;
    }
}
