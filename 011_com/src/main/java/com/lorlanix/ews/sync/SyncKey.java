package com.lorlanix.ews.sync;

import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.zimbrasync.commands.InvalidSyncKeyException;

import java.util.UUID;

/**
 * The SyncState string of an EWS folder or item sync, of the form "{token}N". The token is a
 * name-based UUID of the digest source (account, folder, device and, for items, the item type;
 * see SyncUtil.getSyncKeyDigestSource), so a key is good only for the folder and device it was
 * issued for; N is the sync key of the server state that the client holds.
 */
public class SyncKey {
    private final String digestSource;
    private String clientToken;
    private int clientSyncKey = 0;

    /**
     * @param clientKey the client's SyncState: "0" on a first sync, else "{token}N"
     * @param digestSource the digest source of this folder and device
     * @param acceptOtherToken whether a well-formed key whose token was made for another device
     *            is taken anyway, with this device's token in the keys that follow; otherwise
     *            such a key is refused
     */
    public SyncKey(String clientKey, String digestSource, boolean acceptOtherToken) throws InvalidSyncKeyException {
        this.digestSource = digestSource;
        UUID uuid = UUID.nameUUIDFromBytes(digestSource.getBytes());

        if (clientKey.equals("0")) {
            // first sync
            clientToken = uuid.toString();
            return;
        }
        if (!clientKey.matches("\\{\\S+\\}\\d+")) {
            LorlanixLog.ews.warn("SyncKey malformed: " + clientKey);
            throw new InvalidSyncKeyException();
        }
        int lastCurlyBraceIndex = clientKey.lastIndexOf('}');
        clientToken = clientKey.substring(1, lastCurlyBraceIndex);
        if (!clientToken.equals(uuid.toString())) {
            if (!acceptOtherToken) {
                LorlanixLog.ews.debug("SyncKey %s was not issued for %s", clientKey, digestSource);
                throw new InvalidSyncKeyException("uuid not match");
            }
            LorlanixLog.ews.info("SyncKey %s was issued for another device; continuing with %s", clientKey, digestSource);
            clientToken = uuid.toString();
        }
        try {
            clientSyncKey = Integer.parseInt(clientKey.substring(lastCurlyBraceIndex + 1));
        } catch (NumberFormatException e) {
            LorlanixLog.ews.warn("SyncKey error, client key: %s", clientKey, e);
            throw new InvalidSyncKeyException();
        }
    }

    public int getClientSyncKey() {
        return clientSyncKey;
    }

    /**
     * The key the client gets for the server state serverVersion, e.g. "{token}12".
     */
    public String getServerKey(int serverVersion) {
        return "{" + clientToken + "}" + serverVersion;
    }

    @Override public String toString() {
        return "SyncKey[" + "clientSyncKey=" + clientSyncKey + ", digestSource=" + digestSource + "]";
    }
}
