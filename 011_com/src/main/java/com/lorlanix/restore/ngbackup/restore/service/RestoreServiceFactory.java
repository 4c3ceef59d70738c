/*
 * Maps an item type to a new RestoreService on each call: MESSAGE and DOCUMENT each get their own
 * service, and any other type, including null, gets null.
 */
package com.lorlanix.restore.ngbackup.restore.service;

import com.lorlanix.restore.ngbackup.restore.ItemType;
import com.lorlanix.restore.ngbackup.restore.service.impl.DocumentRestoreService;
import com.lorlanix.restore.ngbackup.restore.service.impl.MessageRestoreService;

public class RestoreServiceFactory {

    public static RestoreService getService(ItemType itemType) {
        RestoreService service = null;
        if (ItemType.MESSAGE.equals(itemType)) {
            service = new MessageRestoreService();
        } else if (ItemType.DOCUMENT.equals(itemType)) {
            service = new DocumentRestoreService();
        }
        return service;
    }
}
