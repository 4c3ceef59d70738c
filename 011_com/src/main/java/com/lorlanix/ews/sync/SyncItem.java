package com.lorlanix.ews.sync;

import com.lorlanix.cs.mailbox.MailItem;

/**
 * One item of a folder item sync: its id, the modified sequence the client gets as its change key,
 * the item itself (null for an item known only by id, such as a tombstone) and, for a folder seen
 * through a share, the owner's account id. Items are equal when their ids are, and sort by id, so
 * a page of changes can be found again from the id of its last item.
 */
public class SyncItem implements Comparable<SyncItem> {

    private final int id;
    private String modSequence;
    private MailItem mailItem;
    private String ownerId;
    private MailItemChangeType changeType;

    public SyncItem(int id) {
        this.id = id;
    }

    public SyncItem(int id, String modSequence, MailItem mailItem) {
        this.id = id;
        this.modSequence = modSequence;
        this.mailItem = mailItem;
    }

    public int getId() {
        return id;
    }

    public String getModSequence() {
        return modSequence;
    }

    public MailItem getMailItem() {
        return mailItem;
    }

    public void setMailItem(MailItem mailItem) {
        this.mailItem = mailItem;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public MailItemChangeType getChangeType() {
        return changeType;
    }

    public void setChangeType(MailItemChangeType changeType) {
        this.changeType = changeType;
    }

    @Override
    public int compareTo(SyncItem other) {
        return Integer.compare(id, other.id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SyncItem && ((SyncItem) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "SyncItem [id=" + id + ", modSequence=" + modSequence + ", changeType=" + changeType
            + ", ownerId=" + ownerId + "]";
    }
}
