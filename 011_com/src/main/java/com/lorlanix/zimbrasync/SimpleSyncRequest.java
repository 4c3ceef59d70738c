/*
 * Adapts a servlet request to SyncRequest. Command, user, device, item and attachment fields come
 * from query parameters; the policy key, protocol version, multipart flag and user agent come from
 * headers; and the body and its length pass straight through.
 */
package com.lorlanix.zimbrasync;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

public class SimpleSyncRequest implements SyncRequest {

    private HttpServletRequest req;

    public SimpleSyncRequest(HttpServletRequest req) {
        this.req = req;
    }

    @Override
    public String getAcceptMultiPart() {
        return req.getHeader("MS-ASAcceptMultiPart");
    }

    @Override
    public String getAttachmentName() {
        return req.getParameter("AttachmentName");
    }

    @Override
    public String getCmd() {
        return req.getParameter("Cmd");
    }

    @Override
    public String getCollectionId() {
        // No source exists here for the collection id or name, so both always return null.
        return null;
    }

    @Override
    public String getCollectionName() {
        return null;
    }

    @Override
    public int getContentLength() {
        // The servlet API returns -1 when the length is unknown.
        return req.getContentLength();
    }

    @Override
    public String getDeviceId() {
        return req.getParameter("DeviceId");
    }

    @Override
    public String getDeviceType() {
        return req.getParameter("DeviceType");
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return req.getInputStream();
    }

    @Override
    public String getItemId() {
        return req.getParameter("ItemId");
    }

    @Override
    public String getPolicyKey() {
        return req.getHeader("X-MS-PolicyKey");
    }

    @Override
    public String getProtocolVersion() {
        return req.getHeader("MS-ASProtocolVersion");
    }

    @Override
    public String getSaveInSent() {
        return req.getParameter("SaveInSent");
    }

    @Override
    public String getUser() {
        return req.getParameter("User");
    }

    @Override
    public String getInstanceId() {
        // The instance id is read from the Occurrence query parameter.
        return req.getParameter("Occurrence");
    }

    @Override
    public String getUserAgent() {
        return req.getHeader("User-Agent");
    }
}
