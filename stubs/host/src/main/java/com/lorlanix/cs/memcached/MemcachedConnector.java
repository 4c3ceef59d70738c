// Stand-in for the host server's memcached connection: this server has no memcached servers
// configured, so it is never connected and has no client.
package com.lorlanix.cs.memcached;

public final class MemcachedConnector {

    /** A client of the memcached servers: values by key. */
    public interface Client {
        void put(String key, Object value, boolean waitForAck);

        Object get(String key);
    }

    private MemcachedConnector() {
    }

    public static boolean isConnected() {
        return false;
    }

    /** The client of the memcached servers, or null when not connected. */
    public static Client getClient() {
        return null;
    }
}
