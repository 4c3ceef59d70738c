package com.lorlanix.ews.sync;

/**
 * What a folder or item sync reports for one folder or item: new to the client, changed since the
 * client last saw it, or gone.
 */
public enum MailItemChangeType {
    ADD,
    UPDATE,
    DELETE
}
