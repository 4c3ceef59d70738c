/*
 * Reads a backup root laid out as accounts/<id>/ with account_info and items/<bucket>/<itemId>
 * beneath it. Account lookup lists the ids under accounts and loads each one's AccountMetaData,
 * matching on the lorlanixMailDeliveryAddress attribute. Item listing walks the bucket directories
 * and turns numeric file names into Item objects through a SimpleNGItemFactory. The session status
 * passed in is only stored and returned by getSessionStatus.
 */
package com.lorlanix.restore.ngbackup.common;

import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.restore.ngbackup.backup.AccountMetaData;
import com.lorlanix.restore.ngbackup.backup.Item;
import com.lorlanix.restore.ngbackup.backup.NGItemFactory;
import com.lorlanix.restore.ngbackup.backup.SimpleNGItemFactory;
import com.lorlanix.restore.ngbackup.restore.status.NgRestoreSessionStatus;
import com.lorlanix.restore.ngbackup.validation.FileValidation;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This class is responsible for parsing the .json files and provide the class mapping. It also has static method to
 * list the files in given directory
 */
public class NGDataParserImpl implements NGDataParser {

    private String basePath;
    private NgRestoreSessionStatus sessionStatus;

    public NGDataParserImpl(String basePath, NgRestoreSessionStatus sessionStatus) {
        this.basePath = basePath;
        this.sessionStatus = sessionStatus;
    }

    @Override
    public AccountMetaData getAccountMetaData(String account) throws ServiceException {
        // Scans the accounts in directory order and loads each one's info until one matches, so
        // the cost grows with the number of accounts before the match.
        String lorlanixIds[] = list(basePath);
        for (String lorlanixId : lorlanixIds) {
            AccountMetaData acctMetaData = new AccountMetaData(lorlanixId, basePath);
            try {
                acctMetaData.loadLatestAccountState();
                // The account argument must not be null; an account whose info cannot be loaded is
                // logged by the catch below and the scan goes on.
                if (account.equals(acctMetaData.getAttribute("lorlanixMailDeliveryAddress"))) {
                    acctMetaData.setEmail(account);
                    LorlanixLog.extensions.info("Account exist in NG Backup, creating account metadata.");
                    return acctMetaData;
                }
            } catch (ServiceException e) {
                LorlanixLog.extensions
                        .error("Error in fetching lorlanixId for account: %s, with cause: %s ", account, e.getMessage());
            }

        }
        // Null means no account in the backup has this delivery address.
        return null;
    }

    /**
     * Collects the item ids found in the second-level directories under the account's items directory,
     * skipping deleted (.del) entries.
     */
    @Override
    public List<Item> getItemsData(AccountPathFactory accountPathFactory) {
        String firstLevelDirList[] = accountPathFactory.getItemsPath().toFile().list(new FilenameFilter() {

            @Override
            public boolean accept(File parentDir, String name) {
                return new File(parentDir, name).isDirectory();
            }
        });

        NGItemFactory itemFactory = new SimpleNGItemFactory(basePath, accountPathFactory);
        // A set removes ids that appear in more than one bucket, and its iteration order makes the
        // returned list's order unspecified.
        Set<Integer> idList = new HashSet<>();
        // A missing or unreadable items directory lists as null, which yields an empty list.
        if (firstLevelDirList != null) {
            for (int i = 0; i < firstLevelDirList.length; i++) {
                String firstLevelDir = firstLevelDirList[i];
                File file = new File(accountPathFactory.getItemsPath().toString(), firstLevelDir);
                String strIdList[] = file.list();
                if (strIdList == null) {
                    LorlanixLog.extensions.error(
                            "Cannot access folder : %s . Are you sure you have read " +
                                    "access to it?", file.getAbsolutePath());
                } else {
                    for (int j = 0; j < strIdList.length; j++) {
                        String itemId = strIdList[j];
                        // For example 1234 is kept, 1234.del is skipped and abc is logged as a
                        // warning and skipped.
                        if (!itemId.endsWith(Constants.DEL_EXT)) {
                            try {
                                idList.add(Integer.valueOf(itemId));
                            } catch (NumberFormatException nfe) {
                                LorlanixLog.extensions.warn("Item id can't evaluate to integer");
                            }
                        }
                    }
                }
            }
        }
        // The items are created but not loaded; callers must call loadLatestItemState before
        // reading their state.
        return idList.stream().map(id -> itemFactory.getItem(id)).collect(Collectors.toList());
    }

    /**
     * Lists <path>/accounts once FileValidation.validateDirectory accepts it. Every entry is
     * treated as a lorlanixId, even if it is not a directory.
     */
    public static String[] list(String path) throws ServiceException {
        String accountsPath = path + Constants.PATH_SEPARATOR + Constants.A_ACCOUNTS;
        FileValidation.validateDirectory(accountsPath);
        File file = new File(accountsPath);
        return file.list();
    }

    public NgRestoreSessionStatus getSessionStatus() {
        return sessionStatus;
    }

    @Override
    public AccountMetaData getAccountMetaDataByLorlanixId(String lorlanixId) throws ServiceException {
        // Unlike getAccountMetaData, load failures propagate to the caller, and the email is set
        // to null if the attribute is missing.
        AccountMetaData acctMetaData = new AccountMetaData(lorlanixId, basePath);
        acctMetaData.loadLatestAccountState();
        String email = acctMetaData.getAttribute("lorlanixMailDeliveryAddress");
        acctMetaData.setEmail(email);
        return acctMetaData;
    }

    @Override
    public List<String> getLorlanixIdsFromBackupDir() throws ServiceException {
        String[] lorlanixIds = list(basePath);
        // The list is a fixed-size view of the array, so adding or removing throws
        // UnsupportedOperationException.
        return Arrays.asList(lorlanixIds);
    }

}
