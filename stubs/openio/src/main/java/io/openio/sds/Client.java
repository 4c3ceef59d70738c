// Stand-in for the OpenIO SDS client: puts, describes, reads and deletes objects.
package io.openio.sds;

import io.openio.sds.models.ObjectInfo;
import io.openio.sds.models.OioUrl;

import java.io.InputStream;
import java.util.Map;

public interface Client {

    /** Stores the next size bytes of data at the url, making its container if there is none. */
    ObjectInfo putObject(OioUrl url, Long size, InputStream data, Map<String, String> properties,
            RequestContext reqCtx);

    ObjectInfo getObjectInfo(OioUrl url);

    InputStream downloadObject(ObjectInfo info);

    void deleteObject(OioUrl url, RequestContext reqCtx);
}
