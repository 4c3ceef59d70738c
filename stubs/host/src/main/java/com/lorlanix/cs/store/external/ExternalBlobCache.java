// Stand-in for the host server's local cache of external blobs: the bytes last read, by locator.
package com.lorlanix.cs.store.external;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds at most maxEntries blobs in memory by locator, evicting the least recently used.
 */
public class ExternalBlobCache {

    private final Map<String, byte[]> blobs;

    public ExternalBlobCache(int maxEntries) {
        blobs = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
                return size() > maxEntries;
            }
        });
    }

    public byte[] get(String locator) {
        return blobs.get(locator);
    }

    public void put(String locator, byte[] content) {
        blobs.put(locator, content);
    }

    public void remove(String locator) {
        blobs.remove(locator);
    }
}
