package com.lorlanix.storemanagers.store;

/**
 * The kinds of external store that a volume's "storageType" store property names.
 */
public enum StorageType {
    S3,
    OPENIO
}
