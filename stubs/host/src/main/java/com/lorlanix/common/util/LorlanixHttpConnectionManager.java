// Stand-in for the host server's HTTP connection manager: one pool for the server's own requests.
package com.lorlanix.common.util;

import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public final class LorlanixHttpConnectionManager {

    private static final LorlanixHttpConnectionManager INTERNAL = new LorlanixHttpConnectionManager();

    private final PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager();

    private LorlanixHttpConnectionManager() {
    }

    public static LorlanixHttpConnectionManager getInternalHttpConnMgr() {
        return INTERNAL;
    }

    /** A client builder on the shared pool; the clients it builds leave the pool open. */
    public HttpClientBuilder getDefaultHttpClient() {
        return HttpClients.custom().setConnectionManager(pool).setConnectionManagerShared(true);
    }
}
