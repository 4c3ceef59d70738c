/*
 * Maps an item type to a new restoration handler. A fresh instance is built on every call, and
 * only MESSAGE and DOCUMENT are recognised.
 */
package com.lorlanix.restore.ngbackup.restore;

import com.lorlanix.restore.ngbackup.restore.impl.DocumentRestorationHandler;
import com.lorlanix.restore.ngbackup.restore.impl.MessageRestorationHandler;

public class ItemRestorationHandlerFactory {
    public static ItemRestorationHandler getRestorationHandler(ItemType itemType) {
        // Any other item type, including null, leaves this null, and null is what the method
        // returns.
        ItemRestorationHandler itemRestorationHandler = null;
        if (ItemType.MESSAGE.equals(itemType)) {
            itemRestorationHandler = new MessageRestorationHandler();
        } else if (ItemType.DOCUMENT.equals(itemType)) {
            itemRestorationHandler = new DocumentRestorationHandler();
        }
        return itemRestorationHandler;
    }
}
