/*
 * Keeps encoded sync state strings in the shared Ehcache instance and turns them back into
 * Metadata when read.
 */
package com.lorlanix.zimbrasync.commands;

import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.MailServiceException;
import com.lorlanix.cs.mailbox.Metadata;
import com.lorlanix.cs.util.EhcacheManager;

import org.ehcache.Cache;

public class EhcacheSyncStateItemCache implements SyncState.Cache {
    private final Cache<String, String> cache = EhcacheManager.getInstance().getSyncStateEhcache();

    @Override
    public void put(String key, String encoded) {
        cache.put(key, encoded);
    }

    @Override
    public Metadata get(String key) {
        // A missing key and a string that fails to parse both give an empty Metadata, so get never
        // returns null.
        String cached = cache.get(key);
        try {
            return cached == null ? new Metadata() : new Metadata(cached);
        } catch (MailServiceException e) {
            LorlanixLog.sync.warn("failed to get from cache with key %s", key, e);
            return new Metadata();
        }
    }
}
