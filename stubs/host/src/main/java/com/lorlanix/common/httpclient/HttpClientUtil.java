// Stand-in for the host server's HTTP client helper.
package com.lorlanix.common.httpclient;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;

public final class HttpClientUtil {

    private HttpClientUtil() {
    }

    public static int executeMethod(HttpClient client, HttpMethod method) throws IOException {
        // This stub hands the method straight to the client, unlike the host server's helper,
        // which first applies its configured proxy settings.
        return client.executeMethod(method);
    }

    public static org.apache.http.HttpResponse executeMethod(org.apache.http.client.HttpClient client,
            org.apache.http.client.methods.HttpRequestBase request) throws IOException, org.apache.http.HttpException {
        return client.execute(request);
    }
}
