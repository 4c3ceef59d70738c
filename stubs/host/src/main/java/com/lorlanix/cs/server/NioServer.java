// Stand-in for the host server's NIO protocol servers: the filters that extensions add to a server
// kind, which the server puts in front of each session it opens.
package com.lorlanix.cs.server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.core.filterchain.IoFilter;

public abstract class NioServer {

    private static final Map<Class<? extends NioServer>, List<IoFilter>> FILTERS = new ConcurrentHashMap<>();

    public static void addFilter(Class<? extends NioServer> serverClass, IoFilter filter) {
        FILTERS.computeIfAbsent(serverClass, c -> new CopyOnWriteArrayList<>()).add(filter);
    }

    public static List<IoFilter> getFilters(Class<? extends NioServer> serverClass) {
        return FILTERS.getOrDefault(serverClass, new CopyOnWriteArrayList<>());
    }
}
