package com.lorlanix.storemanagers.backend;

import com.lorlanix.storemanagers.common.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

/**
 * A store that keeps blobs by location: what is stored at a location is read, checked and deleted
 * by that same location.
 */
public abstract class StoreBackend {

    public abstract InputStream get(String location) throws IOException;

    public abstract void delete(String location) throws IOException;

    public abstract void store(Path path, String location, String contentType) throws IOException;

    public abstract void store(InputStream inputStream, String location, long size, String contentType)
            throws IOException;

    /**
     * Stores the stream as application/octet-stream.
     */
    public void store(InputStream inputStream, String location, long size) throws IOException {
        store(inputStream, location, size, Constants.CONTENT_TYPE_APPLICATION_OCTET_STREAM);
    }

    /**
     * Whether the blob at the location is there.
     *
     * @param opaque a value of the store's own for the check, if it has one
     */
    public abstract boolean verify(String location, String opaque) throws IOException;

    /**
     * Whether the volume asks for its blobs to be compressed.
     */
    public boolean compressBlobs() {
        return false;
    }
}
