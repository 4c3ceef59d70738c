package com.lorlanix.zimbrasync.commands;

import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.MailServiceException;
import com.lorlanix.cs.mailbox.Metadata;
import com.lorlanix.cs.memcached.MemcachedConnector;

/**
 * Keeps the cached part of the sync states in the server's memcached servers, so that every
 * mailbox server of the deployment sees the same; used when memcached is connected.
 */
public class MemcachedSyncStateItemCache implements SyncState.Cache {

    @Override
    public void put(String key, String encoded) {
        try {
            MemcachedConnector.getClient().put(key, encoded, false);
        } catch (Exception e) {
            LorlanixLog.sync.warn("failed to put to memcached with key %s", key, e);
        }
    }

    /**
     * Never returns null. A missing key, a memcached failure or unparseable cached text yields
     * empty Metadata, and the failure is logged.
     */
    @Override
    public Metadata get(String key) {
        Object cached = null;
        try {
            cached = MemcachedConnector.getClient().get(key);
        } catch (Exception e) {
            LorlanixLog.sync.warn("failed to get from memcached with key %s", key, e);
        }
        try {
            return cached == null ? new Metadata() : new Metadata(cached.toString());
        } catch (MailServiceException e) {
            LorlanixLog.sync.warn("failed to get from cache with key %s", key, e);
            return new Metadata();
        }
    }
}
