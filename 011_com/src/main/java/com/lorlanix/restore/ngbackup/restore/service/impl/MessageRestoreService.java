/*
 * Adds one message item through SoapUtils and counts it under "emails" in the session's
 * restored-items map. Unlike the document service, it has no duplicate case: each service or I/O
 * failure is logged and returns false, and the count stays unchanged.
 */
package com.lorlanix.restore.ngbackup.restore.service.impl;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.restore.ngbackup.backup.Item;
import com.lorlanix.restore.ngbackup.restore.service.RestoreService;
import com.lorlanix.restore.ngbackup.restore.status.NgRestoreSessionStatus;
import com.lorlanix.restore.ngbackup.soap.SoapUtils;

import java.io.IOException;

public class MessageRestoreService implements RestoreService {
  @Override
  public boolean doRestore(
      Item item, NgRestoreSessionStatus.AccountSessionStatus accountSessionStatus) {
    boolean status = true;
    try {
      String messageId = SoapUtils.addLorlanixMsg(item);
      // Counted only after addLorlanixMsg returns, so a failed add never increments; merge starts
      // the count at 1 when the key is absent.
      accountSessionStatus.getItemsRestored().merge("emails", 1, Integer::sum);
      LorlanixLog.extensions.debug(
          "Email Item successfully restored for account: %s , messageId : %s",
          item.getAccount(), messageId);
    } catch (ServiceException | IOException e) {
      status = false;
      LorlanixLog.extensions.warn(
          "Error in restoring message for item id=%s for account=%s,  continuing restoring other"
              + " items for the account ",
          item.getId(), item.getAccount(), e);
    }

    return status;
  }
}
