package com.lorlanix.ews.sync;

import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.ews.auth.AuthUtil;

import javax.xml.ws.handler.MessageContext;

import org.apache.cxf.jaxws.context.WrappedMessageContext;
import org.apache.cxf.phase.PhaseInterceptorChain;

/**
 * The device and sync key helpers of the EWS folder and item syncs. An EWS client names no device:
 * its device is the client program, the User-Agent of its requests as AuthUtil.getUserAgent
 * shortens it, and the sync states of a mailbox are kept per device.
 */
public final class SyncUtil {

    private SyncUtil() {
    }

    /**
     * The device of the request that this thread serves, whose SyncState clientKey is. The key
     * itself does not name it (its token is a digest, see SyncKey), so a client whose User-Agent
     * changed sends keys of another device; the callers look for that device's earlier id.
     */
    public static String getDeviceId(String clientKey) {
        MessageContext mc = new WrappedMessageContext(PhaseInterceptorChain.getCurrentMessage(),
            MessageContext.Scope.APPLICATION);
        return AuthUtil.getUserAgent(mc);
    }

    /**
     * What the token of a folder hierarchy sync key is made from: "account:folder:device".
     */
    public static String getSyncKeyDigestSource(String folderId, Mailbox mbox, String deviceId) {
        StringBuilder key = new StringBuilder();
        key.append(mbox.getAccountId()).append(':').append(folderId).append(':').append(deviceId);
        return key.toString();
    }

    /**
     * What the token of a folder item sync key is made from: "account:folder:device:type", so
     * the key of one folder and device is not good for another.
     */
    public static String getSyncKeyDigestSource(String folderId, Mailbox mbox, String deviceId, String type) {
        return getSyncKeyDigestSource(folderId, mbox, deviceId) + ':' + type;
    }
}
