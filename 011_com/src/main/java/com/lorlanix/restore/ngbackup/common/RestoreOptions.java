/*
 * Holds the choices for one restore run: which item kinds to recover, a password, target mail and
 * document folder names, and an account name prefix.
 */
package com.lorlanix.restore.ngbackup.common;

public class RestoreOptions {

    private String[] itemsToRecover;
    private String password;
    private String mailFolderName;
    private String documentFolderName;
    private String accountPrefix;

    /**
     * Only the item list is required here; the other fields stay null until their setters run, and
     * the array is kept as given rather than copied, so later changes to it show through.
     */
    public RestoreOptions(String[] itemsToRecover) {
        this.itemsToRecover = itemsToRecover;
    }

    public String[] getItemsToRecover() {
        return itemsToRecover;
    }

    public void setItemsToRecover(String[] itemsToRecover) {
        this.itemsToRecover = itemsToRecover;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMailFolderName() {
        return mailFolderName;
    }

    public void setMailFolderName(String mailFolderName) {
        this.mailFolderName = mailFolderName;
    }

    public String getDocumentFolderName() {
        return documentFolderName;
    }

    public void setDocumentFolderName(String documentFolderName) {
        this.documentFolderName = documentFolderName;
    }

    public String getAccountPrefix() {
        return accountPrefix;
    }

    public void setAccountPrefix(String accountPrefix) {
        this.accountPrefix = accountPrefix;
    }
}
