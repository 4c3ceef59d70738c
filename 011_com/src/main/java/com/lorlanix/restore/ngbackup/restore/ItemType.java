package com.lorlanix.restore.ngbackup.restore;

/**
 * Item types that the restore can bring back. The type string is the one that the backup's item
 * files carry under "type" ("message", "document"): restore handlers are registered and looked up
 * by it.
 */
public enum ItemType {
    MESSAGE("message"),
    DOCUMENT("document");

    private final String type;

    ItemType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
