/*
 * Carries one blob's item identity and placement through a move. The constructor fixes the item
 * id, source volume, mod_content, digest and whether the row came from a dumpster or revision
 * table. The old blob, new blob and locator are filled in later through setters. toString prints
 * every field except the two blobs, for logging.
 */
package com.lorlanix.cs.hsm;

import com.lorlanix.cs.store.MailboxBlob;

public class MovedItemInfo {

    private int mId;
    private short mVolumeId;
    /**
     * Content revision read with the row; DbLorlanixBlobMover.alterVolume matches on it, so the
     * update only touches the row as it was read.
     */
    private int mModContent;
    private String mBlobDigest;
    private MailboxBlob mOldBlob;
    private MailboxBlob mNewBlob;
    private boolean mFromDumpster;
    private boolean mFromRevision;
    /**
     * Raw locator column value; it stays null unless set, and getItemsFromRevisions never sets it.
     */
    private String locator;

    public MovedItemInfo(int id, short volId, int modContent, String blobDigest,
        boolean fromDumpster, boolean fromRevision) {
        mId = id;
        mVolumeId = volId;
        mModContent = modContent;
        mBlobDigest = blobDigest;
        mFromDumpster = fromDumpster;
        mFromRevision = fromRevision;
    }

    public int getId() {
        return mId;
    }

    public short getVolumeId() {
        return mVolumeId;
    }

    public int getModContent() {
        return mModContent;
    }

    public String getBlobDigest() {
        return mBlobDigest;
    }

    public MailboxBlob getOldBlob() {
        return mOldBlob;
    }

    public void setOldBlob(MailboxBlob oldBlob) {
        mOldBlob = oldBlob;
    }

    public MailboxBlob getNewBlob() {
        return mNewBlob;
    }

    public void setNewBlob(MailboxBlob newBlob) {
        mNewBlob = newBlob;
    }

    public boolean fromDumpster() {
        return mFromDumpster;
    }

    public boolean fromRevision() {
        return mFromRevision;
    }

    public String getLocator() {
        return locator;
    }

    public void setLocator(String locator) {
        this.locator = locator;
    }

    @Override
    public String toString() {
        return String.format("MovedItemInfo: {id=%d, vol=%d, modContent=%d, digest=%s, dumpster=%s, revision=%s, locator=%s}",
            mId, mVolumeId, mModContent, mBlobDigest, Boolean.toString(mFromDumpster),
            Boolean.toString(mFromRevision), locator);
    }
}
