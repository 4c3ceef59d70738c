/*
 * Combines an account-creation step and an item-restore step, handing each call straight to the
 * injected implementation. Both collaborators come in through the constructor, and nothing here
 * forces the order in which restoreAccount and restoreItems are called.
 */
package com.lorlanix.restore.ngbackup.restore;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.restore.ngbackup.backup.AccountMetaData;
import com.lorlanix.restore.ngbackup.restore.status.NgRestoreSessionStatus;

public class RestoreManager {

    private AccountRestoreManager accountRestoreManager;
    private NGItemsRestoreManager ngItemsRestoreManager;

    public RestoreManager(AccountRestoreManager accountRestoreManager, NGItemsRestoreManager ngItemsRestoreManager) {
        this.accountRestoreManager = accountRestoreManager;
        this.ngItemsRestoreManager = ngItemsRestoreManager;
    }

    public void restoreAccount(String accountName,
                               AccountMetaData accountMetaData,
                               NgRestoreSessionStatus.AccountSessionStatus accountStatus) throws ServiceException {
        // accountName goes in as the first argument of createAccount, and any ServiceException
        // reaches the caller unchanged.
        this.accountRestoreManager.createAccount(accountName, accountMetaData, accountStatus);
    }

    public void restoreItems(String accountName,
                             AccountMetaData accountMetaData,
                             NgRestoreSessionStatus.AccountSessionStatus accountStatus) throws ServiceException {

        // Delegates the item restore directly, with no checks and no catching of ServiceException.
        this.ngItemsRestoreManager.restore(accountName, accountMetaData, accountStatus);
    }
}
