// Stand-in for the host server's cache extensions: the caches that the program registers by name,
// each of which can be flushed.
package com.lorlanix.cs.account;

import com.lorlanix.common.service.ServiceException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CacheExtension {

    private static final Map<String, CacheExtension> EXTENSIONS = new ConcurrentHashMap<>();

    public static void register(String name, CacheExtension extension) {
        EXTENSIONS.put(name, extension);
    }

    public abstract void flushCache() throws ServiceException;
}
