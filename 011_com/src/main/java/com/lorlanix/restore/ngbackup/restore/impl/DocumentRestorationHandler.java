/*
 * Routes document items to the RestoreService that the factory returns for ItemType.DOCUMENT, a
 * DocumentRestoreService created once per handler. restoreItem passes each item and the session
 * status straight to it and drops the boolean result of doRestore.
 */
package com.lorlanix.restore.ngbackup.restore.impl;

import com.lorlanix.restore.ngbackup.backup.Item;
import com.lorlanix.restore.ngbackup.restore.ItemRestorationHandler;
import com.lorlanix.restore.ngbackup.restore.ItemType;
import com.lorlanix.restore.ngbackup.restore.service.RestoreService;
import com.lorlanix.restore.ngbackup.restore.service.RestoreServiceFactory;
import com.lorlanix.restore.ngbackup.restore.status.NgRestoreSessionStatus;

public class DocumentRestorationHandler implements ItemRestorationHandler {

    private RestoreService service;

    public DocumentRestorationHandler() {
        service = RestoreServiceFactory.getService(ItemType.DOCUMENT);
    }

    @Override
    public void restoreItem(String account, Item item, NgRestoreSessionStatus.AccountSessionStatus accountSessionStatus) {
        service.doRestore(item, accountSessionStatus);
    }
}
