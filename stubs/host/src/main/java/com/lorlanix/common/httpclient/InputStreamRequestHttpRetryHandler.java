// Stand-in for the host server's retry handler: retries a request only when its body can be sent again.
package com.lorlanix.common.httpclient;

import java.io.IOException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

public class InputStreamRequestHttpRetryHandler extends DefaultHttpRequestRetryHandler {

    @Override
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        Object request = HttpClientContext.adapt(context).getRequest();
        if (request instanceof HttpEntityEnclosingRequest) {
            org.apache.http.HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
            if (entity != null && !entity.isRepeatable()) {
                return false;
            }
        }
        return super.retryRequest(exception, executionCount, context);
    }
}
