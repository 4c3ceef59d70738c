/*
 * Builds an account's paths under the backup root on each call, with accounts, the account id, and
 * account_info or items as segments.
 */
package com.lorlanix.restore.ngbackup.common;

import java.nio.file.Path;
import java.nio.file.Paths;

public class SimpleAccountPathFactory implements AccountPathFactory {

    private String backupPath;
    private String accountId;

    public SimpleAccountPathFactory(String backupPath, String accountId) {
        this.backupPath = backupPath;
        this.accountId = accountId;
    }

    @Override
    public Path getPath() {
        // Root /b and id x give /b/accounts/x; the other two methods add account_info or items to
        // it.
        return Paths.get(backupPath, Constants.A_ACCOUNTS, accountId);
    }

    @Override
    public Path getInfoPath() {
        return Paths.get(getPath().toString(), Constants.A_ACCOUNT_INFO);
    }

    @Override
    public Path getItemsPath() {
        return Paths.get(getPath().toString(), Constants.A_ITEMS);
    }
}
