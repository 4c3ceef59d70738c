/*
 * Declares the step that restores all backed-up items of one account, recording progress in that
 * account's session status.
 */
package com.lorlanix.restore.ngbackup.restore;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.restore.ngbackup.backup.AccountMetaData;
import com.lorlanix.restore.ngbackup.restore.status.NgRestoreSessionStatus;

public interface NGItemsRestoreManager {
    void restore(String accountName, AccountMetaData accountMetaData, NgRestoreSessionStatus.AccountSessionStatus accountStatus) throws ServiceException;
}
