/*
 * Restores an account from a backup directory by delegating to a RestoreManager, first the account
 * itself and then its items.
 */
package com.lorlanix.restore.ngbackup.backup;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.restore.ngbackup.restore.RestoreManager;
import com.lorlanix.restore.ngbackup.restore.status.NgRestoreSessionStatus;

public class NGBackupHandlerImpl implements NGBackupHandler {

    private RestoreManager restoreManager;

    public NGBackupHandlerImpl(RestoreManager restoreManager) {
        this.restoreManager = restoreManager;
    }

    @Override
    public void restore(String dirPath, AccountMetaData accountMetaData,
            NgRestoreSessionStatus.AccountSessionStatus currentSessionStatus)
            throws ServiceException {
        restoreManager.restoreAccount(dirPath, accountMetaData, currentSessionStatus);
        // Runs only if restoreAccount returned normally; a ServiceException there skips item
        // restore.
        restoreManager.restoreItems(dirPath, accountMetaData, currentSessionStatus);
    }
}
