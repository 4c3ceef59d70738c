/*
 * Contract for restoring a single backed-up item against an account's session status, returning
 * whether it succeeded.
 */
package com.lorlanix.restore.ngbackup.restore.service;

import com.lorlanix.restore.ngbackup.backup.Item;
import com.lorlanix.restore.ngbackup.restore.status.NgRestoreSessionStatus;

public interface RestoreService {

    boolean doRestore(Item item, NgRestoreSessionStatus.AccountSessionStatus accountSessionStatus);
}
