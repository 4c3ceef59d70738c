// Stand-in for the OpenIO SDS client's object description: its address and size.
package io.openio.sds.models;

public class ObjectInfo {

    private final OioUrl url;
    private final long size;

    public ObjectInfo(OioUrl url, long size) {
        this.url = url;
        this.size = size;
    }

    public OioUrl url() {
        return url;
    }

    @Override
    public String toString() {
        return "ObjectInfo{url=" + url + ", size=" + size + "}";
    }
}
