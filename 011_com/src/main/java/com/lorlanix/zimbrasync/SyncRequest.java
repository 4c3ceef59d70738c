/*
 * Accessors for one incoming sync request's user, command, device, protocol and item fields plus
 * its body stream; SimpleSyncRequest fills them from an HTTP request.
 */
package com.lorlanix.zimbrasync;

import java.io.IOException;
import java.io.InputStream;

public interface SyncRequest {

    String getUser();
    String getCmd();
    String getDeviceId();
    String getDeviceType();
    String getPolicyKey();
    String getProtocolVersion();
    String getUserAgent();
    String getAttachmentName();
    String getCollectionId();
    String getCollectionName();
    String getItemId();
    String getSaveInSent();
    String getAcceptMultiPart();
    String getInstanceId();
    int getContentLength();

    InputStream getInputStream() throws IOException;
}
