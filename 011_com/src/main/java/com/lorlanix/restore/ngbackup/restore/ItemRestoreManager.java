/*
 * Dispatches item restores to handlers stored by type string. registerHandlers must run before
 * restore, or no handler will be found.
 */
package com.lorlanix.restore.ngbackup.restore;

import com.lorlanix.restore.ngbackup.backup.Item;
import com.lorlanix.restore.ngbackup.restore.status.NgRestoreSessionStatus;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ItemRestoreManager {

    /**
     * The synchronized wrapper makes each single get and put atomic, but not the check-and-call
     * sequence in restore.
     */
    final Map<String, ItemRestorationHandler> handlers = Collections.synchronizedMap(new HashMap<>());

    public void restore(String accountName,
                        String bucketName,
                        Item item,
                        NgRestoreSessionStatus.AccountSessionStatus accountSessionStatus) {
        // If no handler is registered for bucketName, or the factory returned null for it, get
        // yields null and this call throws NullPointerException.
        handlers.get(bucketName).restoreItem(accountName, item, accountSessionStatus);
    }

    public void register(String type, ItemRestorationHandler handler) {
        // Registering the same type again replaces the earlier handler.
        handlers.put(type, handler);
    }

    public void registerHandlers() {
        // Every ItemType is registered under its getType() string, so the bucket names passed to
        // restore must match those strings. Types the factory does not know are stored with a null
        // handler.
        for (ItemType itemType : ItemType.values()) {
            // Find Handler for restoring items
            register(itemType.getType(), ItemRestorationHandlerFactory.getRestorationHandler(itemType));
        }
    }
}
