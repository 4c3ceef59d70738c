/*
 * Creates a new Item on every call, with no caching, all sharing the factory's base path and
 * account path factory.
 */
package com.lorlanix.restore.ngbackup.backup;

import com.lorlanix.restore.ngbackup.common.AccountPathFactory;

public class SimpleNGItemFactory implements NGItemFactory {

    private String basePath;
    private AccountPathFactory accountPathFactory;

    public SimpleNGItemFactory(String basePath, AccountPathFactory accountPathFactory) {
        this.basePath = basePath;
        this.accountPathFactory = accountPathFactory;
    }

    @Override
    public Item getItem(int itemId) {
        return new Item(itemId, basePath, accountPathFactory);
    }
}
