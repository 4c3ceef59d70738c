/*
 * Checks a client sync key of the form "{token}number" for one mailbox folder and one device, and
 * builds the keys sent back to the client. The token is a name-based UUID of
 * "accountId:folderId:deviceId", so the same account, folder and device always produce the same
 * token. A key of "0" starts a first sync. Any other key must carry that token, or a deprecated
 * token that also includes a current or previous mailbox id. An accepted deprecated token is
 * switched to the new format, and the folder is recorded in the account's converted-folder list so
 * that the old token is refused afterwards. Every rejection surfaces as InvalidSyncKeyException.
 */
package com.lorlanix.zimbrasync.commands;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.cs.mailbox.Mailbox;
import com.lorlanix.cs.mailbox.Metadata;
import com.lorlanix.cs.mailbox.MetadataList;

import java.util.UUID;

public class SyncKey {
    private final Mailbox mbox;
    private String digestSource;
    private String clientToken;
    /**
     * Stays 0 for a "0" key, so isFirstSync reports true in that case.
     */
    private int clientSyncKey = 0;
    private final String deviceId;
    private final int folderId;
    /**
     * Set by isFormatConverted and read by updateConvertedFolders, so the check must run before
     * the update.
     */
    private boolean isDeviceAccessed;
    
    public SyncKey(String clientKey, Mailbox mbox, int folderId, String deviceId) throws InvalidSyncKeyException {
        this.mbox = mbox;
        this.folderId = folderId;
        this.deviceId = deviceId;
        // Computed after folderId and deviceId are assigned, because getDigestSource reads them.
        this.digestSource = getDigestSource();
        
        if(clientKey.equals("0")) {
            // first sync
            clientToken = UUID.nameUUIDFromBytes(digestSource.getBytes()).toString();
        } else {
            // Requires braces around non-whitespace text followed by digits, such as "{abc}12";
            // anything else is rejected before parsing.
            if(!clientKey.matches("\\{\\S+\\}\\d+")) {
                LorlanixLog.sync.warn("SyncKey malformed: "+clientKey+"; resetting device");                
                throw new InvalidSyncKeyException();
            }
            
            // check that {UUID} part belongs to the account
            try {
                // The token is everything between the first character and the last '}'.
                // UUID.fromString throws for a non-UUID token, and that exception is caught below.
                clientToken = clientKey.substring(1, clientKey.lastIndexOf('}'));
                UUID clientUuid = UUID.fromString(clientToken);
                UUID uuid = UUID.nameUUIDFromBytes(digestSource.getBytes());
                if(!uuid.equals(clientUuid)) {
                    // The client may still hold a token in the deprecated format, which also contains
                    // the current or a previous mailbox id (see prev_mbox_ids).
                    // Throws invalid token exception if the folder is already converted
                    if (isFormatConverted()) {
                        throw new InvalidSyncKeyException("uuid not match");
                    }
                    if(isOldTokenCorrect(clientUuid)) {
                        // The client has cached the old token; switch to the current format.
                        clientToken = uuid.toString();                    
                        // Records this folder under the device, so any later key carrying the
                        // deprecated token fails the isFormatConverted check above.
                        updateConvertedFolders();
                    } else {
                        throw new InvalidSyncKeyException("uuid not match");
                    }
                }
                int lastCurlyBraceIndex = clientKey.lastIndexOf('}');
                // For "{…}12" the number is 12. Digits that overflow int throw
                // NumberFormatException, which is caught below.
                clientSyncKey = Integer.parseInt(clientKey.substring(lastCurlyBraceIndex+1));

            } catch (Exception e) {
                // reset the device
                LorlanixLog.sync.warn("SyncKey error, client key: %s; resetting device", clientKey, e);
                // Every failure inside the try, including the "uuid not match" cases above, is
                // replaced by a new InvalidSyncKeyException without a message.
                throw new InvalidSyncKeyException();
            }
        }
    }
    // Check if the old format tokens are already converted
    private boolean isFormatConverted() throws ServiceException {
        // Each entry looks like "device:folder,folder", for example "dev1:5,7".
        String devices[] = mbox.getAccount().getMobileSyncKeyFormatConvertedFolders();
        if (devices != null  && devices.length > 0){
            for(String perDevice : devices) {
                // Entries are matched by prefix, so any entry whose text begins with this deviceId
                // counts as this device's entry.
                if (perDevice.startsWith(deviceId)) {
                    isDeviceAccessed = true;
                    // The text after the first ':' is split on commas. For "dev1:5,7" this gives
                    // "5" and "7"; a non-numeric part throws NumberFormatException.
                    String foldersStr = perDevice.substring(perDevice.indexOf(":")+1);
                    String folders[] = foldersStr.split(",");
                    for (String folder : folders) {
                        int folderId = Integer.parseInt(folder); 
                        if(folderId == this.folderId) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private void updateConvertedFolders() throws ServiceException {
        String devices[] = mbox.getAccount().getMobileSyncKeyFormatConvertedFolders();
        String[] result = null;
        // Without an existing list, the result is a single entry such as "dev1:5".
        if (devices == null) {
            result = new String[1];
            result[0] = deviceId+":"+folderId;
        } else {
            // For a device already present, the folder is appended to its entry, for example
            // "dev1:5" becoming "dev1:5,7"; other entries are copied unchanged.
            if (isDeviceAccessed) {
                result = new String[devices.length];
                int index = 0;
                for(String perDevice : devices) {
                    if (perDevice.startsWith(deviceId)) {
                        result[index++] = perDevice + ","+folderId;
                    } else {
                        result[index++] = perDevice;
                    }
                }
            } else {
                // For an unseen device, a new "device:folder" entry is added after the existing
                // ones.
                result = new String[devices.length+1];
                System.arraycopy(devices, 0, result, 0, devices.length);
                result[devices.length] = deviceId+":"+folderId;
            }
        }        
        // The whole array is written back, replacing the account's previous value.
        mbox.getAccount().setMobileSyncKeyFormatConvertedFolders(result);
    }

    
    // Checks the client UUID against deprecated tokens built from the current and previous mbox IDs
    private boolean isOldTokenCorrect(UUID clientUuid) throws ServiceException {
        int mid = mbox.getId();
        // The current mailbox id is tried first, then each id listed in the "prev_mbox_ids"
        // config.
        UUID uuid = UUID.nameUUIDFromBytes(getDeprecatedDigestSource(mid).getBytes());
        if (clientUuid.equals(uuid)) {
            return true;
        } else {
            Metadata md = mbox.getConfig(null, "prev_mbox_ids");
            if (md != null) {
                MetadataList mdList = md.getList("prev_mbox_ids");                
                if (mdList !=null && !mdList.isEmpty()) {
                    for (int i = 0 ; i < mdList.size(); i++) {
                        int mboxId = mdList.getInt(i);
                        // The current id is skipped here because it was already tried above.
                        if (mboxId != mid) {
                            uuid = UUID.nameUUIDFromBytes(getDeprecatedDigestSource(mboxId).getBytes());
                            if (clientUuid.equals(uuid)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
    
    private String getDeprecatedDigestSource(int mboxId) {
        StringBuilder key = new StringBuilder();
        // Unlike getDigestSource, the mailbox id sits between account and folder, for example
        // "acct:12:5:dev1" against "acct:5:dev1".
        key.append(mbox.getAccountId()).append(':').append(mboxId).append(':').append(folderId).append(':').append(deviceId);
        return key.toString();
    }
    
    private String getDigestSource() {
        StringBuilder key = new StringBuilder();
        key.append(mbox.getAccountId()).append(':').append(folderId).append(':').append(deviceId);
        return key.toString();
    }
    
    public int getClientSyncKey() {
        return clientSyncKey;
    }
    
    public boolean isFirstSync() {
        // True for any key whose parsed number is 0, including "{token}0", not only for the
        // literal key "0".
        return clientSyncKey == 0;
    }

    public String getServerKey(int serverVersion) {
        // The check runs only when assertions are enabled.
        assert(serverVersion >= clientSyncKey);
        StringBuilder sb = new StringBuilder();
        // Reuses the validated or converted token; for example, token "t" with version 8 gives
        // "{t}8".
        sb.append("{").append(clientToken).append("}").append(serverVersion);
        return sb.toString();
    }
    
    public String getSyncKeyPrefix() {
        return "{"+clientToken+"}";
    }

    @Override public String toString() {
        return "SyncKey[" + "clientSyncKey=" + clientSyncKey + "]";
    }
}
