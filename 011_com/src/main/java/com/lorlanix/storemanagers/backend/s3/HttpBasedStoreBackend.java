/*
 * Carries out the store operations over HTTP. For each one the subclass builds the request for a
 * location, and this class runs it with the shared client, reads the status code and turns an
 * unexpected status into an IOException. Get hands back the open response body. Delete, store and
 * verify go through executeAndRelease, which drains the body and releases the connection before
 * the status is checked. Storing from a path streams the file through the stream-based store.
 */
package com.lorlanix.storemanagers.backend.s3;

import com.lorlanix.common.httpclient.HttpClientUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.storemanagers.backend.StoreBackend;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;

/**
 * A store reached over HTTP: a subclass gives the request for each operation on a location, this
 * class sends it and reads the answer.
 */
public abstract class HttpBasedStoreBackend extends StoreBackend {

    protected HttpClient defaultClient;

    public HttpBasedStoreBackend(HttpClient defaultClient) {
        this.defaultClient = defaultClient;
    }

    public abstract HttpDelete getDelete(String location) throws IOException;

    public abstract HttpGet getGet(String location) throws IOException;

    public abstract HttpPut getStore(String location) throws IOException;

    public abstract HttpHead getVerify(String location) throws IOException;

    /**
     * The body of a store request: the stream's next size bytes.
     */
    protected InputStreamEntity prepareHttpEntity(InputStream inputStream, long size) {
        return new InputStreamEntity(inputStream, size);
    }

    /**
     * The content of the blob; closing the stream gives the connection back.
     */
    @Override
    public InputStream get(String location) throws IOException {
        HttpGet get = getGet(location);
        HttpResponse response = execute(get);
        int status = response.getStatusLine().getStatusCode();
        // Only 200 counts as success; on any other status the body is drained and the connection
        // released here, because the caller gets no stream to close.
        if (status != 200) {
            EntityUtils.consumeQuietly(response.getEntity());
            get.releaseConnection();
            throw new IOException("Could not get object: " + status + ": " + response.getStatusLine().getReasonPhrase());
        }
        return response.getEntity().getContent();
    }

    @Override
    public void delete(String location) throws IOException {
        HttpDelete delete = getDelete(location);
        int status = executeAndRelease(delete);
        LorlanixLog.smLog.debug("delete object: %s: %d", delete.getURI(), status);
        // 200, 202 and 204 all mean the delete was accepted; anything else, 404 included, throws.
        if (status != 200 && status != 202 && status != 204) {
            throw new IOException("Could not delete object: " + status);
        }
    }

    @Override
    public void store(Path path, String location, String contentType) throws IOException {
        // Try-with-resources closes the file once the upload has finished or failed; the file's
        // size becomes the entity length.
        try (InputStream inputStream = Files.newInputStream(path)) {
            store(inputStream, location, Files.size(path), contentType);
        }
    }

    @Override
    public void store(InputStream inputStream, String location, long size, String contentType) throws IOException {
        HttpPut put = getStore(location);
        InputStreamEntity entity = prepareHttpEntity(inputStream, size);
        entity.setContentType(contentType);
        put.setEntity(entity);
        int status = executeAndRelease(put);
        LorlanixLog.smLog.debug("store object: %s: %d", put.getURI(), status);
        // Success is 200, 201 or 204; the request has already been released by this point, so
        // throwing here leaves no connection held.
        if (status != 200 && status != 201 && status != 204) {
            throw new IOException("Could not create object: " + status);
        }
    }

    @Override
    public boolean verify(String location, String opaque) throws IOException {
        // A status other than 200, such as 404, yields false instead of an exception; the opaque
        // value is not used.
        return executeAndRelease(getVerify(location)) == 200;
    }

    private int executeAndRelease(HttpRequestBase request) throws IOException {
        try {
            HttpResponse response = execute(request);
            // Draining the body before the release lets the client reuse the connection; the
            // finally block releases it even when execute throws.
            EntityUtils.consumeQuietly(response.getEntity());
            return response.getStatusLine().getStatusCode();
        } finally {
            request.releaseConnection();
        }
    }

    private HttpResponse execute(HttpRequestBase request) throws IOException {
        try {
            return HttpClientUtil.executeMethod(defaultClient, request);
        } catch (HttpException e) {
            // Wraps the client's protocol error so that every operation throws only IOException.
            throw new IOException(e);
        }
    }
}
