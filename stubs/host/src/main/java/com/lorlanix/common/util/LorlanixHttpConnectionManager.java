// Stand-in for the host server's HTTP connection managers: one pool for the server's own requests,
// one for its requests to outside services.
package com.lorlanix.common.util;

import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public final class LorlanixHttpConnectionManager {

    private static final LorlanixHttpConnectionManager INTERNAL = new LorlanixHttpConnectionManager();
    private static final LorlanixHttpConnectionManager EXTERNAL = new LorlanixHttpConnectionManager();

    private final PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager();

    private LorlanixHttpConnectionManager() {
    }

    public static LorlanixHttpConnectionManager getInternalHttpConnMgr() {
        return INTERNAL;
    }

    /** The pool for the server's requests to outside services. */
    public static LorlanixHttpConnectionManager getExternalHttpConnMgr() {
        return EXTERNAL;
    }

    /** A client builder on the shared pool; the clients it builds leave the pool open. */
    public HttpClientBuilder getDefaultHttpClient() {
        return HttpClients.custom().setConnectionManager(pool).setConnectionManagerShared(true);
    }

    public HttpClientBuilder newHttpClient() {
        return getDefaultHttpClient();
    }
}
