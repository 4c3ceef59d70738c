// Stand-in for the host server's LRU map: a map of at most maxSize entries that drops the one used
// longest ago, telling willRemove of it.
package com.lorlanix.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int maxSize;

    public LruMap(int maxSize) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        if (size() > maxSize) {
            willRemove(eldest.getKey(), eldest.getValue());
            return true;
        }
        return false;
    }

    /** Called with the entry that is about to be dropped. */
    protected void willRemove(K key, V value) {
    }
}
