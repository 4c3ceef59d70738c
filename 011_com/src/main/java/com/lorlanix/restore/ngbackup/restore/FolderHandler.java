/*
 * Creates the recovery folders in an account for the item kinds requested in the restore options.
 * A mail folder is made when the list contains MESSAGE and a document folder when it contains
 * DOCUMENT. The returned RestoreFolder carries their ids for later item restores.
 */
package com.lorlanix.restore.ngbackup.restore;

import com.lorlanix.client.ZFolder;
import com.lorlanix.common.service.ServiceException;
import com.lorlanix.common.util.StringUtil;
import com.lorlanix.common.util.LorlanixLog;
import com.lorlanix.restore.ngbackup.common.ItemToRecover;
import com.lorlanix.restore.ngbackup.common.RestoreOptions;
import com.lorlanix.restore.ngbackup.soap.SoapUtils;

import java.util.Arrays;

public class FolderHandler {

    private String[] items;
    private RestoreOptions restoreOptions;

    public FolderHandler(RestoreOptions restoreOptions) {
        this.restoreOptions = restoreOptions;
        // The item list is read only once, here, so later changes to the options are not seen.
        this.items = restoreOptions.getItemsToRecover();
    }

    public RestoreFolder createFolders(String accountName) throws ServiceException {
        RestoreFolder restoreFolder = new RestoreFolder();
        // The match ignores case, so "message" and "MESSAGE" both count. findFirst means a name
        // listed twice still creates only one folder. A null items array makes Arrays.stream
        // throw.
        String messageItem = Arrays.stream(items)
                .filter(item -> ItemToRecover.MESSAGE.name().equalsIgnoreCase(item))
                .findFirst()
                .orElse(null);
        if (!StringUtil.isNullOrEmpty(messageItem)) {
            // The mail folder is created first. If this call throws ServiceException, the document
            // folder is never created.
            String msgFolderId = SoapUtils.createLorlanixFolder(accountName, restoreOptions.getMailFolderName(), ZFolder.View.message);
            LorlanixLog.extensions.info("Message recovery folder has been created successfully, for account : %s", accountName);
            restoreFolder.setMailFolderId(msgFolderId);
        }

        String documentItem = Arrays.stream(items)
                .filter(item -> ItemToRecover.DOCUMENT.name().equalsIgnoreCase(item))
                .findFirst()
                .orElse(null);
        if (!StringUtil.isNullOrEmpty(documentItem)) {
            String docFolderId = SoapUtils.createLorlanixFolder(accountName, restoreOptions.getDocumentFolderName(), ZFolder.View.document);
            LorlanixLog.extensions.info("Document recovery folder has been created successfully, for account : %s", accountName);
            restoreFolder.setDocumentFolderId(docFolderId);
        }
        // A folder id stays null when its item kind was not requested.
        return restoreFolder;
    }

    /**
     * Holds the two folder ids, which stay null until createFolders sets them.
     */
    public static class RestoreFolder {

        private String mailFolderId;
        private String documentFolderId;

        public String getMailFolderId() {
            return mailFolderId;
        }

        public void setMailFolderId(String mailFolderId) {
            this.mailFolderId = mailFolderId;
        }

        public String getDocumentFolderId() {
            return documentFolderId;
        }

        public void setDocumentFolderId(String documentFolderId) {
            this.documentFolderId = documentFolderId;
        }
    }
}
