/*
 * Supplies the Item object for a numeric item id.
 */
package com.lorlanix.restore.ngbackup.backup;

public interface NGItemFactory {

    Item getItem(int itemId);
}
