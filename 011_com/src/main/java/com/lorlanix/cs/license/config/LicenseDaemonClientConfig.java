/*
 * Builds an Apache HttpClient whose timeouts, pool sizes, retry count and idle eviction all come
 * from local configuration values read through LC. Each call to getClient creates a new connection
 * pool and client, so a caller that wants pooled connections reused must keep the returned client
 * rather than call again.
 */
package com.lorlanix.cs.license.config;

import com.lorlanix.common.localconfig.LC;

import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class LicenseDaemonClientConfig {

    public static HttpClient getClient() {
        RequestConfig requestConfig = RequestConfig.custom().
                setSocketTimeout(LC.lds_client_socket_timeout_millis.intValue()).
                setConnectTimeout(LC.lds_client_connection_timeout_millis.intValue()).
                setConnectionRequestTimeout(LC.lds_client_connection_request_timeout_millis.intValue()).
                build();
        // Pooled connections live at most 30 seconds, and evictExpiredConnections below closes
        // them in the background once that time passes.
        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(30, TimeUnit.SECONDS);
        connManager.setMaxTotal(LC.lds_client_max_connection.intValue());
        connManager.setDefaultMaxPerRoute(LC.lds_client_max_per_route.intValue());

        // The true flag lets a request be retried even after it was fully sent.
        DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(LC.lds_client_max_retries.intValue(), true);
        return HttpClients.custom().setDefaultRequestConfig(requestConfig)
                .setConnectionManager(connManager)
                .setRetryHandler(retryHandler)
                .evictIdleConnections(LC.lds_client_max_idle_time_seconds.intValue(), TimeUnit.SECONDS)
                .evictExpiredConnections()
                .build();
    }
}
