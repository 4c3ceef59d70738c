/*
 * Restores the backed-up items of one account. restore reads the item list through NGDataParser,
 * creates the restore folders once through FolderHandler, and then walks the items. It skips any
 * item that fails file validation, has no content file for its latest digest, or has a type
 * outside the configured set. Each remaining item gets the folder ids and the account, then goes
 * to ItemRestoreManager. The type set is built in the constructor from RestoreOptions and compared
 * in upper case.
 */
package com.lorlanix.restore.ngbackup.restore.impl;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.restore.ngbackup.backup.AccountMetaData;
import com.lorlanix.restore.ngbackup.backup.Item;
import com.lorlanix.restore.ngbackup.common.NGDataParser;
import com.lorlanix.restore.ngbackup.common.RestoreOptions;
import com.lorlanix.restore.ngbackup.restore.FolderHandler;
import com.lorlanix.restore.ngbackup.restore.ItemRestoreManager;
import com.lorlanix.restore.ngbackup.restore.NGItemsRestoreManager;
import com.lorlanix.restore.ngbackup.restore.status.NgRestoreSessionStatus;
import com.lorlanix.restore.ngbackup.validation.FileValidation;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class NGItemsRestore implements NGItemsRestoreManager {
  private NGDataParser ngDataParser;
  private RestoreOptions restoreOptions;
  private ItemRestoreManager itemRestoreManager;
  private NgRestoreSessionStatus.AccountSessionStatus accountSessionStatus;
  /**
   * Upper-cased type names from RestoreOptions; restore upper-cases each item type as well, so
   * matching ignores case.
   */
  private Set<String> itemsToRecover;

  public NGItemsRestore(
      NGDataParser ngDataParser,
      RestoreOptions restoreOptions,
      ItemRestoreManager itemRestoreManager) {
    this.ngDataParser = ngDataParser;
    this.restoreOptions = restoreOptions;
    this.itemRestoreManager = itemRestoreManager;
    setItemsToRecover(restoreOptions);
  }

  @Override
  public void restore(
      String account,
      AccountMetaData accountMetaData,
      NgRestoreSessionStatus.AccountSessionStatus accountSessionStatus)
      throws ServiceException {

    List<Item> items = ngDataParser.getItemsData(accountMetaData.getPathFactory());
    // An empty list counts as missing backup data: the whole account fails with NOT_FOUND before
    // any folder is created.
    if (items == null || items.isEmpty()) {
      LorlanixLog.extensions.error("Items directory doesn't exist or have files.");
      throw ServiceException.NOT_FOUND("Backup data not found for account " + account);
    }

    FolderHandler folderHandler = new FolderHandler(restoreOptions);
    // Folders are created once per account, and every item in the loop shares them.
    FolderHandler.RestoreFolder restoreFolder = folderHandler.createFolders(account);
    LorlanixLog.extensions.info("restoring items for %s. . . . ", account);
    for (Item item : items) {

      // An item that fails validation is logged and skipped, and the loop continues with the next
      // one.
      try {
        FileValidation.validateFile(item.getPath());
      } catch (ServiceException e) {
        LorlanixLog.extensions.error(
            "Validation failed for item id=%s with item path=%s", item.getId(), item.getPath(), e);
        continue;
      }

      // Loaded before the content check, which reads hasContent and getDigest right after.
      item.loadLatestItemState();

      if (!item.hasContent() || !item.getContentFile(item.getDigest()).exists()) {
        LorlanixLog.extensions.debug(
            "There is no content found for type=%s, item id=%s and item path=%s, skipped for restore. ",
            item.getType(), item.getId(), item.getPath());

        continue;
      }

      // Example: options {"message"} yield {"MESSAGE"}, so an item of type "Message" matches and a
      // "document" item is skipped.
      if (!itemsToRecover.contains(item.getType().toUpperCase())) {
        LorlanixLog.extensions.debug(
            "Item is not eligible to restore type=%s, item id=%s and item path=%s, skipped for"
                + " restore. ",
            item.getType(), item.getId(), item.getPath());
        continue;
      }
      item.setLorlanixFolderId(restoreFolder.getMailFolderId());
      item.setDocumentFolderId(restoreFolder.getDocumentFolderId());
      item.setAccount(account);
      LorlanixLog.extensions.debug(
          "item id: %s, blob digest: %s, blob path: %s ",
          item.getId(), item.getDigest(), item.getBlobPath());

      itemRestoreManager.restore(account, item.getType(), item, accountSessionStatus);
    }
  }

  /**
   * Public, so a later call replaces the type set used by subsequent restore calls.
   */
  public void setItemsToRecover(RestoreOptions restoreOptions) {
    this.itemsToRecover =
        Arrays.stream(restoreOptions.getItemsToRecover())
            .map(String::toUpperCase)
            .collect(Collectors.toSet());
  }
}
