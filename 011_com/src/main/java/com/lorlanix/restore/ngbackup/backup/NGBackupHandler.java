/*
 * Restores one account from the data under a directory path, given that account's session status.
 */
package com.lorlanix.restore.ngbackup.backup;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.restore.ngbackup.restore.status.NgRestoreSessionStatus;

public interface NGBackupHandler {

    void restore(String dirPath, AccountMetaData accountMetaData,
            NgRestoreSessionStatus.AccountSessionStatus currentSessionStatus)
            throws ServiceException;
}
