/*
 * Reads a backup directory: finds account metadata by email address or by account directory id,
 * lists those ids, and builds Item objects for an account's stored items.
 */
package com.lorlanix.restore.ngbackup.common;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.restore.ngbackup.backup.AccountMetaData;
import com.lorlanix.restore.ngbackup.backup.Item;

import java.util.List;

public interface NGDataParser {

    AccountMetaData getAccountMetaData(String emailId) throws ServiceException;

    List<Item> getItemsData(AccountPathFactory pathFactory);

    AccountMetaData getAccountMetaDataByLorlanixId(String lorlanixId) throws ServiceException;

    List<String> getLorlanixIdsFromBackupDir() throws ServiceException;

}
