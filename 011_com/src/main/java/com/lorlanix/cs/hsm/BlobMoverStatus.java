package com.lorlanix.cs.hsm;

import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Progress of a blob mover session: when it started and ended, where it moves to, how many blobs
 * and bytes it moved in how many mailboxes, and whether it was asked to stop (an abort, or the
 * byte limit reached) and did. Movers update it from several threads.
 */
public class BlobMoverStatus {

    private final Date startDate = new Date();
    private volatile Date endDate;
    private volatile short destVolumeId;
    private volatile String query;
    private volatile long maxBytes = Long.MAX_VALUE;
    private volatile int totalMailboxes;
    private volatile boolean shouldAbort;
    private volatile boolean wasAborted;
    private volatile Throwable error;
    private final AtomicInteger numBlobsMoved = new AtomicInteger();
    private final AtomicLong numBytesMoved = new AtomicLong();
    private final Set<Integer> mailboxToMove = ConcurrentHashMap.newKeySet();
    private final Set<Integer> mailboxMoved = ConcurrentHashMap.newKeySet();

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Null while the session runs.
     */
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate() {
        endDate = new Date();
    }

    public short getDestVolumeId() {
        return destVolumeId;
    }

    public void setDestVolumeId(short destVolumeId) {
        this.destVolumeId = destVolumeId;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Long.MAX_VALUE when there is no limit.
     */
    public long getMaxBytes() {
        return maxBytes;
    }

    public void setMaxBytes(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    public int getNumBlobsMoved() {
        return numBlobsMoved.get();
    }

    public void incrementNumMoved(int numMoved) {
        numBlobsMoved.addAndGet(numMoved);
    }

    public long getNumBytesMoved() {
        return numBytesMoved.get();
    }

    public void incrementNumBytesMoved(long numBytes) {
        numBytesMoved.addAndGet(numBytes);
    }

    public int getTotalMailboxes() {
        return totalMailboxes;
    }

    public void setTotalMailboxes(int totalMailboxes) {
        this.totalMailboxes = totalMailboxes;
    }

    public void addMailboxToMove(Set<Integer> mailboxIds) {
        mailboxToMove.addAll(mailboxIds);
    }

    public Set<Integer> getMailboxToMove() {
        return Collections.unmodifiableSet(mailboxToMove);
    }

    public void addMovedMailboxId(int mailboxId) {
        mailboxMoved.add(mailboxId);
    }

    public Set<Integer> getMailboxMoved() {
        return Collections.unmodifiableSet(mailboxMoved);
    }

    public int getNumMailboxes() {
        return mailboxMoved.size();
    }

    /**
     * True once the session was asked to stop and has not stopped yet.
     */
    public boolean shouldAbort() {
        return shouldAbort;
    }

    public void setShouldAbort(boolean shouldAbort) {
        this.shouldAbort = shouldAbort;
    }

    /**
     * True once the session stopped before moving everything.
     */
    public boolean wasAborted() {
        return wasAborted;
    }

    public void setWasAborted(boolean wasAborted) {
        this.wasAborted = wasAborted;
    }

    public Throwable getError() {
        return error;
    }

    public void setError(Throwable error) {
        this.error = error;
    }
}
