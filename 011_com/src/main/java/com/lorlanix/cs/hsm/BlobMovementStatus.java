/*
 * Pairs one item's move details with its status; the item is fixed at construction, but setStatus
 * can replace the status later.
 */
package com.lorlanix.cs.hsm;

/**
 * The outcome of moving one item's blob.
 */
public class BlobMovementStatus {

    private final MovedItemInfo movedItemInfo;
    private Status status;

    public BlobMovementStatus(MovedItemInfo movedItemInfo, Status status) {
        this.movedItemInfo = movedItemInfo;
        this.status = status;
    }

    public MovedItemInfo getMovedItemInfo() {
        return movedItemInfo;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
