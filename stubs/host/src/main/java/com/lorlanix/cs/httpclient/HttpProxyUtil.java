// Stand-in for the host server's proxy setup: uses the JVM's http.proxyHost/http.proxyPort when set.
package com.lorlanix.cs.httpclient;

import org.apache.commons.httpclient.HttpClient;

public final class HttpProxyUtil {

    private HttpProxyUtil() {
    }

    public static void configureProxy(HttpClient client) {
        String host = System.getProperty("http.proxyHost");
        if (host != null && !host.isEmpty()) {
            client.getHostConfiguration().setProxy(host, Integer.getInteger("http.proxyPort", 80));
        }
    }

    public static void configureProxy(org.apache.http.impl.client.HttpClientBuilder clientBuilder) {
        String host = System.getProperty("http.proxyHost");
        if (host != null && !host.isEmpty()) {
            clientBuilder.setProxy(new org.apache.http.HttpHost(host, Integer.getInteger("http.proxyPort", 80)));
        }
    }
}
