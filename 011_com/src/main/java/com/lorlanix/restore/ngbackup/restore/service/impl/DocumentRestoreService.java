/*
 * Uploads one document item through SoapUtils and counts it under "documents" in the session's
 * restored-items map. A document that already exists is logged and reported as success without
 * being counted. Any other service or I/O failure is logged and returns false.
 */
package com.lorlanix.restore.ngbackup.restore.service.impl;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.restore.ngbackup.backup.Item;
import com.lorlanix.restore.ngbackup.restore.service.RestoreService;
import com.lorlanix.restore.ngbackup.restore.status.NgRestoreSessionStatus;
import com.lorlanix.restore.ngbackup.soap.SoapUtils;

import java.io.IOException;

public class DocumentRestoreService implements RestoreService {

  @Override
  public boolean doRestore(
          Item item, NgRestoreSessionStatus.AccountSessionStatus accountSessionStatus) {
    boolean status = true;
    try {
      String documentId = SoapUtils.addLorlanixDocument(item);
      // merge starts the counter at 1 when the key is absent and adds 1 otherwise, so 3 becomes 4.
      accountSessionStatus.getItemsRestored().merge("documents", 1, Integer::sum);
      LorlanixLog.extensions.debug(
              "Document Item successfully restored for account: %s , documentId : %s",
              item.getAccount(), documentId);
    } catch (ServiceException | IOException e) {
      // The null check sends an exception without a message down the failure path.
      if (e.getMessage() != null && e.getMessage().contains("document already exists")) {
        LorlanixLog.extensions.warn("Document already exists, so skipping upload");
      } else {
        status = false;
        LorlanixLog.extensions.warn(
                "Error in restoring document for item id=%s for account=%s, continuing restoring"
                        + " other items for the account ",
                item.getId(), item.getAccount(), e);
      }
    }
    return status;
  }
}
