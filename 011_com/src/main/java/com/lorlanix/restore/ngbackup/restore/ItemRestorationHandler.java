/*
 * Contract for restoring one backed-up item into an account. It reports results through the
 * account's session status and declares no checked exception.
 */
package com.lorlanix.restore.ngbackup.restore;

import com.lorlanix.restore.ngbackup.backup.Item;
import com.lorlanix.restore.ngbackup.restore.status.NgRestoreSessionStatus;

public interface ItemRestorationHandler {

    void restoreItem(String accountName,
                     Item item,
                     NgRestoreSessionStatus.AccountSessionStatus accountSessionStatus);
}
