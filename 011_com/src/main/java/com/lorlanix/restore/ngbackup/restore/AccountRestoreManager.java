/*
 * Declares the step that creates an account from backed-up metadata. Progress is recorded in the
 * account's session status, and failure is reported as ServiceException.
 */
package com.lorlanix.restore.ngbackup.restore;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.restore.ngbackup.backup.AccountMetaData;
import com.lorlanix.restore.ngbackup.restore.status.NgRestoreSessionStatus;

public interface AccountRestoreManager {
    void createAccount(String zmgProvDomainName,
                       AccountMetaData accountMetaData,
                       NgRestoreSessionStatus.AccountSessionStatus accountStatus)
            throws ServiceException;
}
